/*
 * Handles the result of a user lookup for the chat screen. On a type 0 result, the first user in
 * the list becomes activity.user and is saved to the session, and its nickname goes to the title
 * and the adapter.
 */
package com.valbelix.xueba.ui.chat;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;

import java.util.List;

class UserLoadCallback implements ApiRequest.ResultCallback {
    final ChatActivity activity;

    UserLoadCallback(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Object o) {
        handleResult((ApiResult)o);
    }
    
    @Override
    public void onStart() {
        
    }

    public void handleResult(ApiResult result) {
        // 0: 请求成功
        if (result.type == 0) {
            List<User> userList = (List) result.data;
            // An empty list, or any nonzero result type, leaves the current user unchanged.
            if (userList.size() > 0) {
                activity.user = userList.get(0);
                activity.saveSessionUser();
                // Checked because the list's first element may be null; saveSessionUser has
                // already run by this point in either case.
                if (activity.user != null) {
                    activity.titleView.setTitle(activity.user.nickname);
                    if (activity.adapter != null) {
                        activity.adapter.setUser(activity.user);
                    }
                }
            }
        }
    }
}
