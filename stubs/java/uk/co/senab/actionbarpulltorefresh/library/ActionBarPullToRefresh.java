// Local stand-in for ActionBar-PullToRefresh 0.9: the setup chain from(activity)...setup(layout).
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public final class ActionBarPullToRefresh {

    private ActionBarPullToRefresh() {
    }

    /** The library draws its progress header in this activity's action bar; this stand-in draws none. */
    public static SetupWizard from(Activity activity) {
        // The activity argument is ignored in this stub, whereas the library's wizard keeps it and
        // hands it to the layout when setup runs.
        return new SetupWizard();
    }

    public static final class SetupWizard {
        private final List<View> mPullableViews = new ArrayList<>();
        private final Map<Class<?>, ViewDelegate> mViewDelegates = new LinkedHashMap<>();
        private OnRefreshListener mOnRefreshListener;

        private SetupWizard() {
        }

        public SetupWizard theseChildrenArePullable(View... views) {
            mPullableViews.addAll(Arrays.asList(views));
            return this;
        }

        public SetupWizard useViewDelegate(Class<?> viewClass, ViewDelegate delegate) {
            mViewDelegates.put(viewClass, delegate);
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mOnRefreshListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(mPullableViews, mViewDelegates, mOnRefreshListener);
        }
    }
}
