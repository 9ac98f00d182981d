/*
 * Runs one of five delete calls on ForumApi or QuestionApi, chosen by requestType, and reports
 * only a code with no payload. Each constructor fills a different set of ids. The first sets
 * postId and threadId, which types 4 and 5 read, and the second sets forumId, classId and
 * pageNumber, which types 1 to 3 read. Fields the chosen constructor leaves unset stay 0.
 */
package com.valbelix.xueba.request.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.api.QuestionApi;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import org.json.JSONObject;

public class ForumPostsTask extends BaseApiTask {
    private int requestType;
    // Forum
    private long forumId;
    private long classId;
    private long pageNumber;
    // Question
    private long postId;
    private long threadId;

    public ForumPostsTask(Context context, long postId, long threadId, int requestType) {
        super(context);
        setShowMessage(true);

        this.postId = postId;
        this.threadId = threadId;
        this.requestType = requestType;
    }

    public ForumPostsTask(Context context, long forumId, long classId, long pageNumber, int requestType) {
        super(context);
        setShowMessage(true);

        this.forumId = forumId;
        this.classId = classId;
        this.pageNumber = pageNumber;
        this.requestType = requestType;
    }

    @Override
    protected Object doInBackground() {
        return fetchPosts();
    }

    protected ApiResult fetchPosts() {
        ApiResult result = null;
        // The network check comes before any API object is built, so being offline gives code 2
        // and sends no request.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            result = ApiResult.of(2);
            return result;
        }

        try {
            HttpResponse response = null;
            // For example, type 2 calls deleteComment(forumId, classId). A requestType outside 1
            // to 5 leaves response null, which ends as code 1.
            if (requestType == 1) {
                response = new ForumApi(context).deletePost(forumId);
            } else if (requestType == 2) {
                response = new ForumApi(context).deleteComment(forumId, classId);
            } else if (requestType == 3) {
                response = new ForumApi(context).deleteSubComment(forumId, pageNumber);
            } else if (requestType == 4) {
                response = new QuestionApi(context).deleteQuestion(postId);
            } else if (requestType == 5) {
                response = new QuestionApi(context).deleteDiscussionGroup(threadId);
            }

            if (response == null) {
                result = ApiResult.of(1);
            } else {
                JSONObject data = response.toJson();
                result = parseResponse(data);
                if (result == null) {
                    result = ApiResult.of(0);
                }
            }
        } catch (Exception e) {
            // The exception is dropped without being printed, and the task reports code 1.
            result = ApiResult.of(1);
        }
        return result;
    }
}
