/*
 * Handles a tap on a menu row of the title view: closes the menu dialog, looks up the tapped item
 * and passes the click on to that item's own listener.
 */
package com.valbelix.xueba.view;

import android.view.View;
import android.widget.AdapterView;

import com.valbelix.xueba.R;

class BaseTitleItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final BaseTitleView titleView;

    final BaseTitleView.MenuAdapter itemProvider;

    BaseTitleItemClickListener(BaseTitleView titleView1, BaseTitleView.MenuAdapter menuAdapter) {
        this.titleView = titleView1;
        this.itemProvider = menuAdapter;
    }

    @Override
    public void onItemClick(AdapterView adapterview, View view, int i, long l) {
        if (this.titleView.menuDialog != null && titleView.menuDialog.isShowing()) titleView.menuDialog.dismiss();
        // A null item, or one without a listener, ends the tap after the menu closes.
        BaseTitleView.MenuItem2 menuItem = itemProvider.getMenuItem(i);
        if (menuItem != null && menuItem.listener != null) {
            // The chosen item is tagged on the clicked view so its listener can tell which entry
            // was picked.
            view.setTag(R.id.view_first_tag, menuItem);
            menuItem.listener.onClick(view);
        }
    }
}
