/*
 * Shows a chart of monitored minutes for the last seven days. onCreateView inflates the layout
 * once, starts LoadWeekStatsTask and binds the theme. The task's loadWeekMinutes result goes to
 * showChart, which builds a dataset with buildDataset and adds the chart to chartContainer.
 */
package com.valbelix.xueba.ui.monitor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.theme.ThemeManager;
import com.valbelix.xueba.ui.FragmentBaseNightMode;
import com.valbelix.xueba.ui.profile.RecordActivity;
import com.valbelix.xueba.util.TimeUtil;

public class FragmentAllDayWeek extends FragmentBaseNightMode {
    private Context context;
    private org.achartengine.b_2 chartView;
    private LinearLayout chartContainer;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Uses the same view caching as the list page: setup runs once per instance, and the
        // cached root is detached from any previous parent before it is returned.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_monitor_week, container, false);
            chartContainer = (LinearLayout) rootView.findViewById(R.id.root);
            new LoadWeekStatsTask(context).execute();
            applyThemeAttrs();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void applyThemeAttrs() {
        ThemeAttrBinder binder = new ThemeAttrBinder((ViewGroup) rootView);
        binder.bindBackgroundDrawable(R.id.scrollview, R.attr.item_background_drawable);
        themeApplier = new ThemeManager.ThemeBuilder(this).addSetter(binder).build();
    }

    // 用于异步加载最近7天记录
    class LoadWeekStatsTask extends ApiRequest {
        private Context context;

        public LoadWeekStatsTask(Context context) {
            this.context = context;
        }

        /**
         * Builds seven values, oldest first. Entry i uses the start of the day 6 - i days before
         * today: i = 0 queries today's start minus 518,400 seconds, and i = 6 queries today's
         * start. Each getDurationSince result is divided by 60 with integer division, so leftover
         * seconds are dropped.
         */
        protected int[] loadWeekMinutes() {
            int day = (int) (TimeUtil.todayStartMillis() / 1000);
            int[] durations = new int[7];
            for (int i = 0; i < 7; i++) {
                durations[i] = DaoProvider.getCacheDao(context).getDurationSince(day
                        - (60 * 60 * 24) * (7 - i - 1)) / 60;
            }
            return durations;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            showChart((int[]) result);
        }

        @Override
        protected Object doInBackground() {
            return loadWeekMinutes();
        }

        protected void showChart(int[] durations) {
            // The chart is created and added only while chartView is null, so a later call leaves
            // the existing chart in place.
            if (chartView == null) {
                org.achartengine.b.d_2 dataset = buildDataset(durations);
                chartView = org.achartengine.a_2
                        .a(context, dataset, RecordActivity.buildTimeRenderer(
                        context, durations),
                        org.achartengine.a.b_2.a_2.DEFAULT);
                // The chart fills the width, and its height is 0.618 of the screen width; a 1080
                // px wide screen gives 1080 * 618 / 1000 = 667 px.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        ToastHelper.getScreenWidth(context) * 618 / 1000);
                params.leftMargin = -1;
                chartContainer.addView(chartView, params);
            }
        }
    }

    // 构建一周统计的数据集
    private org.achartengine.b.d_2 buildDataset(int[] durations) {
        org.achartengine.b.d_2 dataset = new org.achartengine.b.d_2();
        org.achartengine.b.a_2 timeSeries = new org.achartengine.b.a_2("学习时间");
        // Durations are appended in array order, so the series runs from six days ago to today.
        for (int i = 0; i < durations.length; i++) {
            timeSeries.a(durations[i]);
        }
        dataset.a(timeSeries.a());
        return dataset;
    }
}
