/*
 * Settings screen for five kinds of custom hints. Each kind has a row showing whether custom hints
 * exist and a switch stored as a boolean preference. Tapping a row opens HintListActivity with a
 * type from 0 to 4. When that screen returns, the matching text is reloaded from HintUtils and all
 * switches are re-read, because saving a hint in the list turns its preference on. The switch
 * listeners write each change straight to PreferenceHelper, under the same keys
 * HintListActivity.saveHint sets.
 */
package com.valbelix.xueba.ui.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.util.HintUtils;
import com.valbelix.xueba.view.SwitchButton;

import java.util.List;

public class HintCustomActivity extends BaseBrightnessActivity {
    private TextView sleepText;
    private TextView getupText;
    private TextView studyText;
    private TextView successText;
    private TextView failedText;
    private SwitchButton sleepSwitch;
    private SwitchButton getupSwitch;
    private SwitchButton studySwitch;
    private SwitchButton successSwitch;
    private SwitchButton failedSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hint_custom);
        sleepText = (TextView) findViewById(R.id.item_custom_sleep_text);
        getupText = (TextView) findViewById(R.id.item_custom_getup_text);
        studyText = (TextView) findViewById(R.id.item_custom_study_text);
        successText = (TextView) findViewById(R.id.item_custom_success_text);
        failedText = (TextView) findViewById(R.id.item_custom_failed_text);
        sleepSwitch = (SwitchButton) findViewById(R.id.item_custom_sleep_switch);
        getupSwitch = (SwitchButton) findViewById(R.id.item_custom_getup_switch);
        studySwitch = (SwitchButton) findViewById(R.id.item_custom_study_switch);
        successSwitch = (SwitchButton) findViewById(R.id.item_custom_success_switch);
        failedSwitch = (SwitchButton) findViewById(R.id.item_custom_failed_switch);
        // Switches are set from preferences before their listeners are attached, so this initial
        // setChecked never writes anything back.
        refreshSwitches();
        refreshAllTexts();
        // Each listener persists only its own key, and the stored value is what refreshSwitches
        // reads later.
        sleepSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton button, boolean isChecked) {
                PreferenceHelper.getInstance(HintCustomActivity.this).putBoolean("boolean_custom_sleep",
                        isChecked);
            }
        });
        getupSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton button, boolean isChecked) {
                PreferenceHelper.getInstance(HintCustomActivity.this).putBoolean("boolean_custom_getup",
                        isChecked);

            }
        });
        studySwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton button, boolean isChecked) {
                PreferenceHelper.getInstance(HintCustomActivity.this).putBoolean("boolean_custom_study",
                        isChecked);

            }
        });
        successSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton button, boolean isChecked) {
                PreferenceHelper.getInstance(HintCustomActivity.this).putBoolean("boolean_custom_success",
                        isChecked);
            }
        });
        failedSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton button, boolean isChecked) {
                PreferenceHelper.getInstance(HintCustomActivity.this).putBoolean("boolean_custom_failed",
                        isChecked);
            }
        });
    }

    /**
     * Maps each row id to a hint type and a request code one higher than the type: type 0 uses
     * request 1 and type 4 uses request 5. onActivityResult relies on that pairing to pick which
     * text to update. Unknown ids start nothing.
     */
    public void onClick(View v) {
        Intent intent = new Intent(this, HintListActivity.class);
        switch (v.getId()) {
            case R.id.item_custom_sleep:
                intent.putExtra("extra_custom_hint", 0);
                startActivityForResult(intent, 1);
                break;
            case R.id.item_custom_getup:
                intent.putExtra("extra_custom_hint", 1);
                startActivityForResult(intent, 2);
                break;
            case R.id.item_custom_study:
                intent.putExtra("extra_custom_hint", 2);
                startActivityForResult(intent, 3);
                break;
            case R.id.item_custom_success:
                intent.putExtra("extra_custom_hint", 3);
                startActivityForResult(intent, 4);
                break;
            case R.id.item_custom_failed:
                intent.putExtra("extra_custom_hint", 4);
                startActivityForResult(intent, 5);
                break;
            default:
                break;
        }
    }

    /**
     * Runs for any result code, because HintListActivity writes hints through HintUtils itself
     * rather than returning them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                updateSleepText();
                break;
            case 2:
                updateGetupText();
                break;
            case 3:
                updateStudyText();
                break;
            case 4:
                updateSuccessText();
                break;
            case 5:
                updateFailedText();
                break;
            default:
                break;
        }
        // Runs after every request, since saveHint in the list screen may have switched one of
        // these preferences on while it was open.
        refreshSwitches();
    }

    /**
     * 刷新开关
     */
    public void refreshSwitches() {
        // A key that was never written reads as false, so before any choice is stored every switch
        // shows off.
        boolean isSleepOpen = PreferenceHelper.getInstance(this).getBoolean("boolean_custom_sleep",
                false);
        boolean isGetupOpen = PreferenceHelper.getInstance(this).getBoolean("boolean_custom_getup",
                false);
        boolean isStudyOpen = PreferenceHelper.getInstance(this).getBoolean("boolean_custom_study",
                false);
        boolean isSuccessOpen = PreferenceHelper.getInstance(this).getBoolean("boolean_custom_success",
                false);
        boolean isFailedOpen = PreferenceHelper.getInstance(this).getBoolean("boolean_custom_failed",
                false);
        sleepSwitch.setChecked(isSleepOpen);
        getupSwitch.setChecked(isGetupOpen);
        studySwitch.setChecked(isStudyOpen);
        successSwitch.setChecked(isSuccessOpen);
        failedSwitch.setChecked(isFailedOpen);
    }

    /**
     * 更新睡觉文字
     */
    public void updateSleepText() {
        // Any hint returned for type 0 counts as set, and an empty list shows the not-set string.
        // The other four update methods apply the same rule to types 1 to 4, each writing only its
        // own TextView.
        List hints = HintUtils.loadCustomHints(this, 0);
        if (hints.size() > 0) {
            sleepText.setText(R.string.text_custom_set_yes);
        } else {
            sleepText.setText(R.string.text_custom_set_no);
        }
    }

    /**
     * 更新起床文字
     */
    public void updateGetupText() {
        List hints = HintUtils.loadCustomHints(this, 1);
        if (hints.size() > 0) {
            getupText.setText(R.string.text_custom_set_yes);
        } else {
            getupText.setText(R.string.text_custom_set_no);
        }
    }

    /**
     * 更新学习文字
     */
    public void updateStudyText() {
        List hints = HintUtils.loadCustomHints(this, 2);
        if (hints.size() > 0) {
            studyText.setText(R.string.text_custom_set_yes);
        } else {
            studyText.setText(R.string.text_custom_set_no);
        }
    }

    /**
     * 更新成功文字
     */
    public void updateSuccessText() {
        List hints = HintUtils.loadCustomHints(this, 3);
        if (hints.size() > 0) {
            successText.setText(R.string.text_custom_set_yes);
        } else {
            successText.setText(R.string.text_custom_set_no);
        }
    }

    /**
     * 更新失败文字
     */
    public void updateFailedText() {
        List hints = HintUtils.loadCustomHints(this, 4);
        if (hints.size() > 0) {
            failedText.setText(R.string.text_custom_set_yes);
        } else {
            failedText.setText(R.string.text_custom_set_no);
        }
    }

    /**
     * 刷新所有文字
     */
    public void refreshAllTexts() {
        // Called once from onCreate to fill every row. After returning from the list, only the one
        // affected text is updated.
        updateSleepText();
        updateGetupText();
        updateStudyText();
        updateSuccessText();
        updateFailedText();
    }
}
