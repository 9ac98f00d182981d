/*
 * Contract for the per-user share task records, implemented by TaskDao over the task table.
 */
package com.valbelix.xueba.database;

import com.valbelix.xueba.entity.ShareRecord;

import java.util.List;

public interface TaskSource {
	/**
	 * 判断是否存在任务
	 */
	public boolean hasPendingScore(String uid);

	/**
	 * 保存分享任务
	 */
	public long insert(ShareRecord share);

	/**
	 * 读取任务列表
	 */
	public List getNotices(String uid, int taskType);

	/**
	 * 删除对应任务
	 */
	public void delete(int taskId);
}
