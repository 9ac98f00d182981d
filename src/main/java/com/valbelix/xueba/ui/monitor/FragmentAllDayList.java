/*
 * Shows today's monitored records in a list, with a footer row for the current week that opens the
 * weekly view, and restyles itself for day or night mode. onCreateView builds the view once,
 * attaches a MonitorAdapter and starts LoadRecordsTask, whose list result is handed to
 * adapter.refresh. applyThemeAttrs must run after the list and footer exist, because it builds
 * themeApplier from them; setNightMode does nothing until then.
 */
package com.valbelix.xueba.ui.monitor;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.MonitorAdapter;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.theme.ThemeManager;
import com.valbelix.xueba.ui.FragmentBaseNightMode;
import com.valbelix.xueba.util.TimeUtil;

import java.util.Calendar;
import java.util.List;

public class FragmentAllDayList extends FragmentBaseNightMode {
    private ListView listView;
    private View footerView;
    private MonitorAdapter adapter;
    Context context;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // The view hierarchy is built only on the first call for this fragment instance; later
        // calls reuse rootView, so the list, footer, adapter and load task are set up once.
        if (listView == null) {
            rootView = inflater.inflate(R.layout.listview, container, false);
            // 初始化listview
            listView = (ListView) rootView.findViewById(R.id.listview);
            // The footer is added before setAdapter, which ListView required before API 19.
            addFooter(listView);
            adapter = new MonitorAdapter(context);
            listView.setAdapter(adapter);
            new LoadRecordsTask(context).execute();
            applyThemeAttrs();
        }
        // 视图被缓存复用，需先从原父容器中移除
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // Returning a view that still has a parent would make the new container's addView throw
        // IllegalStateException.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void addFooter(ListView listview) {
        footerView = LayoutInflater.from(context).inflate(R.layout.item_monitor_foot,
                listview, false);
        TextView title = (TextView) footerView.findViewById(R.id.item_action_text);
        // 计算本周
        Calendar now = Calendar.getInstance();
        // 将日期设为本周日零点，作为本周起点
        now.setFirstDayOfWeek(Calendar.SUNDAY);
        // With Sunday as the first day of the week, setting DAY_OF_WEEK to 1 (SUNDAY) moves back
        // to this week's Sunday; on a Wednesday, for example, it lands three days earlier, and the
        // next lines clear the time to midnight.
        now.set(Calendar.DAY_OF_WEEK, 1);
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        long day = now.getTimeInMillis();
        // The end of the range is Sunday midnight plus 604,800,000 ms (seven days, which fits in
        // an int) minus 10 ms. That is Saturday 23:59:59.990, so the second date shown is this
        // week's Saturday.
        title.setText(String.format("本周统计（%s~%s）",
                ToastHelper.formatDate("MM.dd", day),
                ToastHelper.formatDate("MM.dd", day + 1000 * 3600 * 24 * 7 - 10)));
        footerView.setOnClickListener(new OpenWeekClickListener(this));
        listview.addFooterView(footerView);
    }

    class LoadRecordsTask extends ApiRequest {
        private Context context;

        public LoadRecordsTask(Context context) {
            this.context = context;
        }

        protected List loadRecords() {
            // Today's start is converted from milliseconds to whole seconds as an int, the unit
            // passed to getRecords here.
            int day = (int) (TimeUtil.todayStartMillis() / 1000);
            return DaoProvider.getCacheDao(context).getRecords(day);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (adapter != null) {
                // The Object result is the List that doInBackground returned from loadRecords.
                adapter.refresh((List) result);
            }
        }

        @Override
        protected Object doInBackground() {
            return loadRecords();
        }
    }

    /**
     * Binds theme attributes to views by id. The first binder targets ids inside the list rows and
     * the second targets the footer's views, and both are combined into themeApplier for
     * setNightMode.
     */
    private void applyThemeAttrs() {
        ThemeAttrBinder binder = new ThemeAttrBinder(listView);
        binder.bindBackgroundDrawable(R.id.item_monitor_root,
                R.attr.item_background_drawable);
        binder.bindTextColor(R.id.item_monitor_app_name, R.attr.item_text_color);
        binder.bindTextColor(R.id.item_monitor_detail, R.attr.item_text_color);

        ThemeAttrBinder binder2 = new ThemeAttrBinder((ViewGroup) footerView);
        binder2.bindBackgroundDrawable(R.id.root, R.attr.item_background_drawable);
        binder2.bindBackgroundColor(R.id.item, R.attr.item_background_color);
        binder2.bindTextColor(R.id.item_action_text, R.attr.item_text_color);

        themeApplier = new ThemeManager.ThemeBuilder(this).addSetter(binder)
                .addSetter(binder2).build();
    }

    @Override
    public void setNightMode(boolean on) {
        if (themeApplier != null) {
            // Night and day each apply their own style and set the window background to the
            // matching colour.
            if (on) {
                themeApplier.applyTheme(R.style.NightTheme);
                getActivity().getWindow().setBackgroundDrawableResource(R.color.bg_color_night);
            } else {
                themeApplier.applyTheme(R.style.DayTheme);
                getActivity().getWindow().setBackgroundDrawableResource(R.color.bg_color);
            }
            // The divider colour is read from the theme's dividing_line_color after the style is
            // applied. It is wrapped in a ColorDrawable because setDivider takes a Drawable.
            TypedValue dividerTypedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.dividing_line_color,
                            dividerTypedValue, true);
            if (listView != null) {
                listView.setDivider(new ColorDrawable(dividerTypedValue.data));
            }
        }
    }
}
