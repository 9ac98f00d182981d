package com.valbelix.xueba.request.task;

import android.content.Context;
import android.text.TextUtils;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.Logger;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.config.MessageCountManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.circle.Forum;
import com.valbelix.xueba.entity.circle.Message2;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumSyncTask extends BaseApiTask {

    public int syncType;

    @Override
    protected Object doInBackground() {
        return fetchSync();
    }

    /**
     * @param syncType 同步类型：1 未读计数，3 我的贴吧，4 贴吧分类
     */
    public ForumSyncTask(Context context, int syncType) {
        super(context);

        this.syncType = syncType;
        switch (syncType) {
            case 1:
                setShowToast(false);
                break;
            case 3:
                setShowToast(true);
                break;
            case 4:
                setShowToast(false);
                break;
        }
    }

    protected ApiResult fetchSync() {
        ApiResult result = null;
        switch (syncType) {
            case 3:
                // 获取我的贴吧
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    result = ApiResult.of(2);
                } else {
                    result = syncMyForums();
                }
                break;
            case 1:
                // 刷新未读消息计数
                result = syncForumCounts(context);
                break;
            case 4:
                // 刷新贴吧分类
                result = syncClasses();
                break;
            default:
                result = ApiResult.of(0);
                break;
        }

        return result;
    }

    public static ApiResult syncForumCounts(Context context) {
        ApiResult result = null;
        ForumApi api = new ForumApi(context);
        try {
            HttpResponse response = api.getUnreadCount(Message2.typeCodes);
            if (response == null) {
                result = ApiResult.of(1);
                return result;
            }

            JSONObject data = response.toJson();
            int code = data.getInt("code");
            if (code != 0) {
                result = ApiResult.of(1);
                return result;
            } else {
                data = data.getJSONObject("data");
            }

            // Circle
            JSONObject detail = data.getJSONObject("detail");
            JSONObject update_time = data.getJSONObject("update_time");
            // 帖子
            int circle_count = 0;
            circle_count += detail.optInt(String.valueOf(1));
            circle_count += detail.optInt(String.valueOf(2));
            circle_count += detail.optInt(String.valueOf(3));
            circle_count += detail.optInt(String.valueOf(7));
            MessageCountManager.getInstance(context).setCircleCount(circle_count, false);
            // 求答疑
            int question_count = 0;
            question_count += detail.optInt(String.valueOf(12));
            question_count += detail.optInt(String.valueOf(11));
            MessageCountManager.getInstance(context).setQuestionCount(question_count, false);
            // 追答
            int follow_count = detail.optInt(String.valueOf(21));
            MessageCountManager.getInstance(context).setFollowCount(follow_count, false);
            // 系统
            int system_count = detail.optInt(String.valueOf(91));
            MessageCountManager.getInstance(context).setSystemCount(system_count, false);
            // 收藏
            int like_count = detail.optInt(String.valueOf("41"));
            MessageCountManager.getInstance(context).setLikeCount(like_count, false);

            if (update_time != null) {
                // Circle
                int post_time = update_time.optInt(String.valueOf(1));
                int post_subreply = update_time.optInt(String.valueOf(2));
                int peing_post = update_time.optInt(String.valueOf(3));

                MessageCountManager.getInstance(context).setCircleUpdateTime(Math.max(Math.max(post_time, post_subreply), peing_post), false);

                // Question
                int question_reply_time = update_time.optInt(String.valueOf(11));
                int pending_question = update_time.optInt(String.valueOf(12));
                MessageCountManager.getInstance(context).setQuestionUpdateTime(Math.max(pending_question, question_reply_time), false);

                // Follow
                int follow_time = update_time.optInt(String.valueOf(21));
                MessageCountManager.getInstance(context).setFollowUpdateTime(follow_time, false);

                // System
                int system_time = update_time.optInt(String.valueOf("91"));
                MessageCountManager.getInstance(context).setSystemUpdateTime(system_time, false);

                // Like
                int like_time = update_time.optInt(String.valueOf("41"));
                MessageCountManager.getInstance(context).setLikeUpdateTime(like_time, false);
            }

            MessageCountManager.getInstance(context).save();
            result = ApiResult.of(0, null, MessageCountManager.getInstance(context).getCountWithFollow());
        } catch (Exception e) {
            result = ApiResult.of(1);
        }
        return result;
    }

    private ApiResult syncClasses() {
        ApiResult result = null;
        ForumApi api = new ForumApi(context);

        try {
            HttpResponse response = api.getForums();
            if (response == null) {
                result = ApiResult.of(1);
                return result;
            }

            JSONObject json = response.toJson();
            result = parseResponse(json);
            if (result == null) {
                JSONArray forumClasses = json.getJSONArray("data");
                int count = forumClasses.length();

                List<Forum> forums = new ArrayList<Forum>();
                // 解析forums
                for (int i = 0; i < count; i++) {
                    JSONObject forumClass = forumClasses.getJSONObject(i);
                    int classId = forumClass.getInt("class_id");
                    String className = forumClass.getString("class_name");

                    JSONArray forumsInClass = forumClass.getJSONArray("forums");
                    int forumCountInClass = forumsInClass.length();
                    for (int j = 0; j < forumCountInClass; j++) {
                        Forum forum = new Forum(forumsInClass.getJSONObject(j), classId, className, 0);
                        forums.add(forum);
                    }
                }

                // 存储到forum表
                DaoProvider.getCircleDao(context).saveForums(forums, 0, true);
                result = ApiResult.of(0, null);
            }
        } catch (Exception e) {
            result = ApiResult.of(1);
        }
        return result;
    }

    private ApiResult syncMyForums() {
        ApiResult result = null;
        ForumApi api = new ForumApi(context);
        try {
            HttpResponse response = api.getUserForums();
            if (response == null) {
                result = ApiResult.of(1);
                return result;
            }

            JSONObject json = response.toJson();
            result = parseResponse(json);
            if (result == null) {
                JSONObject data = json.getJSONObject("data");

                JSONArray my_forums = data.optJSONArray("my_forums");
                boolean isFirst = true;
                StringBuilder exceptString = new StringBuilder();
                if (my_forums != null) {
                    List<Forum> myForums = new ArrayList<Forum>();
                    for (int i = my_forums.length() - 1; i >= 0; i--) {
                        Forum forum = new Forum(my_forums.getJSONObject(i), 0, null, 1);
                        myForums.add(forum);

                        if (!isFirst) {
                            exceptString.append(",");
                        }
                        exceptString.append(forum.forumId);
                        isFirst = false;
                    }
                    DaoProvider.getCircleDao(context).saveForums(myForums, 1, true);
                }

                JSONArray recommend_forums = data.optJSONArray("recommend_forums");
                if (recommend_forums != null) {
                    List<Forum> myForums = new ArrayList<Forum>();
                    int rcount = recommend_forums.length();
                    for (int i = 0; i < rcount; i++) {
                        Forum forum = new Forum(recommend_forums.getJSONObject(i), 0, null, 2);
                        myForums.add(forum);

                        if (!isFirst) {
                            exceptString.append(",");
                        }
                        exceptString.append(forum.forumId);
                        isFirst = false;
                    }
                    DaoProvider.getCircleDao(context).saveForums(myForums, 2, true);
                }

                // 获取更新后的forum id，不属于这些forum的本地帖子应该被删除
                String notInIdString = exceptString.toString();
                Logger.debug("refresh forum", notInIdString);
                if (!TextUtils.isEmpty(notInIdString)) {
                    String whereClause = "forum_id NOT IN (" + notInIdString + ")";
                    DaoProvider.getDatabaseAccess(context).delete("post", whereClause, new String[]{});
                }

                result = ApiResult.of(0, null);
            }
        } catch (Exception e) {
            result = ApiResult.of(1);
        }
        return result;
    }
}
