package com.valbelix.xueba.ui;

import static com.valbelix.xueba.Steps.idle;
import static com.valbelix.xueba.Steps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valbelix.xueba.AppSingletons;
import com.valbelix.xueba.R;
import com.valbelix.xueba.TestServer;
import com.valbelix.xueba.ui.profile.SettingActivity;
import com.valbelix.xueba.ui.profile.TextInputActivity;
import com.valbelix.xueba.ui.qa.QuestionListActivity;
import com.valbelix.xueba.ui.study.StudyActivity;
import com.valbelix.xueba.ui.study.TodoActivity;
import com.valbelix.xueba.view.TitleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
    private Application app;
    private String server;

    @Before
    public void setUp() {
        AppSingletons.reset();
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start(app);
        TestServer.login(app, "weibo", "9001");
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /** The nickname editor as "my profile" opens it. */
    private TextInputActivity nicknameEditor() {
        Intent intent = new Intent(app, TextInputActivity.class).putExtra("extra_line_number", 1)
                .putExtra("extra_text_content", "语文圈主").putExtra("extra_text_content_length", 10)
                .putExtra("extra_title", "修改昵称").putExtra("extra_text_content_null", false);
        return Robolectric.buildActivity(TextInputActivity.class, intent).setup().get();
    }

    private static void submit(Activity editor) {
        ((TitleView) editor.findViewById(R.id.title)).rightButton.performClick();
    }

    @Test
    public void theTextEditorReturnsTheTrimmedText() {
        TextInputActivity editor = nicknameEditor();
        EditText text = (EditText) editor.findViewById(R.id.edittext);
        assertEquals("语文圈主", text.getText().toString());
        text.setText("  古诗词爱好者  ");
        submit(editor);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("古诗词爱好者", shadowOf(editor).getResultIntent().getStringExtra("extra_result_text"));
    }

    @Test
    public void theTextEditorRefusesBlankWhereNeededAsksBeforeDroppingChangesAndCanDelete() {
        TextInputActivity editor = nicknameEditor();
        EditText text = (EditText) editor.findViewById(R.id.edittext);
        text.setText("   ");
        submit(editor);
        assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        text.setText("新昵称");
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick(); // save
        assertEquals("新昵称", shadowOf(editor).getResultIntent().getStringExtra("extra_result_text"));

        // a hint being edited can be deleted
        Intent hint = new Intent(app, TextInputActivity.class).putExtra("extra_text_content", "好好学习")
                .putExtra("extra_can_delete", true);
        TextInputActivity hintEditor = Robolectric.buildActivity(TextInputActivity.class, hint).setup().get();
        ((ViewGroup) hintEditor.findViewById(R.id.linear_delete)).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        assertTrue(hintEditor.isFinishing());
        assertTrue(shadowOf(hintEditor).getResultIntent().getBooleanExtra("extra_result_deleted", false));
    }

    @Test
    public void settingsAddTheFourHomeScreenShortcuts() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tv_item3).performClick();
        List<String> screens = new ArrayList<String>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                Intent open = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                assertEquals(Intent.ACTION_MAIN, open.getAction());
                screens.add(open.getComponent().getClassName() + " " + sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
                // the launcher starts the screen from outside the app
                assertTrue(app.getPackageManager().resolveActivity(open, 0).activityInfo.exported);
            }
        }
        assertEquals(4, screens.size());
        assertTrue(screens.toString(), screens.contains(SplashActivity.class.getName() + " " + app.getString(R.string.app_name)));
        assertTrue(screens.toString(), screens.contains(StudyActivity.class.getName() + " " + app.getString(R.string.title_study)));
        assertTrue(screens.toString(), screens.contains(TodoActivity.class.getName() + " " + app.getString(R.string.title_todolist)));
        assertTrue(screens.toString(), screens.contains(QuestionListActivity.class.getName() + " " + app.getString(R.string.title_qa)));
        assertEquals(app.getString(R.string.toast_todo_shortcut), ShadowToast.getTextOfLatestToast());
    }
}
