/*
 * Static UI helpers: opening a forum's list screen, a short scale-bounce animation for like
 * buttons, and a delayed refresh of a pull-to-refresh view through RefreshRunnable.
 */
package com.valbelix.xueba.util;

import android.content.Context;
import android.content.Intent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.ui.circle.PostListActivity;
import com.valbelix.xueba.ui.qa.QuestionListActivity;

public class UiUtil {

    /**
     * A Forum object takes precedence over forumId, and with neither a forum nor a positive id
     * nothing opens. Id 9999 opens QuestionListActivity with the from extra. Any other id opens
     * PostListActivity, passing the whole forum under extra_forum or only the id under
     * extra_forum_id.
     */
    public static void openForumList(Context context, int forumId, Forum forum, String from) {
        if (forum != null || forumId > 0) {
            if (forum != null) {
                if (forum.forumId == 9999) {
                    Intent intent = new Intent(context, QuestionListActivity.class);
                    intent.putExtra("extra_forum", forum);
                    intent.putExtra("extra_from", from);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, PostListActivity.class);
                    intent.putExtra("extra_forum", forum);
                    context.startActivity(intent);
                }
            } else {
                if (forumId == 9999) {
                    Intent intent = new Intent(context, QuestionListActivity.class);
                    intent.putExtra("extra_from", from);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, PostListActivity.class);
                    intent.putExtra("extra_forum_id", forumId);
                    context.startActivity(intent);
                }
            }
        }
    }

    public static void playLikeAnimation(ImageView imageView) {
        // Three stages are scheduled back to back by start offset, all pivoting on the view's
        // center: 1.3x over 0 to 80 ms, 0.9x over 80 to 280 ms, and back to 1.0x over 280 to 360
        // ms.
        ScaleAnimation animation01 = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation01.setInterpolator(new AccelerateInterpolator());
        animation01.setDuration(80);
        animation01.setFillAfter(true);

        ScaleAnimation animation02 = new ScaleAnimation(1.3f, 0.9f, 1.3f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation02.setDuration(200);
        animation02.setStartOffset(80);
        animation02.setFillAfter(true);
        animation02.setInterpolator(new AccelerateDecelerateInterpolator());


        ScaleAnimation animation03 = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation03.setDuration(80);
        animation03.setStartOffset(280);
        animation03.setInterpolator(new AccelerateDecelerateInterpolator());
        animation03.setFillAfter(true);

        // false lets each stage keep its own interpolator instead of sharing the set's.
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(animation01);
        set.addAnimation(animation02);
        set.addAnimation(animation03);

        // Clearing first restarts the bounce if a previous one is still running.
        imageView.clearAnimation();
        imageView.startAnimation(set);
    }

    /**
     * postDelayed queues the runnable on the view's own message queue, so it runs on the UI thread
     * after 500 ms.
     */
    public static void refreshDelayed(PullToRefreshBase pullView) {
        pullView.postDelayed(new RefreshRunnable(pullView), 500);
    }
}
