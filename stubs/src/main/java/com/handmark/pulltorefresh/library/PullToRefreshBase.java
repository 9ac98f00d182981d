/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase, the base class of the
 * PullToRefresh widget library (Chris Banes' Android-PullToRefresh) in the customised fork the app
 * was built with. The fork adds j() (end the refresh), k() (start a refresh), doPullRefreshing,
 * setShowViewWhileRefreshing and setViewPagerScroll. Only the members the app calls are here.
 *
 * A vertical container: a refresh header (spinner and text) above a frame that holds the real
 * scrolling view. Pulling down while that view is at its top shows the header; releasing past the
 * threshold starts a refresh and calls the OnRefreshListener. j()/onRefreshComplete() end it.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    static final String LABEL_PULL = "Pull to refresh…";
    static final String LABEL_RELEASE = "Release to refresh…";
    static final String LABEL_REFRESHING = "Loading…";
    /** Pulled distance is divided by this, as in the original library. */
    static final float FRICTION = 2.0f;

    private final LinearLayout header;
    private final ProgressBar headerProgress;
    private final TextView headerText;
    final FrameLayout refreshableViewWrapper;
    T refreshableView;

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private boolean showViewWhileRefreshing = true;
    private boolean scrollingWhileRefreshingEnabled;
    private boolean overScrollEnabled = true;
    private boolean viewPagerScroll;

    private final int touchSlop;
    private final int threshold;
    private final int headerPadding;
    private float initialX, initialY;
    private boolean beingDragged;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = getResources().getDisplayMetrics().density;
        threshold = (int) (60 * density);

        header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER);
        int pad = (int) (10 * density);
        headerPadding = pad;
        header.setPadding(pad, pad, pad, pad);
        headerProgress = new ProgressBar(context);
        headerProgress.setIndeterminate(true);
        int size = (int) (24 * density);
        header.addView(headerProgress, new LinearLayout.LayoutParams(size, size));
        headerText = new TextView(context);
        headerText.setPadding(pad, 0, 0, 0);
        header.addView(headerText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setVisibility(GONE);
        addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        refreshableViewWrapper = new FrameLayout(context);
        refreshableView = createRefreshableView(context, attrs);
        refreshableViewWrapper.addView(refreshableView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(refreshableViewWrapper, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    /**
     * As in the library: views declared inside the widget in layout XML go into the refreshable
     * view (a ScrollView's content); the widget's own header and frame stay here.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (refreshableView instanceof ViewGroup && child != header && child != refreshableViewWrapper) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    /** Builds the inner scrolling view. Called from the constructor. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the inner view shows its very top, so a downward pull means "refresh". */
    protected abstract boolean isReadyForPullStart();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        this.mode = mode == null ? Mode.PULL_FROM_START : mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    public final void setPullToRefreshOverScrollEnabled(boolean enabled) {
        overScrollEnabled = enabled;
    }

    public final boolean isPullToRefreshOverScrollEnabled() {
        return overScrollEnabled;
    }

    public final void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
        scrollingWhileRefreshingEnabled = allowScrollingWhileRefreshing;
    }

    /** Fork member: whether the refresh header stays visible while refreshing. */
    public final void setShowViewWhileRefreshing(boolean show) {
        showViewWhileRefreshing = show;
        if (refreshing) {
            header.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * Fork member: when true the widget sits inside a ViewPager and leaves sideways drags to it,
     * claiming only clearly vertical pulls; once a pull is claimed the pager is told not to
     * intercept.
     */
    public final void setViewPagerScroll(boolean viewPagerScroll) {
        this.viewPagerScroll = viewPagerScroll;
    }

    /** Starts a refresh (header shown, listener called) unless one is already running. */
    public final void setRefreshing() {
        setRefreshing(true);
    }

    public final void setRefreshing(boolean doScroll) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        header.setPadding(headerPadding, headerPadding, headerPadding, headerPadding);
        headerProgress.setVisibility(VISIBLE);
        headerText.setText(LABEL_REFRESHING);
        header.setVisibility(showViewWhileRefreshing ? VISIBLE : GONE);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        }
    }

    /** Ends a running refresh and hides the header. */
    public final void onRefreshComplete() {
        refreshing = false;
        beingDragged = false;
        header.setVisibility(GONE);
    }

    /** Fork member: ends the refresh (same as onRefreshComplete()). */
    public final void j() {
        onRefreshComplete();
    }

    /** Fork member: starts a refresh now (same as setRefreshing()). */
    public final void k() {
        setRefreshing(true);
    }

    /** Fork member: starts a refresh after delayMillis. */
    public final void doPullRefreshing(final boolean smooth, long delayMillis) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setRefreshing(smooth);
            }
        }, delayMillis);
    }

    private boolean canPull() {
        return mode.permitsPullFromStart() && !refreshing && isReadyForPullStart();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (refreshing && !scrollingWhileRefreshingEnabled) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialX = event.getX();
                initialY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && canPull()) {
                    float dy = event.getY() - initialY;
                    float dx = event.getX() - initialX;
                    boolean vertical = !viewPagerScroll || Math.abs(dy) > Math.abs(dx);
                    if (dy > touchSlop && vertical) {
                        beingDragged = true;
                        if (viewPagerScroll && getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshing && !scrollingWhileRefreshingEnabled) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (canPull()) {
                    initialX = event.getX();
                    initialY = event.getY();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && canPull() && event.getY() - initialY > touchSlop) {
                    beingDragged = true;
                }
                if (beingDragged) {
                    showPull(Math.max(0f, (event.getY() - initialY) / FRICTION));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    float pulled = (event.getY() - initialY) / FRICTION;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && pulled >= threshold) {
                        setRefreshing(true);
                    } else {
                        header.setVisibility(GONE);
                    }
                    return true;
                }
                return false;
        }
        return false;
    }

    private void showPull(float distance) {
        int extra = (int) Math.max(0, distance - threshold);
        header.setPadding(headerPadding, headerPadding + extra, headerPadding, headerPadding);
        headerProgress.setVisibility(GONE);
        headerText.setText(distance >= threshold ? LABEL_RELEASE : LABEL_PULL);
        header.setVisibility(VISIBLE);
    }
}
