/*
 * Completes the guide screen. If the agree toggle is on, the first BindingApp picture found is
 * opened through the activity's banner link. A preference then marks the guide as shown,
 * MainActivity is started and the guide activity finishes.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.entity.BindingApp;

class GuideDoneClickListener implements OnClickListener {

    final GuideActivity guideActivity;
    
    GuideDoneClickListener(GuideActivity activity) {
        guideActivity = activity;
    }
    
    @Override
    public void onClick(View v) {
        if (guideActivity.agreeChecked) {
            BindingApp bindingApp = BindingApp.findFirstPic(
                    guideActivity);
            guideActivity.openBannerLink(bindingApp);
        }
        // This flag is written on every click, whether or not the toggle was checked.
        PreferenceHelper.getInstance(guideActivity).put("whether_show_guide", true);
        Intent intent = new Intent(guideActivity, MainActivity.class);
        guideActivity.startActivity(intent);
        // Calling finish() closes the guide, so Back from MainActivity does not return to it.
        guideActivity.finish();
    }
}
