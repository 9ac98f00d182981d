/*
 * Shows one category's articles from the local database a page at a time, and downloads a fresh
 * article list when the stored one is at least three days old. onCreate finds the category, sizes
 * a page to the available height, counts pages and starts the freshness check. ArticleLoadTask
 * stores the downloaded articles and then calls adapter.refresh, which recounts pages and reloads
 * the current page. The current page is kept in category.lastPage, and every updatePageViews call
 * writes the category back through the settings DAO.
 */
package com.valbelix.xueba.ui.knowledge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Article;
import com.valbelix.xueba.entity.Category;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文章列表
 */
public class ArticleListActivity extends BaseBrightnessActivity implements OnItemClickListener{
    /**
     * Shows one page of articles; the paging methods swap in another page by passing it a new
     * list.
     */
    protected ArticleAdapter adapter;
    protected Category category;
    /**
     * Holds the running download, if any, so checkDataUpdate can avoid starting a second one.
     */
    protected ArticleLoadTask loadTask;

    protected TextView pagesText;
    /**
     * Page count from ceiling division of the stored article count by pageSize; 0 when nothing is
     * stored.
     */
    protected int pageCount;
    protected ImageView pageUpButton, pageDownButton;
    protected ListView listView;
    protected TitleView titleView;
    /**
     * Default of 10 rows, replaced in onCreate by how many rows fit on screen.
     */
    public int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parcelable extra is tried first; otherwise the id extra (default -1) is looked up in
        // the settings DAO.
        category = getIntent().getParcelableExtra("extra_category");
        if(category == null){
            int categoryId = getIntent().getIntExtra("extra_category_id", -1);
            category = DaoProvider.getSettingsDao(this).getCategory(categoryId);
        }
        // With no category there is nothing to list, so the activity closes before inflating its
        // layout.
        if(category == null){
            finish();
            return;
        }
        if(AppUtils.getContentWidth(this) > 0){
            // Each row takes its own height plus one divider height.
            int itemHeight = (int) (getResources().getDimension(R.dimen.item_height) + getResources().getDimension(R.dimen.item_divide_height));
            // Rows that fit the height left after the title bar, the bottom bar and 5 more pixels,
            // using integer division; e.g. 800 from getContentWidth, 60 title, 80 bottom and 72
            // per row give (800-60-80-5)/72 = 9.
            pageSize = (AppUtils.getContentWidth(this) - (int)getResources().getDimension(R.dimen.title_view_height) - (int)getResources().getDimension(R.dimen.bottom_article_height) - 5) / itemHeight;
        }
        setContentView(R.layout.activity_article_list);

        listView = (ListView) findViewById(R.id.listview);
        listView.setDividerHeight(0);
        pagesText = (TextView) findViewById(R.id.data_text_pages_navigation);
        titleView = (TitleView) findViewById(R.id.title);
        pageUpButton = (ImageView) findViewById(R.id.data_page_up);
        pageDownButton = (ImageView) findViewById(R.id.data_page_down);

        titleView.setTitle(category.name);
        adapter = new ArticleAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The count must come before checkDataUpdate, because ArticleLoadTask shows its progress
        // dialog only while pageCount is 0, that is, only when no articles are stored yet.
        refreshPageCount();
        checkDataUpdate();

