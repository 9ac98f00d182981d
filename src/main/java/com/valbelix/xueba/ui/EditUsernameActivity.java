/*
 * onCreate sets up one EditText and the title bar for the chosen field. It sets a length cap of
 * 10, 60 or 2 characters, picks a single or four-line height, and fills in the current value from
 * the signed-in user. It then puts the cursor at the end and posts ShowKeyboardRunnable after 50
 * ms. The title's right-click listener is given this activity, and each save method reads the
 * trimmed input. On bad input a save method shows a toast and leaves the screen open.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.view.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Edits one profile field, chosen by the "extre_type" extra: 1 is nickname (also the default), 2
 * is signature and 3 is age. A successful save writes the signed-in user, persists it,
 * sets "user_update" and finishes.
 */
public class EditUsernameActivity extends BaseActivity {
    EditText input;
    TitleView titleView;

    /**
     * The value is read once in onCreate. Any value other than 1, 2 or 3 leaves the input without
     * a filter, title or initial text.
     */
    public int editType;

    /**
     * There is no validation here, so an empty or all-space input stores an empty signature.
     */
    public final void saveSignature() {
        String signature = input.getEditableText().toString().trim();

        AccountManager.getInstance(this).getUser().signature = signature;
        AccountManager.getInstance(this).getUser().saveLocally(this);

        PreferenceHelper.getInstance(this).put("user_update", true);
        finish();
    }

    public final void saveNickname() {
        String name = input.getEditableText().toString().trim();
        // A name that is empty after trimming is rejected, and nothing is saved.
        if (TextUtils.isEmpty(name)) {
            ToastHelper.showToast(this, "无效的昵称");
            return;
        } else {

            AccountManager.getInstance(this).getUser().nickname = name;
            AccountManager.getInstance(this).getUser().saveLocally(this);

            PreferenceHelper.getInstance(this).put("user_update", true);
            finish();
        }
    }

    public final void saveAge() {
        String s_age = input.getEditableText().toString().trim();
        if (!TextUtils.isEmpty(s_age)) {
            boolean isNum = true;
            // Only the ASCII digits 0 to 9 are accepted. A sign, space or other character fails
            // here, before Integer.valueOf could throw.
            for(char c : s_age.toCharArray()){
                if(!(c >= '0' && c <= '9')){
                    isNum = false;
                    break;
                }
            }
            if(!isNum){
                ToastHelper.showToast(this, "无效的年龄");
                return;
            }
            // Leading zeros are dropped by the parse. For example, "07" is stored as "7", and "00"
            // becomes 0 and is rejected below.
            int age = Integer.valueOf(s_age);
            if (age <= 0 || age > 99) {
                ToastHelper.showToast(this, "无效的年龄");
                return;
            }

            AccountManager.getInstance(this).getUser().age = String.valueOf(age);
        } else {
            // An empty input clears the age by storing "0", which onCreate later shows as a blank
            // field.
            AccountManager.getInstance(this).getUser().age = "0";
        }

        AccountManager.getInstance(this).getUser().saveLocally(this);

        PreferenceHelper.getInstance(this).put("user_update", true);
        HashMap<String, String> map = new HashMap<String, String>();
        // The raw trimmed text is logged, so clearing the age sends an empty string.
        map.put("age", s_age);
        MobclickAgent.onEvent(this, "profile_select_age", map);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        editType = intent.getIntExtra("extre_type", 1);
        setContentView(R.layout.input_alert);

        input = (EditText) findViewById(R.id.input);

        titleView = (TitleView) findViewById(R.id.title);
        titleView.setOnLeftClickListener(new TitleBackListener(this));
        titleView.setOnRightClickListener(new TitleRightListener(this));

        if (editType == 1) {
            // Nicknames are capped at 10 characters on a single line.
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
            titleView.setTitle("修改昵称");

            input.setLines(1);
            input.setText(AccountManager.getInstance(this).getUser().nickname);
        } else if (editType == 2) {
            titleView.setTitle("修改个性签名");
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(60) });

            input.setText(AccountManager.getInstance(this).getUser().signature);
            input.setLines(4);
        } else if (editType == 3) {
            titleView.setTitle("修改年龄");
            // The two-character cap, together with the number input type, keeps typed ages within
            // 0 to 99.
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
            // An empty stored age or "0" both mean no age, so the field starts blank.
            if (TextUtils.isEmpty(AccountManager.getInstance(this).getUser().age)
                    || AccountManager.getInstance(this).getUser().age.equals("0"))
                input.setText("");
            else
                input.setText(AccountManager.getInstance(this).getUser().age);
            input.setLines(1);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // The cursor is placed after the prefilled text.
        input.setSelection(input.getEditableText().toString().length());
        input.postDelayed(new ShowKeyboardRunnable(this), 50);
    }
}
