/*
 * Shows the study white list and lets the user edit it. The list is stored as one preference
 * string under "white_list", holding package names joined by ";". WhiteListAdapter rebuilds its
 * rows from that string and falls back to AppMonitor's default set when the key is absent. Adding
 * goes through loadAppList: the first call runs LoadAppsTask behind a progress dialog, caches the
 * returned AppInfo list in whiteList, and opens a checkbox dialog backed by AppSelectAdapter,
 * whose saveWhiteList writes the checked packages back. Removing goes through a long-press context
 * menu that rewrites the preference and unchecks the entry in the cached list, so both views
 * agree.
 */
package com.valbelix.xueba.ui.study;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.theme.ThemeManager;
import com.valbelix.xueba.ui.FragmentBaseNightMode;
import com.valbelix.xueba.util.AppMonitor;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.PackageUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 学习白名单设置的界面
 */
public class FragmentWhiteList extends FragmentBaseNightMode {
    protected View rootView;
    protected Context context;
    protected View studyGuideView, deleteView;
    /**
     * Shows the saved white list on the page. Its items are rebuilt from preferences, not taken
     * from whiteList.
     */
    WhiteListAdapter whiteListAdapter;

    private ListView listView;
    /**
     * Raw AppInfo list from PackageUtils.getWhiteListApps. It stays null until the first load
     * succeeds, and every later dialog then reuses it.
     */
    private List whiteList = null;
    /**
     * Created once with whiteList, so checkbox states set in one dialog carry over to the next.
     */
    AppSelectAdapter appSelectAdapter;
    /**
     * Lets loadAppList ignore a request while a load is still running.
     */
    private LoadAppsTask loadTask = null;
    
    /**
     * Read only on first inflation, so it must be set before the view is created.
     */
    public boolean guideEnabled = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once; listView and the adapter are created only here and then reused with
        // rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_white_list, container, false);
            studyGuideView = rootView.findViewById(R.id.linear_study_guide);

