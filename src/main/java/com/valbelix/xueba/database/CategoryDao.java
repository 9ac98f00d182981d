package com.valbelix.xueba.database;

import com.valbelix.xueba.entity.Category;

import java.util.List;

/**
 * Cached categories and their articles. saveCategories and saveArticles make a table match the
 * given list.
 */
public interface CategoryDao {

	// 根据父目录id获取子目录列表
	List getCategories(int parentId);

	// 获取文章列表，分页显示
	List getArticles(int categoryId, int page, int pageSize);

	// 更新目录
	void updateCategory(Category category);

	// 全部替换
	void saveCategories(List categories);

	// 全部替换当前目录下文章列表
	void saveArticles(List articles, int categoryId);

	// 根据categoryId找到Category
	Category getCategory(int categoryId);
}
