/*
 * Classic emotion panel: a ViewPager with one seven-column grid page per emotion group, and a row
 * of dots below it marking the current page. Tapping a cell edits the attached EditText, which
 * comes from show or setHolderEditText. The back-marker cell deletes backwards; any other cell
 * inserts the item's code text and covers it with an image span. show and hide toggle visibility
 * and the shown flag and notify the optional panel listener. A page listener reads the pager's
 * private edge effects by reflection and clears them while scrolling.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.EdgeEffectCompat;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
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
import com.valbelix.xueba.config.EmotionText;
import com.valbelix.xueba.entity.circle.KeyValuePair;

import java.lang.reflect.Field;
import java.util.List;

public class EmotionPickerLayout extends RelativeLayout {
	
	/**
	 * Target of all inserts and deletes. While it is null, cell taps do nothing.
	 */
	private EditText holderEditText;
	private ViewPager viewPager;
	private EmotionPageAdapter pageAdapter;
	private LinearLayout dotsLayout;
	private View[] dots;
	/**
	 * Reflects only show and hide calls, not visibility changed by other means.
	 */
	private boolean shown = false;
	private EmotionView.EmotionPanelListener emotionClickListener;
	
	public EmotionPickerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EmotionPickerLayout(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.item_background_drawable, typedValue, true);
		// The theme attribute is resolved through references, and its data is applied as the
		// panel's background colour.
		setBackgroundColor(typedValue.data);
		
		viewPager = new ViewPager(context);
		// The id lets the dots layout be placed BELOW the pager by rule.
		viewPager.setId(R.id.viewpager_emotion);
		RelativeLayout.LayoutParams viewPagerParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, ToastHelper.dipToPx(context, 162.0F));
		viewPagerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		addView(viewPager, viewPagerParams);
		
		dotsLayout = new LinearLayout(context);
		RelativeLayout.LayoutParams dotsLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dotsLayoutParams.addRule(RelativeLayout.BELOW, R.id.viewpager_emotion);
		dotsLayout.setPadding(0, 0, 0, ToastHelper.dipToPx(context, 12.0F));
		dotsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		addView(dotsLayout, dotsLayoutParams);
		
		// Each element is itself a List of KeyValuePair cells for one page. The same list sizes
		// both the pages and the dots, so their counts match.
		List groups = EmotionText.getInstance(context).getEmotionGroups(context);
		pageAdapter = new EmotionPageAdapter(context, groups);
		viewPager.setAdapter(pageAdapter);
		
		int margin = ToastHelper.dipToPx(context, 4.0F);
		int dotWidth = ToastHelper.dipToPx(context, 6.0F);
		int dotsCount = groups.size();
		dots = new View[dotsCount];
		for(int i = 0; i < dotsCount; i++) {
			dots[i] = new ImageView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotWidth, dotWidth);
			params.rightMargin = margin;
			params.leftMargin = margin;
			dots[i].setLayoutParams(params);
			// The pager opens on page 0, so that dot starts out selected.
			if(i == 0) {
				dots[i].setBackgroundResource(R.drawable.guide_dot_selected);
			} else {
				dots[i].setBackgroundResource(R.drawable.guide_dot_unselected);
			}
			dotsLayout.addView(dots[i]);
    	}
		viewPager.setOnPageChangeListener(new EdgeEffectPageListener());
	}
	
	/**
	 * Builds each page lazily and caches it in pages. A page removed by destroyItem is re-added
	 * later as the same view, with its grid intact.
	 */
	public class EmotionPageAdapter extends PagerAdapter {
		
		private Context context;
		private List groups;
		private LinearLayout[] pages;
		private int margin;
		
		public EmotionPageAdapter(Context context, List groups) {
			this.context = context;
			this.groups = groups;
			this.pages = new LinearLayout[this.groups.size()];
			this.margin = ToastHelper.dipToPx(this.context, 6.0F);
		}
		
		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity check is
			// enough.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pages[position]);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			if(pages[position] == null) {
				pages[position] = new LinearLayout(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				params.topMargin = margin;
				params.leftMargin = margin;
				params.rightMargin = margin;
				GridView gridView = new GridView(context);
				// Seven columns, so a group's cells fill rows of seven in list order.
				gridView.setNumColumns(7);
				// No cache hint, fading edge, focus or selector, so no list highlight is drawn
				// over the cells' own backgrounds.
				gridView.setCacheColorHint(0);
				gridView.setFadingEdgeLength(0);
				gridView.setFocusable(false);
				gridView.setFocusableInTouchMode(false);
				gridView.setSelector(android.R.color.transparent);
				gridView.setAdapter(new EmotionGridAdapter(context, (List) groups.get(position)));
				pages[position].addView(gridView, params);
			}
			((ViewPager) container).addView(pages[position]);
			return pages[position];
		}
    }
	
	/**
	 * Each cell is a fixed-height wrapper holding a clickable container with a centred icon. The
	 * bound KeyValuePair is stored as the container's tag, which onClick reads back: first is the
	 * code text to insert, and second names the image or the back marker.
	 */
	public class EmotionGridAdapter extends BaseListAdapter implements View.OnClickListener {
		
		/**
		 * Pixel sizes converted once from 50, 45, 2 and 28 dp.
		 */
		private int rowHeight, cellHeight, cellMargin, iconSize;
		
		public EmotionGridAdapter(Context context, List<?> mList) {
			super(context, mList);
			rowHeight = ToastHelper.dipToPx(context, 50.0F);
			cellHeight = ToastHelper.dipToPx(context, 45.0F);
			cellMargin = ToastHelper.dipToPx(context, 2.0F);
			iconSize = ToastHelper.dipToPx(context, 28.0F);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ItemHolder holder = null;
			// Views are built in code on first use, with the holder kept in the tag. Recycled
			// views reuse the holder and are only rebound.
			if (view == null) {
				holder = new ItemHolder();
				LinearLayout layout = new LinearLayout(context);
				view = layout;
				layout.setGravity(Gravity.CENTER);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
				layout.setLayoutParams(params);
				
				holder.container = new RelativeLayout(context);
				holder.container.setBackgroundResource(R.drawable.ic_emotion_item);
				// This adapter handles clicks for every cell it creates.
				holder.container.setOnClickListener(this);
				
				LinearLayout.LayoutParams conParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, cellHeight);
				conParams.leftMargin = cellMargin;
				conParams.rightMargin = cellMargin;
				conParams.gravity = Gravity.CENTER;
				layout.addView(holder.container, conParams);
				
				holder.imageView = new ImageView(context);
				holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				RelativeLayout.LayoutParams icParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
				icParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				holder.container.addView(holder.imageView, icParams);
				
				view.setTag(holder);
			} else {
				holder = (ItemHolder)view.getTag();
			}
			KeyValuePair keyValuePair = (KeyValuePair) getItem(position);
			// The tag is replaced on every bind, so a recycled cell reports its current item.
			holder.container.setTag(keyValuePair);
			holder.imageView.setImageBitmap(EmotionText.loadEmotionBitmap(context, keyValuePair.second, -1));
			
			return view;
		}

		@Override
		public void onClick(View v) {
			Object obj = v.getTag();
			if (obj != null && obj instanceof KeyValuePair) {
				if(holderEditText != null) {
					KeyValuePair item = (KeyValuePair) obj;
					if ("d_emotion_back".equals(item.second)) {
						// Backspace: remove a whole emotion span if the cursor sits right after one
						int selStartPos = holderEditText.getSelectionStart();
						int selEndPos = holderEditText.getSelectionEnd();
						int min = Math.min(selStartPos, selEndPos);
	                    int max = Math.max(selStartPos, selEndPos);
						// Nothing happens when the cursor sits at 0 with no selection, since there
						// is nothing before it to delete.
						if (min != 0 || max != min) {
		                    if (selStartPos == selEndPos) {
		                        // Image spans that touch the range before the cursor; only the
		                        // last one returned is checked.
		                        ImageSpan lastTheSpan[] = holderEditText.getText().getSpans(0, min, ImageSpan.class);
		                        if (lastTheSpan != null && lastTheSpan.length > 0) {
		                            ImageSpan theSpan = lastTheSpan[lastTheSpan.length - 1];
		                            // When that span ends exactly at the cursor, its whole range
		                            // is removed. For example, a span over 6..10 with the cursor
		                            // at 10 deletes 6..10. Otherwise one character before the
		                            // cursor is removed.
		                            if (holderEditText.getText().getSpanEnd(theSpan) == max) {
		                                int spanMin = holderEditText.getText().getSpanStart(theSpan);
		                                holderEditText.getText().replace(spanMin, max, "");
		                            } else {
		                                holderEditText.getText().replace(min - 1, max, "");
		                            }
		                        } else {
		                            holderEditText.getText().replace(min - 1, max, "");
		                        }
		                    } else {
		                        // A non-empty selection is deleted as it is, together with any
		                        // spans inside it.
		                        holderEditText.getText().delete(min, max);
		                    }
		                }
		            } else {
		            	// The span is built before editing and may be null; in that case only the
		            	// code text is inserted.
		            	ImageSpan span = EmotionText.createEmotionSpan(context, item.second, EmotionText.getTextSize(context));
		                int startPosition = holderEditText.getSelectionStart();
		                int endPosition = holderEditText.getSelectionEnd();
		                int min = Math.min(startPosition, endPosition);
		                int max = Math.max(startPosition, endPosition);
		                // End of the inserted code. For example, selection 3..5 replaced by a
		                // 4-character code gives 7, so the span covers 3..7.
		                int newPosition = min + item.first.length();
		                Editable editable = holderEditText.getText();
		                editable.replace(min, max, item.first, 0, item.first.length());
		                if(span != null) {
		                	// EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the
		                	// image span.
		                	editable.setSpan(span, min, newPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		                }
		            }
				}
			}
		}
	}
	
	class ItemHolder {
		RelativeLayout container;
		ImageView imageView;
	}
	
	/**
	 * Sets the target without changing visibility or calling the listener.
	 */
	public void setHolderEditText(EditText holderEditText) {
        this.holderEditText = holderEditText;
    }
	
	public void show(EditText editText) {
		this.holderEditText = editText;
		this.setVisibility(View.VISIBLE);
		if(emotionClickListener != null) {
			emotionClickListener.onShow();
		}
		shown = true;
	}
	
	public void hide() {
		shown = false;
		this.setVisibility(View.GONE);
		if(emotionClickListener != null) {
			emotionClickListener.onHide();
		}
	}
	
	public boolean isShowing() {
		return shown;
	}
	
	public void setOnEmotionClickListener(EmotionView.EmotionPanelListener listener) {
		emotionClickListener = listener;
	}
	
	/**
	 * If the field lookup, access or cast throws, the trace is printed and both edges stay null,
	 * so onPageScrolled does nothing.
	 */
	private class EdgeEffectPageListener implements ViewPager.OnPageChangeListener {
		private EdgeEffectCompat leftEdge;
        private EdgeEffectCompat rightEdge;
		
        public EdgeEffectPageListener() {
        	// Grab the pager's edge effects so the overscroll glow can be suppressed
        	try {
                Field leftEdgeField = viewPager.getClass().getDeclaredField("mLeftEdge");
                Field rightEdgeField = viewPager.getClass().getDeclaredField("mRightEdge");
                if (leftEdgeField != null && rightEdgeField != null) {
                    leftEdgeField.setAccessible(true);
                    rightEdgeField.setAccessible(true);
                    leftEdge = (EdgeEffectCompat) leftEdgeField.get(viewPager);
                    rightEdge = (EdgeEffectCompat) rightEdgeField.get(viewPager);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
		public void onPageScrollStateChanged(int state) {
			
		}

		/**
		 * Called repeatedly while scrolling. Each call finishes both edge effects and sets their
		 * size to zero.
		 */
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (leftEdge != null && rightEdge != null) {
                leftEdge.finish();
                rightEdge.finish();
                leftEdge.setSize(0, 0);
                rightEdge.setSize(0, 0);
            }
		}

		/**
		 * The selected background is set on the dot at position on every pass and the others are
		 * reset, so only that dot ends selected.
		 */
		public void onPageSelected(int position) {
			int count = dots.length;
			for(int i = 0; i < count; i++) {
				dots[position].setBackgroundResource(R.drawable.guide_dot_selected);
				if (position != i) {
					dots[i].setBackgroundResource(R.drawable.guide_dot_unselected);
				}
			}
		}
	}
}
