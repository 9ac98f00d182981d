/*
 * Lists Price plans and puts a check mark on the one equal to the chosen Price. The mode decides
 * whether a row shows the money amount with any saving, or the point cost. setPrice and setMode
 * each redraw every row, and the list starts empty.
 */
package com.valbelix.xueba.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.Price;

import java.util.ArrayList;

public class VipPriceAdapter extends BaseListAdapter {
	private Price price;

	// 价格显示方式：2 显示人民币价格，4 显示学币
	private int mode;

	public VipPriceAdapter(Context context, int mode) {
		super(context, new ArrayList<Price>());
		this.mode = mode;
	}

	public void setPrice(Price price) {
		this.price = price;
		notifyDataSetChanged();
	}

	public void setMode(int mode) {
		this.mode = mode;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PriceViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_buy_vip_item, parent, false);
			holder = new PriceViewHolder();
			holder.container = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
			holder.title = (TextView) convertView.findViewById(R.id.textview1);
			holder.priceView = (TextView) convertView.findViewById(R.id.textview2);
			holder.subView = (TextView) convertView.findViewById(R.id.textview3);
			holder.checkView = (ImageView) convertView.findViewById(R.id.imageview);
			convertView.setTag(holder);
		} else {
			holder = (PriceViewHolder) convertView.getTag();
		}

		Price item = (Price) getItem(position);
		holder.title.setText(item.name);
		if (mode == 2) {
			// Amounts are divided by 100.0, so a price of 1800 shows as "18.0元" and a savePrice of
			// 300 as "优惠3.0元". A saving of zero or less hides the sub line but keeps its space.
			holder.priceView.setText((item.price / 100.0) + "元");
			if (item.savePrice <= 0) {
				holder.subView.setVisibility(View.INVISIBLE);
			} else {
				holder.subView.setVisibility(View.VISIBLE);
				holder.subView.setText("优惠" + (item.savePrice / 100.0) + "元");
			}
		} else if (mode == 4) {
			holder.priceView.setText(item.point + "学币");
			// Point prices have no saving line.
			holder.subView.setVisibility(View.INVISIBLE);
		}
		// A null price ticks no row, because equals with null is false.
		if (item.equals(price)) {
			holder.checkView.setImageResource(R.drawable.ic_btn_checked);
		} else {
			holder.checkView.setImageResource(R.drawable.ic_btn_uncheck);
		}
		return convertView;
	}

	class PriceViewHolder {
		RelativeLayout container;
		TextView title;
		TextView priceView;
		TextView subView;
		ImageView checkView;
	}
}
