/*
 * Turns a click on its view into a favorite toggle on the owning article activity.
 */
package com.valbelix.xueba.ui.knowledge;

import android.view.View;

class ArticleClickListener implements View.OnClickListener {
    final ArticleActivity activity;
    
    ArticleClickListener(ArticleActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        activity.toggleFavor();
    }
}
