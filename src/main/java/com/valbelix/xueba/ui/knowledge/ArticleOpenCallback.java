/*
 * Answers a confirm dialog from the article list: confirming opens the chosen article's URL and
 * name in ArticleActivity, and cancelling does nothing.
 */
package com.valbelix.xueba.ui.knowledge;

import android.content.Intent;

import com.valbelix.xueba.entity.Article;
import com.valbelix.xueba.util.DialogUtils;

class ArticleOpenCallback implements DialogUtils.ConfirmListener {
    final ArticleListActivity activity;
    final Article article;

    ArticleOpenCallback(ArticleListActivity activity, Article article) {
        this.activity = activity;
        this.article = article;
    }

    @Override
    public void onConfirm() {
        Intent i = new Intent(activity, ArticleActivity.class);
        i.putExtra("extra_url", article.articleUrl);
        i.putExtra("extra_title", article.articleName);
        activity.startActivity(i);
    }

    /**
     * Cancelling leaves the list screen as it is.
     */
    @Override
    public void onCancel() {
    }
}
