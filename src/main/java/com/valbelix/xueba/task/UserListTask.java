/*
 * Looks up several users by id through getImInfos, builds a User from each entry of data.users,
 * and returns the list as the payload of a type 0 result. When asked, it also writes them to
 * SessionDao under the signed-in user's uid. Offline it returns type 2 without a request, and
 * toasts are turned off.
 */
package com.valbelix.xueba.task;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.db.SessionDao;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserListTask extends BaseApiTask {

    /**
     * Passed to the API as given, with no checks here.
     */
    private String[] userIds;
    /**
     * Saving also needs a signed-in user; with none, the list is returned but not stored.
     */
    private boolean saveLocally;

    @Override
    protected Object doInBackground() {
        return fetchUsers();
    }

    public UserListTask(Context context, String[] userIds, boolean saveLocally) {
        super(context);
        this.userIds = userIds;
        this.saveLocally = saveLocally;
        setShowToast(false);
    }

    protected ApiResult fetchUsers() {
        ApiResult result;
        if (!NetworkUtils.isConnected(context)) {
            result = ApiResult.of(2);
        } else {
            try {
                HttpResponse response = new UserApi(context).getImInfos(userIds);
                if (response == null) {
                    // A null response gives type 1 here, where ExpSyncTask returns 6 for the same
                    // case.
                    result = ApiResult.of(1);
                } else {
                    JSONObject resultJson = response.asJSONObject();
                    result = parseResponse(resultJson);
                    if (result == null) {
                        JSONObject dataJson = resultJson.getJSONObject("data");
                        JSONArray usersJson = dataJson.getJSONArray("users");
                        int size = usersJson.length();
                        List<User> users = new ArrayList<User>(size);
                        // The list follows the server's array order, not the order of userIds.
                        for (int i = 0; i < size; i++) {
                            User timUser = new User(usersJson.getJSONObject(i));
                            users.add(timUser);
                        }
                        User imUser = AccountManager.getInstance(context).getUser();
                        if (saveLocally && imUser != null) {
                            // The update is keyed by the current user's uid together with the
                            // fetched list.
                            SessionDao.getInstance(context).updateUsers(imUser.uid, users);
                        }
                        result = ApiResult.of(0, null, users);
                    }
                }
            } catch (Exception e) {
                // Any failure, including one while saving, gives type 1 and the fetched list is
                // not returned.
                result = ApiResult.of(1);
            }
        }
        return result;
    }
}
