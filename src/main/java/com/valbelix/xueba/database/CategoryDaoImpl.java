/*
 * Implements CategoryDao over the shared DatabaseAccess as a lazily created singleton, keeping
 * cached categories in data_category_table and their articles in data_article_table. Reads map
 * each row into a Category or Article by fixed column index and close the cursor in a finally
 * block. They return an empty list or null if nothing matches or anything throws. saveCategories
 * and saveArticles run inside one transaction: each item is looked up by id and then updated or
 * inserted, and its id is collected into a comma list. A final DELETE then removes rows whose ids
 * are not in that list.
 */
package com.valbelix.xueba.database;

import android.content.Context;
import android.database.Cursor;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.entity.Article;
import com.valbelix.xueba.entity.Category;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CategoryDaoImpl implements CategoryDao {

	private DatabaseAccess database;

	private static volatile CategoryDao instance;

	private CategoryDaoImpl(Context context) {
		this.database = DaoProvider.getDatabaseAccess(context);
	}

	public static CategoryDao getInstance(Context context) {
		if (instance == null) {
			synchronized (CategoryDaoImpl.class) {
				if (instance == null) {
					instance = new CategoryDaoImpl(context);
				}
			}
		}
		return instance;
	}

	@Override
	public List getCategories(int parentId) {
		List categories = new ArrayList();
		Cursor cursor = null;

		try {
			// Column indexes below follow this SELECT's column order, so adding or moving a column
			// means renumbering the getInt and getString calls; integer flags read as true only
			// when exactly 1.
			String sql = "SELECT category_id, category_name, category_parent_id, category_order, category_hierarchy, category_is_leaf, category_update_time, category_last_page, category_expand FROM data_category_table WHERE category_parent_id = ? ORDER BY category_order ASC ";
			cursor = database.query(sql, new String[] { String.valueOf(parentId) });
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					Category category = new Category();
					category.categoryId = cursor.getInt(0);
					category.name = cursor.getString(1);
					category.parentId = cursor.getInt(2);
					category.order = cursor.getInt(3);
					category.hierarchy = cursor.getInt(4);
					category.leaf = cursor.getInt(5) == 1;
					category.updateTime = cursor.getInt(6);
					category.lastPage = cursor.getInt(7);
					category.expanded = cursor.getInt(8) == 1;

					categories.add(category);
				}
			}
		} catch (Exception e) {
		} finally {
			ToastHelper.closeCursor(cursor);
		}

		return categories;
	}

	@Override
	public List getArticles(int categoryId, int page, int pageSize) {
		List articles = new ArrayList();
		Cursor cursor = null;
		try {
			String sql = "SELECT article_id, article_order, article_name, article_url, article_category_id, article_update_time, article_url_type, article_viewed FROM data_article_table WHERE article_category_id = ? ORDER BY article_order ASC LIMIT ? , ? ";
			// LIMIT offset, count: the offset is (page - 1) * pageSize, so pages start at 1; page
			// 3 with pageSize 20 skips 40 rows and returns rows 41 to 60.
			cursor = database.query(sql, new String[] { String.valueOf(categoryId), String.valueOf((page - 1) * pageSize), String.valueOf(pageSize) });
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					Article article = new Article();
					article.articleId = cursor.getInt(0);
					article.articleOrder = cursor.getInt(1);
					article.articleName = cursor.getString(2);
					article.articleUrl = cursor.getString(3);
					article.categoryId = cursor.getInt(4);
					article.updateTime = cursor.getInt(5);
					article.urlType = cursor.getString(6);
					article.viewed = cursor.getInt(7) == 1;

					articles.add(article);
				}
			}
		} catch (Exception e) {
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return articles;
	}

	/**
	 * WARN: 将目录替换为已知的目录列表
	 * 该方法中，和已有目录（目录Id相同）对比，如果已经存在，更新；如果不存在，就插入
	 * 数据库内存在的多余目录（目录Id不存在目录列表内）会被删除
	 */
	@Override
	public void saveCategories(List categories) {
		try {
			database.beginTransaction();

			// One cursor variable is reused for every item's existence query and closed in that
			// item's finally block, so no cursor stays open across iterations.
			Cursor cursor = null;
			boolean first = true;
			StringBuilder sb = new StringBuilder();
			for (Iterator iterator = categories.iterator(); iterator.hasNext();) {
				Category category = (Category) iterator.next();

				if (first) {
					first = false;
				} else {
					// 将数据库中不相关的目录删除
					sb.append(",");
				}
				// The id is appended before the per-item try, so an item whose update or insert
				// fails is still listed and its existing row survives the delete below.
				sb.append(category.categoryId);

				try {
					cursor = database.query("SELECT category_id FROM data_category_table WHERE category_id = ?",
							new String[] { String.valueOf(category.categoryId) });
					// A row with this id already exists, so it is updated, with a different column
					// set from the one the insert branch writes.
					if (cursor != null && cursor.getCount() > 0) {
						database.update("data_category_table", category.toContentValues(false, false, false), "category_id = ?",
								new String[] { String.valueOf(category.categoryId) });
					} else {
						database.insert("data_category_table", category.toContentValues(true, true, true));
					}
				} catch (Exception e) {
				} finally {
					ToastHelper.closeCursor(cursor);
				}
			}
			// Runs only after the loop, once the id list holds every given category; for ids 3, 7
			// and 9 it becomes NOT IN ( 3,7,9 ), deleting every other category row.
			database.execSql(String.format("DELETE FROM data_category_table WHERE category_id NOT IN ( %s );", sb.toString()));
			// Reached only when nothing above threw; per-item failures are caught inside the loop
			// and do not prevent it.
			database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * 将categoryId下的文章列表替换为已知列表
	 * 该方法中，和已有文章（文章Id相同）对比，如果已经存在，更新；如果不存在，就插入
	 * 该目录下，数据库内存在的多余文章（文章Id不存在列表内）会被删除
	 */
	@Override
	public void saveArticles(List articles, int categoryId) {
		// Same transaction and per-row rules as saveCategories.
		try {
			database.beginTransaction();

			Cursor cursor = null;
			boolean first = true;
			StringBuilder sb = new StringBuilder();
			for (Iterator iterator = articles.iterator(); iterator.hasNext();) {
				Article article = (Article) iterator.next();
				
				if (first) {
					first = false;
				} else {
					sb.append(",");
				}
				sb.append(article.articleId);

				try {
					cursor = database.query("SELECT article_id FROM data_article_table WHERE article_id = ?",
							new String[] { String.valueOf(article.articleId) });
					if (cursor != null && cursor.getCount() > 0) {
						database.update("data_article_table", article.toContentValues(false, false, false), "article_id = ?", new String[] { String
								.valueOf(article.articleId) });
					} else {
						database.insert("data_article_table", article.toContentValues(true, true, true));
					}
				} catch (Exception e) {
				} finally {
					ToastHelper.closeCursor(cursor);
				}
			}
			// The delete is limited to this categoryId, so articles cached under other categories
			// are left alone even though their ids are not in the list.
			database.execSql(String.format("DELETE FROM data_article_table WHERE article_category_id = %d AND article_id NOT IN ( %s );",
					categoryId, sb.toString()));
			database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			database.endTransaction();
		}
	}

	@Override
	public void updateCategory(Category category) {
		// Writes the (true, true, true) column set, unlike the update path in saveCategories.
		database.update("data_category_table", category.toContentValues(true, true, true), "category_id = ?", new String[] { String
				.valueOf(category.categoryId) });
	}

	@Override
	public Category getCategory(int categoryId) {
		Cursor cursor = null;
		Category category = null;
		try {
			cursor = database.query("SELECT category_id, category_name, category_parent_id, category_order, category_hierarchy, category_is_leaf, category_update_time, category_last_page, category_expand FROM data_category_table WHERE category_id = ?",
					new String[] { String.valueOf(categoryId) });
			// moveToNext from the cursor's start position lands on the first row; when several
			// rows share the id, only the first is read.
			if (cursor != null && (cursor.getCount() > 0 && cursor.moveToNext())) {
				category = new Category();
				category.categoryId = cursor.getInt(0);
				category.name = cursor.getString(1);
				category.parentId = cursor.getInt(2);
				category.order = cursor.getInt(3);
				category.hierarchy = cursor.getInt(4);
				category.leaf = cursor.getInt(5) == 1;
				category.updateTime = cursor.getInt(6);
				category.lastPage = cursor.getInt(7);
				category.expanded = cursor.getInt(8) == 1;
			}
		} catch (Exception e) {
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return category;
	}

}
