/*
 * Stand-in for android.support.v7.widget.RecyclerView (support library recyclerview-v7). The
 * served library is an AAR that needs the support-28 stack, which clashes with support-v4 19.1.0.
 *
 * A scrollable linear list: it binds every item of its Adapter through ViewHolders (reusing the
 * holders of the same view type when the data changes), lays the item views out one after another
 * in the LinearLayoutManager's orientation, and scrolls them by dragging. Only the members the app
 * calls are here.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    private Adapter adapter;
    private LayoutManager layoutManager;
    private boolean hasFixedSize;
    private final List<ViewHolder> holders = new ArrayList<ViewHolder>();

    private final int touchSlop;
    private float lastTouch;
    private float downTouch;
    private boolean dragging;
    private int contentLength;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // The flag is only stored and read back here, while the real RecyclerView uses it to skip
        // re-measuring itself on adapter changes.
        this.hasFixedSize = hasFixedSize;
    }

    public boolean hasFixedSize() {
        return hasFixedSize;
    }

    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            adapter.attachedTo = null;
        }
        for (ViewHolder holder : holders) {
            removeView(holder.itemView);
        }
        holders.clear();
        adapter = newAdapter;
        if (adapter != null) {
            adapter.attachedTo = this;
        }
        bindAll();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Any other layout manager, or none, gives a vertical column here. The real RecyclerView lays
     * out nothing without a layout manager and leaves placement to whichever manager is set.
     */
    private boolean isHorizontal() {
        return layoutManager instanceof LinearLayoutManager
                && ((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.HORIZONTAL;
    }

    /** Binds every item, reusing holders of the same view type, and drops the ones left over. */
    @SuppressWarnings("unchecked")
    void bindAll() {
        // Every adapter item gets a bound holder and view at once, however long the list. The real
        // RecyclerView binds only the items that fit on screen and recycles views while scrolling.
        SparseArray<List<ViewHolder>> scrap = new SparseArray<List<ViewHolder>>();
        for (ViewHolder holder : holders) {
            List<ViewHolder> list = scrap.get(holder.itemViewType);
            if (list == null) {
                list = new ArrayList<ViewHolder>();
                scrap.put(holder.itemViewType, list);
            }
            list.add(holder);
        }
        List<ViewHolder> bound = new ArrayList<ViewHolder>();
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            int type = adapter.getItemViewType(position);
            List<ViewHolder> list = scrap.get(type);
            ViewHolder holder = list != null && !list.isEmpty() ? list.remove(0) : null;
            if (holder == null) {
                holder = adapter.onCreateViewHolder(this, type);
                holder.itemViewType = type;
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            bound.add(holder);
        }
        removeAllViews();
        holders.clear();
        for (ViewHolder holder : bound) {
            holders.add(holder);
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (holder.itemView.getParent() instanceof ViewGroup) {
                ((ViewGroup) holder.itemView.getParent()).removeView(holder.itemView);
            }
            addView(holder.itemView, lp == null ? generateDefaultLayoutParams() : lp);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean horizontal = isHorizontal();
        int used = 0;
        int cross = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int hPad = getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin;
            int vPad = getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin;
            int childWidthSpec = horizontal
                    ? (lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                    : getChildMeasureSpec(widthMeasureSpec, hPad, lp.width);
            int childHeightSpec = horizontal
                    ? getChildMeasureSpec(heightMeasureSpec, vPad, lp.height)
                    : (lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            child.measure(childWidthSpec, childHeightSpec);
            if (horizontal) {
                used += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                cross = Math.max(cross, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            } else {
                used += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                cross = Math.max(cross, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            }
        }
        contentLength = used;
        int wantW = (horizontal ? used : cross) + getPaddingLeft() + getPaddingRight();
        int wantH = (horizontal ? cross : used) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(wantW, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(wantH, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean horizontal = isHorizontal();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int left = x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            if (horizontal) {
                x = left + child.getMeasuredWidth() + lp.rightMargin;
            } else {
                y = top + child.getMeasuredHeight() + lp.bottomMargin;
            }
        }
        clampScroll();
    }

    private int maxScroll() {
        boolean horizontal = isHorizontal();
        int visible = horizontal ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0, contentLength - visible);
    }

    private void clampScroll() {
        int max = maxScroll();
        if (isHorizontal()) {
            // This moves the view's own scroll offset. The real RecyclerView throws on scrollTo
            // and scrolls by moving its children through the layout manager.
            scrollTo(Math.max(0, Math.min(getScrollX(), max)), 0);
        } else {
            scrollTo(0, Math.max(0, Math.min(getScrollY(), max)));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float pos = isHorizontal() ? ev.getX() : ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downTouch = lastTouch = pos;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && maxScroll() > 0 && Math.abs(pos - downTouch) > touchSlop) {
                    dragging = true;
                    lastTouch = pos;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float pos = isHorizontal() ? ev.getX() : ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downTouch = lastTouch = pos;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && maxScroll() > 0 && Math.abs(pos - downTouch) > touchSlop) {
                    dragging = true;
                    lastTouch = pos;
                }
                if (dragging) {
                    int delta = (int) (lastTouch - pos);
                    lastTouch = pos;
                    if (isHorizontal()) {
                        scrollBy(delta, 0);
                    } else {
                        scrollBy(0, delta);
                    }
                    clampScroll();
                }
                return true;
            // Lifting the finger stops at once here, while the real RecyclerView flings on with
            // the release velocity.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    /** Places item views; the list asks only LinearLayoutManager for its orientation. */
    public abstract static class LayoutManager {
    }

    /** Supplies the items: their count, a ViewHolder per view type, and binding by position. */
    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView attachedTo;

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public int getItemViewType(int position) {
            return 0;
        }

        /** Rebinds every item of the list this adapter is set on. */
        public final void notifyDataSetChanged() {
            // Rebinding happens synchronously inside the call here, while the real RecyclerView
            // only requests a layout and rebinds in the next layout pass.
            if (attachedTo != null) {
                attachedTo.bindAll();
            }
        }
    }

    /** Holds one item view and the adapter position it was last bound to. */
    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }

        public final int getItemViewType() {
            return itemViewType;
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
