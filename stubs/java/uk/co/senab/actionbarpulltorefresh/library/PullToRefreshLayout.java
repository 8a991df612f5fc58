// Local stand-in for ActionBar-PullToRefresh 0.9: a FrameLayout that starts a refresh when a pullable child at its top is pulled down.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class PullToRefreshLayout extends FrameLayout {

    /** Share of the pulled view's height the finger must travel down to start a refresh (the library's default). */
    private static final float REFRESH_SCROLL_DISTANCE = 0.5f;

    private final int mTouchSlop;
    private final List<View> mPullableViews = new ArrayList<>();
    private final Map<Class<?>, ViewDelegate> mViewDelegates = new LinkedHashMap<>();
    private OnRefreshListener mOnRefreshListener;

    private boolean mRefreshing = false;

    /** The view under the finger that was at its top when the touch began, or null. */
    private View mPullView = null;
    private float mInitialY;
    private boolean mBeingDragged = false;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setup(List<View> pullableViews, Map<Class<?>, ViewDelegate> viewDelegates, OnRefreshListener listener) {
        mPullableViews.clear();
        mPullableViews.addAll(pullableViews);
        mViewDelegates.clear();
        mViewDelegates.putAll(viewDelegates);
        mOnRefreshListener = listener;
    }

    /** Ends the refresh; the next pull can start another. */
    public void setRefreshComplete() {
        mRefreshing = false;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    //region Touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!canPull()) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The child keeps the touch until the finger has clearly moved down
                startTracking(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                return trackMove(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetTracking();
                return false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canPull()) {
            resetTracking();
            return super.onTouchEvent(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the touch
                startTracking(event);
                return mPullView != null;
            case MotionEvent.ACTION_MOVE:
                trackMove(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetTracking();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean canPull() {
        return isEnabled() && !mRefreshing && mOnRefreshListener != null;
    }

    private void startTracking(MotionEvent event) {
        mInitialY = event.getY();
        mBeingDragged = false;
        mPullView = findReadyView(event.getX(), event.getY());
    }

    private void resetTracking() {
        mPullView = null;
        mBeingDragged = false;
    }

    /** True while the move is a pull, so the layout takes the gesture from its child. */
    private boolean trackMove(MotionEvent event) {
        if (mPullView == null) return false;

        float dy = event.getY() - mInitialY;
        if (!mBeingDragged) {
            if (dy > mTouchSlop) {
                mBeingDragged = true;
            } else if (dy < -mTouchSlop) {
                // Scrolling up is no pull
                mPullView = null;
                return false;
            }
        }

        if (mBeingDragged && dy >= Math.max(mTouchSlop, mPullView.getHeight() * REFRESH_SCROLL_DISTANCE)) {
            View pulledView = mPullView;
            resetTracking();
            mRefreshing = true;
            mOnRefreshListener.onRefreshStarted(pulledView);
            return true;
        }
        return mBeingDragged;
    }

    private View findReadyView(float x, float y) {
        Rect rect = new Rect();
        for (View view : mPullableViews) {
            if (!view.isShown()) continue;
            rect.set(0, 0, view.getWidth(), view.getHeight());
            offsetDescendantRectToMyCoords(view, rect);
            if (rect.contains((int) x, (int) y) && delegateFor(view).isReadyForPull(view, x - rect.left, y - rect.top)) {
                return view;
            }
        }
        return null;
    }

    /** Every caller gives a delegate for the class of its pullable list. */
    private ViewDelegate delegateFor(View view) {
        for (Map.Entry<Class<?>, ViewDelegate> entry : mViewDelegates.entrySet()) {
            if (entry.getKey().isInstance(view)) return entry.getValue();
        }
        return null;
    }

    //endregion
}
