/*
 * A countdown display of five image wheels that shows a number of seconds as H:MM:SS, keeping only
 * the ones digit of the hour. setTime snaps the wheels to the digits of a value, while
 * scrollToTime animates them there over 800 ms. Both methods hide the hour wheel and its label
 * when that digit is 0. The wheels are disabled and move only when the code sets them. Scroll
 * callbacks from all five wheels are merged through a counter, so an outside listener gets one
 * start when the first wheel begins moving and one finish when the last wheel stops.
 */
package com.valbelix.xueba.view;

import android.content.Context;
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
import com.valbelix.xueba.view.wheel.AbstractWheelAdapter;
import com.valbelix.xueba.view.wheel.OnWheelChangedListener;
import com.valbelix.xueba.view.wheel.OnWheelScrollListener;
import com.valbelix.xueba.view.wheel.WheelDigitalClock;
import com.valbelix.xueba.view.wheel.WheelView;

public class CountDownView extends LinearLayout implements OnWheelChangedListener, OnWheelScrollListener {
	// Number of wheels currently scrolling
	private int scrollingCount;
	
	// 时，分的十位，个位。秒的十位个位
	private WheelView hourUnitWheel;
	private WheelView minuteDecimalWheel;
	private WheelView minuteUnitWheel;
	private WheelView secondDecimalWheel;
	private WheelView secondUnitWheel;
	
	private TextView hourLabel;
	
	/**
	 * The digits last applied by setTime or scrollToTime; in this class only the debug log reads
	 * them.
	 */
	private int hourUnit;
	private int minuteDecimal;
	private int minuteUnit;
	private int secondDecimal;
	private int secondUnit;
	
	/**
	 * Receives the merged start and finish events; it may be null.
	 */
	private OnWheelScrollListener scrollListener;
	
	public CountDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CountDownView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		scrollingCount = 0;
		View view = LayoutInflater.from(context).inflate(R.layout.widget_countdown_timeview, this);
		
		hourUnitWheel = (WheelView) view.findViewById(R.id.countdown_hour_unit);
		minuteDecimalWheel = (WheelView) view.findViewById(R.id.countdown_minute_decimal);
		minuteUnitWheel = (WheelView) view.findViewById(R.id.countdown_minute_unit);
		secondDecimalWheel = (WheelView) view.findViewById(R.id.countdown_second_decimal);
		secondUnitWheel = (WheelView) view.findViewById(R.id.countdown_second_unit);
		hourLabel = (TextView) view.findViewById(R.id.countdown_hour);
		
		// Each wheel gets its own adapter instance over the same digit images, is disabled against
		// dragging and starts at digit 0.
		hourUnitWheel.setViewAdapter(new DigitWheelAdapter(getContext()));
		hourUnitWheel.addScrollingListener(this);
		hourUnitWheel.addChangingListener(this);
		hourUnitWheel.setEnabled(false);
		hourUnitWheel.setCyclic(true);
		hourUnitWheel.setCurrentItem(0);
		
		minuteDecimalWheel.setViewAdapter(new DigitWheelAdapter(getContext()));
		minuteDecimalWheel.addScrollingListener(this);
		minuteDecimalWheel.addChangingListener(this);
		minuteDecimalWheel.setEnabled(false);
		minuteDecimalWheel.setCyclic(true);
		minuteDecimalWheel.setCurrentItem(0);
		
		minuteUnitWheel.setViewAdapter(new DigitWheelAdapter(getContext()));
		minuteUnitWheel.addScrollingListener(this);
		minuteUnitWheel.addChangingListener(this);
		minuteUnitWheel.setEnabled(false);
		minuteUnitWheel.setCyclic(true);
		minuteUnitWheel.setCurrentItem(0);
		
		secondDecimalWheel.setViewAdapter(new DigitWheelAdapter(getContext()));
		secondDecimalWheel.addScrollingListener(this);
		secondDecimalWheel.addChangingListener(this);
		secondDecimalWheel.setEnabled(false);
		secondDecimalWheel.setCyclic(true);
		secondDecimalWheel.setCurrentItem(0);
		
