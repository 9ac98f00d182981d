/*
 * Shows the study ranking list, with the user's own study time and last ranking above it. Ranking
 * data travels in one direction: RankingRefreshTask fetches it and stores the JSON array in
 * preferences, and loader 0 (DataLoader) reads that stored array back into RankingItem objects for
 * RankingAdapter. onCreate starts the loader at once so cached rankings appear before the network
 * answers, and it posts a delayed runnable after 500 ms. After each fetch, the refresh task forces
 * the loader to run again, which sends new data through onLoadFinished and showRankings into the
 * adapter.
 */
package com.valbelix.xueba.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.StudyApi;
import com.valbelix.xueba.common.ResultCode;
import com.valbelix.xueba.util.AppUtils;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.ui.WebViewInternalActivity;
import com.valbelix.xueba.view.imageview.CircleImageView;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 排名页面
 *
 */
public class RankingListActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Object> {
    protected TextView nameView;
    protected TextView timeView;

    protected PullToRefreshListView refreshListView;
    protected ListView listView;
    /**
     * Holds the ranking rows shown in the list.
     */
    protected RankingAdapter listAdapter;
    /**
     * The last refresh task started, kept so startRefreshTask can refuse to start a second one
     * while one is running.
     */
    protected RankingRefreshTask refreshTask;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_list);

        // 设置标题头的点击事件
        TitleView title = (TitleView) findViewById(R.id.title);
        // The title's right button is handled by TitleRightClickListener.
        title.setOnRightClickListener(new TitleRightClickListener(this));

        // 让列表下拉刷新
        refreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // Pulling to refresh goes to RefreshListener, and the list can still scroll while a
        // refresh runs.
        refreshListView.setPullToRefreshOverScrollEnabled(false);
        refreshListView.setScrollingWhileRefreshingEnabled(true);
        refreshListView.setOnRefreshListener(new RefreshListener(this));
        listView = refreshListView.getRefreshableView();

        // 初始化自己的视图
        nameView = (TextView) findViewById(R.id.item_ranking_name);
        timeView = (TextView) findViewById(R.id.item_ranking_time);

        // 设置排名适配器
        listAdapter = new RankingAdapter(this);
        listView.setAdapter(listAdapter);

        // 显示自己的学习时长
        int timeUsed = AppUtils.countNextDayStudy(this);
        if (timeUsed < 60) {
            timeView.setText("没有记录");
        } else {
            timeView.setText(TimeUtil.formatMinutesChinese(timeUsed));
        }

        // The stored ranking text is shown, with "未上榜" when none is stored.
        String rankingYesterday = PreferenceHelper.getInstance(this).getString("ranking_yesterday", "未上榜");
        nameView.setText("我的排名：" + rankingYesterday);

        // 延迟运行，马上开始下拉刷新
        refreshListView.postDelayed(new RankingDelayedRunnable(this), 500);

        // 载入本地缓存
        this.getSupportLoaderManager().initLoader(0, null, this).forceLoad();

    }

    /**
     * 打开学霸榜规则页面
     */
    public void openRankingRules() {
        Intent intent = new Intent(this, WebViewInternalActivity.class);
        intent.putExtra("intent_url", "file:///android_asset/html/bang/xuebabang.html");
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The rows are cleared when the screen is destroyed, and a garbage collection is requested
        // afterwards.
        listAdapter.clearItems();

        // 手动清除数据，以便于垃圾回收
        System.gc();
    }

    /**
     * 开始刷新任务
     */
    public void startRefreshTask() {
        // At most one refresh task runs at a time: a new one starts only when none exists or the
        // last one has stopped.
        if (refreshTask == null || !refreshTask.isRunning()) {
            refreshTask = new RankingRefreshTask(this);
            refreshTask.execute(new Void[0]);
        }
    }

    class RankingAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private DisplayImageOptions options;

        /**
         * The adapter keeps its own list and copies incoming items into it, so the caller's list
         * is never held.
         */
        private List<RankingItem> items = new ArrayList<RankingItem>();

        public RankingAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_avatar_default)
                    .cacheInMemory(true).cacheOnDisk(true).build();
        }

        /**
         * Replaces the whole contents, not appends; a null list leaves the adapter empty.
         */
        public void refresh(List<RankingItem> items) {
            this.clearItems();
            if (items != null) {
                this.items.addAll(items);
            }
            RankingAdapter.this.notifyDataSetChanged();
        }

        public void clearItems() {
            items.clear();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public RankingItem getRankingItem(int position) {
            return items.get(position);
        }

        @Override
        public Object getItem(int position) {
            return this.getRankingItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.item_study_ranking, null);

                holder = new ViewHolder();
                holder.icon = (CircleImageView) convertView.findViewById(R.id.item_ranking_icon);
                holder.name = (TextView) convertView.findViewById(R.id.item_ranking_name);
                holder.time = (TextView) convertView.findViewById(R.id.item_ranking_time);
                holder.order = (TextView) convertView.findViewById(R.id.item_ranking_order);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RankingItem item = getRankingItem(position);
            holder.name.setText(item.nickname);
            holder.icon.setTag(R.drawable.ic_avatar_default);

            // Ranks 1 to 3 show a medal background with no text.
            if (item.order == 1) {
                holder.order.setText("");
                holder.order.setBackgroundResource(R.drawable.ic_top_jinpai);
            } else if (item.order == 2) {
                holder.order.setText("");
                holder.order.setBackgroundResource(R.drawable.ic_top_yinpai);
            } else if (item.order == 3) {
                holder.order.setText("");
                holder.order.setBackgroundResource(R.drawable.ic_top_tongpai);
            } else {
                // The background is cleared for other ranks because a recycled row may still carry
                // a medal from ranks 1 to 3.
                holder.order.setBackgroundDrawable(null);
                holder.order.setText(String.valueOf(item.order));
            }

            // Each bind attaches a new listener for the current item, so a recycled icon never
            // opens the previous row's user.
            holder.icon.setOnClickListener(new RankingItemClickListener(this, item));
            holder.time.setText(TimeUtil.formatMinutesChinese(item.time));

            // The default picture is set first so a recycled row doesn't show the old avatar while
            // the new one loads.
            holder.icon.setImageResource(R.drawable.ic_avatar_default);
            imageLoader.displayImage(item.avatarTiny, holder.icon, options);
            return convertView;
        }
    }

    /**
     * 加载缓存数据
     *
     */
    public static class DataLoader extends AsyncTaskLoader<Object> {

        private Context context;

        public DataLoader(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Object loadInBackground() {
            return this.loadCachedRankings();
        }

        /**
         * 载入缓存中的排名
         */
        public List<RankingItem> loadCachedRankings() {
            // This reads the same preference key that RankingRefreshTask writes, and it is the
            // only source of rows.
            String rankingJson = PreferenceHelper.getInstance(context).getString("ranking_yesterday_json", null);
            List<RankingItem> items = new ArrayList<RankingItem>();
            // With no cache, or a cache that fails to parse as an array, the result is an empty
            // list, which clears the adapter.
            if (rankingJson != null) {
                try {
                    JSONArray jsonArray = new JSONArray(rankingJson);
                    int length = jsonArray.length();
                    if (length > 0) {
                        for (int i = 0; i < length; i++) {
                            try {
                                // A bad entry is skipped alone, so the remaining entries still
                                // load.
                                items.add(new RankingItem(jsonArray.getJSONObject(i)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return items;
        }

    }

    /**
     * 排行榜刷新任务
     */
    class RankingRefreshTask extends ApiRequest<Void, Void, ResultCode> {
        private Context context;

        public RankingRefreshTask(Context context) {
            this.context = context;
        }

        @Override
        protected ResultCode doInBackground() {
            return this.fetchRanking();
        }

        /**
         * 获取排名
         */
        protected ResultCode fetchRanking() {
            StudyApi client = new StudyApi(context);
            try {
                // A usable answer needs a non-null response and a "code" of 0, plus "data" with a
                // "ranking" array; anything else, or any exception, gives RESULT_ERROR and leaves
                // the cache as it was.
                HttpResponse response = client.getRanking();
                if (response == null) {
                    return ResultCode.RESULT_ERROR;
                }

                JSONObject json = response.getJson();
                if (!json.has("code")) {
                    return ResultCode.RESULT_ERROR;
                }

                if (json.getInt("code") != 0) {
                    return ResultCode.RESULT_ERROR;
                }

                JSONArray jsonArray = json.getJSONObject("data").getJSONArray("ranking");
                // The fetched array replaces the cache that DataLoader reads, and the update time
                // is stored next to it.
                PreferenceHelper.getInstance(RankingListActivity.this).putString("ranking_yesterday_json", jsonArray.toString());
                PreferenceHelper.getInstance(RankingListActivity.this).putString("ranking_yesterday_json_update", String.valueOf(ToastHelper.currentTime()));

                return ResultCode.RESULT_OK;
            } catch (Exception e) {
                e.printStackTrace();
                return ResultCode.RESULT_ERROR;
            }
        }

        @Override
        protected void onPostExecute(ResultCode result) {
            super.onPostExecute(result);
            // The pull indicator is stopped whatever the result.
            refreshListView.onRefreshComplete();
            // The loader reloads even after an error, and in that case it shows the cache again.
            Loader<Object> loader = RankingListActivity.this.getSupportLoaderManager().getLoader(0);
            if (loader != null) {
                loader.forceLoad();
            }
        }

    }

    /**
     * 排行项，用于绑定Adapter
     */
    public static class RankingItem {
        public String uid;
        public String nickname;
        public String avatar;
        public String avatarTiny;
        public int order;
        public int time;

        /**
         * When a field is missing, parsing stops there, so that field and the ones after it keep
         * their defaults (null or 0).
         */
        public RankingItem(JSONObject json) {
            try {
                uid = json.getString("uid");
                nickname = json.getString("nickname");
                avatar = json.getString("avatar");
                avatarTiny = json.getString("avatar_tiny");
                order = json.getInt("order");
                time = json.getInt("time");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Caches the four row views in the row's tag, so getView avoids repeated findViewById calls on
     * recycled rows.
     */
    class ViewHolder {
        public CircleImageView icon;
        public TextView order;
        public TextView name;
        public TextView time;
    }

    // 载入缓存数据
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        log.debug("======onCreateLoader=======");
        // Only loader id 0 is started, so every callback here belongs to DataLoader.
        return new DataLoader(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // The cast is safe because DataLoader always returns a List<RankingItem>.
        showRankings(loader, (List<RankingItem>) data);
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    public void showRankings(Loader<Object> loader, List<RankingItem> result) {
        log.debug("======onLoadFinished=======");
        if (listAdapter != null) {
            listAdapter.refresh(result);
        }
    }
}
