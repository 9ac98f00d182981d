/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView (PullToRefresh
 * widget library fork): a pull-to-refresh container around the fork's StaggeredGridView.
 * Inflatable from layout XML.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.handmark.pulltorefresh.library.straggered.StaggeredGridView;

/**
 * Wraps a StaggeredGridView for pull-to-refresh: pulls start only at scroll offset 0, and
 * setEmptyView moves the given view from its old parent into the frame over the grid.
 */
public class PullToRefreshStaggeredGridView extends PullToRefreshBase<StaggeredGridView> {

    private View emptyView;

    public PullToRefreshStaggeredGridView(Context context) {
        super(context);
    }

    public PullToRefreshStaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected StaggeredGridView createRefreshableView(Context context, AttributeSet attrs) {
        return new StaggeredGridView(context, attrs);
    }

    @Override
    protected boolean isReadyForPullStart() {
        return refreshableView.getScrollY() == 0;
    }

    /** Shows emptyView over the grid while its adapter is empty; null removes the current one. */
    public final void setEmptyView(View newEmptyView) {
        if (emptyView != null) {
            refreshableViewWrapper.removeView(emptyView);
        }
        if (newEmptyView != null) {
            newEmptyView.setClickable(true);
            ViewParent parent = newEmptyView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(newEmptyView);
            }
            refreshableViewWrapper.addView(newEmptyView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        refreshableView.setEmptyView(newEmptyView);
        emptyView = newEmptyView;
    }
}
