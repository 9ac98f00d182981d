/*
 * Shows a row of seven day labels and keeps a RepeatDays value for which days are chosen. Each
 * label gets a DayClickListener built with its day index. setDay passes the day and flag to the
 * schedule's setBit, then repaints every label: white when its entry in toBooleanArray() is true,
 * blackish otherwise.
 */
package com.valbelix.xueba.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.RepeatDays;

public class WeekdayPicker extends LinearLayout {
    /**
     * Built from 0, so the first paint in init draws every label blackish.
     */
    RepeatDays schedule = new RepeatDays(0);
    TextView[] dayViews = new TextView[7];
    String[] dayNames;
    
    public WeekdayPicker(Context context) {
	super(context);
	init(context);
    }

    public WeekdayPicker(Context context, AttributeSet attrs) {
	super(context, attrs);
	init(context);
    }
    
    public final void setDay(int day, boolean enable) {
	this.schedule.setBit(day, enable);
	this.updateColors();
    }
    
    private void init(Context context) {
	Resources res = getResources();
	dayNames = res.getStringArray(R.array.weekday_week);
	
	// Inflates the layout into this view. The days container must hold at least seven TextView
	// children, in the same order as the weekday_week names.
	LinearLayout mainLayout = (LinearLayout)LayoutInflater.from(context).inflate(
		R.layout.weekday_picker_layout, this).findViewById(R.id.days);
	
	for(int day = 0; day < this.dayViews.length; day++) {
	    TextView dayView = (TextView)mainLayout.getChildAt(day);
	    dayView.setText(dayNames[day]);
	    dayView.setOnClickListener(new DayClickListener(this, day));
	    dayViews[day] = dayView;
	}
	
	updateColors();
    }
    
    // Highlights selected days and dims the others.
    private void updateColors() {
	boolean[] days = this.schedule.toBooleanArray();
	for(int i = 0; i < dayViews.length; i++) {
	    // Relies on toBooleanArray() having at least seven entries, matched to the day views by index.
	    if(days[i]) {
		dayViews[i].setTextColor(getResources().getColor(R.color.white));
	    }else {
		dayViews[i].setTextColor(getResources().getColor(R.color.blackish));
	    }
	}
    }
}
