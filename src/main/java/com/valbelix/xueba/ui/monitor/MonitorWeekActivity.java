/*
 * Lists the monitor records from the start of the current week. onCreate attaches an empty
 * MonitorAdapter and starts WeekLoader, which queries the cache DAO on a background thread.
 * onLoadFinished then hands the result to the adapter. setupTheme and setNightMode color the page,
 * the list rows and the dividers from the day or night theme.
 */
package com.valbelix.xueba.ui.monitor;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.widget.ListView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.MonitorAdapter;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.view.TitleView;

import java.util.Calendar;
import java.util.List;

public class MonitorWeekActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<List> {
	
	private TitleView titleView;
	private ListView listView;
	private MonitorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_list);
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle(R.string.title_monitor_week);
		
		listView = (ListView) findViewById(R.id.listview);
		adapter = new MonitorAdapter(this);
		listView.setAdapter(adapter);

		// AsyncTaskLoader does not start work by itself, and WeekLoader does not override
		// onStartLoading, so forceLoad is what runs the query. Loader id 1 is the only id this
		// activity uses.
		getSupportLoaderManager().initLoader(1, null, this).forceLoad();
		setupTheme();
	}

	@Override
	public Loader<List> onCreateLoader(int id, Bundle args) {
		return new WeekLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<List> loader, List data) {
		refreshList(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<List> loader) {
	}
	
	public void refreshList(Loader<List> loader, List list) {
		if (adapter != null) {
			adapter.refresh(list);
		}
	}
	
	/**
	 * The loader is static and holds only the application context, so it keeps no reference to the
	 * activity that created it.
	 */
	static class WeekLoader extends AsyncTaskLoader<List> {
		private Context context;

		public WeekLoader(Context context) {
			super(context);
			this.context = context.getApplicationContext();
		}

		@Override
		public List loadInBackground() {
			return loadWeek();
		}

		// Loads the records from the start of the current week until now, in seconds
		public List loadWeek() {
			Calendar calendar = Calendar.getInstance();
			// DAY_OF_WEEK 1 is Calendar.SUNDAY, the first day set here, so the date moves back to
			// this week's Sunday. On a Wednesday it goes back three days. The fields below then
			// cut the time to midnight.
			calendar.setFirstDayOfWeek(Calendar.SUNDAY);
			calendar.set(Calendar.DAY_OF_WEEK, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Both bounds are epoch seconds, because queryByTime takes a seconds range. Its bounds
			// are exclusive, so the range opens a second before the week so that its first day counts.
			int weekStart = (int) (calendar.getTimeInMillis() / 1000);
			int weekEnd = (int) (System.currentTimeMillis() / 1000L);
			return DaoProvider.getCacheDao(context).queryByTime(weekStart - 1, weekEnd);
		}
	}
	
	private void setupTheme() {
		// The binder colors views inside list rows by id. It joins the page builder through
		// addSetter, so applying a theme recolors the rows as well.
		ThemeAttrBinder binder = new ThemeAttrBinder(listView);
		binder.backgroundColor(R.id.item_monitor_root, R.attr.item_background_drawable);
		binder.textColor(R.id.item_monitor_app_name, R.attr.item_text_color);
		binder.textColor(R.id.item_monitor_detail, R.attr.item_text_color);
		themeApplier = new ThemeBuilder(this)
				.backgroundColor(R.id.root, R.attr.page_background_color)
				.backgroundColor(R.id.title, R.attr.title_background_color)
				.addSetter(binder)
				.build();
	}
	
	@Override
	public void setNightMode(boolean night) {
		if (night) {
			themeApplier.applyTheme(R.style.NightTheme);
		} else {
			themeApplier.applyTheme(R.style.DayTheme);
		}
		
		// The divider is recolored apart from themeApplier. dividing_line_color is resolved from
		// the activity theme and set as a ColorDrawable. The null check covers a call made before
		// onCreate has found the list.
		TypedValue dividingLineColorAttr = new TypedValue();
		getTheme().resolveAttribute(R.attr.dividing_line_color, dividingLineColorAttr, true);
		if (listView != null) {
			listView.setDivider(new ColorDrawable(dividingLineColorAttr.data));
		}
	}
}
