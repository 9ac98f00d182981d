/*
 * Lists the custom hints of one type, taken from the extra_custom_hint extra, and lets the user
 * add, edit or delete them through TextInputActivity. openEditor remembers the hint being edited
 * in editingHint and starts the editor with request 1 for a new hint or 2 for an existing one.
 * onActivityResult then saves through saveHint or deletes via HintUtils and reloads the adapter.
 * The context menu offers the same edit and delete for stored hints. Saving also switches on the
 * preference that HintCustomActivity shows for this type.
 */
package com.valbelix.xueba.ui.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.model.CustomHint;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.profile.TextInputActivity;
import com.valbelix.xueba.util.HintUtils;
import com.valbelix.xueba.view.TitleView;

import java.util.List;

public class HintListActivity extends BaseBrightnessActivity implements AdapterView.OnItemClickListener {
    // 当前打开的自定义类型
    protected int hintType;
    protected TitleView titleView;
    protected ListView listView;
    protected HintAdapter hintAdapter;
    /**
     * Set by every openEditor call and read when the editor returns. Null means a new hint is
     * being written.
     */
    protected CustomHint editingHint = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to type 0 when started without the extra. It must be set before the adapter is
        // built, because the adapter's constructor loads hints for hintType.
        hintType = getIntent().getIntExtra("extra_custom_hint", 0);
        setContentView(R.layout.activity_hint_list);
        hintAdapter = new HintAdapter(this);
        listView = (ListView) findViewById(R.id.listview);
        titleView = (TitleView) findViewById(R.id.title);
        listView.setAdapter(hintAdapter);
        titleView.setTitle(CustomHint.getTitleRes(hintType));
        listView.setOnItemClickListener(this);
        titleView.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor(null);
            }
        });
        // A long press on a row builds its menu in onCreateContextMenu.
        registerForContextMenu(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CustomHint hint = hintAdapter.getHint(position);
        openEditor(hint);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Subtracting header views turns the list position into an adapter index. With no headers
        // the value is unchanged.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position - listView.getHeaderViewsCount();
        CustomHint hint = hintAdapter.getHint(position);
        // Hints whose id is -1 get no menu items, so edit and delete are offered only for hints
        // with a stored id.
        if (hint == null || hint.id == -1) {
            // 未保存的提示语没有上下文菜单
        } else {
            menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "编辑");
            menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, "删除");
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position - listView.getHeaderViewsCount();
        CustomHint hint = hintAdapter.getHint(position);
        if (hint != null) {
            switch (item.getItemId()) {
                case Menu.FIRST:
                    openEditor(hint);
                    break;
                case Menu.FIRST + 1:
                    // Deletes by id directly, then reloads the whole list from HintUtils.
                    HintUtils.deleteCustomHint(this, hint.id);
                    hintAdapter.refresh();
                    break;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor changes nothing. editingHint keeps the value openEditor gave it until
        // the next openEditor call.
        if (resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("extra_result_text");
            boolean isDeleted = data.getBooleanExtra("extra_result_deleted", false);
            switch (requestCode) {
                case 1:
                    // 新建一条提示语
                    saveHint(result);
                    break;
                case 2:
                    // The editor reports deletion through extra_result_deleted. The break inside
                    // this branch keeps a deleted hint from being saved again below.
                    if (isDeleted) {
                        // 删除一条已有的提示语
                        if (editingHint != null) {
                            HintUtils.deleteCustomHint(this, editingHint.id);
                        }
                        hintAdapter.refresh();
                        break;
                    }
                    // 编辑一条已有的提示语
                    saveHint(result);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 保存提示语
     */
    public void saveHint(String text) {
        // Request 1 arrives here with editingHint null, so a new CustomHint is made. Request 2
        // reuses the hint passed to openEditor.
        if (editingHint == null) {
            editingHint = new CustomHint();
        }
        editingHint.type = hintType;
        // Every saved hint is marked source 1, including an edited hint that had source 0, which
        // changes the color getView gives it.
        editingHint.source = 1;
        editingHint.content = text;
        // An id of -1 is inserted. Any other id updates the stored row with that id.
        if (editingHint.id == -1) {
            HintUtils.insertCustomHint(this, editingHint);
        } else {
            HintUtils.updateCustomHint(this, editingHint, editingHint.id);
        }
        hintAdapter.refresh();

        // The switch for this type is turned on when a hint is saved. The keys match those
        // HintCustomActivity reads in refreshSwitches.
        switch (hintType) {
            case 0:
                PreferenceHelper.getInstance(this).putBoolean("boolean_custom_sleep", true);
                break;
            case 1:
                PreferenceHelper.getInstance(this).putBoolean("boolean_custom_getup", true);
                break;
            case 2:
                PreferenceHelper.getInstance(this).putBoolean("boolean_custom_study", true);
                break;
            case 3:
                PreferenceHelper.getInstance(this).putBoolean("boolean_custom_success", true);
                break;
            case 4:
                PreferenceHelper.getInstance(this).putBoolean("boolean_custom_failed", true);
                break;
            default:
                break;
        }
    }

    private void openEditor(CustomHint hint) {
        this.editingHint = hint;
        Intent intent = new Intent(HintListActivity.this, TextInputActivity.class);
        // Both paths send the same title, input hint and a 30-character limit.
        intent.putExtra("extra_text_content_null", false);
        intent.putExtra("extra_title", getString(CustomHint.getTitleRes(hintType)));
        intent.putExtra("extra_text_hint", "输入提示语");
        intent.putExtra("extra_text_content_length", 30);
        if (hint == null) {
            startActivityForResult(intent, 1);
        } else {
            // Only source 1 hints prefill the editor with their text, so editing a source 0 hint
            // starts from an empty field.
            if (hint.source == 1) {
                intent.putExtra("extra_text_content", hint.content);
            }
            intent.putExtra("extra_can_delete", true);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * refresh reloads the full list for hintType from HintUtils rather than patching it in
     * place.
     */
    class HintAdapter extends BaseAdapter {
        List hints;
        Context context;
        LayoutInflater inflater;

        public HintAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            refresh();
        }

        public void refresh() {
            // Reads the outer hintType on every reload. Because the constructor calls this, the
            // list is loaded before the ListView first asks for getCount.
            hints = HintUtils.loadCustomHints(context, hintType);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return hints.size();
        }

        @Override
        public Object getItem(int i) {
            return getHint(i);
        }

        public CustomHint getHint(int i) {
            return (CustomHint) hints.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup vp) {
            TextView row = null;
            if (view == null) {
                view = inflater.inflate(R.layout.item_hint_custom, null);
                row = (TextView) view.findViewById(R.id.item_custom_study);
                view.setTag(row);
            } else {
                row = (TextView) view.getTag();
            }
            CustomHint hint = getHint(i);
            // Source 0 rows use item_right_txt_color and all others item_txt_color. The color is
            // set on every bind because recycled rows keep the last one.
            if (hint.source == 0) {
                row.setTextColor(getResources().getColor(R.color.item_right_txt_color));
            } else {
                row.setTextColor(getResources().getColor(R.color.item_txt_color));
            }
            row.setText(hint.content);
            return view;
        }
    }
}
