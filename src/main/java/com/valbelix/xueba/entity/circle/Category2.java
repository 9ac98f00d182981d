/*
 * Holds a category id and name parsed from JSON, and offers a shallow copy through clone.
 */
package com.valbelix.xueba.entity.circle;

import org.json.JSONObject;

public class Category2 implements Cloneable {
	public int id;
	public String name;

	/**
	 * 调用自己的拷贝方法
	 */
	@Override
	public Object clone() {
		return copy();
	}
	
	/**
	 * 浅拷贝，失败时返回null
	 */
	public Category2 copy() {
		Category2 category1 = null;
		try {
			// The copy shares the same name String; on CloneNotSupportedException the message is
			// printed and null is returned.
			category1 = (Category2) super.clone();
		} catch (CloneNotSupportedException e) {
			System.out.println(e.toString());
		}
		return category1;
	}

	/**
	 * 根据Json生成分类对象
	 */
	public Category2(JSONObject object) {
		// Missing keys give defaults instead of throwing.
		this.id = object.optInt("id");
		this.name = object.optString("name");
	}
}
