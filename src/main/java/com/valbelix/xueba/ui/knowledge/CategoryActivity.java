/*
 * Lists the child categories of one category and opens the tapped child. Children under a leaf
 * open in ArticleListActivity, all others in another CategoryActivity. onCreate finds the category
 * the same way ArticleListActivity does, then starts loader 1. That loader's CategoryLoader reads
 * the children from the settings DAO off the main thread. onLoadFinished gives the list to the
 * adapter. The child's id, not the object, is passed on, so the next screen looks it up again.
 */
package com.valbelix.xueba.ui.knowledge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Category;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * 资料分类列表
 */
public class CategoryActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<List<Category>>, OnItemClickListener{
    protected TitleView titleView;
    protected ListView listView;
    protected CategoryAdapter adapter;

    protected Category category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the category is checked, so the view fields exist even if the
        // activity then finishes.
        setContentView(R.layout.activity_list);
        titleView = (TitleView) findViewById(R.id.title);
        listView = (ListView) findViewById(R.id.listview);
        listView.setDividerHeight(0);
        listView.setDivider(null);

        // The parcelable extra is tried first; otherwise the id extra (default -1) is looked up in
        // the settings DAO.
        category = getIntent().getParcelableExtra("extra_category");
        if(category == null){
            int categoryId = getIntent().getIntExtra("extra_category_id", -1);
            category = DaoProvider.getSettingsDao(this).getCategory(categoryId);
        }
        // With no category the activity closes and the loader is never started.
        if(category == null){
            finish();
            return;
        }


        titleView.setTitle(category.name);

        adapter = new CategoryAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        (getSupportLoaderManager().initLoader(1, null, this)).forceLoad();
    }
    
    /**
     * Static, so the loader holds no reference to the activity; categoryId holds the id of the
     * parent whose children it loads.
     */
    static class CategoryLoader extends AsyncTaskLoader<List<Category>> {
        private Context context;
        private int categoryId;

        public CategoryLoader(Context context, int parentCategoryId) {
            super(context);
            this.context = context;
            this.categoryId = parentCategoryId;
        }

        @Override
        public List<Category> loadInBackground() {
            // Forcing the load is needed because CategoryLoader does not override onStartLoading,
            // so initLoader alone would never call this.
            return loadCategories();
        }

        public List<Category> loadCategories() {
            return DaoProvider.getSettingsDao(context).getCategories(categoryId);
        }
    }
    
    static class CategoryAdapter extends BaseListAdapter {

        public CategoryAdapter(Context context) {
            super(context, new ArrayList<Category>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_category, null);
                textView = (TextView) convertView.findViewById(R.id.data_category_item_text);
                convertView.setTag(textView);
            }else{
                textView = (TextView) convertView.getTag();
            }
            Category category = (Category) getItem(position);
            textView.setText(category.name);
            // Rows alternate backgrounds, grey on even positions.
            if(position % 2 == 0){
                textView.setBackgroundResource(R.color.item_list_grey_color);
            }else{
                textView.setBackgroundResource(R.color.item_data_bg_color);
            }
            return convertView;
        }
    }

    @Override
    public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
        // Only called after onCreate has confirmed the category is non-null, because initLoader
        // comes after that check.
        return new CategoryLoader(this, category.categoryId);
    }

    @Override
    public void onLoadFinished(Loader<List<Category>> loader,
            List<Category> list) {
        showCategories(loader, list);
    }

    @Override
    public void onLoaderReset(Loader<List<Category>> loader) {
    }
    
    public void showCategories(Loader<List<Category>> loader, List<Category> list){
        // The adapter null check covers results that arrive before onCreate has built the adapter.
        if(adapter != null){
            adapter.refresh(list);
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Category category =  (Category) adapter.getItem(position);
        if(category != null){
            Intent intent;
            if(category.leaf){
                intent = new Intent(this, ArticleListActivity.class);
            }else{
                intent = new Intent(this, CategoryActivity.class);
            }
            // Only the id is sent, so the next screen reads the category from the DAO rather than
            // from a parcelable.
            intent.putExtra("extra_category_id", category.categoryId);
            startActivity(intent);
        }
    }
}
