/*
 * Shows the top-level categories on a tab and opens the one the user taps. onCreateView builds the
 * list once and keeps rootView for later calls. It asks for a server update if the stored
 * categories are over a day old, then loads the local list with CategoryLoadTask.
 * CategoryUpdateTask flattens the server's category tree into the DAO and, on success or failure,
 * runs CategoryLoadTask again. Taps arrive from each DataItemView through onCategoryClick.
 */
package com.valbelix.xueba.ui.knowledge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valbelix.lib.CommonBaseFragment;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.config.FragmentSwitcher;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Category;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.view.DataItemView;
import com.valbelix.xueba.view.DataItemView.OnCategoryClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资料Fragment
 */
public class FragmentData extends CommonBaseFragment implements FragmentSwitcher.TabListener, OnCategoryClickListener{
    protected Activity activity;
    protected ListView listView;
    protected CategoryListAdapter adapter;
    protected View rootView;
    protected CategoryUpdateTask updateTask;
    public boolean loaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view, list and adapter are built only on the first call; later calls reuse them, so
        // the list keeps its rows and scroll position.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.listview, container, false);
            listView = (ListView) rootView.findViewById(R.id.listview);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            // The footer is added before setAdapter, which older Android versions require for list
            // footers.
            addFooter(listView, inflater);

            adapter = new CategoryListAdapter(activity);
            // Both the remote check and the local load run in the background, so the local list
            // can appear first and be replaced after the update.
            checkCategoryUpdate();
            listView.setAdapter(adapter);
            (new CategoryLoadTask()).executeTask(new Void[0]);
        }

        // The cached view can still be attached to an old container; adding a view that already
        // has a parent throws, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onTabChanged() {
        // Scrolls back to the top when the tab is switched; the null check skips this before the
        // view exists.
        if(listView != null){
            listView.smoothScrollToPosition(0);
        }
    }

    /**
     * 添加listview的footer
     * @param listView
     * @param inflater
     */
    public void addFooter(ListView listView, LayoutInflater inflater){
        // Passing the list as parent with attach false lets the footer's layout parameters resolve
        // without adding it twice.
        View footer = inflater.inflate(R.layout.item_data_foot, listView, false);
        footer.findViewById(R.id.item_ziliao).setOnClickListener(new ArticleReferenceClickListener(this));
        listView.addFooterView(footer);
    }
    
    class CategoryListAdapter extends BaseListAdapter{
        public CategoryListAdapter(Context context) {
            super(context, new ArrayList<Category>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DataItemView itemView;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_data, parent, false);
                itemView = (DataItemView) convertView.findViewById(R.id.data_item_view);
                convertView.setTag(itemView);
            }else{
                itemView = (DataItemView) convertView.getTag();
            }
            itemView.setCategory((Category) getItem(position), position);
            // The listener is set on every bind, so reused item views still call this fragment.
            itemView.setOnCategoryClickListener(FragmentData.this);
            return convertView;
        }
    }

    /**
     * Leaf categories open their article list; any other opens a further category list. Only the
     * id is passed.
     */
    public void openCategory(Category category){
        Intent intent;
        if(category.leaf){
            intent = new Intent(activity, ArticleListActivity.class);
        }else{
            intent = new Intent(activity, CategoryActivity.class);
        }

        intent.putExtra("extra_category_id", category.categoryId);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onCategoryClick(Category category) {
        openCategory(category);
    }

    /**
     * Reads the categories stored with parent id 0 and hands them to the adapter.
     */
    class CategoryLoadTask extends ApiRequest<Void, Void, List<Category>>{

        @Override
        protected List<Category> runInBackground() {
            return loadLocalCategories();
        }

        protected List<Category> loadLocalCategories(){
            return DaoProvider.getSettingsDao(activity).getCategories(0);
        }

        @Override
        protected void onFinished(List<Category> datas) {
            super.onFinished(datas);
            if(adapter != null){
                // A null result is passed through unchanged.
                adapter.refresh(datas);
            }
        }
    }

    /**
     * Downloads the full category tree, stores it flattened and records the time;
     * setShowMessage(false) keeps the base task from showing its own messages.
     */
    class CategoryUpdateTask extends BaseApiTask{

        @Override
        protected ApiResult runInBackground() {
            return fetchCategories();
        }

        public CategoryUpdateTask(Context context) {
            super(context);
            setShowMessage(false);
        }
        /**
         * Returns code 1 for a null response or any exception, parseResponse's result when it is
         * non-null, and otherwise code 0 with the parsed list.
         */
        protected ApiResult fetchCategories(){
            ApiResult result;

            try {
                HttpResponse response = new StudyApi(context).getMaterialClasses();
                if (response == null) {
                    result = ApiResult.of(1);
                } else {
                    JSONObject jsonObject = response.toJSONObject();
                    result = parseResponse(jsonObject);
                    if (result != null) {

                    } else {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        List<Category> categoryList = parseCategories(jsonArray);
                        DaoProvider.getSettingsDao(context).saveCategories(categoryList);
                        // The time is saved in milliseconds only after the categories are stored,
                        // so a failed save leaves the old time and the next check tries again.
                        PreferenceHelper.getInstance(context).putLong("category_update_time", ToastHelper.currentTimeMillis());
                        result = ApiResult.of(0, null, categoryList);
                    }
                }
            } catch (Exception e) {
                result = ApiResult.of(1);
            } 
            return result;
        }

        @Override
        protected void onFinished(ApiResult result) {
            super.onFinished(result);
            // Reloads the local list whether or not the update worked, so the adapter always shows
            // the database.
            new CategoryLoadTask().executeTask(new Void[0]);
        }

        /**
         * Depth-first and recursive, with children added before their parent. E.g. A with leaf
         * children B and C gives [B, C, A]: B and C marked leaf, A not. A missing "subclasses" key
         * throws JSONException, which fetchCategories turns into code 1.
         */
        public List<Category> parseCategories(JSONArray jsonArray) throws JSONException{
            JSONObject temp;
            Category category;
            int size = jsonArray.length();
            List<Category> list = new ArrayList<Category>(size);
            for (int i = 0; i < size; i++) {
                temp = jsonArray.getJSONObject(i);
                category = new Category();
                category.name = temp.getString("name");
                category.categoryId = temp.getInt("class_id");
                category.parentId = temp.getInt("parent_class_id");
                category.order = temp.getInt("order");
                category.hierarchy = temp.getInt("hierarchy");
                // Each parsed category starts with updateTime 0, so its article list counts as
                // stale, and lastPage 1.
                category.updateTime = 0;
                category.lastPage = 1;

                JSONArray subCategories = temp.getJSONArray("subclasses");
                if(subCategories.length() > 0){
                    category.leaf = false;
                    List<Category> categories = parseCategories(subCategories);
                    list.addAll(categories);
                }else{
                    category.leaf = true;
                }
                list.add(category);
            }
            return list;
        }
    }
    public void checkCategoryUpdate(){
        long updateTime = PreferenceHelper.getInstance(activity).getLong("category_update_time", 0L);
        // 86400000 ms is one day; this file stores milliseconds, unlike the seconds used for
        // article updates. A time of 0, meaning never updated, always triggers the update.
        if(updateTime + 86400000L <= ToastHelper.currentTimeMillis()){
            // At most one update task runs at a time.
            if(updateTask == null || !updateTask.isRunning()){
                updateTask = new CategoryUpdateTask(activity);
                updateTask.executeTask(new Void[0]);
            }
        }
    }
}
