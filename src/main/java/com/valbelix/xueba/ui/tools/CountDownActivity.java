/*
 * Shows the stored countdown lessons in a list, each row giving title, date, place and a
 * highlighted count of days left. onCreate wires the title bar's add button and row clicks to
 * listener classes, registers the list for a context menu and starts loader 4. LessonLoader reads
 * and sorts all lessons off the main thread, and onLoadFinished passes them to the adapter through
 * showLessons. Loader 4 is reloaded on every onResume and after a context-menu delete, so edits
 * made on other screens appear here. Deleting also clears the "top_lesson" pin if it named the
 * lesson, and cancels the alarm and notification keyed by lessonId + 103.
 */
package com.valbelix.xueba.ui.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Lesson;
import com.valbelix.xueba.receiver.CountDownReceiver;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.util.DateUtils2;
import com.valbelix.xueba.util.NotificationHelper;
import com.valbelix.xueba.view.TitleView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CountDownActivity extends BaseFragmentActivity
        implements LoaderManager.LoaderCallbacks {
    private TitleView titleView;

    ListView listView;
    CountDownAdapter adapter;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The cast is unchecked, but the only loader this activity creates is LessonLoader, whose
        // loadInBackground returns a List of Lesson.
        showLessons(loader, (List) data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme must run before setContentView so that the inflated views resolve the theme's
        // attributes.
        setTheme(ThemeManager.getInstance(this).getThemeResId());

        setContentView(R.layout.activity_list);
        titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle(R.string.title_countdown);
        titleView.rightButton.setVisibility(View.VISIBLE);
        titleView.rightButton.setImageResource(R.drawable.ic_menu_add);
        titleView.setOnRightClickListener(new CountDownAddClickListener(this));

        listView = (ListView) findViewById(R.id.listview);
        // Both the divider and its height are cleared so rows sit with no gap between them.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        adapter = new CountDownAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new CountDownLessonItemClickListener(this));
        // Registering lets a long press on a row reach onCreateContextMenu.
        registerForContextMenu(listView);

        // applyTheme must run after listView is assigned, because the binder is built on it.
        applyTheme();

        // LessonLoader does not override onStartLoading, so initLoader alone would never run
        // loadInBackground, and forceLoad starts the first load. The id 4 is the same one looked
        // up in onResume and after a delete.
        getSupportLoaderManager().initLoader(4, null, this).forceLoad();
    }

    class CountDownAdapter extends BaseListAdapter {

        public CountDownAdapter(Context context){
            // The adapter starts empty and is filled through refresh in showLessons.
            super(context, new ArrayList<Lesson>());
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            // A recycled row already carries its ViewHolder in its tag, so findViewById runs only
            // when a row is first inflated.
            if(view == null){
                view = inflater.inflate(R.layout.item_count_down, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) view.findViewById(R.id.count_down_title);
                viewHolder.dateView = (TextView) view.findViewById(R.id.count_down_date);
                viewHolder.placeView = (TextView) view.findViewById(R.id.count_down_place);
                viewHolder.daysView = (TextView)view.findViewById(R.id.count_down_days);
                view.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)view.getTag();
            }

            Lesson lesson = (Lesson) getItem(i);
            viewHolder.titleView.setText(lesson.title);
            viewHolder.dateView.setText(lesson.toString());
            if(TextUtils.isEmpty(lesson.place)){
                // A lesson with no place shows a fixed placeholder label instead of a blank field.
                viewHolder.placeView.setText("地点");
            }else{
                viewHolder.placeView.setText(lesson.place);
            }
            try {
                // Positive means days to go, zero means today, negative means the lesson is over.
                // A ParseException clears daysView.
                long daysLeft = DateUtils2.daysUntilRecurring(lesson.date, 0);
                if(daysLeft > 0){
                    // For example, daysLeft 5 renders as "5天" with the "5" enlarged and red.
                    viewHolder.daysView.setText(formatDays(daysLeft));
                }else if(daysLeft == 0){
                    viewHolder.daysView.setText(todayText());
                }else{
                    viewHolder.daysView.setText("已结束");
                }
            } catch (ParseException e) {
                viewHolder.daysView.setText("");
                e.printStackTrace();
            }
            return view;
        }

    }

    static class ViewHolder {
        TextView titleView;
        TextView dateView;
        TextView placeView;
        TextView daysView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Subtracting the header count turns the list position into an adapter index; with no
        // headers the offset is 0.
        int position = info.position - listView.getHeaderViewsCount();
        Lesson item = (Lesson) adapter.getItem(position);
        // Only a lesson with a real id (not -1) gets the delete entry, whose item id 1 is matched
        // in onContextItemSelected.
        if(item != null && item.lessonId != -1){
            menu.setHeaderTitle(item.title);
            menu.add(0, 1, 0, "删除");
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = menuInfo.position - listView.getHeaderViewsCount();
        final Lesson lesson = (Lesson) adapter.getItem(position);
        if (lesson == null)
            return super.onContextItemSelected(item);

        switch (item.getItemId()) {
            case 1:
                DaoProvider.getAccountDao(this).deleteLesson(lesson);
                // "top_lesson" holds the pinned lesson's id, with 0 meaning none, so it is reset
                // rather than left pointing at a deleted row.
                if (PreferenceHelper.getInstance(this).getLong("top_lesson", 0L) == lesson.lessonId) {
                    PreferenceHelper.getInstance(this).putLong("top_lesson", 0L);
                }
                // Cancel the lesson's pending alarm and its notification
                AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                // FLAG_NO_CREATE returns an existing PendingIntent only if one matches this
                // request code, receiver and action, and returns null otherwise; for lessonId 7
                // the request code is 110.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, lesson.lessonId + 103, new Intent(this, CountDownReceiver.class).setAction("com.valbelix.xueba.action.br.COUNT_DOWN_LESSON"), PendingIntent.FLAG_NO_CREATE);
                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent);
                    pendingIntent.cancel();
                }
                // The notification id uses the same +103 offset, so lessonId 7 cancels
                // notification 110.
                NotificationHelper.cancelNotification(this, lesson.lessonId + 103);
                // Reloading loader 4 removes the deleted row from the list.
                Loader loader = getSupportLoaderManager().getLoader(4);
                if (loader != null)
                    loader.forceLoad();
                break;

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This also runs right after onCreate's forceLoad, which restarts the first load;
        // afterwards it picks up changes made in the edit screen.
        Loader loader = getSupportLoaderManager().getLoader(4);
        if (loader != null)
            loader.forceLoad();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void applyTheme() {
        // The binder is built on listView so that row views can be themed by id.
        ThemeAttrBinder binder = new ThemeAttrBinder(listView);
        binder.background(R.id.divide, R.attr.dividing_line_color);
        binder.background(R.id.item_circle_class, R.attr.page_background_color);
        binder.background(R.id.root, R.attr.item_background_drawable);
        binder.background(R.id.linearlayout, R.attr.item_background_color);
        binder.textColor(R.id.count_down_title, R.attr.item_text_color);
        binder.background(R.id.divide, R.attr.dividing_line_color);

        // themeApplier is inherited from BaseFragmentActivity, and the built applier replaces any
        // earlier one.
        themeApplier = new ThemeBuilder(this).addSetter(binder).build();
    }

    public SpannableStringBuilder formatDays(long day){
        // Math.abs makes the text show only the size of the count; getView calls this only for
        // positive values.
        String str = String.valueOf(Math.abs(day));

        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(str).append("天");
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.bg_color_red));
        // The size and colour spans cover only the digits [0, str.length()), so for 12 they cover
        // indexes 0 to 2 and "天" keeps the row's default style.
        spannable.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelOffset(R.dimen.txt_coundown_day)), 0, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(colorSpan, 0, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return spannable;
    }

    public SpannableStringBuilder todayText(){
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append("今天");
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.bg_color_red));
        spannable.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelOffset(R.dimen.txt_coundown_day)), 0, "今天".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(colorSpan, 0, "今天".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannable;
    }

    public void showLessons(Loader loader, List<Lesson> lessons) {
        // adapter is set in onCreate before the loader is started, so this check only matters if a
        // result arrives without it.
        if(adapter != null){
            adapter.refresh(lessons);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Being static, the loader holds no hidden reference to the activity, and it keeps only the
     * application context, so a load running in the background does not keep the activity alive.
     */
    public static class LessonLoader extends AsyncTaskLoader {

        private Context context;
        public LessonLoader(Context context) {
            super(context);

            this.context = context.getApplicationContext();
        }

        @Override
        public Object loadInBackground() {
            return loadLessons();
        }

        public List<Lesson> loadLessons() {
            List<Lesson> lessons = DaoProvider.getAccountDao(context).getAllLessons();
            // The sort uses Lesson's natural ordering, so Lesson.compareTo decides the row order.
            Collections.sort(lessons);
            return lessons;
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The id is ignored; every loader this activity requests is a LessonLoader.
        return new LessonLoader(this);
    }

}
