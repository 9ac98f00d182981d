/*
 * Holds one category node, with its parent id, order, hierarchy level and leaf flag, and converts
 * it to ContentValues or to and from a Parcel.
 */
package com.valbelix.xueba.entity;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class Category implements Parcelable {
	
	public int categoryId;
	public String name;
	public int parentId;
	public int order;
	public int hierarchy;
	public boolean leaf;
	public int updateTime;
	public int lastPage;
	/**
	 * Defaults to true and is stored only when toContentValues gets expandEnabled.
	 */
	public boolean expanded = true;
	
	/**
	 * Gives the int form of leaf used for category_is_leaf, where 1 means leaf.
	 */
	public int leafFlag(){
		return leaf? 1 : 0;
	}

	/**
	 * The six identity columns are always put. updateTime, lastPage and expanded are added only
	 * when their flag is true, so an update leaves the omitted stored values as they are.
	 */
	public ContentValues toContentValues(boolean updateTimeEnabled, 
			boolean lastPageEnabled, boolean expandEnabled) {
		ContentValues values = new ContentValues();
		values.put("category_id", categoryId);
		values.put("category_name", name);
		values.put("category_parent_id", parentId);
		values.put("category_order", order);
		values.put("category_hierarchy", hierarchy);
		values.put("category_is_leaf", leafFlag());
		if (updateTimeEnabled){
			values.put("category_update_time", updateTime);
		}
		if (lastPageEnabled){
			values.put("category_last_page", lastPage);
		}
		if (expandEnabled){
			values.put("category_expand", expanded? 1 : 0);
		}		
		return values;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// Written in the same order createFromParcel reads, with booleans sent as 1 or 0.
		dest.writeInt(categoryId);
		dest.writeString(name);
		dest.writeInt(parentId);
		dest.writeInt(order);
		dest.writeInt(hierarchy);
		dest.writeInt(leaf? 1 : 0);
		dest.writeInt(updateTime);
		dest.writeInt(lastPage);
		dest.writeInt(expanded? 1 : 0);
	}

	public static final Parcelable.Creator<Category> CREATOR 
	= new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			Category category = new Category();
			category.categoryId = in.readInt();
			category.name = in.readString();
			category.parentId = in.readInt();
			category.order = in.readInt();
			category.hierarchy = in.readInt();
			category.leaf = in.readInt() == 1;
			category.updateTime = in.readInt();
			category.lastPage = in.readInt();
			category.expanded = in.readInt() == 1;
			return category;
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};

}
