package com.valbelix.xueba.view.wheel;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the items of a WheelView: how many there are, and the view of one item (convertView is
 * an item view from an earlier call that may be reused, or null).
 */
public abstract class AbstractWheelAdapter {

	public abstract int getItemsCount();

	public abstract View getItem(int index, View convertView, ViewGroup parent);
}
