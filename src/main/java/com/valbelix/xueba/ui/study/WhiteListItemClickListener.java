/*
 * Toggles the checked flag of the app at the clicked position in appSelectAdapter, then notifies
 * the adapter so the list redraws. Nothing is saved here; WhiteListDialogClickListener saves the
 * checked apps.
 */
package com.valbelix.xueba.ui.study;

import android.view.View;
import android.widget.AdapterView;

class WhiteListItemClickListener implements AdapterView.OnItemClickListener {
    final FragmentWhiteList fragment;

    WhiteListItemClickListener(FragmentWhiteList fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        FragmentWhiteList.AppInfo item = (FragmentWhiteList.AppInfo) fragment.appSelectAdapter.getItem(position);
        item.checked = !item.checked;
        fragment.appSelectAdapter.notifyDataSetChanged();
    }
}
