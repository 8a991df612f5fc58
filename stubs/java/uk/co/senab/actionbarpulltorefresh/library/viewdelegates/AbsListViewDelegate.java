// Local stand-in for ActionBar-PullToRefresh 0.9: a list is ready for a pull when it is empty or shows its first row from the top.
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;
import android.widget.AbsListView;

public class AbsListViewDelegate implements ViewDelegate {

    @Override
    public boolean isReadyForPull(View view, float x, float y) {
        AbsListView listView = (AbsListView) view;
        if (listView.getCount() == 0) {
            return true;
        }
        if (listView.getFirstVisiblePosition() == 0) {
            View firstRow = listView.getChildAt(0);
            return firstRow != null && firstRow.getTop() >= listView.getPaddingTop();
        }
        return false;
    }
}
