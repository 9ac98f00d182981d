/*
 * An emotion picker panel built in code. It has a divider on top, a ViewPager of seven-column
 * emotion grids under it, and a row of page dots under the pager. The pages come from
 * EmojiHelper.getEmotionPages, and the page adapter builds each page once and caches it. A cell
 * tap either reports the emotion to the listener or, for the "d_emotion_back" cell, deletes
 * backwards in the attached EditText. Neither happens unless a listener is set, and the back cell
 * also needs attachEditText to have been called. Page changes move the selected dot, and the
 * pager's edge-glow effects are shrunk to zero size through reflection.
 */
package com.valbelix.xueba.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.EdgeEffectCompat;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.model.circle.EmotionItem;
import com.valbelix.xueba.utils.EmojiHelper;

import java.lang.reflect.Field;
import java.util.List;

/**
 * 表情选择框
 *
 */
public class EmotionPickerLayout extends RelativeLayout {

    private ViewPager pager;
    private LinearLayout dotContainer;
    private EmotionClickListener emotionListener;

    private EmotionPageAdapter pageAdapter;

    private View divider;

    /**
     * Holds one dot per page, at the same index as the page; onPageSelected relies on that.
     */
    private View[] dots;

    /**
     * The target for the back cell; it stays null until attachEditText is called.
     */
    private EditText editText;

    public EmotionPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public EmotionPickerLayout(Context context) {
        super(context);

        initViews(context);
    }

    /**
     * 初始化视图
     * @param context
     */
    private void initViews(Context context) {
        setBackgroundColor(getResources().getColor(R.color.white));

        divider = new View(context);
        // The fixed ids 1 and 2 let the pager and the dot row be placed under their siblings with
        // RelativeLayout.BELOW rules.
        divider.setId(1);
        divider.setBackgroundColor(context.getResources()
                .getColor(R.color.item_divide_color));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelOffset(R.dimen.item_divide_height));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        addView(divider, params);

