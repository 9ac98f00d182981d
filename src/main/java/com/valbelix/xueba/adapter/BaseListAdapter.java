/*
 * Base list adapter that holds one mutable list and a LayoutInflater for subclasses, which supply
 * getView. refresh, addItems and insertItems change that list in place and then call
 * notifyDataSetChanged so the attached view redraws, and each item id is its position.
 */
package com.valbelix.xueba.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter extends BaseAdapter {

	public Context context;
	protected List items;
	protected LayoutInflater inflater;

	public BaseListAdapter(Context context, List items) {
		this.context = context;
		this.items = items;

		inflater = LayoutInflater.from(context);
	}

	/**
	 * Empties the same list object instead of replacing it, so the list's runtime type set in the
	 * constructor is kept.
	 */
	public void refresh(List items) {
		this.items.clear();
		addItems(items);
	}

	public void addItems(List items) {
		if (items != null)
			this.items.addAll(items);
		notifyDataSetChanged();
	}

	public void insertItems(int location, List items) {
		if(items !=null && location < this.items.size()){
			this.items.addAll(location, items);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	public Object getLastItem() {
		// Needs a non-empty list, because on an empty one get(-1) throws
		// IndexOutOfBoundsException.
		return items.get(items.size() - 1);
	}

	@Override
	public Object getItem(int location) {
		if (location < 0 || location >= items.size())
			return null;
		return items.get(location);
	}

	@Override
	public long getItemId(int location) {
		return location;
	}

}