            listView = (ListView) rootView.findViewById(R.id.listview);
            whiteListAdapter = new WhiteListAdapter(context);
            listView.setAdapter(whiteListAdapter);
            deleteView = rootView.findViewById(R.id.linear_delete);
            // A long press on a row opens the menu built in onCreateContextMenu.
            registerForContextMenu(listView);
            if(guideEnabled){
            	studyGuideView.setVisibility(View.VISIBLE);
            	deleteView.setVisibility(View.VISIBLE);
            	// Only in guide mode does the next row get a listener; otherwise it is hidden and
            	// has none.
            	deleteView.setOnClickListener(new WhiteListNextClickListener(this));
            }else{
            	studyGuideView.setVisibility(View.GONE);
            	deleteView.setVisibility(View.GONE);
            }
            initNightTheme();
        }

        // A reused rootView may still hang on the old container, and a view with a parent cannot
        // be added again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    public void loadAppList() {
        // A second call during a load is ignored. Once whiteList is cached, the dialog opens at
        // once without reloading: the first tap loads, a tap while loading does nothing, and a tap
        // after loading opens the dialog directly.
        if (loadTask == null || !loadTask.isRunning()) {
            if (whiteList == null) {
                loadTask = new LoadAppsTask(context);
                loadTask.start(new Void[0]);
            } else {
                showWhiteListDialog();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// The menu position counts header views, so subtracting them gives the adapter index; with
    	// one header, row position 3 maps to item 2.
    	int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position - listView.getHeaderViewsCount();
    	AppInfo itemInfo = (AppInfo) whiteListAdapter.getItem(position);
        // Only entries with a package name get the remove item, and its id 1 is the case that
        // onContextItemSelected handles.
        if (itemInfo != null && itemInfo.packageName != null) {
            menu.setHeaderTitle(itemInfo.label);
            menu.add(Menu.NONE, 1, Menu.NONE, "移出白名单");
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position - listView.getHeaderViewsCount();
    	AppInfo itemInfo = (AppInfo) whiteListAdapter.getItem(position);
    	if(itemInfo != null){
	    	switch (item.getItemId()) {
			case 1:
				// After the saved list is rewritten, the matching entry in the cached install list
				// is unchecked. Otherwise the reopened select dialog would show it as checked, and
				// a later saveWhiteList would store it again.
				whiteListAdapter.removeFromWhiteList(itemInfo.packageName);
				if (whiteList != null) {
					for (AppInfo info : (List<AppInfo>) whiteList) {
						if (itemInfo.packageName.equals(info.packageName)) {
							info.checked = false;
						}
					}
				}
				break;
			default:
				break;
			}
    	}
		return super.onContextItemSelected(item);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onAppsLoaded also checks isCanceled() and the activity state, so a result that arrives
        // after destruction is cleared rather than shown.
        if (loadTask != null) {
            loadTask.cancelTask(true);
        }
        System.gc();
    }

    /**
     * 显示应用选择的界面
     */
    private void showWhiteListDialog() {
        // Showing a dialog on a finishing activity fails, so the request is dropped.
        if (!getActivity().isFinishing()) {
        	if(appSelectAdapter == null)
        		appSelectAdapter = new AppSelectAdapter(context, whiteList);
            View view = LayoutInflater.from(context).inflate(R.layout.listview, null);
            ListView listView = (ListView) view.findViewById(R.id.listview);
            listView.setAdapter(appSelectAdapter);
            // Cancel has no listener and closes the dialog without saving; OK goes to
            // WhiteListDialogClickListener.
            listView.setOnItemClickListener(new WhiteListItemClickListener(this));
            new AlertDialog.Builder(context)
            		.setTitle(getString(R.string.dialog_title_study_whitelist))
                    .setView(view)
                    .setNegativeButton(R.string.btn_cancel, null)
                    .setPositiveButton(R.string.btn_ok, new WhiteListDialogClickListener(this)).create().show();
        }
    }

    /**
     * 加载安装程序项的任务
     */
    class LoadAppsTask extends ApiRequest {
        ProgressDialog progressDialog = null;
        Context context;

        public LoadAppsTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected Object doWork() {
            return loadInstalledApps();
        }

        @Override
        protected void onFinish(Object result) {
            // The result is cast to List, and onAppsLoaded handles it from here.
            onAppsLoaded((List) result);
        }

        protected List loadInstalledApps() {
            return PackageUtils.getWhiteListApps(context);
        }

        /**
         * 程序信息加载完成后的回调函数
         *
         * @param appList 应用程序列表
         */
        protected void onAppsLoaded(List appList) {
            // The base onFinish is still called with the list, because this class's onFinish
            // override routes here instead.
            super.onFinish(appList);
            Activity activity = FragmentWhiteList.this.getActivity();
            // If the screen is gone or the task was cancelled, the list is cleared and not cached.
            // whiteList then stays null, so the next loadAppList starts a fresh load.
            if (activity == null || activity.isFinishing() || isCanceled()) {
                DialogUtils.dismissDialog(progressDialog);
                appList.clear();
                return;
            }
            // Cached only on this path, so from now on loadAppList skips the task.
            whiteList = appList;
            DialogUtils.dismissDialog(progressDialog);
            showWhiteListDialog();
        }

        @Override
        protected void onPrepare() {
            super.onPrepare();
            // The dialog is cancelable, but no cancel listener is set, so dismissing it does not
            // stop the task.
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(true);
            progressDialog.setMessage("正在获取应用列表...");
            this.progressDialog = progressDialog;
            DialogUtils.showDialog(this.progressDialog);
        }
    }

    /**
     * 选择应用的适配器
     *
     */
    static class AppSelectAdapter extends BaseListAdapter {
        public AppSelectAdapter(Context context, List data) {
            super(context, data);
        }

        /**
         * 保存白名单
         */
        public void saveWhiteList() {
            // Puts ";" only between entries. If a and c are checked out of a, b and c, the result
            // is "a;c"; with none checked it is "", which WhiteListAdapter.refresh reads as an
            // empty list rather than the default set.
            StringBuilder sb = new StringBuilder();
            boolean isFirstPack = true;
            for (AppInfo info : (List<AppInfo>) items) {
                if (info.checked) {
                    if (isFirstPack) {
                        isFirstPack = false;
                    } else {
                        sb.append(";");
                    }
                    sb.append(info.packageName);
                }
            }
            PreferenceHelper.getInstance(context).putString("white_list", sb.toString());
            // Called with true after each write to the preference, as in removeFromWhiteList.
            AppMonitor.getWhiteList(context, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Each row view is inflated and looked up once, then reused through its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_select_app, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.item_app_icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.item_app_name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_app_checked);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AppInfo data = (AppInfo) getItem(position);
            holder.nameText.setText(data.label);
            holder.icon.setImageDrawable(data.icon);
            // The checkbox is redrawn from AppInfo.checked every time, since a recycled row may
            // still show another app's state.
            holder.checkBox.setChecked(data.checked);
            return convertView;
        }
    }

    /**
     * 白名单列表的adapter
     *
     */
    static class WhiteListAdapter extends BaseListAdapter {
        public WhiteListAdapter(Context context) {
            super(context, new ArrayList());
            refresh();
        }

        public void refresh() {
            // Starts from an empty list, so repeated refreshes do not duplicate rows.
            items.clear();
            String appPackageStr = PreferenceHelper.getInstance(context).getString("white_list", null);
            // There are three cases: an absent key (null) gives the default whitelist, an empty
            // string gives an empty list (for example after every app is removed), and anything
            // else is split on ";".
            if (appPackageStr == null) {
                Set<String> appPackageSet = AppMonitor.getDefaultWhitelist(context);
                Iterator<String> iterator = appPackageSet.iterator();
                AppInfo info;
                String packageName;
                while (iterator.hasNext()) {
                    packageName = iterator.next();
                    info = PackageUtils.createWhiteListItem(context, packageName);
                    // Packages for which createWhiteListItem returns null are skipped, so the list
                    // shown can be shorter than the stored one.
                    if (info != null) {
                        items.add(info);
                    }
                }
            } else {
                if(TextUtils.isEmpty(appPackageStr)){
                	notifyDataSetChanged();
                	return;
                }
                String[] sAppPackages = appPackageStr.split(";");
                AppInfo info;
                for (String s : sAppPackages) {
                    info = PackageUtils.createWhiteListItem(context, s);
                    if (info != null) {
                        items.add(info);
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * 将指定应用移除白名单
         *
         * @param packageName 应用包名
         */
        public void removeFromWhiteList(String packageName) {
            if (packageName != null) {
                StringBuilder sb = new StringBuilder();
                boolean isFirstPack = true;
                AppInfo info;
                int i = 0;
                // i advances only when an item is kept, because remove shifts the next item into
                // index i. Removing b from [a,b,c]: at i=0 a is kept (sb "a"); at i=1 b is removed
                // and c moves to index 1; at i=1 c is kept (sb "a;c"). Every match is removed,
                // including duplicates.
                while (i < items.size()) {
                    info = (AppInfo) items.get(i);
                    if (info.packageName.equals(packageName)) {
                        items.remove(info);
                    } else {
                        if (isFirstPack) {
                            isFirstPack = false;
                        } else {
                            sb.append(";");
                        }
                        sb.append(info.packageName);
                        i++;
                    }
                }
                // The preference is rebuilt from the remaining items only, so packages that
                // refresh skipped are dropped from it too.
                PreferenceHelper.getInstance(context).putString("white_list", sb.toString());
                notifyDataSetChanged();
                AppMonitor.getWhiteList(context, true);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Same holder pattern as AppSelectAdapter, but with item_whitelist, showing the
                // icon and name only.
                convertView = inflater.inflate(R.layout.item_whitelist, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.item_app_icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.item_app_name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_app_checked);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AppInfo itemInfo = (AppInfo) getItem(position);
            holder.nameText.setText(itemInfo.label);
            holder.icon.setImageDrawable(itemInfo.icon);
            return convertView;
        }
    }

    /**
     * One app row. checked is its selection state in the add dialog and the source that
     * saveWhiteList reads.
     */
    public static class AppInfo {
        public Drawable icon;
        public String label;
        public String packageName;
        public boolean checked;
    }

    /**
     * Shared by both adapters.
     */
    static class ViewHolder {
        ImageView icon;
        TextView nameText;
        CheckBox checkBox;
    }

    private void initNightTheme() {
        ThemeAttrBinder rootBinder = new ThemeAttrBinder((ViewGroup) rootView);
        // Views under rootView are themed here; views inside list rows are bound through a second
        // binder on listView.
        rootBinder.bindTextColor(R.id.linear_study_guide, R.attr.item_text_color);
        rootBinder.bindBackground(R.id.divide, R.attr.dividing_line_color);

        ThemeAttrBinder listViewBinder = new ThemeAttrBinder(listView);
        listViewBinder.bindBackground(R.id.whitelist_root, R.attr.item_background_drawable);
        listViewBinder.bindBackgroundColor(R.id.ll_whitelist_press, R.attr.item_background_color);
        listViewBinder.bindTextColor(R.id.item_app_name, R.attr.item_text_color);

        // Both binders are registered, so applyTheme in setNightMode recolours the page and the
        // rows together.
        themeApplier = new ThemeManager.ThemeBuilder(this).addSetter(rootBinder).addSetter(listViewBinder).build();
    }

    @Override
    public void setNightMode(boolean isNight) {
        // Nothing is done while themeApplier is still null.
        if (themeApplier != null) {
            if(isNight){
            	themeApplier.applyTheme(R.style.NightTheme);
            	getActivity().getWindow().setBackgroundDrawableResource(R.color.bg_color_night);
            }else{
            	themeApplier.applyTheme(R.style.DayTheme);
            	getActivity().getWindow().setBackgroundDrawableResource(R.color.bg_color);
            }
        	TypedValue outValue = new TypedValue();

        	// Resolves dividing_line_color from the context's theme; with references resolved,
        	// data holds the colour value that is handed to ColorDrawable.
        	context.getTheme().resolveAttribute(R.attr.dividing_line_color, outValue, true);
        	if(listView != null){
        		listView.setDivider(new ColorDrawable(outValue.data));
        	}
        }
    }
}