		secondUnitWheel.setViewAdapter(new DigitWheelAdapter(getContext()));
		secondUnitWheel.addScrollingListener(this);
		secondUnitWheel.addChangingListener(this);
		secondUnitWheel.setEnabled(false);
		secondUnitWheel.setCyclic(true);
		secondUnitWheel.setCurrentItem(0);
	}
	
	public void setOnWheelScrollListener(OnWheelScrollListener listener) {
		this.scrollListener = listener;
	}
	
	public void scrollToTime(int time) {
		// Negative times are clamped to 0, so the digits never go negative.
		if (time < 0) {
			time = 0;
		}
		// Worked example: 3725 s gives hour 1, minute (3725 % 3600) / 60 = 2 and second 5, so the
		// wheels read 1:02:05. Only the ones digit of the hour is kept, so 36000 s gives hourUnit
		// 0.
		int hour = time / 3600;
		int minute = (time % 3600) / 60;
		int second = time % 60;
		
		hourUnit = hour % 10;
		minuteDecimal = minute / 10;
		minuteUnit = minute % 10;
		secondDecimal = second / 10;
		secondUnit = second % 10;
		
		Logger.debug("CountDownView Scroll", "timeLeft:" + time + ",hourUnit=" + hourUnit + 
				",minuteDecimal=" + minuteDecimal + ",minuteUnit=" + minuteUnit + ",secondDecimal=" + 
				secondDecimal + ",secondUnit=" + secondUnit);
		
		hourUnitWheel.setCurrentItem(hourUnit, true, 800);
		// The hour wheel and label are hidden whenever hourUnit is 0, which includes exact
		// multiples of ten hours such as 36000 s.
		if (hourUnit == 0) {
			hourLabel.setVisibility(View.GONE);
			hourUnitWheel.setVisibility(View.GONE);
		} else {
			hourLabel.setVisibility(View.VISIBLE);
			hourUnitWheel.setVisibility(View.VISIBLE);
		}
		minuteDecimalWheel.setCurrentItem(minuteDecimal, true, 800);
		minuteUnitWheel.setCurrentItem(minuteUnit, true, 800);
		secondDecimalWheel.setCurrentItem(secondDecimal, true, 800);
		secondUnitWheel.setCurrentItem(secondUnit, true, 800);
	}
	
	/**
	 * Uses the same digit split as scrollToTime but jumps straight to the digits without
	 * animating.
	 */
	public void setTime(int time) {
		if (time < 0) {
			time = 0;
		}
		int hour = time / 3600;
		int minute = (time % 3600) / 60;
		int second = time % 60;
		hourUnit = hour % 10;
		minuteDecimal = minute / 10;
		minuteUnit = minute % 10;
		secondDecimal = second / 10;
		secondUnit = second % 10;
		
		Logger.debug("CountDownView Set", "timeLeft:" + time + ",hourUnit=" + hourUnit + 
				",minuteDecimal=" + minuteDecimal + ",minuteUnit=" + minuteUnit + ",secondDecimal=" + 
				secondDecimal + ",secondUnit=" + secondUnit);
		
		hourUnitWheel.setCurrentItem(hourUnit);
		if (hourUnit == 0) {
			hourLabel.setVisibility(View.GONE);
			hourUnitWheel.setVisibility(View.GONE);
		} else {
			hourLabel.setVisibility(View.VISIBLE);
			hourUnitWheel.setVisibility(View.VISIBLE);
		}
		minuteDecimalWheel.setCurrentItem(minuteDecimal);
		minuteUnitWheel.setCurrentItem(minuteUnit);
		secondDecimalWheel.setCurrentItem(secondDecimal);
		secondUnitWheel.setCurrentItem(secondUnit);
	}
	
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		
	}

	@Override
	public void onScrollingStarted(WheelView wheel) {
		// Only the step up from zero moving wheels is forwarded. The wheel argument is null
		// because the event stands for the whole view.
		if (scrollingCount == 0 && scrollListener != null) {
			scrollListener.onScrollingStarted(null);
		}
		scrollingCount++;
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		// Each finish pairs with a start; when the last moving wheel stops, the counter is back at
		// 0 and the merged finish is sent.
		scrollingCount--;
		if (scrollingCount == 0 && scrollListener != null) {
			scrollListener.onScrollingFinished(null);
		}
	}
	
	/**
	 * Supplies one ImageView per digit image. The item count is the length of the shared digit
	 * table, so a wheel index selects the image at that same index.
	 */
	private class DigitWheelAdapter extends AbstractWheelAdapter {
		private Context context;
		
		public DigitWheelAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getItemsCount() {
			return WheelDigitalClock.DIGIT_IMAGES.length;
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			ImageView img = null;
			// A recycled view is reused as it is, and only its image is replaced.
			if (convertView != null) {
				img = (ImageView) convertView;
			} else {
				img = new ImageView(context);
				img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			CircleIcons.setResourceImage(context, WheelDigitalClock.DIGIT_IMAGES[index], img);
			return img;
		}

	}
}
