// Local stand-in for ActionBar-PullToRefresh 0.9: tells whether a pullable view is scrolled to its top.
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

public interface ViewDelegate {
    /** x and y are the touch position within the view. */
    boolean isReadyForPull(View view, float x, float y);
}
