/*
 * Shows a percentage on two cyclic digit wheels, tens and ones, using WheelDigitalClock's digit
 * images. scrollToPercent animates both wheels over two seconds and setPercent jumps to them; both
 * turn the percentage into item indexes whose last digit is the digit to show. Scroll events from
 * both wheels are counted, so the outer listener hears one start and one finish per group.
 */
package com.valbelix.xueba.view.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valbelix.lib.util.Logger;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;

public class WheelPercent extends LinearLayout implements OnWheelChangedListener, OnWheelScrollListener {
	
	// 滚轮  百分比十位，个位
	private WheelView decimalWheel, unitWheel;
	
	/**
	 * Item indexes last set, not plain digits; see scrollToPercent and setPercent.
	 */
	private int percentDecimal, percentUnit;
	
	// Number of wheels currently scrolling
	private int scrollingCount;
	// Scrolling listener
	private OnWheelScrollListener scrollListener;

	public WheelPercent(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initViews(context);
	}

	public WheelPercent(Context context) {
		super(context);
		
		initViews(context);
	}

	private void initViews(final Context context){
		scrollingCount = 0;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.widget_percent, this);
		
		decimalWheel = (WheelView) view.findViewById(R.id.percent_decimal);
		unitWheel = (WheelView) view.findViewById(R.id.percent_unit);
		
		decimalWheel.setViewAdapter( new PercentWheelAdapter(getContext()));
		decimalWheel.addScrollingListener((OnWheelScrollListener)this);
		decimalWheel.addChangingListener((OnWheelChangedListener)this);
		// Set cyclic because the indexes passed in below run past the ten items.
		decimalWheel.setCyclic(true);
		decimalWheel.setCurrentItem(0);
		
		unitWheel.setViewAdapter( new PercentWheelAdapter(getContext()));
		unitWheel.addScrollingListener((OnWheelScrollListener)this);
		unitWheel.addChangingListener((OnWheelChangedListener)this);
		unitWheel.setCyclic(true);
		unitWheel.setCurrentItem(0);
	}
	
	public void setOnWheelScrollListener(OnWheelScrollListener listener){
		 scrollListener = listener;
	}
	
	public void scrollToPercent(int percent){
		// Adds 10 to each digit, one full set of ten items; for example, 47 percent gives indexes
		// 14 and 17.
		percentDecimal = percent / 10 + 10;
		percentUnit = percent % 10 + 10;
		Logger.debug("TAG", "mPercentDecimal=" + percentDecimal + ",mPercentUnit=" + percentUnit);
		decimalWheel.scrollToItem(percentDecimal, 2000);
		unitWheel.scrollToItem(percentUnit, 2000);
	}
	
	public void setPercent(int percent){
		// Adds a random multiple of ten from 0 to 50, so the index varies between calls while its
		// last digit stays the digit. For example, 47 with a draw of 3 gives 34 for the tens
		// wheel.
		percentDecimal = percent / 10 + (int) (Math.random() * 6) * 10;
		percentUnit = percent % 10 + (int) (Math.random() * 6) * 10;
		
		decimalWheel.setCurrentItem(percentDecimal);
		unitWheel.setCurrentItem(percentUnit);
	}
	
	@Override
	public void onScrollingStarted(WheelView wheel) {
		// Notify only when the first wheel starts scrolling
		if(scrollingCount == 0 && scrollListener != null){
			// One start event for the group, passed null because no single wheel is meant.
			scrollListener.onScrollingStarted(null);
		}
		scrollingCount++;
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		// The finish is reported only when the last moving wheel stops.
		scrollingCount--;
		if(scrollingCount == 0 && scrollListener != null){
			scrollListener.onScrollingFinished(null);
		}
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		
	}
	
	private class PercentWheelAdapter extends AbstractWheelAdapter {
        private Context context;
        private int itemWidth, itemHeight;

        public PercentWheelAdapter(Context context) {
            this.context = context;
            
            // Fixed 29 by 50 dp item size, converted to pixels once per adapter and applied only
            // to newly created views.
            itemWidth = ToastHelper.dipToPx(context, 29.0F);
            itemHeight = ToastHelper.dipToPx(context, 50.0F);
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
        	ImageView imageView;
			if(convertView != null){
				imageView = (ImageView) convertView;
			}else{
				imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
			}
			// 设置图片索引对应的图片
			CircleIcons.setResourceImage(context, WheelDigitalClock.DIGIT_IMAGES[index], imageView);
			
            return imageView;
        }

        @Override
        public int getItemsCount() {
            return WheelDigitalClock.DIGIT_IMAGES.length;
        }
    }
	
}
