/*
 * Shows a time as three digit wheels: hour units, minute tens and minute units. Callers move them
 * with setTime or scrollToTime. All wheels draw from one list of ten digit bitmaps held through
 * soft references, and a bitmap is decoded again once its reference has been cleared. The clock
 * registers itself as the scroll listener of each wheel and counts starts and finishes, so an
 * outside listener hears one start when the first wheel begins and one finish when the count drops
 * back to zero.
 */
package com.valbelix.xueba.widget.wheel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class WheelDigitalClock extends LinearLayout implements
		OnWheelScrollListener, OnWheelChangedListener {
	
	/**
	 * The index equals the digit shown, so entry 7 is the image for 7.
	 */
	public static final int[] digitDrawables = { R.drawable.digital_number_0, R.drawable.digital_number_1, R.drawable.digital_number_2,
			R.drawable.digital_number_3, R.drawable.digital_number_4, R.drawable.digital_number_5, R.drawable.digital_number_6,
			R.drawable.digital_number_7, R.drawable.digital_number_8, R.drawable.digital_number_9 };
	
	private WheelView hourWheel;
	private WheelView minuteDecimalWheel;
	private WheelView minuteUnitWheel;
	
	private OnWheelScrollListener scrollListener;
	/**
	 * Counts the wheels currently scrolling and starts at 0.
	 */
	private int scrollingCount;
	private int hourUnit,minuteDecimal,minuteUnit;
	
	/**
	 * Holds one SoftReference per digit, in the same order as digitDrawables, shared by all three
	 * adapters.
	 */
	private List bitmapCache;//用于数字的位图缓存
	
	private class DigitalAdapter extends WheelViewAdapter{

		private Context context;
		
		
		public DigitalAdapter(Context context){
			this.context = context;
		}
		
		@Override
		public int getItemsCount() {
			// Always returns 10, because init fills the list once and later code only replaces
			// entries with set().
			return bitmapCache.size();
		}

		@Override
		public View getItem(int index, View recycledView, ViewGroup parent) {
			ImageView view;
			if (recycledView != null) {
				view = (ImageView) recycledView;
			}else{
				view = new ImageView(context);
				view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			// A cleared reference returns null, so the digit is decoded again and stored back for
			// the other wheels to reuse.
			Bitmap bitmap = (Bitmap) ((SoftReference)bitmapCache.get(index)).get();
			if(bitmap == null){
				bitmap = BitmapFactory.decodeResource(getResources(), digitDrawables[index]);
				bitmapCache.set(index, new SoftReference(bitmap));
			}
			view.setImageBitmap(bitmap);
			return view;
		}
		
	}
	
	public WheelDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelDigitalClock(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context){
		// Every slot is filled up front, so getItemsCount and index lookups work from the start.
		bitmapCache = new ArrayList(digitDrawables.length);
		for(int digitDrawable:digitDrawables){
			bitmapCache.add(new SoftReference(BitmapFactory.decodeResource(getResources(), digitDrawable)));
		}
		
		scrollingCount = 0;
		
		View root = LayoutInflater.from(context).inflate(R.layout.widget_digital_clock_wheel, this);
		hourWheel = (WheelView) root.findViewById(R.id.countdown_hour_unit);
		minuteDecimalWheel = (WheelView) root.findViewById(R.id.countdown_minute_decimal);
		minuteUnitWheel = (WheelView) root.findViewById(R.id.countdown_minute_unit);
		
		//hour init	
		hourWheel.setViewAdapter(new DigitalAdapter(getContext()));
		hourWheel.addScrollingListener(this);
		hourWheel.addChangingListener(this);
		// All three wheels are set disabled and start at digit 0.
		hourWheel.setEnabled(false);
		hourWheel.setCurrentItem(0);
		
		//minute decimal init
		minuteDecimalWheel.setViewAdapter(new DigitalAdapter(getContext()));
		minuteDecimalWheel.addScrollingListener(this);
		minuteDecimalWheel.addChangingListener(this);
		minuteDecimalWheel.setEnabled(false);
		minuteDecimalWheel.setCurrentItem(0);
		
		//minute unit init
		minuteUnitWheel.setViewAdapter(new DigitalAdapter(getContext()));
		minuteUnitWheel.addScrollingListener(this);
		minuteUnitWheel.addChangingListener(this);
		minuteUnitWheel.setEnabled(false);
		minuteUnitWheel.setCurrentItem(0);
	}

	public void setOnWheelScrollListener(OnWheelScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	/**
	 * Splits the time into digits and calls scrollToItem on each wheel; for example, 13:47 gives
	 * wheels 3, 4 and 7. Only the hour's last digit is shown, and the inputs must be non-negative
	 * with minute under 100 so the indices stay within 0..9.
	 */
	public void scrollToTime(int hour,int minute){
		Logger.debug("scrollTime", "hour="+hour+",minute="+minute);
		hourUnit = hour%10;
		minuteDecimal = minute/10;
		minuteUnit = minute%10;
		hourWheel.scrollToItem(hourUnit, true, 1000);
		minuteDecimalWheel.scrollToItem(minuteDecimal, true, 1000);
		minuteUnitWheel.scrollToItem(minuteUnit, true, 1000);
	}
	
	/**
	 * Uses the same split as scrollToTime but sets each wheel's current item directly instead of
	 * calling scrollToItem.
	 */
	public void setTime(int hour,int minute){
		Logger.debug("setTime", "hour="+hour+",minute="+minute);
		hourUnit = hour%10;
		minuteDecimal = minute/10;
		minuteUnit = minute%10;
		hourWheel.setCurrentItem(hourUnit);
		minuteDecimalWheel.setCurrentItem(minuteDecimal);
		minuteUnitWheel.setCurrentItem(minuteUnit);
	}
	
	@Override
	public void onScrollingStarted(WheelView wheel) {
		Logger.info("WheelDigitalClock", "onScrollingStarted");
		// Only the first wheel to start notifies the outside listener, which receives null instead
		// of a single wheel.
		if(scrollingCount==0){
			if(scrollListener!=null){
				scrollListener.onScrollingStarted(null);
			}			
		}
		scrollingCount++;
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		Logger.info("WheelDigitalClock", "onScrollingFinished");
		scrollingCount--;
		// The finish is reported once the count returns to zero, after every started wheel has
		// reported its finish.
		if(scrollingCount==0){
			if(scrollListener!=null){
				scrollListener.onScrollingFinished(null);
			}
		}
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Value changes are only logged; the stored digits come only from setTime and
		// scrollToTime.
		Logger.info("WheelDigitalClock", "onChanged");
	}
}
