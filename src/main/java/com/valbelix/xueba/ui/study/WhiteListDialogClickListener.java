package com.valbelix.xueba.ui.study;

import android.content.DialogInterface;

class WhiteListDialogClickListener implements DialogInterface.OnClickListener {
    final FragmentWhiteList fragment;

    WhiteListDialogClickListener(FragmentWhiteList fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Saves the checked apps as the white list first, then refreshes the white-list adapter.
        fragment.appSelectAdapter.saveWhiteList();
        fragment.whiteListAdapter.refresh();
    }
}
