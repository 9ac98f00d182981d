/*
 * Lets the user search other users by keyword and open a result's detail page. Typing only shows
 * or hides the clear button. A search starts only through startSearch, which hands the trimmed
 * query to a SearchTask. The task fetches and parses users off the main thread. Its onResult then
 * closes the shared progress dialog and refills resultAdapter, which the list shows and
 * onItemClick indexes into. Starting a new search cancels one that is still running.
 */
package com.valbelix.xueba.ui.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.FriendListAdapter;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.TextInputHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddFriendActivity extends BaseBrightnessActivity implements TextWatcher, OnClickListener,
        OnItemClickListener {

    EditText searchInput;
    private TextView okButton;
    private ImageView deleteButton;
    private ListView resultList;

    /**
     * The latest search, kept so startSearch can cancel it if it is still running when the next
     * search starts.
     */
    private BaseApiTask searchTask;

    /**
     * Created by the first search and reused by every later one; SearchTask shows it before the
     * request and dismisses it in onResult.
     */
    private ProgressDialog progressDialog;
    private FriendListAdapter resultAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated views resolve their theme
        // attributes from it.
        setTheme(ThemeManager.getInstance(this).getThemeResId());
        setContentView(R.layout.activity_friend_add);
        searchInput = (EditText) findViewById(R.id.edittext);
        resultList = (ListView) findViewById(R.id.listview);
        okButton = (TextView) findViewById(R.id.btn_ok);
        deleteButton = (ImageView) findViewById(R.id.btn_delete);

        deleteButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        searchInput.addTextChangedListener(this);

        // Mode 2 is the value FragmentFollower uses for its friend list, and null means no
        // selection set is tracked.
        resultAdapter = new FriendListAdapter(this, 2, null);
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(this);

        // Posted to the input's message queue, so the task runs after onCreate has returned rather
        // than inside it.
        searchInput.post(new AddFriendFocusTask(this));

        applyTheme();
    }

    private void applyTheme() {
        // Binds theme attributes to views with these ids inside the result list, then joins the
        // page-level setters in one applier stored in the inherited themeApplier.
        ThemeAttrBinder headBinder = new ThemeAttrBinder(resultList);
        headBinder.backgroundDrawable(R.id.item_circle_head_root, R.attr.item_list_bg_color);
        headBinder.backgroundColor(R.id.item_circle_foot_divide, R.attr.dividing_line_color);

        themeApplier = new ThemeBuilder(this)
                .backgroundColor(R.id.root, R.attr.page_background_color)
                .backgroundColor(R.id.title, R.attr.title_background_color)
                .backgroundColor(R.id.relativeLayout, R.attr.search_action_bg)
                .textColor(R.id.btn_ok, R.attr.item_home_menu_text_color)
                .textColor(R.id.edittext, R.attr.item_text_color)
                .backgroundDrawable(R.id.edittext, R.attr.item_action_search_background)
                .hintColor(R.id.edittext, R.attr.item_text_hint)
                .addSetter(headBinder)
                .build();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:
                // Clearing the text also hides this button, through afterTextChanged.
                searchInput.setText("");
                break;
            case R.id.btn_ok:
                startSearch();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header views take the first list positions, so they are subtracted: with one header,
        // tapping position 1 reads adapter item 0.
        User user = (User) resultAdapter.getItem(position - resultList.getHeaderViewsCount());
        if (user != null) {
            UserDetailActivity.start(this, null, user);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not reflow as
        // the text empties and fills.
        if (s.toString().length() == 0) {
            deleteButton.setVisibility(View.INVISIBLE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    public void startSearch() {
        // Whitespace is trimmed, so a query of only spaces counts as empty, starts nothing and
        // leaves any running search untouched.
        String query = searchInput.getEditableText().toString().trim();
        if (query.length() == 0) {
            return;
        }

        // The old task is cancelled before the field points at the new one, since after that it
        // can no longer be reached.
        if (searchTask != null && searchTask.isRunning()) {
            searchTask.cancel(true);
        }

        TextInputHelper.hideKeyboard(this, searchInput);
        searchTask = new SearchTask(this, query);
        searchTask.execute(new Void[0]);

        // Logged only for searches that actually start, after the empty-query check.
        Analytics.onEvent(this, "click_search_id");
    }

    /**
     * Carries the keyword into the background request; as an inner class it reaches the activity's
     * adapter and progress dialog directly.
     */
    class SearchTask extends BaseApiTask {

        private String keyword;

        public SearchTask(Context context, String keyword) {
            super(context);
            this.keyword = keyword;
        }

        @Override
        protected void onPostExecute(Object o) {
            onResult((ApiResult) o);
        }

        @Override
        protected Object doInBackground() {
            return searchUsers();
        }

        // result type 0 means success, 1 means the request failed
        protected ApiResult searchUsers() {
            try {
                HttpResponse response = new UserApi(context).searchUsers(keyword);
                // A null response, a thrown exception or malformed JSON all end as type 1, which
                // onResult reports with the generic request-failed toast.
                if (response == null) {
                    return ApiResult.of(1);
                }
                JSONObject json = response.getJson();
                // A non-null result from parseResponse is returned unchanged; only null lets
                // parsing of the data object go on.
                ApiResult result = parseResponse(json);
                if (result != null) {
                    return result;
                }
                JSONObject jsonData = json.getJSONObject("data");
                JSONArray userArray = jsonData.getJSONArray("users");
                int length = userArray.length();
                List<User> userList = new ArrayList<User>(length);
                JSONObject jui;
                User user;
                for (int i = 0; i < length; i++) {
                    // optJSONObject yields null for entries that are not objects, so those entries
                    // are skipped instead of failing the whole search; three entries with one
                    // string give two users.
                    jui = userArray.optJSONObject(i);
                    if (jui != null) {
                        user = new User(jui);
                        userList.add(user);
                    }
                }
                return ApiResult.of(0, null, userList);
            } catch (Exception e) {
                return ApiResult.of(1);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is built only on the first search and shown again by each later one.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("正在搜索...");
            }
            DialogUtils.showDialog(progressDialog);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onResult(ApiResult result) {
            super.onResult(result);
            DialogUtils.dismissDialog(progressDialog);
            // On success the data is the parsed list, possibly empty; an empty list still clears
            // the old results before the not-found toast appears.
            if (result.type == 0) {
                List<User> userList = (List<User>) result.data;
                resultAdapter.refresh(userList);

                if (userList.size() == 0) {
                    ToastHelper.show(context, "没有找到该用户");
                }
            } else {
                ToastHelper.show(context, R.string.http_request_failed);
            }
        }
    }
}
