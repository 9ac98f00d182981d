package com.valbelix.xueba.ui.study;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.Todo;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.profile.TextInputActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.TextInputHelper;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.List;

public class TodoActivity extends BaseBrightnessActivity {
    private EditText inputEdit;
    ListView listView;
    TitleView titleView;
    TodoEditAdapter editAdapter;
    ListView todoListView;
    TodoListAdapter listAdapter;
    private View headView;
    // 1: plain list, 2: list with delete buttons, 3: typing a new todo
    int mode = 1;
    boolean showChecked = false;
    private Todo editingTodo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView because views inflated afterwards take their
        // attributes from it.
        setTheme(ThemeManager.getInstance(this).getThemeResId());
        setContentView(R.layout.activity_todo);

        showChecked = PreferenceHelper.getInstance(this).getBoolean("show_todo_checked", true);

        listView = (ListView) this.findViewById(R.id.listview);
        todoListView = (ListView) this.findViewById(R.id.todo_listview);
        titleView = (TitleView) this.findViewById(R.id.title);
        titleView.setOnRightClickListener(new TodoTitleClickListener(this));

        initHeader();

        editAdapter = new TodoEditAdapter(this);
        listView.setAdapter(editAdapter);

        listAdapter = new TodoListAdapter(this);
        todoListView.setAdapter(listAdapter);

        // The flag is written before the dialog appears, so the shortcut prompt shows only once,
        // whether the user confirms or cancels.
        if (!PreferenceHelper.getInstance(this).getBoolean("whether_create_todo_shortcut", false)) {
            PreferenceHelper.getInstance(this).putBoolean("whether_create_todo_shortcut", true);
            DialogUtils.showTwoButtonHintRes(this,
                    R.string.dialog_shortcut_btn_ok,
                    R.string.dialog_shortcut_btn_cancel,
                    R.string.dialog_shortcut_title,
                    R.string.dialog_shortcut_todo,
                    new TodoShortcutListener(this));
        }

