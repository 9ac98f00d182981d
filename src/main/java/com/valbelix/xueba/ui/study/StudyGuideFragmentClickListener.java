/*
 * On click, looks up the fragment in the R.id.content container of StudyGuideActivity and reloads
 * its app list only if it is a FragmentWhiteList. Other fragments and an empty container are
 * ignored.
 */
package com.valbelix.xueba.ui.study;

import android.support.v4.app.Fragment;
import android.view.View;

import com.valbelix.xueba.R;

class StudyGuideFragmentClickListener implements View.OnClickListener {
    final StudyGuideActivity activity;

    StudyGuideFragmentClickListener(StudyGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment != null && fragment instanceof FragmentWhiteList) {
            ((FragmentWhiteList) fragment).loadAppList();
        }
    }

}
