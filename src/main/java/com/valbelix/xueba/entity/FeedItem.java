/*
 * Parses one feed entry from JSON into public fields, recursing for nested "ads" entries. Scalar
 * fields use opt getters, so missing keys give 0 or "". Optional arrays and objects fill photos,
 * user, users, ads, apps and source, and each stays null when its key is absent. The "data" object
 * becomes a post, question, photo or notice depending on the numeric type. Ads are filtered by
 * channel and by install state, and apps are the not-installed packages parsed from the raw "apps"
 * string.
 */
package com.valbelix.xueba.entity;

import android.content.Context;
import android.text.TextUtils;

import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.entity.circle.Question;
import com.valbelix.xueba.entity.photo.FeedPhoto;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.PackageUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedItem {
	// common
	public long id;
	public int type;
	public String title;
	public String pic;
	public String router;
	public int addTime;
	public FeedSource source;
	
	public String last;
	public String label;
	
	public FeedPhoto photo;
	
	public FeedPhoto[] photos;
	
	// post
	public Question question;
	public Post post;
	
	// ad
	public List<FeedItem> ads;
	public List<User> users;
	
	// app
	public String packageName;
	public List<AppList.AppItem> apps = null;
	
	// user
	public User user;
	
	public FeedNotice notice;

	public FeedItem(Context context, JSONObject item) {
		id = item.optLong("id");
		type = item.optInt("type");
		title = item.optString("title");
		pic = item.optString("pic");
		router = item.optString("router");
		addTime = item.optInt("add_time");
		last = item.optString("last");
		label = item.optString("label");
		packageName = item.optString("package_name");
		
		// Every slot is filled, even for non-object elements, which hand FeedPhoto a null.
		JSONArray photoArray = item.optJSONArray("photos");
		if (photoArray != null) {
			int count = photoArray.length();
			photos = new FeedPhoto[count];
			for (int i = 0; i < count; ++i) {
				photos[i] = new FeedPhoto(photoArray.optJSONObject(i));
			}
		}
		
		JSONObject userObj = item.optJSONObject("user");
		if (userObj != null) {
			user = new User(userObj);
		}
		
		// ads is created only when "ads" has at least one element, and it may still end up empty
		// after filtering.
		JSONArray childArray = item.optJSONArray("ads");
		if (childArray != null) {
			int count = childArray.length();
			if (count > 0) {
				ads = new ArrayList<FeedItem>();
				FeedItem tmpFeed = null;
				
				String channel = AppUtils.getOwnMetaData(context,
						"UMENG_CHANNEL");
				
				for (int i = 0; i < count; ++i) {
					// Each child goes through this same constructor, so a child can carry its own
					// photos, users, ads and data.
					tmpFeed = new FeedItem(context, childArray.optJSONObject(i));
					
					String routerCheck = tmpFeed.router;
					// On the "bbk" channel, ads whose router starts with the download route are
					// dropped before the install check.
					if (!TextUtils.isEmpty(channel) && "bbk".equals(channel) && routerCheck.startsWith("valbelix://app.example/download")) {
						continue;
					}
					// Only ads whose package is not reported installed are kept, in their original
					// order.
					if (!PackageUtils.isPackageInstalled(context, tmpFeed.packageName)) {
						ads.add(tmpFeed);
					}
				}
			}
		}
		
		// users
		JSONArray usersArray = item.optJSONArray("users");
		if (usersArray != null) {
			int usersCount = usersArray.length();
			if (usersCount > 0) {
				// Holds one User per element, in array order.
				this.users = new ArrayList<User>(usersCount);
				for (int i = 0; i < usersCount; ++ i) {
					JSONObject userItem = usersArray.optJSONObject(i);
					User user = new User(userItem);
					this.users.add(user);
				}
			}
		}
		
		// "apps" is read as a string, not a JSON array; when it is absent or empty, apps stays
		// null.
		String packages = item.optString("apps");
		if (!TextUtils.isEmpty(packages)) {
			this.apps = PackageUtils.parseNotInstalledApps(context, packages);
		}
		
		JSONObject sourceItem = item.optJSONObject("source");
		if (sourceItem != null) {
			this.source = new FeedSource(sourceItem);
		}
		
		JSONObject dataItem = item.optJSONObject("data");
		if (dataItem != null) {
			// Type 111 fills post, 121 fills question, 131 fills photo, and 211 or 221 fills
			// notice; any other type leaves all four null even when "data" is present.
			switch (this.type) {
			case 111:
				this.post = new Post(dataItem, 1, 1);
				break;
			case 121:
				this.question = new Question(dataItem, 0);
				break;
			case 131:
				this.photo = new FeedPhoto(dataItem);
				break;
			case 211:
			case 221:
				this.notice = new FeedNotice(dataItem);
			}
		}
	}
	
	/**
	 * Link target, name and picture of the item's origin, with "" for missing keys.
	 */
	public static class FeedSource {
		public String router;
		public String name;
		public String pic;
		
		public FeedSource(JSONObject item) {
			router = item.optString("router");
			name = item.optString("name");
			pic = item.optString("pic");
		}
	}
	
	/**
	 * Icon, message and router for notice types 211 and 221, with "" for missing keys.
	 */
	public static class FeedNotice {
		public String icon;
		public String message;
		public String router;
		
		public FeedNotice(JSONObject item) {
			icon = item.optString("icon");
			message = item.optString("message");
			router = item.optString("router");
		}
	}
}