        pager = new ViewPager(context);
        pager.setId(2);
        params = new LayoutParams(LayoutParams.MATCH_PARENT,
                ToastHelper.dipToPx(context, 165.0F));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.BELOW, 1);
        addView(pager, params);

        dotContainer = new LinearLayout(context);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, 2);
        dotContainer.setPadding(0, 0, 0, ToastHelper.dipToPx(context, 12.0F));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        addView(dotContainer, params);

        // This page count sets both the adapter size and the number of dots. An empty list gives
        // no pages and no dots.
        List<List<EmotionItem>> pages = EmojiHelper.getEmotionPages(context);
        pageAdapter = new EmotionPageAdapter(context, pages);
        pager.setAdapter(pageAdapter);

        int dotMargin = ToastHelper.dipToPx(context, 4.0F);
        int dotSize = ToastHelper.dipToPx(context, 6.0F);
        int len = pages.size();
        dots = new View[len];
        for(int i = 0; i < len; i++) {
            dots[i] = new ImageView(context);
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dotSize, dotSize);
            dotParams.rightMargin = dotMargin;
            dotParams.leftMargin = dotMargin;
            dots[i].setLayoutParams(dotParams);
            // The first dot starts selected, to match the pager's initial page 0.
            if(i == 0) {
                dots[i].setBackgroundResource(R.drawable.guide_dot_selected);
            } else {
                dots[i].setBackgroundResource(R.drawable.guide_dot_unselected);
            }
            dotContainer.addView(dots[i]);
        }

        // Set last because the listener indexes the dots array, and its constructor reads the
        // pager's fields, so both must already exist.
        pager.setOnPageChangeListener(new PageChangeListener());
    }

    /**
     * 绑定EditText并显示表情框
     * @param editText
     */
    public void attachEditText(EditText editText) {
        // Only stores the target and shows the panel; it does not change focus or the keyboard.
        this.editText = editText;
        this.setVisibility(VISIBLE);
    }

    /**
     * 隐藏表情框
     */
    public void hide() {
        setVisibility(GONE);
    }

    /**
     * 设置表情选择监听器
     * @param listener
     */
    public void setOnEmotionClickListener(EmotionClickListener listener) {
        emotionListener = listener;
    }

    /**
     * 表情页Adapter
     *
     */
    public class EmotionPageAdapter extends PagerAdapter {

        private List<List<EmotionItem>> pages;
        private Context context;
        /**
         * A cache of page views indexed by position. A page is built on its first instantiateItem
         * and kept after destroyItem, so scrolling back reuses it.
         */
        private LinearLayout[] pageViews;
        private int pageMargin;

        public EmotionPageAdapter(Context context, List<List<EmotionItem>> pages) {
            this.context = context;
            this.pages = pages;
            this.pageViews = new LinearLayout[this.pages.size()];
            this.pageMargin = ToastHelper.dipToPx(this.context, 6.0F);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        /**
         * Removes the page from the pager but leaves it in pageViews for reuse.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView(pageViews[position]);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Builds the page only on first use. The cached view is added back on every call, so
            // destroyItem must have detached it first, because a view can have only one parent.
            if(pageViews[position] == null) {
                pageViews[position] = new LinearLayout(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.topMargin = pageMargin;
                params.leftMargin = pageMargin;
                params.rightMargin = pageMargin;

                GridView gridView = new GridView(context);
                // Seven emotions per row, with a transparent selector and no fading edge, so a tap
                // does not highlight the whole grid cell.
                gridView.setNumColumns(7);
                gridView.setCacheColorHint(0);
                gridView.setFadingEdgeLength(0);
                gridView.setFocusable(false);
                gridView.setFocusableInTouchMode(false);
                gridView.setSelector(android.R.color.transparent);
                gridView.setAdapter(new EmotionGridAdapter(context, pages.get(position)));
                pageViews[position].addView(gridView, params);
            }
            ((ViewPager)container).addView(pageViews[position]);

            return pageViews[position];
        }

    }

    public class EmotionGridAdapter extends BaseListAdapter implements View.OnClickListener {

        private int cellHeight;
        private int iconSize;
        private int rowHeight;
        private int cellMargin;

        public EmotionGridAdapter(Context context, List<EmotionItem> items) {
            super(context, items);

            // Sizes in dp: 50 for the row, 45 for the cell, 2 for each side margin and 28 for the
            // icon. They are converted to pixels once per adapter.
            this.rowHeight = ToastHelper.dipToPx(context, 50.0F);
            this.cellHeight = ToastHelper.dipToPx(context, 45.0F);
            this.cellMargin = ToastHelper.dipToPx(context, 2.0F);
            this.iconSize = ToastHelper.dipToPx(context, 28.0F);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // On first use, builds a row LinearLayout holding a clickable RelativeLayout that
            // holds a centered icon, and stores the holder on the row for reuse.
            if(convertView == null) {
                holder = new ViewHolder();

                LinearLayout layout = new LinearLayout(context);
                convertView = layout;
                layout.setGravity(Gravity.CENTER);
                layout.setLayoutParams(new AbsListView.LayoutParams(
                        LayoutParams.MATCH_PARENT, rowHeight));

                holder.background = new RelativeLayout(context);
                holder.background.setBackgroundResource(R.drawable.ic_emotion_item);
                // The click listener sits on the background cell, not on the row, so onClick reads
                // the emotion from the background's tag.
                holder.background.setOnClickListener(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, cellHeight);
                params.leftMargin = cellMargin;
                params.rightMargin = cellMargin;
                params.gravity = Gravity.CENTER;
                layout.addView(holder.background, params);

                holder.icon = new ImageView(context);
                holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                        iconSize, iconSize);
                iconParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                holder.background.addView(holder.icon, iconParams);

                layout.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            EmotionItem item = (EmotionItem) getItem(position);
            // The tag is reset on every bind, so a reused cell reports the emotion it now shows.
            holder.background.setTag(item);
            holder.icon.setImageBitmap(EmojiHelper.getEmotionBitmap(context,
                    item.code, -1));

            return convertView;
        }

        class ViewHolder {
            RelativeLayout background;
            ImageView icon;
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            // Without a listener nothing happens, not even for the back cell.
            if(tag != null && tag instanceof EmotionItem
                    && emotionListener != null) {
            	String code = ((EmotionItem)tag).code;
            	if("d_emotion_back".equals(code)) {
                	//插入一个回格
                	int start = editText.getSelectionStart();
                	int end = editText.getSelectionEnd();
                	// Orders the two ends, since start can lie after end when text was selected
                	// backwards.
                	int min = Math.min(start, end);
                	int max = Math.max(start, end);
                	// With the caret at 0 there is nothing before it. A selection that starts at 0
                	// is still deleted below.
                	if(min == 0 && max == min) {
                		return;
                	}

                	// With a bare caret, an emotion image that ends at the caret is deleted as a
                	// unit; otherwise one character is deleted. For example, a caret at 10 after
                	// an ImageSpan covering 4..10 deletes 4..10, while if that span ends at 7,
                	// only 9..10 is deleted.
                	if(start == end) {
                		// Looks only at spans overlapping the text before the caret, and checks
                		// the last element the call returns.
                		ImageSpan[] spans = editText.getText().getSpans(0, min, ImageSpan.class);
                		if(spans != null && spans.length > 0 ) {
                			ImageSpan span = spans[spans.length - 1];
                			if(editText.getText().getSpanEnd(span) == max) {
                				int newStart = editText.getText().getSpanStart(span);
                				editText.getText().replace(newStart, max, "");
                			} else {
                				editText.getText().replace(min - 1, max, "");
                			}
                		} else {
                			editText.getText().replace(min - 1, max, "");
                		}
                	} else {
                		// A real selection is deleted whole, including one that starts at 0.
                		editText.getText().delete(min, max);
                	}
            	} else {
                    // Every other cell goes only to the listener, which decides what to insert.
                    emotionListener.onEmotionClick((EmotionItem) tag);
            	}
            }
        }

    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        private EdgeEffectCompat leftEdge;
        private EdgeEffectCompat rightEdge;

        public PageChangeListener() {
            try {
                // Reads the private mLeftEdge and mRightEdge fields of the pager's runtime class,
                // which is ViewPager because the pager was created with new ViewPager. Any failure
                // is printed and leaves both edges null, which turns off the shrinking in
                // onPageScrolled.
                Field leftEdgeField = pager.getClass().getDeclaredField("mLeftEdge");
                Field rightEdgeField = pager.getClass().getDeclaredField("mRightEdge");
                if(leftEdgeField != null && rightEdgeField != null) {
                    leftEdgeField.setAccessible(true);
                    rightEdgeField.setAccessible(true);
                    leftEdge = (EdgeEffectCompat) leftEdgeField.get(pager);
                    rightEdge = (EdgeEffectCompat) rightEdgeField.get(pager);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            // On every scroll, both edge effects are finished and given zero size.
            if (leftEdge != null && rightEdge != null) {
                leftEdge.finish();
                rightEdge.finish();
                leftEdge.setSize(0, 0);
                rightEdge.setSize(0, 0);
            }
        }

        @Override
        public void onPageSelected(int page) {
            // Marks the selected dot and clears every other dot. The page index stays below
            // dots.length because both counts come from pages.size().
            for(int i = 0; i < dots.length; i++) {
                dots[page].setBackgroundResource(R.drawable.guide_dot_selected);
                if(page != i) {
                    dots[i].setBackgroundResource(R.drawable.guide_dot_unselected);
                }
            }
        }

    }

    /**
     * Receives every tapped emotion except the back cell.
     */
    public interface EmotionClickListener {
        public void onEmotionClick(EmotionItem emotion);
    }

}
