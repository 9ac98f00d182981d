/*
 * Holds one article and converts it to ContentValues for a database row, or to and from a Parcel.
 */
package com.valbelix.xueba.entity;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class Article implements Parcelable {
	
	public int articleId;
	public int articleOrder;
	public String articleName;
	public String articleUrl;
	/**
	 * Starts empty rather than null, so a new Article writes "" when content is included.
	 */
	public String content = "";
	public int categoryId;
	public int updateTime;
	public String urlType;
	public boolean viewed;

	/**
	 * id, order, name, URL, URL type and category are always put. Update time, content and viewed
	 * are added only when their flag is true, so an update built with a flag false leaves that
	 * stored column as it was.
	 */
	public ContentValues toContentValues(boolean updateTimeEnabled, boolean contentEnabled, 
			boolean viewedEnabled){
		ContentValues values = new ContentValues();
		values.put("article_id", articleId);
		values.put("article_order", articleOrder);
		values.put("article_name", articleName);
		values.put("article_url", articleUrl);
		values.put("article_url_type", urlType);
		values.put("article_category_id", categoryId);
		if (updateTimeEnabled){
			values.put("article_update_time", updateTime);
		}
		if (contentEnabled){
			values.put("article_content", content);
		}
		if (viewedEnabled){
			values.put("article_viewed", viewed? 1 : 0);
		}
		return values;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the same order createFromParcel reads; viewed travels as 1 or 0.
		dest.writeInt(articleId);
		dest.writeInt(articleOrder);
		dest.writeString(articleName);
		dest.writeString(articleUrl);
		dest.writeString(content);
		dest.writeInt(categoryId);
		dest.writeInt(updateTime);
		dest.writeString(urlType);
		dest.writeInt(viewed? 1 : 0);
	}
	
	public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
		public Article createFromParcel(Parcel in) {
			Article article = new Article();
			article.articleId = in.readInt();
			article.articleOrder = in.readInt();
			article.articleName = in.readString();
			article.articleUrl = in.readString();
			article.content = in.readString();
			article.categoryId = in.readInt();
			article.updateTime = in.readInt();
			article.urlType = in.readString();
			article.viewed = in.readInt() == 1;
			return article;
		}

		public Article[] newArray(int size) {
			return new Article[size];
		}
	};

}
