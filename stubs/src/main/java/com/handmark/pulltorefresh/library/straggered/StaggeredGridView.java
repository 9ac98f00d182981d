/*
 * Stand-in for com.handmark.pulltorefresh.library.straggered.StaggeredGridView, the staggered
 * (masonry) grid shipped inside the PullToRefresh widget library fork. a(View) is the fork's
 * shrunk name for adding a footer view.
 *
 * A vertical ScrollView holding two columns: every item of the ListAdapter is built with
 * getView() and put in the column that is shortest so far; footers sit below the columns. Scroll
 * events go to an AbsListView.OnScrollListener (its view argument is null, since this is not an
 * AbsListView).
 */
package com.handmark.pulltorefresh.library.straggered;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds every adapter item at once on setAdapter, on each data change and after a width change,
 * passing old views of the same view type back as convertView, and keeps each column's summed
 * measured height to choose where the next item goes. Scroll state comes from touches: a move
 * reports touch scroll, a release reports fling, and a 50 ms poll reports idle once the scroll
 * offset stops changing.
 */
public class StaggeredGridView extends ScrollView {

    private static final int DEFAULT_COLUMN_COUNT = 2;
    private static final long IDLE_CHECK_MS = 50L;

    private final LinearLayout content;
    private final LinearLayout columnsRow;
    private final LinearLayout footers;
    private final LinearLayout[] columns;
    private final int[] columnHeights;

    private ListAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            layoutItems();
        }

        @Override
        public void onInvalidated() {
            layoutItems();
        }
    };
    /** Item views by adapter position, as last built. */
    private final List<View> itemViews = new ArrayList<View>();
    private final List<Integer> itemTypes = new ArrayList<Integer>();
    private View emptyView;

    private AbsListView.OnScrollListener onScrollListener;
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    private int lastCheckedScrollY;
    private final Runnable idleCheck = new Runnable() {
        @Override
        public void run() {
            if (getScrollY() == lastCheckedScrollY) {
                reportScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            } else {
                lastCheckedScrollY = getScrollY();
                postDelayed(this, IDLE_CHECK_MS);
            }
        }
    };

    public StaggeredGridView(Context context) {
        this(context, null);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setId(View.NO_ID);
        setFillViewport(true);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        columnsRow = new LinearLayout(context);
        columnsRow.setOrientation(LinearLayout.HORIZONTAL);
        columns = new LinearLayout[DEFAULT_COLUMN_COUNT];
        columnHeights = new int[DEFAULT_COLUMN_COUNT];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new LinearLayout(context);
            columns[i].setOrientation(LinearLayout.VERTICAL);
            columnsRow.addView(columns[i], new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        }
        content.addView(columnsRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footers = new LinearLayout(context);
        footers.setOrientation(LinearLayout.VERTICAL);
        content.addView(footers, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(content, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Adds a footer view below the grid. */
    public void a(View footer) {
        footers.addView(footer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        layoutItems();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setEmptyView(View view) {
        emptyView = view;
        updateEmptyStatus();
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        onScrollListener = listener;
    }

    /** Position of the last item whose top is above the bottom edge of the visible area, or -1. */
    public int getLastVisiblePosition() {
        int bottom = getScrollY() + getHeight() - getPaddingTop();
        int last = -1;
        for (int i = 0; i < itemViews.size(); i++) {
            if (itemTop(itemViews.get(i)) < bottom) {
                last = i;
            }
        }
        return last;
    }

    /** Position of the first item whose bottom is below the top edge of the visible area, or -1. */
    public int getFirstVisiblePosition() {
        int top = getScrollY();
        for (int i = 0; i < itemViews.size(); i++) {
            View v = itemViews.get(i);
            if (itemTop(v) + v.getHeight() > top) {
                return i;
            }
        }
        return -1;
    }

    private int itemTop(View item) {
        View column = (View) item.getParent();
        return columnsRow.getTop() + (column == null ? 0 : column.getTop()) + item.getTop();
    }

    /** Builds every item of the adapter, reusing the previous views of the same type. */
    private void layoutItems() {
        SparseArray<List<View>> scrap = new SparseArray<List<View>>();
        for (int i = 0; i < itemViews.size(); i++) {
            int type = itemTypes.get(i);
            List<View> list = scrap.get(type);
            if (list == null) {
                list = new ArrayList<View>();
                scrap.put(type, list);
            }
            list.add(itemViews.get(i));
        }
        itemViews.clear();
        itemTypes.clear();
        for (int c = 0; c < columns.length; c++) {
            columns[c].removeAllViews();
            columnHeights[c] = 0;
        }
        int count = adapter == null ? 0 : adapter.getCount();
        // With a width of 720 and no padding, each column is 360 wide. Before the first layout the
        // width is 0, so items are measured with no width limit, and the onSizeChanged repost
        // places them again.
        int columnWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / columns.length;
        for (int position = 0; position < count; position++) {
            int type = adapter.getItemViewType(position);
            List<View> list = type >= 0 ? scrap.get(type) : null;
            View convertView = list != null && !list.isEmpty() ? list.remove(list.size() - 1) : null;
            int target = shortestColumn();
            View view = adapter.getView(position, convertView, columns[target]);
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            columns[target].addView(view, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int widthSpec = columnWidth > 0
                    ? MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            columnHeights[target] += view.getMeasuredHeight();
            itemViews.add(view);
            itemTypes.add(type);
        }
        updateEmptyStatus();
        requestLayout();
        reportScroll();
    }

    private int shortestColumn() {
        int best = 0;
        for (int c = 1; c < columns.length; c++) {
            if (columnHeights[c] < columnHeights[best]) {
                best = c;
            }
        }
        return best;
    }

    private void updateEmptyStatus() {
        boolean empty = adapter == null || adapter.isEmpty();
        if (emptyView != null) {
            emptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        } else {
            setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw && !itemViews.isEmpty()) {
            // Column heights depend on the width: place the items again once it is known.
            post(new Runnable() {
                @Override
                public void run() {
                    layoutItems();
                }
            });
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        reportScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                reportScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    reportScrollState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
                    lastCheckedScrollY = getScrollY();
                    removeCallbacks(idleCheck);
                    postDelayed(idleCheck, IDLE_CHECK_MS);
                }
                break;
        }
        return handled;
    }

    private void reportScrollState(int state) {
        if (state == scrollState) {
            return;
        }
        scrollState = state;
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(null, state);
        }
    }

    private void reportScroll() {
        if (onScrollListener != null) {
            int first = getFirstVisiblePosition();
            int last = getLastVisiblePosition();
            // A first position of 2 and a last of 5 give 4 visible items; a -1 from either lookup
            // gives 0.
            int visible = first < 0 || last < first ? 0 : last - first + 1;
            onScrollListener.onScroll(null, Math.max(first, 0), visible, itemViews.size());
        }
    }
}
