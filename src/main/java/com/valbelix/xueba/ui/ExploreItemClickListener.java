/*
 * Handles a tap on a row of the explore fragment's app list. The tapped AppItem is fetched from
 * the fragment's adapter by position, its router string is passed to UrlRouter with the fragment's
 * activity, and then an analytics event records the item's name.
 */
package com.valbelix.xueba.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.valbelix.lib.util.Analytics;
import com.valbelix.xueba.entity.AppList.AppItem;
import com.valbelix.xueba.util.UrlRouter;

import java.util.HashMap;

class ExploreItemClickListener implements OnItemClickListener {

    final FragmentTabExplore exploreFragment;
    
    ExploreItemClickListener(FragmentTabExplore explore) {
        exploreFragment = explore;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        
        //点击应用列表
        AppItem item = (AppItem) exploreFragment.adapter.getItem(position);
        UrlRouter.routeUrl(exploreFragment.activity, item.router, "发现");
        
        //统计应用列表点击
        HashMap<String, String> map = new HashMap<String, String>();
        // The event carries a single key, "category", whose value is the item's display name
        // rather than its router string.
        map.put("category", item.name);
        Analytics.logEvent(exploreFragment.activity, "explore_top_item_click", map);
    }

}
