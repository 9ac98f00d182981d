/*
 * On click, builds a full URL for a fixed site path through BaseApi and opens it in
 * WebViewActivity, using the activity held by the shared fragment data.
 */
package com.valbelix.xueba.ui.knowledge;

import android.view.View;

import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.ui.WebViewActivity;

class ArticleReferenceClickListener implements View.OnClickListener {
    
    final FragmentData data;

    ArticleReferenceClickListener(FragmentData data) {
        this.data = data;
    }

    @Override
    public void onClick(View v) {
        WebViewActivity.startUrl(data.activity, BaseApi.buildUrl(data.activity, "/page/ziliao"));
    }
}
