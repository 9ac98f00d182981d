package com.valbelix.xueba.database;

import com.valbelix.xueba.entity.circle.QaGroup;
import com.valbelix.xueba.entity.circle.Question;

import java.util.List;

/**
 * 问题相关数据库操作接口
 */
public interface QuestionDao {
    /**
     * 根据问题的类型获取问题
     *
     * @param type 问题类型
     * @return 返回问题列表，没有数据则返回空List
     */
    public List<Question> getQuestions(int type);

    /**
     * 获取指定的问题
     *
     * @param localType  问题类型
     * @param questionId 问题的id
     * @return 返回获取到的问题，没有则返回null
     */
    public Question getQuestion(int localType, long questionId);

    /**
     * 保存对应问题类型的问题，内部使用事务
     *
     * @param questions 问题列表
     * @param localType 问题类型
     * @param all       是否先删除该类型的全部问题
     */
    public void saveQuestions(List<Question> questions, int localType, boolean all);

    /**
     * 获取回答组列表
     *
     * @param questionId 问题ID
     * @return 返回获取到的回答组，没有则返回空List
     */
    public List<QaGroup> getGroups(long questionId);

    /**
     * 保存对应问题的回答组，内部使用事务
     *
     * @param qaGroups   回答组列表
     * @param questionId 问题ID
     * @param all        是否先删除该问题的全部回答组
     */
    public void saveGroups(List<QaGroup> qaGroups, long questionId, boolean all);
}
