/*
 * Caches server-supplied app data in local tables and reads it back: splash screens, dashboard
 * items, share templates and favor rows. A single instance, created lazily by getInstance, holds
 * the DatabaseAccess obtained from DaoProvider, and every method goes through it. Methods that
 * replace a set of rows wrap their inserts in beginTransaction, setTransactionSuccessful and
 * endTransaction. Each read maps columns by position into entity fields, catches every exception
 * so the caller gets an empty list or null instead, and passes its cursor to
 * ToastHelper.closeCursor in finally.
 */
package com.valbelix.xueba.database;

import android.content.Context;
import android.database.Cursor;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.entity.DashboardItem;
import com.valbelix.xueba.entity.LegacyRecord;
import com.valbelix.xueba.entity.ShareInfo;
import com.valbelix.xueba.entity.SplashInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppDataDao implements AppDataSource {
	private DatabaseAccess database;
	/**
	 * Set once by getInstance and handed to every later caller, whatever Context that caller
	 * passes.
	 */
	private static AppDataSource instance;
	
	private AppDataDao(Context context) {
		this.database = DaoProvider.getDatabaseAccess(context);
	}
	
	/**
	 * Double-checked under the class lock, so concurrent first calls still construct only one
	 * AppDataDao.
	 */
	public static AppDataSource getInstance(Context context) {
		if(instance == null) {
			synchronized(AppDataDao.class) {
				if(instance == null) {
					instance = new AppDataDao(context);
				}
			}
		}
		return instance;
	}
	
	@Override
	public void saveSplashList(List info) {
		try {
			database.beginTransaction();
			// Clearing the table first makes the save a full replacement: afterwards the table
			// holds exactly the given list, and an empty list leaves it empty.
			database.execSql(String.format("DELETE FROM splash_screen;"));
			for(int i = 0, size = info.size(); i < size; i++) {
				database.insert("splash_screen", ((SplashInfo)info.get(i)).toContentValues());
			}
			database.setTransactionSuccessful();
		}catch(Exception e) {
			
		}finally {
			database.endTransaction();
		}
	}
	
	@Override
	public List getSplashList() {
		List info = new ArrayList();
		Cursor cursor = null;
		try {
			// The cursor indexes 0 to 5 read below follow this SELECT order, so both must change
			// together.
			cursor = database.query("SELECT begin_time , add_time , end_time , url , splash_id, router FROM splash_screen", new String[]{});
			if(cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()) {
					SplashInfo splashInfo = new SplashInfo();
					splashInfo.beginTime = cursor.getInt(0);
					splashInfo.addTime = cursor.getInt(1);
					splashInfo.endTime = cursor.getInt(2);
					splashInfo.url = cursor.getString(3);
					splashInfo.splashId = cursor.getInt(4);
					splashInfo.router = cursor.getString(5);
					info.add(splashInfo);
				}
			}
		} catch(Exception e) {
			
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return info;
	}

	@Override
	public List loadCurrentSplashScreens() {
		List list = new ArrayList();
		Cursor cursor = null;
		try {
			// Current time in whole seconds, bound to both placeholders; the comparisons are
			// strict, so a splash with begin_time 1000 is not returned at exactly second 1000 but
			// is from second 1001 until one second before its end_time.
			int time = (int)(System.currentTimeMillis() / 1000);
			cursor = database.query("SELECT begin_time, add_time, end_time, url, splash_id, router FROM splash_screen WHERE begin_time < ? AND end_time > ? ORDER BY add_time DESC",
					new String[]{String.valueOf(time), String.valueOf(time)});
			if(cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()) {
					SplashInfo splashInfo = new SplashInfo();
					splashInfo.beginTime = cursor.getInt(0);
					splashInfo.addTime = cursor.getInt(1);
					splashInfo.endTime = cursor.getInt(2);
					splashInfo.url = cursor.getString(3);
					splashInfo.splashId = cursor.getInt(4);
					splashInfo.router = cursor.getString(5);
					list.add(splashInfo);
				}
			}
		} catch(Exception e) {
			
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return list;
	}

	/**
	 * Merges the given items into item_dashboard and returns true when at least one item should
	 * now show a red dot because it is new with showRedDot set or newer than its stored copy. The
	 * items are modified in place: each gets its showRedDot recomputed.
	 */
	@Override
	public boolean saveDashboardItems(Context context, List items) {
		boolean hasChanged = false;
		try {
			database.beginTransaction();
			// Collects the ids as a comma-separated list, e.g. items 3 and 7 give "3,7", for the
			// final NOT IN delete.
			StringBuilder ids = new StringBuilder();
			boolean first = true;
			for(Iterator iterator = items.iterator(); iterator.hasNext();) {
				DashboardItem item = (DashboardItem)iterator.next();
				if(first) {
					first = false;
				} else {
					ids.append(",");
				}
				ids.append(item.id);
				
				Cursor cursor = null;
				try {
					cursor = database.query("SELECT item_id, update_time, reddot_show FROM item_dashboard WHERE item_id = ?", new String[]{String.valueOf(item.id)});
					if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
						int id = cursor.getInt(0);
						int updateTime = cursor.getInt(1);
						// Carries the stored red-dot flag into the item so that updating the row
						// does not reset a dot the user has not cleared yet.
						item.showRedDot = cursor.getInt(2) == 1;
						// A newer server update_time forces the dot on, e.g. stored 100 and
						// incoming 120 turns it on and marks the result changed; equal or older
						// times keep the stored flag.
						if(updateTime < item.updateTime) {
							item.showRedDot = true;
							hasChanged = true;
						}
						database.update("item_dashboard", item.toContentValues(), "item_id = ?", new String[]{String.valueOf(id)});
					} else {
						database.insert("item_dashboard", item.toContentValues());
						if(item.showRedDot)
							hasChanged = true;
					}
				} catch(Exception e) {
				} finally {
					ToastHelper.closeCursor(cursor);
				}
			}
			// Drops every stored item whose id is not in the incoming list, so removed items
			// disappear from the dashboard.
			database.execSql(String.format("DELETE FROM item_dashboard WHERE item_id NOT IN ( %s );", ids.toString()));
			database.setTransactionSuccessful();
		}catch(Exception e) {
			
		}finally {
			database.endTransaction();
		}
		return hasChanged;
	}
	
	@Override
	public List loadDashboardIcons() {
		List list = new ArrayList();
		Cursor cursor = null;
		try {
			cursor = database.query("SELECT item_icon FROM item_dashboard", new String[]{});
			if(cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()) {
					list.add(cursor.getString(0));
				}
			}
		} catch(Exception e) {
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return list;
	}

	@Override
	public List getDashboardItems() {
		List list = new ArrayList();
		Cursor cursor = null;
		try {
			cursor = database.query("SELECT item_id, item_type, item_name, item_icon, item_url, item_margin, update_time, reddot_show, item_order FROM item_dashboard ORDER BY item_order ASC", new String[]{});
			if(cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()) {
					DashboardItem item = new DashboardItem();
					item.id = cursor.getInt(0);
					item.type = cursor.getInt(1);
					item.name = cursor.getString(2);
					item.icon = cursor.getString(3);
					item.url = cursor.getString(4);
					item.itemMargin = cursor.getInt(5);
					item.updateTime = cursor.getInt(6);
					item.showRedDot = cursor.getInt(7) == 1;
					item.itemOrder = cursor.getInt(8);
					list.add(item);
				}
			}
		} catch(Exception e) {
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return list;
	}

	@Override
	public void saveShareList(List list, int type) {
		// Only templates of this share_type are removed; templates of other types stay cached.
		database.delete("share_template", "share_type = ?", new String[]{ String.valueOf(type) });
		try {
			database.beginTransaction();
			for(int i = 0, size = list.size(); i < size; i++) {
				database.insert("share_template", ((ShareInfo)list.get(i)).toContentValues());
			}
			database.setTransactionSuccessful();
		}catch(Exception e) {
			
		}finally {
			database.endTransaction();
		}
	}
	
	@Override
	public ShareInfo queryShareInfo(int taskType, int app) {
		ShareInfo info = null;
		String filed = "";
		// Maps the app code to the flag column to filter on: 1 renren, 2 weibo, 3 qzone; any other
		// code returns null without querying.
		switch(app) {
		case 1:
			filed = "renren";
			break;
		case 2:
			filed = "weibo";
			break;
		case 3:
			filed = "qzone";
			break;
		default:
			return info;
		}
		Cursor cursor = null;
		try {
			// The column name comes only from the fixed switch values above, while taskType is
			// bound as a parameter.
			cursor = database.query("SELECT share_content, share_image FROM share_template" + 
					" WHERE " + filed + " = 1" + " AND share_type = ?" + 
					" ORDER BY RANDOM() LIMIT 1", new String[]{ String.valueOf(taskType) });
			if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				info = new ShareInfo();
				info.shareContent = cursor.getString(0);
				info.shareImage = cursor.getString(1);
			}
		} catch(Exception e) {
			
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return info;
	}

	/**
	 * Distinct, non-empty share_image values of every template.
	 */
	@Override
	public List getSharePicUrls() {
		List list = new ArrayList();
		Cursor cursor = null;
		try {
			cursor = database.query("SELECT DISTINCT share_image FROM share_template WHERE share_image != ?", new String[]{ "" });
			if(cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()) {
					list.add(cursor.getString(0));
				}
			}
		} catch(Exception e) {
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return list;
	}

	@Override
	public List queryAll() {
		List list = new ArrayList();
		Cursor cursor = null;
		try {
			// Fields are filled by position: article_id goes into count, url into body and
			// favor_type into level. Highest _id comes first.
			cursor = database.query("SELECT _id, favor_title, article_id, url, favor_type FROM favor_table ORDER BY _id DESC", new String[]{});
			if(cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()) {
					LegacyRecord item = new LegacyRecord();
					item.id = cursor.getInt(0);
					item.title = cursor.getString(1);
					item.count = cursor.getInt(2);
					item.body = cursor.getString(3);
					item.level = cursor.getInt(4);
					list.add(item);
				}
			}
		} catch (Exception e) {
			
		} finally {
			ToastHelper.closeCursor(cursor);
		}
		return list;
	}
}
