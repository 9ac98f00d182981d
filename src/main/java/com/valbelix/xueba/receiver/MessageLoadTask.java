/*
 * Loads one batch of forum messages of a given type in the background and turns the response into
 * an ApiResult. performRequest delegates to fetchMessages, which checks connectivity, calls
 * ForumApi.getMessages and lets parseResponse decide on error replies. For ordinary types it then
 * parses the messages array, caches it through the circle DAO and clears that type's unread
 * counter in MessageCountManager. Type "21" only clears the follow counter and returns no list.
 */
package com.valbelix.xueba.receiver;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.config.MessageCountManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.circle.Message2;
import com.valbelix.xueba.entity.circle.MessageCircle;
import com.valbelix.xueba.entity.circle.MessageQa;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageLoadTask extends BaseApiTask {
    /**
     * Taken from the listId constructor argument. It must be a decimal number string, because
     * every parsed message receives it through Long.valueOf.
     */
    private String sinceId;
    private String messageType;
    private String extraParam;

    public MessageLoadTask(Context context, String listId, String messageType, String extraParam){
        super(context);
        this.sinceId = listId;
        this.messageType = messageType;
        this.extraParam = extraParam;
        setShowMessage(true);
    }

    protected ApiResult fetchMessages(){
        ApiResult result;
        // Result codes used here: 2 with no network, 6 for a null response, 1 for any thrown
        // exception and 0 on success.
        if(!NetworkUtils.isNetworkAvailable(context)) {
            result = ApiResult.of(2);
        } else {
            try {
                ForumApi forumApi = new ForumApi(context);
                HttpResponse httpHelper = forumApi.getMessages(extraParam, messageType);
                if(httpHelper == null) {
                    result = ApiResult.of(6);
                } else {
                    JSONObject jsonObject = httpHelper.toJSONObject();
                    result = parseResponse(jsonObject);
                    // A null from parseResponse means the body is to be processed; any non-null
                    // result is returned unchanged.
                    if(result == null) {
                        if(String.valueOf(21).equals(messageType)) {
                            MessageCountManager.getInstance(context).setFollowCount(0, true);
                            result = ApiResult.of(0) ;
                        } else {
                            // Throws if "data" or "messages" is absent, which the catch below
                            // turns into code 1.
                            JSONArray messageArray = jsonObject.getJSONObject("data").getJSONArray("messages");

                            int len = messageArray.length();
                            List<Message2> messages = new ArrayList<Message2>();
                            for(int i=0;i<len;i++) {
                                // Entries that are not objects, or that fromJson rejects with
                                // null, are skipped, so the list can be shorter than the array. A
                                // non-numeric sinceId throws NumberFormatException here and also
                                // ends in code 1.
                                Message2 message = Message2.fromJson(messageArray.optJSONObject(i), Long.valueOf(sinceId).longValue());
                                if(message != null) {
                                    messages.add(message);
                                }
                            }
                            // 缓存入数据库
                            DaoProvider.getCircleDao(context).saveMessages(messages, sinceId, messageType, extraParam == null);

                            // Each counter is reset only after the messages have been saved; types
                            // not matched here keep their counters, and the list is returned
                            // either way.
                            if(MessageCircle.typeList.equals(messageType)) {
                                MessageCountManager.getInstance(context).setCircleCount(0, true);
                            } else if(MessageQa.qaTypes.equals(messageType)) {
                                MessageCountManager.getInstance(context).setQuestionCount(0, true);
                            } else if(String.valueOf(91).equals(messageType)) {
                                MessageCountManager.getInstance(context).setSystemCount(0, true);
                            } else if(String.valueOf("41").equals(messageType)) {
                                MessageCountManager.getInstance(context).setLikeCount(0, true);
                            }

                            result = ApiResult.of(0, null, messages);
                        }
                    }
                }
            } catch (Exception e) {
                result = ApiResult.of(1);
            }
        }
        return result;
    }

    @Override
    protected Object performRequest() {
        return fetchMessages();
    }
}
