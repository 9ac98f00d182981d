/*
 * Lets the user choose between two alarm modes, rude (1) and gentle (2), for either a sleep or a
 * get-up alarm. onCreate reads the current mode and the alarm type from the launching intent,
 * labels the options and title for that type, and marks the current mode with a flag image. A
 * click on either option row stores the mode and returns it under extra_alarm_mode with RESULT_OK,
 * then finishes. The caller reads the choice from its result intent.
 */
package com.valbelix.xueba.ui.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.view.TitleView;

public class AlarmModeActivity extends BaseBrightnessActivity {

    /**
     * Current mode, 1 or 2, taken from extra_alarm_mode and defaulting to 1 (rude) when the extra
     * is absent.
     */
    private int alarmMode;
    private int alarmType;
    protected TextView rudeOption;
    protected TextView gentleOption;
    protected ImageView gentleFlag;
    protected ImageView rudeFlag;
    protected TitleView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme runs before setContentView so that the inflated layout picks up the themed
        // attributes.
        setTheme(ThemeManager.getInstance(this).getThemeResId());
        setContentView(R.layout.activity_alarm_mode);

        alarmMode = getIntent().getIntExtra("extra_alarm_mode", 1);
        gentleFlag = (ImageView) findViewById(R.id.img_flag_gentle);
        rudeFlag = (ImageView) findViewById(R.id.img_flag_rude);
        rudeOption = (TextView) findViewById(R.id.alarm_option_alarm_mode_rude);
        gentleOption = (TextView) findViewById(R.id.alarm_option_alarm_mode_gentle);
        titleView = (TitleView) findViewById(R.id.title);

        // Type 1, which is also the default when the extra is missing, selects the sleep labels;
        // every other value selects the get-up labels.
        alarmType = getIntent().getIntExtra("extra_alarm_type", 1);
        if (alarmType == 1) {
            rudeOption.setText(R.string.mode_sleep_rude_detail);
            gentleOption.setText(R.string.mode_sleep_gentle_detail);
            titleView.setTitle(R.string.title_sleep_mode);
        } else {
            rudeOption.setText(R.string.mode_getup_rude_detail);
            gentleOption.setText(R.string.mode_getup_gentle_detail);
            titleView.setTitle(R.string.title_getup_mode);
        }

        // A mode other than 1 or 2 from the intent changes neither flag, so both keep their layout
        // visibility.
        updateFlags();
        applyTheme();
    }

    public void onClick(View v) {
        // An id other than the two rows leaves alarmMode unchanged, but that mode is still
        // returned and the screen still finishes.
        switch (v.getId()) {
            case R.id.linear_mode_rude:
                alarmMode = 1;
                break;
            case R.id.linear_mode_gentle:
                alarmMode = 2;
                break;
        }
        updateFlags();
        Intent data = new Intent();
        data.putExtra("extra_alarm_mode", alarmMode);
        setResult(RESULT_OK, data);
        finish();
    }

    // Mode 1 is rude, mode 2 is gentle
    private void updateFlags() {
        // Shows exactly one flag for modes 1 and 2; any other value leaves both flags untouched.
        if (alarmMode == 1) {
            gentleFlag.setVisibility(View.INVISIBLE);
            rudeFlag.setVisibility(View.VISIBLE);
        } else if (alarmMode == 2) {
            gentleFlag.setVisibility(View.VISIBLE);
            rudeFlag.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps each view id to a theme attribute for page and title backgrounds, option row
     * backgrounds, divider and text colors, and stores the built applier in the inherited
     * themeApplier field.
     */
    private void applyTheme() {
        themeApplier = new ThemeBuilder(this)
                .backgroundColor(R.id.root, R.attr.page_background_color)
                .backgroundColor(R.id.title, R.attr.title_background_color)

                .itemBackground(R.id.linear_mode_rude, R.attr.item_list_bg_color)
                .itemBackground(R.id.linear_mode_gentle, R.attr.item_list_bg_color)

                .backgroundColor(R.id.divide, R.attr.dividing_line_color)

                .textColor(R.id.tv1, R.attr.item_text_color)
                .textColor(R.id.tv2, R.attr.item_text_color)

                .build();
    }

}
