/*
 * Stores a weekly repeat schedule as a bit mask, where bit 0 is Monday through bit 6 Sunday to
 * match CALENDAR_DAYS. describe renders the mask as text, toBooleanArray exposes it per day,
 * setBit edits it, and findNextDay counts days from a date to the next set day.
 */
package com.valbelix.xueba.entity;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class RepeatDays implements Cloneable {
	
	private static int[] CALENDAR_DAYS = new int[] { Calendar.MONDAY,
			Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
			Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };
	// 重复提醒的日期掩码
	private int mask;

	public RepeatDays(int mask) {
		this.mask = mask;
	}

	public String describe(Context context, boolean always) {
		StringBuilder ret = new StringBuilder();

		// 0x7F has all seven day bits set.
		if (this.mask == 0x7F) {
			return "每天";
		} else if (this.mask == 0) {
			return always ? "一律不" : "";
		}

		// The local mask shadows the field, so counting the set bits leaves the field untouched.
		// The count picks full or short weekday names and how many separators follow; for example,
		// mask 5 gives Monday and Wednesday, count 2, and short names joined by ", ".
		int count = 0, mask = this.mask;
		while (mask > 0) {
			if ((mask & 1) == 1) {
				count++;
			}
			mask >>= 1;
		}

		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] weekdays = (count > 1) ? dfs.getShortWeekdays() : dfs
				.getWeekdays();

		for (int i = 0; i < 7; ++i) {
			if ((this.mask & (1 << i)) != 0) {
				ret.append(weekdays[CALENDAR_DAYS[i]]);
				if (--count > 0) {
					ret.append(", ");
				}
			}
		}
		return ret.toString();
	}

	private boolean isBitSet(int day) {
		return (this.mask & (1 << day)) > 0;
	}

	/**
	 * day runs from 0 for Monday to 6 for Sunday, and it is not range-checked.
	 */
	public void setBit(int day, boolean set) {
		if (set) {
			this.mask |= (1 << day);
		} else {
			this.mask &= ~(1 << day);
		}
	}

	public void copyFrom(RepeatDays src) {
		this.mask = src.mask;
	}
	
	public int getMask() {
		return this.mask;
	}

	public boolean[] toBooleanArray() {
		boolean[] ret = new boolean[7];
		for (int i = 0; i < 7; ++i) {
			ret[i] = isBitSet(i);
		}
		return ret;
	}

	public boolean hasAnyDay() {
		return this.mask != 0;
	}

	public int findNextDay(Calendar now) {
		// no repeat day set
		if (this.mask == 0) {
			return -1;
		}

		// DAY_OF_WEEK numbers Sunday as 1 and Monday as 2, so this maps Monday to 0; for Sunday,
		// (1 - 2 + 7) % 7 = 6.
		int day = (now.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
		// Returns how many days ahead the next set day falls, 0 when today is set; on a Sunday
		// with only Monday set, i = 1.
		for (int i = 0; i < 7; ++i) {
			if (isBitSet((day + i) % 7)) {
				return i;
			}
		}

		// Reached only when the mask is non-zero but has no bits among the low seven.
		return 7;
	}
	
	@Override
	public Object clone() {
		RepeatDays o = null;
		try {
			o = (RepeatDays) super.clone();
		} catch(CloneNotSupportedException e) {
			System.out.println(e.toString());
		}
		return o;
	}
}
