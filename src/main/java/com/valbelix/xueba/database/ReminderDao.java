package com.valbelix.xueba.database;

import com.valbelix.xueba.entity.StudyRecord;

import java.util.List;

/**
 * Reminder and study-record storage, mostly looked up by application package name.
 */
public interface ReminderDao {
    public List getRemindersByPackage(String packageName);

    public void removeReminder(int reminderId);

    public long insertRecord(StudyRecord record);

    public boolean updateRecord(StudyRecord record);

    public int countRecords(String packageName, int startTime, int endTime);

    public int[] queryTimeRanges(String packageName, long startTime, long endTime);

    public void updateReminderState(int reminderId, int status);

    public boolean deleteByPackage(String packageName);
}
