/*
 * Makes the title bar's right button share the activity's share action, using whatever text the
 * user has edited.
 */
package com.valbelix.xueba.ui.knowledge;

import android.view.View;

class ShareRightClickListener implements View.OnClickListener {
    final ShareTextActivity activity;
    
    ShareRightClickListener(ShareTextActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View arg0) {
        activity.share(activity.shareAction);
    }
}