        // Sends an analytics event named "parent=>category", e.g. "Math=>Algebra"; if the parent
        // lookup fails or finds no row, the prefix is empty.
        HashMap<String, String> params = new HashMap<String, String>();
        String parentCategoryName = null;
        Cursor cursor = null;
        try {
            cursor = DaoProvider.getDatabaseAccess(this).query("SELECT category_name FROM data_category_table WHERE category_id = ?", new String[]{
                    String.valueOf(category.parentId)
            });
            if(cursor != null && cursor.getCount() > 0){
                if(cursor.moveToFirst()){
                    parentCategoryName = cursor.getString(0);
                }
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.close(cursor);
        }
        params.put("name", (parentCategoryName == null ? "" : parentCategoryName) + "=>" + category.name);
        Analytics.onEvent(this, "view_article_list", params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the current page each time the activity comes back to the front, so rows are
        // read from the database again.
        adapter.refresh();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Null getItem results are ignored.
        Article article = (Article) adapter.getItem(position);
        if(article == null) return;
        // On any network type other than 1, the first tap shows a hint dialog instead of opening
        // the article. The flag is saved before the dialog, so the hint appears once; after that
        // taps open ArticleActivity directly.
        if(NetworkUtils.getNetworkType(this) != 1 && !PreferenceHelper.getInstance(this).getBoolean("whether_data_dialog_dismiss", false)){
            PreferenceHelper.getInstance(this).putBoolean("whether_data_dialog_dismiss", true);
            showArticleHintDialog(article);
        }else{
            Intent intent = new Intent(this, ArticleActivity.class);
            intent.putExtra("extra_url", article.articleUrl);
            intent.putExtra("extra_title", article.articleName);
            startActivity(intent);
        }
    }
    
    /**
     * Two-button hint whose callback gets the tapped article.
     */
    public void showArticleHintDialog(Article article){
        DialogUtils.showTwoButtonHintRes(
            this, 
            R.string.dialog_btn_article_view, 
            R.string.dialog_btn_article_cancel,
            R.string.dialog_title_hint,
            R.string.dialog_article_hint,
            new ArticleOpenCallback(this, article)
        );
    }

    /**
     * Saves the category, including lastPage, then shows "page/count" and dims each arrow to alpha
     * 77 of 255 when it cannot move further. E.g. page 1 of 3 shows "1/3", up dimmed, down full;
     * with no articles it shows "1/0" with both dimmed.
     */
    public void updatePageViews(){
        DaoProvider.getSettingsDao(this).updateCategory(category);
        pagesText.setText(category.lastPage + "/" + pageCount);
        if (category.lastPage > 1) {
            pageUpButton.setAlpha(255);
        } else {
            pageUpButton.setAlpha(77);
        }
        if (category.lastPage < pageCount) {
            pageDownButton.setAlpha(255);
        } else {
            pageDownButton.setAlpha(77);
        }
    }

    /**
     * Recounts pages from the database, then moves lastPage back to 1 if it now points past the
     * end.
     */
    public void refreshPageCount(){
        pageCount = 0;
        Cursor cursor = null;
        try {
            cursor = DaoProvider.getDatabaseAccess(this).query(
                "SELECT count(article_id) FROM data_article_table" +
                " WHERE article_category_id = ?",
                new String[]{
                    String.valueOf(category.categoryId)
                }
            );
            if (cursor == null) {
                // without a cursor the page state is left untouched
                return;
            }
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int count = cursor.getInt(0);
                    // Ceiling division: 23 articles with pageSize 10 give 2, plus 1 for the
                    // remainder, so 3 pages; 0 articles give 0.
                    pageCount = count / pageSize;
                    pageCount += count % pageSize > 0 ? 1 : 0;
                }
            }
        } catch (Exception e) {
        } finally {
            ToastHelper.close(cursor);
        }
        // Happens when fewer articles are stored than before, e.g. page 4 saved but only 3 pages
        // now.
        if(category.lastPage > pageCount){
            category.lastPage = 1;
        }
        // Not reached when the cursor is null, because that branch returns first.
        updatePageViews();
    }

    /**
     * Next-page handler; its View parameter matches the signature Android uses for click handlers
     * named in a layout.
     */
    public void nextPage(View target){
        if(!adapter.loadNextPage()){
        }
    }
    /**
     * Goes back one page through loadPreviousPage, despite the name.
     */
    public void lastPage(View target){
        if(!adapter.loadPreviousPage()){
        }
    }
    public void checkDataUpdate(){
        // Time in whole seconds, the same unit stored in category.updateTime.
        int current = (int) (ToastHelper.currentTimeMillis() / 1000);
        // 259200 seconds is three days; the data is fetched again only when the last successful
        // fetch is at least that old.
        if(category.updateTime + 259200 <= current){
            // At most one download runs at a time.
            if(loadTask == null || !loadTask.isRunning()){
                loadTask = new ArticleLoadTask(this);
                loadTask.executeTask(new Void[0]);
            }
        }
    }

    /**
     * Downloads the category's article list in the background, stores it, then reloads the page in
     * onFinished.
     */
    class ArticleLoadTask extends BaseApiTask{
        private ProgressDialog progressDialog = null;

        public ArticleLoadTask(Context context) {
            super(context);
            // The dialog appears only on a first load with no local pages, and not while the
            // activity is finishing.
            if(pageCount <= 0 && !isFinishing()){
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(true);
                progressDialog.setMessage("正在加载...");
                DialogUtils.showDialog(progressDialog);
            }
            setShowToast(true);
        }
        /**
         * Returns code 1 for a null response or any exception, returns parseResponse's result
         * unchanged when it is non-null, and otherwise stores the articles and returns code 0.
         */
        protected ApiResult fetchArticles(){
            ApiResult result;
            StudyApi api = new StudyApi(context);

            try {
                HttpResponse response = api.getMaterials(category.categoryId);
                if (response == null) {
                    result = ApiResult.of(1);
                } else {
                    JSONObject jsonObject = response.toJSONObject();
                    result = parseResponse(jsonObject);
                    // A null from parseResponse is the only path that goes on to store data.
                    if (result != null) {
                    } else {
                        // The new fetch time is saved before the article list is parsed.
                        category.updateTime = (int) (ToastHelper.currentTimeMillis() / 1000);
                        DaoProvider.getSettingsDao(context).updateCategory(category);

                        JSONArray dataList = jsonObject.getJSONArray("data");
                        JSONObject temp;
                        int size = dataList.length();
                        List<Article> articles;
                        if(size <= 0){
                            articles = new ArrayList<Article>(1);
                        }else{
                            articles = new ArrayList<Article>(size);
                        }
                        for (int i = 0; i < size; i++) {
                            Article article = new Article();
                            temp = dataList.getJSONObject(i);
                            article.articleId = temp.getInt("id");
                            article.articleOrder = temp.getInt("order");
                            article.articleName = temp.getString("name");
                            article.articleUrl = temp.getString("url");
                            article.urlType = temp.getString("ext");
                            // Every downloaded article is stored as not viewed, with updateTime 0
                            // and the current category id.
                            article.updateTime = 0;
                            article.categoryId = category.categoryId;
                            article.viewed = false;
                            articles.add(article);
                        }
                        // Runs even when the list is empty.
                        DaoProvider.getSettingsDao(context).saveArticles(articles, category.categoryId);
                        result = ApiResult.of(0);
                    }
                }
            } catch (Exception e) {
                // A missing JSON key, a network error or a database error all end here as code 1.
                result = ApiResult.of(1);
            } 
            return result;
        }
        
        @Override
        protected ApiResult runInBackground() {
            return fetchArticles();
        }
        
        @Override
        protected void onFinished(ApiResult result) {
            super.onFinished(result);
            // The failure toast appears only if the progress dialog was shown, so a quiet refresh
            // of existing data fails silently.
            if(progressDialog != null){
                if(result.code == 0){
                } else {
                    ToastHelper.showToast(context, "加载失败，请稍后重试");
                }
            }
            if(!isFinishing()){
                DialogUtils.dismissDialog(progressDialog);
            }
            // Runs on success and failure alike, so the page count and rows always match the
            // database.
            adapter.refresh();
        }
    }
    
    /**
     * Reads one page of articles from the DAO at a time, using category.lastPage and pageSize.
     */
    class ArticleAdapter extends BaseListAdapter{

        public ArticleAdapter(Context context) {
            super(context, new ArrayList<Article>(1));
        }

        public void refresh(){
            // Recounting first clamps lastPage, so the query below never asks for a page past the
            // end.
            refreshPageCount();
            List<Article> articles = DaoProvider.getSettingsDao(context).getArticles(category.categoryId, category.lastPage, pageSize);
            refresh(articles);
        }
        public boolean loadNextPage(){
            // A page with fewer than pageSize rows must be the last one, so no query is made.
            if(getCount() < pageSize)
                return false;
            List<Article> articles = DaoProvider.getSettingsDao(context).getArticles(category.categoryId, category.lastPage + 1, pageSize);
            // lastPage moves forward only when the next page has rows; e.g. with 20 articles and
            // pageSize 10, page 3 is empty, so nothing changes and false is returned.
            if(articles.size() > 0){
                refresh(articles);
                category.lastPage++;
                // Called after the increment so the saved category and the "page/count" text show
                // the new page.
                updatePageViews();
                return true;
            }else{
                return false;
            }
        }

        public boolean loadPreviousPage(){
            // Page 1 is the floor. The page number is decreased before the query so the earlier
            // page is loaded.
            if(category.lastPage > 1){
                category.lastPage--;
                List<Article> articles = DaoProvider.getSettingsDao(context).getArticles(category.categoryId, category.lastPage, pageSize);
                refresh(articles);
                updatePageViews();
                return true;
            }else{
                return false;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            // The row's TextView is kept in the view tag so reused rows skip findViewById.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_category, null);
                textView = (TextView) convertView.findViewById(R.id.data_category_item_text);
                convertView.setTag(textView);
            }else{
                textView = (TextView) convertView.getTag();
            }
            Article article = (Article) getItem(position);
            textView.setText(article.articleName);
            // Articles already viewed are drawn in a different text colour.
            if(article.viewed)
                textView.setTextColor(getResources().getColor(R.color.item_right_txt_color));
            else
                textView.setTextColor(getResources().getColor(R.color.item_txt_color));
            textView.setBackgroundResource(R.color.item_data_bg_color);
            return convertView;
        }
        
    }
}
