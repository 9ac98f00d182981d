package com.valbelix.xueba.ui.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ListView;

import com.valbelix.xueba.AppSingletons;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.Todo;
import com.valbelix.xueba.ui.profile.TextInputActivity;
import com.valbelix.xueba.view.TitleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TodoActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // With the Choreographer paused, frames run only as the looper clock moves.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        AppSingletons.reset();
    }

    @Test
    public void aTodoIsAddedEditedCheckedAndDeleted() {
        TodoActivity todo = Robolectric.buildActivity(TodoActivity.class, new Intent(app, TodoActivity.class)).setup().get();
        // the first visit offers a launcher shortcut; not now
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();

        EditText input = (EditText) todo.findViewById(R.id.edittext);
        // Every count check is relative to this starting value.
        int before = todo.queryTodos(false).size();
        input.setText("  ");
        pressActionKey(input);
        assertEquals(before, todo.queryTodos(false).size());
        input.setText("Read chapter 3");
        pressActionKey(input);
        // A successful add clears the input field.
        assertEquals("", input.getText().toString());
        input.setText("Buy a notebook");
        pressActionKey(input);
        assertEquals(before + 2, todo.queryTodos(false).size());
        int row = position(todo.editAdapter, "Read chapter 3");

        // tapping the row edits it in the text screen
        rowView(todo.listView, todo.editAdapter, row).findViewById(R.id.item_todo_linear_content).performClick();
        Intent edit = shadowOf(todo).getNextStartedActivityForResult().intent;
        assertEquals(TextInputActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Read chapter 3", edit.getStringExtra("extra_text_content"));
        // The edit screen's extra_result_text replaces the content, and the row is then looked up
        // under its new text.
        shadowOf(todo).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("extra_result_text", "Read chapter 4"));
        row = position(todo.editAdapter, "Read chapter 4");

        // its box ticks it off
        rowView(todo.listView, todo.editAdapter, row).findViewById(R.id.item_todo_checkbox).performClick();
        // After the box is ticked, queryTodos(false) counts one fewer, while the item stays in
        // editAdapter with checked set.
        assertEquals(before + 1, todo.queryTodos(false).size());
        assertTrue(todo.editAdapter.getTodo(position(todo.editAdapter, "Read chapter 4")).checked);

        // in edit mode it is deleted after a confirmation
        ((TitleView) todo.findViewById(R.id.title)).rightButton.performClick();
        assertEquals(View.VISIBLE, todo.todoListView.getVisibility());
        row = position(todo.listAdapter, "Read chapter 4");
        rowView(todo.todoListView, todo.listAdapter, row).findViewById(R.id.item_todo_img_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals(-1, position(todo.listAdapter, "Read chapter 4"));
    }

    /** The keyboard's action key: the field's action, or a new line where the field asks for none. */
    private static void pressActionKey(EditText field) {
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills info with the field's imeOptions, which decide how the key
        // is sent.
        InputConnection connection = field.onCreateInputConnection(info);
        // A field that sets IME_FLAG_NO_ENTER_ACTION gets a plain newline, the way a keyboard's
        // enter key would type one.
        if ((info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            connection.commitText("\n", 1);
        } else {
            // Otherwise the action bits alone are sent; for example, imeOptions of IME_ACTION_DONE
            // plus flags sends IME_ACTION_DONE.
            connection.performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
        }
    }

    private static int position(android.widget.BaseAdapter adapter, String content) {
        // Returns the first index whose content equals the text exactly, skipping null items, or
        // -1 when nothing matches.
        for (int i = 0; i < adapter.getCount(); i++) {
            Todo item = (Todo) adapter.getItem(i);
            if (item != null && content.equals(item.content)) {
                return i;
            }
        }
        return -1;
    }

    /** The row the list shows for the adapter position. */
    private static View rowView(ListView list, android.widget.BaseAdapter adapter, int position) {
        // A null convertView makes the adapter build a new row each call, with its click listeners
        // attached, separate from the rows the ListView shows.
        return adapter.getView(position, null, list);
    }
}
