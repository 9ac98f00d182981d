package com.valbelix.xueba.database;

import com.valbelix.xueba.entity.Category;

import java.util.List;

/**
 * Cached categories and their articles. The replace methods make a table match the given list.
 */
public interface CategoryDao {

	// 根据父目录id获取子目录列表
	List findCategoriesByParent(int parentId);

	// 获取文章列表，分页显示
	List findArticles(int categoryId, int page, int pageSize);

	// 更新目录
	void update(Category category);

	// 全部替换
	void replaceCategories(List categories);

	// 全部替换当前目录下文章列表
	void replaceArticles(List articles, int categoryId);

	// 根据categoryId找到Category
	Category findCategory(int categoryId);
}
