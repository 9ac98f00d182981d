/*
 * Shows a clock time as four digit images, HH:MM in 24-hour form. setTimeMillis converts a
 * timestamp with the default Calendar and then calls refresh, which splits the hour and minute
 * into tens and ones digits and sets each image from the shared digit table.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.view.wheel.WheelDigitalClock;

import java.util.Calendar;

public class DigitalClock extends LinearLayout {

	private Context context;
	
	ImageView hourTensView;
	ImageView hourOnesView;
	ImageView minuteTensView;
	ImageView minuteOnesView;
	
	/**
	 * Both stay 0 until setTimeMillis is called, so an earlier refresh shows 00:00.
	 */
	private int hour;
	private int minute;
	
	public DigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public DigitalClock(Context context) {
		super(context);
		initViews(context);
	}
	
	private void initViews(Context context) {
		this.context = context;
		
		View view = LayoutInflater.from(context).inflate(R.layout.widget_digital_clock, this);
		
		hourTensView = (ImageView) view.findViewById(R.id.digital_hour_decimal);
		hourOnesView = (ImageView) view.findViewById(R.id.digital_hour_unit);
		minuteTensView = (ImageView) view.findViewById(R.id.digital_minute_decimal);
		minuteOnesView = (ImageView) view.findViewById(R.id.digital_minute_unit);
		
	}
	
	public void setTimeMillis(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		// HOUR_OF_DAY ranges from 0 to 23, so the hour tens digit is at most 2.
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
		refresh();
	}
	
	public void refresh() {
		// Example: 21:07 splits into the digits 2, 1, 0 and 7.
		int hourTenDig = hour / 10;
		int hourOneDig = hour % 10;
		int minTenDig = minute / 10;
		int minOneDig = minute % 10;
		CircleIcons.setResourceImage(context, WheelDigitalClock.DIGIT_IMAGES[hourTenDig], hourTensView);
		CircleIcons.setResourceImage(context, WheelDigitalClock.DIGIT_IMAGES[hourOneDig], hourOnesView);
		CircleIcons.setResourceImage(context, WheelDigitalClock.DIGIT_IMAGES[minTenDig], minuteTensView);
		CircleIcons.setResourceImage(context, WheelDigitalClock.DIGIT_IMAGES[minOneDig], minuteOnesView);
	}
}
