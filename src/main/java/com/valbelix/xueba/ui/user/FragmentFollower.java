/*
 * Shows one relation list of the signed-in user, chosen by the mode argument: followers, friends,
 * blacklist, or friends to pick for a chat or for mentions. refresh starts a FriendListTask, which
 * asks UserApi for the list matching mode and parses the users for the base class's adapter. In
 * modes 1 and 2 the task also pushes the total count into the hosting FriendActivity. onItemClick
 * then opens a chat, toggles a mention selection shared with SelectAiteFriendActivity, or opens
 * the user's detail page. createAdapter reads mode and selectedFriends, both set in onCreate.
 */
package com.valbelix.xueba.ui.user;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.adapter.FriendListAdapter;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.MessageCountManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.receiver.MessageLoadTask;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.FragmentPullToRefreshListBase;
import com.valbelix.xueba.ui.chat.ChatActivity;
import com.valbelix.xueba.ui.circle.SelectAiteFriendActivity;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.EmptyView;
import com.valbelix.xueba.view.ListFootView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 好友列表
 */
public class FragmentFollower extends FragmentPullToRefreshListBase implements
        OnItemClickListener {

    private EmptyView emptyView;

    /**
     * refreshTask reloads the first page and countTask loads further pages from onLoadFinished;
     * each is checked for a running task separately.
     */
    private FriendListTask refreshTask;
    private FriendListTask countTask;

    /**
     * Total read from the last mode 1 or 2 response on the background thread, then read back in
     * onResult to update the host's tab label.
     */
    private int relationCount;
    // 1 followers, 2 friends, 3 blacklist, 4 pick a friend to chat with, 5 pick friends to mention
    private int mode = 2;
    /**
     * Set only in mode 5 when the host is SelectAiteFriendActivity; mode 5 clicks rely on it and
     * on selectedFriends.
     */
    public SelectAiteFriendActivity selectActivity;
    /**
     * The same set object as the host's selectedSet, so adding or removing here changes the host's
     * selection directly.
     */
    LinkedHashSet<User> selectedFriends;
    Context context2;

    ListFootView footView;
    boolean hasMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to the friend list (2) when the arguments hold no mode; the fragment must be
        // created with an arguments Bundle.
        mode = getArguments().getInt("mode", 2);
        context2 = getActivity();
        if (mode == 5 && getActivity() instanceof SelectAiteFriendActivity) {
            selectActivity = (SelectAiteFriendActivity) getActivity();
            selectedFriends = selectActivity.selectedSet;
        }
    }

    @Override
    protected BaseListAdapter createAdapter() {
        return new FriendListAdapter(getActivity(), mode, selectedFriends);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header views are subtracted so the index matches the adapter: with one header, position
        // 3 reads item 2.
        User user = (User) adapter.getItem(position - listView.getHeaderViewsCount());
        if (user != null) {
            // Mode 4 opens a chat with the tapped friend and closes the picking screen.
            if (mode == 4) {
                ChatActivity.start(context2, null, null, user);
                getActivity().finish();
            } else if (mode == 5) {
                // Tapping a selected friend always deselects it, even at the limit; adding is
                // refused once five are chosen, so with five selected a sixth tap only shows the
                // toast.
                if (selectedFriends.contains(user)) {
                    selectedFriends.remove(user);
                } else {
                    if (selectedFriends.size() >= 5) {
                        ToastHelper.show(context2, "最多可选择5个好友~");
                        return;
                    }
                    selectedFriends.add(user);
                }
                // After every change, both the adapter and the host activity are given the current
                // selection.
                FriendListAdapter adapter = (FriendListAdapter) FragmentFollower.this.adapter;
                adapter.setSelected(selectedFriends);
                selectActivity.refreshSelected();
            } else {
                UserDetailActivity.start(context2, null, user);
            }
        }
    }

    @Override
    protected void onAdapterReady() {
        emptyView = new EmptyView(context2);
        pullToRefreshList.setEmptyView(emptyView);
        pullToRefreshList.setOnItemClickListener(this);

        UiUtil.refreshDelayed(pullToRefreshList);

        User account = AccountManager.getInstance(context2).getUser();
        // Only the followers page (mode 1) with a signed-in user starts a MessageLoadTask with the
        // value 21, handled by FollowerRefreshCallback.
        if (account != null && 1 == mode) {
            MessageLoadTask countTask = new MessageLoadTask(context2, account.uid,
                    String.valueOf(21), null);
            countTask.setCallback(new FollowerRefreshCallback(this));
            countTask.execute(new Void[0]);
        }

        applyTheme();
    }

    @Override
    protected void onListConfigured() {
        footView = new ListFootView(context2);
        listView.addFooterView(footView);
    }

    /**
     * Picks the empty-state text by mode; modes 3 and 5 get no text here and keep what the
     * EmptyView already shows.
     */
    final void updateEmptyText() {
        if (mode == 2) {
            emptyView.setText(R.string.empty_text_friend);
        } else if (mode == 4) {
            emptyView.setText(R.string.empty_text_select_friend);
        } else if (mode == 1) {
            emptyView.setText(R.string.empty_text_follower);
        }
    }

    @Override
    protected void onLoadFinished() {
        // Returns early while a page load is still running, or when no further page is flagged.
        if (countTask != null && countTask.isRunning()) {
            return;
        }
        if (!hasMore) {
            return;
        }
        // The number of loaded users becomes the offset for the next page: with 20 items the
        // request sends "20", and with none it sends null, as a refresh does.
        int count = adapter.getCount();
        String since = null;
        if (count > 0) {
            since = String.valueOf(count);
        }
        User account = AccountManager.getInstance(context2).getUser();
        if (account != null) {
            countTask = new FriendListTask(context2, account.uid, since);
            countTask.setCallback(new FollowerListCallback(this));
            countTask.execute(new Void[0]);
        }
    }

    @Override
    protected void refresh() {
        // A refresh already in flight makes this call do nothing, and no task starts without a
        // signed-in user.
        if (refreshTask != null && refreshTask.isRunning()) {
            return;
        }
        User account = AccountManager.getInstance(context2).getUser();
        if (account != null) {
            refreshTask = new FriendListTask(context2, account.uid, null);
            refreshTask.setCallback(new FollowerLoadCallback(this));
            refreshTask.execute(new Void[0]);
        }
    }

    /**
     * Reads the fragment's mode on each run, so this one class serves every list; uid and
     * sinceCount choose whose list and from which offset.
     */
    class FriendListTask extends BaseApiTask {

        public String uid;
        public String sinceCount;

        public FriendListTask(Context context, String uid, String since) {
            super(context);
            this.uid = uid;
            this.sinceCount = since;
        }

        @Override
        protected void onPostExecute(Object o) {
            onResult((ApiResult) o);
        }

        @Override
        protected Object doInBackground() {
            return requestList();
        }

        // result type 0 means success, 1 means the request failed
        protected ApiResult requestList() {
            try {
                UserApi userApi = new UserApi(context);
                HttpResponse response = null;
                // Modes 2, 4 and 5 use the same friends request, and the blacklist request takes
                // no uid; any other mode leaves response null and ends as type 1.
                if (mode == 1) {
                    response = userApi.getFollowers(uid, sinceCount);
                } else if (mode == 2) {
                    response = userApi.getFriends(uid, sinceCount);
                } else if (mode == 3) {
                    response = userApi.getBlacklist(sinceCount);
                } else if (mode == 4) {
                    response = userApi.getFriends(uid, sinceCount);
                } else if (mode == 5) {
                    response = userApi.getFriends(uid, sinceCount);
                }

                if (response == null) {
                    return ApiResult.of(1);
                }

                JSONObject json = response.getJson();
                ApiResult result = parseResponse(json);
                if (result != null) {
                    return result;
                }

                JSONObject jsonData = json.getJSONObject("data");
                JSONArray userJsonArray = null;
                // Only modes 1 and 2 read a total into relationCount; onResult uses it only for
                // those two modes.
                if (mode == 1) {
                    relationCount = jsonData.optInt("follower_num");
                    userJsonArray = jsonData.getJSONArray("followers");
                } else if (mode == 2) {
                    relationCount = jsonData.optInt("friend_num");
                    userJsonArray = jsonData.getJSONArray("friends");
                } else if (mode == 3) {
                    userJsonArray = jsonData.getJSONArray("blacklist");
                } else if (mode == 4) {
                    userJsonArray = jsonData.getJSONArray("friends");
                } else if (mode == 5) {
                    userJsonArray = jsonData.getJSONArray("friends");
                }
                if (userJsonArray == null) {
                    return ApiResult.of(1);
                }
                List<User> userList = new ArrayList<User>();
                JSONObject jui;
                int length = userJsonArray.length();
                for (int i = 0; i < length; i++) {
                    // getJSONObject throws on an entry that is not an object, and the catch turns
                    // that into a type 1 failure for the whole page.
                    jui = userJsonArray.getJSONObject(i);
                    userList.add(new User(jui));
                }
                return ApiResult.of(0, null, userList);
            } catch (Exception e) {
                return ApiResult.of(1);
            }
        }

        @Override
        protected void onResult(ApiResult result) {
            super.onResult(result);
            if (result.type == 0) {
                // Modes 1 and 2 cast the context to FriendActivity, so these pages must be hosted
                // there; -1 leaves the other tab's count unchanged, and a follower load also sets
                // MessageCountManager's follow count to 0.
                if (mode == 1) {
                    ((FriendActivity) context).updateCounts(-1, relationCount);
                    MessageCountManager cm = MessageCountManager.getInstance(context);
                    cm.setFollowCount(0, true);
                } else if (mode == 2) {
                    ((FriendActivity) context).updateCounts(relationCount, -1);
                }
            } else if (result.type == 1) {
                ToastHelper.show(context, R.string.http_request_failed);
            }
        }

    }

    private void applyTheme() {
        // Binds theme attributes on list rows by id and on the list view inside the content view,
        // combined into one applier stored in themeApplier.
        ThemeAttrBinder headBinder = new ThemeAttrBinder(listView);
        headBinder.backgroundDrawable(R.id.item_circle_head_root, R.attr.item_list_bg_color);
        headBinder.backgroundColor(R.id.item_circle_foot_divide, R.attr.dividing_line_color);

        ThemeAttrBinder listBinder = new ThemeAttrBinder((ViewGroup) contentView);
        listBinder.backgroundColor(R.id.listview, R.attr.page_background_color);

        themeApplier = new ThemeBuilder(this)
                .addSetter(headBinder)
                .addSetter(listBinder)
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
