/*
 * Advances the guide by calling onRightClick() on the hosting activity only when that activity is
 * a StudyGuideActivity. A detached fragment returns null, which fails instanceof, so the click
 * does nothing.
 */
package com.valbelix.xueba.ui.study;

import android.view.View;

class WhiteListNextClickListener implements View.OnClickListener {
    final FragmentWhiteList fragment;

    WhiteListNextClickListener(FragmentWhiteList fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment.getActivity() instanceof StudyGuideActivity) {
            ((StudyGuideActivity) fragment.getActivity()).onRightClick();
        }
    }
}
