package com.valbelix.xueba.entity.sticker;

import android.view.View;

/**
 * Item 点击时的回调事件
 */
public interface ItemClickListener {
	/**
	 * Item 点击事件
	 * 
	 * @param position
	 *            当前选中的Item位置
	 */
	void onItemClick(View parent, int position);
}
