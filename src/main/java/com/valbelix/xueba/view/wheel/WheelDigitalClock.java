/*
 * Shows a time on three digit wheels: the hour's ones digit and the minute's tens and ones digits,
 * each drawn from a shared table of digit images. setTime jumps the wheels to their digits and
 * scrollToTime animates them over one second. The view listens to scrolling on all three wheels
 * and forwards a single start and a single finish to its own listener, counting how many wheels
 * are moving so overlapping scrolls report once. setEditMode adds or removes an edit icon under
 * the minute label.
 */
package com.valbelix.xueba.view.wheel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;

public class WheelDigitalClock extends LinearLayout implements OnWheelChangedListener, OnWheelScrollListener {
	
	// 数字滚轮上的图片ID
	public static final int[] DIGIT_IMAGES = {
		R.drawable.digital_number_0, 
		R.drawable.digital_number_1,
		R.drawable.digital_number_2,
		R.drawable.digital_number_3,
		R.drawable.digital_number_4,
		R.drawable.digital_number_5,
		R.drawable.digital_number_6,
		R.drawable.digital_number_7,
		R.drawable.digital_number_8,
		R.drawable.digital_number_9
	};
	
	// 滚轮  小时个位，分钟十位，分钟个位
	private WheelView hourUnitWheel, minuteDecimalWheel, minuteUnitWheel;
	
	/**
	 * Digits last set by setTime or scrollToTime.
	 */
	private int hourUnit, minuteDecimal, minuteUnit;
	private TextView minuteLabel;
	
	// Number of wheels currently scrolling
	private int scrollingCount;
	// Scrolling listener
	private OnWheelScrollListener scrollListener;

	public WheelDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initViews(context);
	}

	public WheelDigitalClock(Context context) {
		super(context);
		
		initViews(context);
	}

	private void initViews(final Context context){
		scrollingCount = 0;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.widget_digital_clock_wheel, this);
		
		hourUnitWheel = (WheelView) view.findViewById(R.id.countdown_hour_unit);
		minuteDecimalWheel = (WheelView) view.findViewById(R.id.countdown_minute_decimal);
		minuteUnitWheel = (WheelView) view.findViewById(R.id.countdown_minute_unit);
		
		minuteLabel = (TextView)view.findViewById(R.id.countdown_minute);
		
		// Each wheel gets its own adapter, is registered with this view for scroll and change
		// events, starts disabled and shows 0.
		hourUnitWheel.setViewAdapter( new DigitalWheelAdapter(getContext()));
		hourUnitWheel.addScrollingListener((OnWheelScrollListener)this);
		hourUnitWheel.addChangingListener((OnWheelChangedListener)this);
		hourUnitWheel.setEnabled(false);
		hourUnitWheel.setCurrentItem(0);
		
		minuteDecimalWheel.setViewAdapter( new DigitalWheelAdapter(getContext()));
		minuteDecimalWheel.addScrollingListener((OnWheelScrollListener)this);
		minuteDecimalWheel.addChangingListener((OnWheelChangedListener)this);
		minuteDecimalWheel.setEnabled(false);
		minuteDecimalWheel.setCurrentItem(0);
		
		minuteUnitWheel.setViewAdapter( new DigitalWheelAdapter(getContext()));
		minuteUnitWheel.addScrollingListener((OnWheelScrollListener)this);
		minuteUnitWheel.addChangingListener((OnWheelChangedListener)this);
		minuteUnitWheel.setEnabled(false);
		minuteUnitWheel.setCurrentItem(0);
	}
	
	public void setOnWheelScrollListener(OnWheelScrollListener listener){
		 scrollListener = listener;
	}
	
	public void scrollToTime(int hourSum, int minuteSum){
		Logger.info("scrollTime", "hour=" + hourSum + ",minute=" + minuteSum);
		// Example: 12 hours and 35 minutes give 2, 3 and 5; only the hour's last digit is kept.
		hourUnit = hourSum % 10;
		minuteDecimal = minuteSum / 10;
		minuteUnit = minuteSum % 10;
		
		// Each wheel animates to its digit over 1000 ms, and the resulting scroll events are
		// counted by onScrollingStarted.
		hourUnitWheel.setCurrentItem(hourUnit, true, 1000);
		minuteDecimalWheel.setCurrentItem(minuteDecimal, true, 1000);
		minuteUnitWheel.setCurrentItem(minuteUnit, true, 1000);
	}
	
	public void setTime(int hourSum, int minuteSum){
		Logger.info("setTime", "hour=" + hourSum + ",minute=" + minuteSum);
		hourUnit = hourSum % 10;
		minuteDecimal = minuteSum / 10;
		minuteUnit = minuteSum % 10;
		
		// Same split as scrollToTime but without animation.
		hourUnitWheel.setCurrentItem(hourUnit);
		minuteDecimalWheel.setCurrentItem(minuteDecimal);
		minuteUnitWheel.setCurrentItem(minuteUnit);
	}
	
	@Override
	public void onScrollingStarted(WheelView wheel) {
		// Notify only when the first wheel starts scrolling
		if(scrollingCount == 0 && scrollListener != null){
			// Passes null because the event stands for the whole group, not one wheel.
			scrollListener.onScrollingStarted(null);
		}
		scrollingCount++;
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		// Decrements before testing, so the finish is reported when the last moving wheel stops.
		scrollingCount--;
		if(scrollingCount == 0 && scrollListener != null){
			scrollListener.onScrollingFinished(null);
		}
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		
	}
	
	public void setEditMode(boolean bool){
		if(bool){
			Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_home_time_edit);
			// Bounds are required because setCompoundDrawables, unlike the WithIntrinsicBounds
			// variant, uses them exactly as set.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			minuteLabel.setCompoundDrawables(null, null, null, drawable);
		}else{
			minuteLabel.setCompoundDrawables(null, null, null, null);
		}
	}
	
	/**
	 * Builds one ImageView per digit, reusing the recycled view when the wheel passes one in.
	 */
	private class DigitalWheelAdapter extends AbstractWheelAdapter {
        private Context context;

        public DigitalWheelAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
        	ImageView imageView;
			if(convertView != null){
				imageView = (ImageView) convertView;
			}else{
				imageView = new ImageView(context);
				// Scale type is set only on new views, since recycled ones already have it.
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			// 设置图片索引对应的图片
			CircleIcons.setResourceImage(context, DIGIT_IMAGES[index], imageView);
			
            return imageView;
        }

        @Override
        public int getItemsCount() {
            // Ten items, one for each digit 0 to 9.
            return DIGIT_IMAGES.length;
        }
    }
	
}
