package com.valbelix.xueba.database;

import com.valbelix.xueba.entity.AppUsage;

import java.util.List;

/**
 * 监控数据库操作接口
 */
public interface MonitorDao {
    /**
     * 获取每日应用使用数据
     *
     * @param day 获取指定天数的数据，天数用当天起始时间的秒数表示
     * @return 返回应用列表，没有数据返回默认应用列表
     */
    public List<AppUsage> getRecords(int day);

    /**
     * 记录应用使用，每次调用记录会更新或者插入数据
     *
     * @param packageName 应用包名
     * @param usedTime    应用使用时间
     * @param isNewUse    是否是新的应用使用
     */
    public void addUsageTime(String packageName, int usedTime, boolean isNewUse);

    /**
     * 获取区间内的应用使用情况
     *
     * @param dayBegin 起始时间
     * @param dayEnd   结束时间
     * @return 返回应用列表，没有数据则返回默认应用列表
     */
    public List<AppUsage> queryByTime(int dayBegin, int dayEnd);

    /**
     * 获取指定天数的使用总时间
     *
     * @param day 天数
     * @return 天数的总使用时间
     */
    public int getDurationSince(int day);
}
