/*
 * Handles a tap on a dashboard tile. If the tile still shows its red dot, the flag is cleared, the
 * dot is hidden and the item_dashboard row is updated. In every case the tile's url is then routed
 * with its name.
 */
package com.valbelix.xueba.ui.study;

import android.content.ContentValues;
import android.view.View;

import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.DashboardItem;
import com.valbelix.xueba.util.UrlRouter;

/**
 * A dashboard tile: a tap clears its red dot, on screen and in item_dashboard, and opens the
 * tile's link.
 */
class DashboardItemClickListener implements View.OnClickListener {
	final FragmentTabDashboard fragment;
	final DashboardItem item;
	final View redDot;

	DashboardItemClickListener(FragmentTabDashboard fragment, DashboardItem item, View redDot) {
		this.fragment = fragment;
		this.item = item;
		this.redDot = redDot;
	}

	@Override
	public void onClick(View v) {
		// This check means taps on a tile whose dot is already off write nothing to the database.
		if (item.showRedDot) {
			item.showRedDot = false;
			redDot.setVisibility(View.GONE);
			ContentValues values = new ContentValues();
			values.put("reddot_show", 0);
			// The row is matched on item_id, so item.id must hold that column's value.
			DaoProvider.getDatabaseAccess(fragment.mActivity).update("item_dashboard", values,
					"item_id = ?", new String[] { String.valueOf(item.id) });
		}
		UrlRouter.routeUrl(fragment.mActivity, item.url, item.name);
	}
}
