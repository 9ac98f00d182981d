/*
 * Declares the alarm table operations: insert, lookup and delete by id, and lists filtered by
 * enabled state, by type, or by both.
 */
package com.valbelix.xueba.database;

import com.valbelix.xueba.entity.Alarm;

import java.util.List;

public interface AlarmDao {

	// 插入一个备忘录，返回插入的行标识符
	long insert(Alarm alarm);

	// 返回启用的备忘录
	List findEnabled();

	// 返回对应类型的启用的备忘录
	List getAlarmsByType(int alarmType);

	// 返回对应类型的全部备忘录，不论状态
	List queryAlarms(int alarmType);

	// 根据id获取Alarm
	Alarm getAlarm(int id);
	
	// 删除对应的备忘录
	void deleteById(int id);
}
