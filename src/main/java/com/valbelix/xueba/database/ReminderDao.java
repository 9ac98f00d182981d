/*
 * Declares storage for reminders and study records. Records are inserted, updated and checked for
 * existence as StudyRecord objects. Lookups, counts, study-state arrays and pending checks are
 * keyed by package name and a time range, and status changes by reminder id.
 */
package com.valbelix.xueba.database;

import com.valbelix.xueba.entity.StudyRecord;

import java.util.List;

/**
 * Study-record storage, mostly looked up by user id.
 */
public interface ReminderDao {
    public List getRemindersByPackage(String packageName);

    public void updateStudyState(int reminderId);

    public long insertRecord(StudyRecord record);

    public boolean updateRecord(StudyRecord record);

    public boolean exists(StudyRecord record);

    public int countBetween(String packageName, int startTime, int endTime);

    public int[] getStudyStates(String packageName, long startTime, long endTime);

    public void updateStatus(int reminderId, int status);

    public boolean hasPendingRecords(String packageName);
}
