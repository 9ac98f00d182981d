/*
 * Feeds the page title reported by the web view into the article screen, but only while the
 * activity has no title yet.
 */
package com.valbelix.xueba.ui.knowledge;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ArticleChromeClient extends WebChromeClient {
    final ArticleActivity activity;
    
    ArticleChromeClient(ArticleActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // A title that is already set wins, and once this fills it, later pages never replace it.
        if(activity.title == null) {
            activity.title = title;
            activity.titleView.setTitle(title);
        }
    }
}
