/*
 * Loads question categories and their courses once from a JSON array, preferring a copy stored in
 * preferences under "qa_category" and falling back to a bundled asset. Each array element becomes
 * a Category2 in an ordered list, and its "courses" array becomes a list of Category2 stored in a
 * SparseArray under the category id. One shared instance holds both collections. Most getters
 * reload when a collection is still null, and getFilterLabel turns a category and course id pair
 * into display text.
 */
package com.valbelix.xueba.config;

import android.content.Context;
import android.util.SparseArray;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QaCategoryManager {
	private static volatile QaCategoryManager instance = null;

	private List categories = null;
	private SparseArray coursesByCategory = null;

	private QaCategoryManager(Context context) {
		loadCategories(context);
	}

	/**
	 * The context is used only by the first call, which builds the instance and parses the data.
	 */
	public static QaCategoryManager getInstance(Context context) {
		if (instance == null) {
			synchronized(QaCategoryManager.class) {
				if (instance == null) {
					instance = new QaCategoryManager(context);
				}
			}
		}
		return instance;
	}

	private void loadCategories(Context context) {
		String jsonString = PreferenceHelper.getInstance(context).getString("qa_category", null);
		if (null == jsonString) {
			jsonString = AppUtils.readAssetText(context, "text/qa_category");
		}

		// If the text is not a JSON array, both fields stay null and later getters retry; if a
		// later element fails, the fields keep the categories parsed before it.
		if (null != jsonString) {
			try {
				JSONArray categoryArray = new JSONArray(jsonString);
				final int categoryCount = categoryArray.length();
				coursesByCategory = new SparseArray();
				categories = new ArrayList();

				for (int i = 0; i < categoryCount; ++i) {
					JSONObject categoryObject = categoryArray.getJSONObject(i);
					com.valbelix.xueba.entity.circle.Category2 category = new com.valbelix.xueba.entity.circle.Category2(categoryObject);
					categories.add(category);

					JSONArray coursesArray = categoryObject.getJSONArray("courses");
					final int coursesCount = coursesArray.length();
					List courses = new ArrayList(coursesCount);
					// A repeated category id replaces the earlier course list in the map, while
					// the category list keeps both entries.
					coursesByCategory.put(category.id, courses);

					for (int j = 0; j < coursesCount; ++j) {
						JSONObject courseObject = coursesArray.getJSONObject(j);
						courses.add(new com.valbelix.xueba.entity.circle.Category2(courseObject));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public List getCategories(Context context) {
		if (null == categories) {
			loadCategories(context);
		}
		return categories;
	}

	public SparseArray getCoursesByCategory(Context context) {
		if (null == coursesByCategory) {
			loadCategories(context);
		}
		return coursesByCategory;
	}

	public List getCourses(Context context, int categoryId) {
		if (null == coursesByCategory) {
			loadCategories(context);
		}
		return null == coursesByCategory? null : (List) coursesByCategory.get(categoryId);
	}

	public boolean hasCategory(Context context, int categoryId) {
		if (null == coursesByCategory) {
			loadCategories(context);
		}

		if (null != categories) {
			for (final Iterator iter = categories.iterator(); iter.hasNext(); ) {
				com.valbelix.xueba.entity.circle.Category2 category = (com.valbelix.xueba.entity.circle.Category2) iter.next();
				if (null != category && category.id == categoryId) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Unlike the other lookups this does not load; it answers false while the map is still null.
	 */
	public boolean hasCourse(Context context, int categoryId, int courseId) {
		if (null == coursesByCategory) {
			return false;
		}

		List courses = (List) coursesByCategory.get(categoryId);
		if (null == courses) {
			return false;
		}

		for (final Iterator iter = courses.iterator(); iter.hasNext(); ) {
			com.valbelix.xueba.entity.circle.Category2 course = (com.valbelix.xueba.entity.circle.Category2) iter.next();
			if (null != course && course.id == courseId) {
				return true;
			}
		}

		return false;
	}

	public String getFilterLabel(Context context, int categoryId, int courseId) {
		if (null == categories) {
			loadCategories(context);
		}

		String filterLabel;
		// Either id being -1 gives the fixed prompt to choose grade and subject; both being 0
		// gives the all-questions label.
		if (-1 == categoryId || -1 == courseId) {
			filterLabel = "选择年级、学科";
		} else if (0 == categoryId && 0 == courseId) {
			filterLabel = "全部问题";
		} else {
			com.valbelix.xueba.entity.circle.Category2 category = findById(categories, categoryId);
			com.valbelix.xueba.entity.circle.Category2 course = findById(null == coursesByCategory? null : (List) coursesByCategory.get(categoryId), courseId);
			// Names are joined with no separator and a missing one becomes empty, so names "A" and
			// "B" give "AB" and an unknown course gives just "A".
			filterLabel = String.format("%s%s",
				null == category? "" : category.name,
				null == course? "" : course.name);
		}

		return filterLabel;
	}

	/**
	 * Returns the first item with a matching id and skips null items; a null list gives null.
	 */
	public static com.valbelix.xueba.entity.circle.Category2 findById(List list, int id) {
		if (null != list) {
			for (final Iterator iter = list.iterator(); iter.hasNext(); ) {
				com.valbelix.xueba.entity.circle.Category2 item = (com.valbelix.xueba.entity.circle.Category2) iter.next();
				if (null != item && item.id == id) {
					return item;
				}
			}
		}

		return null;
	}
}
