/*
 * Orders Alarm objects by ascending toRingtoneType() value: the raw compare casts both arguments
 * to Alarm and subtracts their types.
 */
package com.valbelix.xueba.util;

import com.valbelix.xueba.entity.Alarm;

import java.util.Comparator;

final class AlarmComparator implements Comparator{
	
	@Override
	public int compare(Object obj1, Object obj2) {
		return compareAlarms((Alarm)obj1, (Alarm)obj2);
	}

	public int compareAlarms(Alarm alarm1, Alarm alarm2) {
		return alarm1.toRingtoneType()-alarm2.toRingtoneType();
	}

}
