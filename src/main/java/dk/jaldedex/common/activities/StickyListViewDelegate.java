/*
 * Lets the pull-to-refresh library treat a sticky-header list like a plain list, by checking pull
 * readiness on the list it wraps.
 */
package dk.jaldedex.common.activities;

import android.view.View;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.AbsListViewDelegate;

public class StickyListViewDelegate extends AbsListViewDelegate {
    @Override
    public boolean isReadyForPull (View view, float x, float y) {
        StickyListHeadersListView listView = (StickyListHeadersListView) view;
        return super.isReadyForPull(listView.getWrappedList(), x, y);
    }
}
