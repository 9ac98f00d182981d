package com.valbelix.xueba.database;

import com.valbelix.xueba.entity.Lesson;

import java.util.List;

/**
 * 课程相关的数据库操作接口
 */
public interface LessonDao {
    /**
     * 插入一个课程
     *
     * @param lesson 课程实例
     * @return 新建课程的id
     */
    public long insertLesson(Lesson lesson);

    /**
     * 获取课程表内所有的课程
     *
     * @return 返回获取到的所有课程，没有则返回空list
     */
    public List<Lesson> getAllLessons();

    /**
     * 获取指定的课程
     *
     * @param id 课程id
     * @return 课程实例，未找到返回null
     */
    public Lesson getLesson(long id);

    /**
     * 删除课程
     *
     * @param lesson 要删除的课程实例
     */
    public void deleteLesson(Lesson lesson);

    /**
     * 更新课程内容
     *
     * @param lesson 要更新的课程实例
     */
    public void updateLesson(Lesson lesson);
}