        // initTheme binds headView, so it must run after initHeader.
        initTheme();
    }

    public void initHeader() {
        headView = LayoutInflater.from(this).inflate(R.layout.item_todo_head, listView, false);
        inputEdit = (EditText) headView.findViewById(R.id.edittext);
        inputEdit.setOnEditorActionListener(new TodoEditorActionListener(this));
        inputEdit.setOnFocusChangeListener(new TodoFocusListener(this));
        listView.addHeaderView(headView);
    }

    // Stores the toggled state: 1 means checked, 2 unchecked
    public void updateChecked(Todo todo) {
        ContentValues values = new ContentValues();
        values.put("checked", todo.checked ? 2 : 1);
        DaoProvider.getDatabaseAccess(this).update("todo_list", values, " _id = ? ", new String[]{String.valueOf(todo.id)});
    }

    public void deleteTodo(int id) {
        // Deletes by row id only; the caller refreshes whichever list should show the change.
        DaoProvider.getDatabaseAccess(this).delete("todo_list", " _id = ? ", new String[]{String.valueOf(id)});
    }

    public void confirmDelete(Todo todo) {
        DialogUtils.showTwoButtonHint(this,
                getString(R.string.btn_ok),
                getString(R.string.btn_cancel),
                getString(R.string.todo_dialog_delete_title),
                todo.content,
                new TodoDeleteListener(this, todo));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back in mode 2 leaves delete mode exactly as the title button does and consumes the
        // event. In modes 1 and 3 the key falls through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && mode == 2) {
            mode = 1;
            titleView.rightButton.setImageResource(R.drawable.ic_menu_edit);
            listView.setVisibility(View.VISIBLE);
            todoListView.setVisibility(View.GONE);
            editAdapter.refresh();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public boolean addTodo() {
        // Whitespace-only input trims to empty, so nothing is inserted.
        String content = inputEdit.getEditableText().toString().trim();
        if (!TextUtils.isEmpty(content)) {
            ContentValues values = new ContentValues();
            values.put("content", content);
            values.put("checked", 2);
            DaoProvider.getDatabaseAccess(this).insert("todo_list", values);
            editAdapter.refresh();
            inputEdit.setText("");
        }
        inputEdit.clearFocus();
        TextInputHelper.hideKeyboard(this, inputEdit);
        Analytics.logEvent(this, "add_todo");
        // Always true, so the send action counts as handled even when nothing was added.
        return true;
    }

    public boolean updateTodo(Todo todo) {
        ContentValues values = new ContentValues();
        values.put("content", todo.content);
        values.put("checked", todo.checked ? 1 : 2);
        DaoProvider.getDatabaseAccess(this).update("todo_list", values, " _id = ? ", new String[]{String.valueOf(todo.id)});
        // Only the edit adapter is refreshed, because editing is reached from listView rows.
        editAdapter.refresh();
        return true;
    }

    public void editTodo(Todo todo) {
        // Kept in a field because the edited text comes back later, in onActivityResult, under
        // request code 1.
        editingTodo = todo;
        Intent intent = new Intent(TodoActivity.this, TextInputActivity.class);
        intent.putExtra("extra_text_content_null", true);
        intent.putExtra("extra_title", "编辑任务");
        intent.putExtra("extra_text_hint", "输入任务");
        intent.putExtra("extra_text_content", todo.content);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            String content = data.getStringExtra("extra_result_text");
            if (editingTodo != null) {
                editingTodo.content = content;
                updateTodo(editingTodo);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // editingTodo may be null here. onRestoreInstanceState then reads null back and leaves the
        // field as it is.
        outState.putParcelable("todo", editingTodo);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Todo todo = savedInstanceState.getParcelable("todo");
        if (todo != null) {
            editingTodo = todo;
        }
    }

    public List queryTodos(boolean checked) {
        List todos = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = DaoProvider.getDatabaseAccess(this)
                    .query("SELECT _id, content, checked FROM todo_list WHERE checked = ?",
                            new String[]{checked ? String.valueOf(1) : String.valueOf(2)});
            // A null or empty cursor yields an empty list.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Todo todo = new Todo();
                    todo.id = cursor.getInt(0);
                    todo.content = cursor.getString(1);
                    todo.checked = cursor.getInt(2) == 1;
                    todos.add(todo);
                }
            }

        } catch (Exception e) {

        } finally {
            // The cursor is closed through ToastHelper.closeCursor in every case. An exception
            // while reading leaves in the list the rows read before it.
            ToastHelper.closeCursor(cursor);
        }
        return todos;
    }

    /**
     * Adapter for listView. Tapping a row opens the edit screen, a long press enters mode 2, and
     * the checkbox flips the stored state.
     */
    class TodoEditAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {
        final TodoActivity activity = TodoActivity.this;
        private Context context;
        private LayoutInflater inflater;
        private List uncheckedTodos;
        private List checkedTodos;

        public TodoEditAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            uncheckedTodos = queryTodos(false);
            checkedTodos = queryTodos(true);
        }

        /**
         * Reloads both lists from the database; changes made elsewhere appear only after this
         * call.
         */
        public void refresh() {
            uncheckedTodos.clear();
            checkedTodos.clear();
            uncheckedTodos = queryTodos(false);
            checkedTodos = queryTodos(true);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Rows are laid out as unchecked items, then one footer only when checked items exist,
            // then the checked items only if showChecked is true. With 3 unchecked and 2 checked,
            // the count is 6 when shown and 4 when hidden; with 3 unchecked and none checked, it
            // is 3.
            return checkedTodos.size() > 0 ? (showChecked ? uncheckedTodos.size() + 1 + checkedTodos.size() : uncheckedTodos.size() + 1) : uncheckedTodos.size();
        }

        public void setShowChecked(boolean showChecked) {
            TodoActivity.this.showChecked = showChecked;
            PreferenceHelper.getInstance(context).putBoolean("show_todo_checked", showChecked);
            notifyDataSetChanged();
        }

        public Todo getTodo(int position) {
            Todo result = null;
            if (position >= 0) {
                if (position < uncheckedTodos.size()) {
                    result = (Todo) uncheckedTodos.get(position);
                } else if (position != uncheckedTodos.size()) {
                    result = (Todo) checkedTodos.get(position - uncheckedTodos.size() - 1);
                }
            }
            return result;
        }

        @Override
        public Object getItem(int position) {
            return getTodo(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ItemViewHolder holder;
            // Views are recycled, so each branch below resets the visibilities it relies on. That
            // way a reused footer or item row is drawn correctly.
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = inflater.inflate(R.layout.item_todo, parent, false);
                holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.item_todo_linear_content);
                holder.checkbox = (ImageView) convertView.findViewById(R.id.item_todo_checkbox);
                holder.textContent = (TextView) convertView.findViewById(R.id.item_todo_text_content);
                holder.deleteButton = (ImageView) convertView.findViewById(R.id.item_todo_img_delete);
                holder.footLayout = (LinearLayout) convertView.findViewById(R.id.item_todo_linear_foot);
                holder.footText = (TextView) convertView.findViewById(R.id.item_todo_text_foot);
                holder.showButton = (ImageView) convertView.findViewById(R.id.item_todo_img_show);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            // This list never shows delete buttons.
            holder.deleteButton.setVisibility(View.GONE);
            // The footer test matches getTodo: the footer is the row right after the unchecked
            // items and exists only when checked items exist.
            if (checkedTodos.size() > 0 && position == uncheckedTodos.size()) {
                holder.contentLayout.setVisibility(View.GONE);
                holder.footLayout.setVisibility(View.VISIBLE);
                // The footer's text and icon show the current showChecked, and tapping the footer
                // flips it.
                if (showChecked) {
                    holder.footText.setText(R.string.todo_show);
                    holder.showButton.setImageResource(R.drawable.ic_todo_show);
                } else {
                    holder.footText.setText(R.string.todo_hiddden);
                    holder.showButton.setImageResource(R.drawable.ic_todo_hidden);
                }
                holder.footLayout.setOnClickListener(new TodoEditFootClickListener(this));
            } else {
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.footLayout.setVisibility(View.GONE);
                Todo todo = getTodo(position);
                if (todo != null) {
                    holder.contentLayout.setOnClickListener(this);
                    holder.contentLayout.setOnLongClickListener(this);
                    holder.contentLayout.setTag(todo);
                    if (todo.checked) {
                        holder.checkbox.setImageResource(R.drawable.ic_todo_checked);
                        SpannableString text = new SpannableString(todo.content);
                        // Checked items are struck through across their whole content and drawn in
                        // a fixed color.
                        text.setSpan(new StrikethroughSpan(), 0, todo.content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.textContent.setText(text);
                        holder.textContent.setTextColor(getResources().getColor(R.color.item_right_txt_color));
                    } else {
                        holder.checkbox.setImageResource(R.drawable.ic_todo_uncheck);
                        TypedValue typedValue = new TypedValue();
                        // Unchecked items take their color from the current theme attribute, so
                        // day and night themes both apply.
                        getTheme().resolveAttribute(R.attr.item_text_color, typedValue, true);
                        holder.textContent.setTextColor(typedValue.data);
                        holder.textContent.setText(todo.content);
                    }
                    holder.checkbox.setOnClickListener(new TodoEditCheckListener(this, todo));
                }
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof Todo) {
                editTodo((Todo) tag);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press on any row enters mode 2, the same switch as the title button's mode 1
            // branch.
            mode = 2;
            titleView.rightButton.setImageResource(R.drawable.ic_menu_set);
            listView.setVisibility(View.GONE);
            todoListView.setVisibility(View.VISIBLE);
            listAdapter.refresh();
            return true;
        }
    }

    ;

    class TodoListAdapter extends BaseAdapter {
        final TodoActivity activity = TodoActivity.this;
        private LayoutInflater inflater;
        private Context context;
        private List uncheckedTodos;
        private List checkedTodos;

        public TodoListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            uncheckedTodos = queryTodos(false);
            checkedTodos = queryTodos(true);
        }

        public void refresh() {
            uncheckedTodos.clear();
            checkedTodos.clear();
            uncheckedTodos = queryTodos(false);
            checkedTodos = queryTodos(true);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return checkedTodos.size() > 0 ? (showChecked ? uncheckedTodos.size() + 1 + checkedTodos.size() : uncheckedTodos.size() + 1) : uncheckedTodos.size();
        }

        public void setShowChecked(boolean showChecked) {
            TodoActivity.this.showChecked = showChecked;
            PreferenceHelper.getInstance(context).putBoolean("show_todo_checked", showChecked);
            notifyDataSetChanged();
        }

        public Todo getTodo(int position) {
            Todo result = null;
            if (position >= 0) {
                if (position < uncheckedTodos.size()) {
                    result = (Todo) uncheckedTodos.get(position);
                } else if (position != uncheckedTodos.size()) {
                    result = (Todo) checkedTodos.get(position - uncheckedTodos.size() - 1);
                }
            }
            return result;
        }

        @Override
        public Object getItem(int position) {
            return getTodo(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ItemViewHolder holder;
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = inflater.inflate(R.layout.item_todo, parent, false);
                holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.item_todo_linear_content);
                holder.checkbox = (ImageView) convertView.findViewById(R.id.item_todo_checkbox);
                holder.textContent = (TextView) convertView.findViewById(R.id.item_todo_text_content);
                holder.deleteButton = (ImageView) convertView.findViewById(R.id.item_todo_img_delete);
                holder.footLayout = (LinearLayout) convertView.findViewById(R.id.item_todo_linear_foot);
                holder.footText = (TextView) convertView.findViewById(R.id.item_todo_text_foot);
                holder.showButton = (ImageView) convertView.findViewById(R.id.item_todo_img_show);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            holder.textContent.setFocusable(false);
            // The delete button is hidden first so the footer row shows none, and item rows turn
            // it back on below.
            holder.deleteButton.setVisibility(View.GONE);
            if (checkedTodos.size() > 0 && position == uncheckedTodos.size()) {
                holder.contentLayout.setVisibility(View.GONE);
                holder.footLayout.setVisibility(View.VISIBLE);
                if (showChecked) {
                    holder.footText.setText(R.string.todo_show);
                    holder.showButton.setImageResource(R.drawable.ic_todo_show);
                } else {
                    holder.footText.setText(R.string.todo_hiddden);
                    holder.showButton.setImageResource(R.drawable.ic_todo_hidden);
                }
                holder.footLayout.setOnClickListener(new TodoListFootClickListener(this));
            } else {
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.footLayout.setVisibility(View.GONE);
                Todo todo = getTodo(position);
                if (todo != null) {
                    holder.textContent.setText(todo.content);
                    if (todo.checked) {
                        holder.checkbox.setImageResource(R.drawable.ic_todo_checked);
                        holder.textContent.setTextColor(getResources().getColor(R.color.item_right_txt_color));
                    } else {
                        holder.checkbox.setImageResource(R.drawable.ic_todo_uncheck);
                        TypedValue typedValue = new TypedValue();
                        getTheme().resolveAttribute(R.attr.item_text_color, typedValue, true);
                        holder.textContent.setTextColor(typedValue.data);
                    }
                    holder.checkbox.setOnClickListener(new TodoListCheckListener(this, todo));
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    // Tapping delete only opens the confirmation dialog; the row is removed on
                    // confirm.
                    holder.deleteButton.setOnClickListener(new TodoItemClickListener(this, todo));
                }
            }
            return convertView;
        }
    }

    ;

    /**
     * Holds the child views of one item_todo row and is stored as the row's tag, so recycled rows
     * skip the findViewById lookups.
     */
    static class ItemViewHolder {
        public LinearLayout contentLayout;
        public ImageView checkbox;
        public TextView textContent;
        public ImageView deleteButton;
        public LinearLayout footLayout;
        public TextView footText;
        public ImageView showButton;
    }

    private void initTheme() {
        // Each binder maps child view ids inside one container to theme attributes; here they
        // cover both lists and the header.
        ThemeAttrBinder todoBinder = new ThemeAttrBinder(listView);
        todoBinder.backgroundDrawable(R.id.item_todo_linear_content, R.attr.item_background_drawable);
        todoBinder.textColor(R.id.item_todo_text_content, R.attr.item_text_color);
        todoBinder.hintColor(R.id.item_todo_text_content, R.attr.item_text_hint);

        ThemeAttrBinder listBinder = new ThemeAttrBinder(todoListView);
        listBinder.backgroundDrawable(R.id.item_todo_linear_content, R.attr.item_background_drawable);
        listBinder.textColor(R.id.item_todo_text_content, R.attr.item_text_color);
        listBinder.hintColor(R.id.item_todo_text_content, R.attr.item_text_hint);

        ThemeAttrBinder headBinder = new ThemeAttrBinder((ViewGroup) headView);
        headBinder.backgroundDrawable(R.id.item_head_root, R.attr.item_background_drawable);
        headBinder.textColor(R.id.edittext, R.attr.item_text_color);
        headBinder.hintColor(R.id.edittext, R.attr.item_text_hint);

        // setNightMode uses themeApplier, so this must run before any theme switch.
        themeApplier = new ThemeBuilder(this)
                .backgroundColor(R.id.root, R.attr.page_background_color)
                .backgroundColor(R.id.title, R.attr.title_background_color)
                .addSetter(headBinder)
                .addSetter(todoBinder)
                .addSetter(listBinder)
                .build();
    }

    @Override
    public void setNightMode(boolean on) {
        // Dividers are set after the theme switch so that the resolved dividing line color comes
        // from the new theme.
        if (on) {
            themeApplier.applyTheme(R.style.NightTheme);
        } else {
            themeApplier.applyTheme(R.style.DayTheme);
        }
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.dividing_line_color, typedValue, true);
        if (listView != null) {
            listView.setDivider(new ColorDrawable(typedValue.data));
        }
        if (todoListView != null) {
            todoListView.setDivider(new ColorDrawable(typedValue.data));
        }
    }
}
