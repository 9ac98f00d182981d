/*
 * Lets the user pick one of two sleep modes and returns the choice to the caller. onCreate reads
 * the current mode, defaulting to 1, and shows the matching icon; onClick sets mode 1 for the
 * night button or 2 for the day button, returns it under the extra key mode with RESULT_OK, and
 * finishes.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valbelix.xueba.R;

import java.util.HashMap;

/**
 * 早睡模式Activity
 */
public class SleepModeActivity extends BaseActivity {
    int mode;

	ImageView dayIcon;
	ImageView nightIcon;
	
	private void updateIcons() {
		// Mode 1 shows only the night icon and mode 2 only the day icon; any other value leaves
		// both as they were.
		if (mode == 1) {
			dayIcon.setVisibility(View.INVISIBLE);
			nightIcon.setVisibility(View.VISIBLE);
		} else if (mode == 2) {
			dayIcon.setVisibility(View.VISIBLE);
			nightIcon.setVisibility(View.INVISIBLE);
		}
	}

    public void onClick(View view) {
        HashMap<String, String> map = new HashMap<String, String>();
    	// A click from any other view keeps the current mode and still returns it with RESULT_OK.
    	switch (view.getId()) {
    	case R.id.sleep_mode_night:
    		map.put("mode", "剽悍");
    		mode = 1;
    		break;
    	case R.id.sleep_mode_day:
    		map.put("mode", "温和");
    		mode = 2;
    		break;
    	}
    	updateIcons();
        Intent intent = new Intent();
        intent.putExtra("mode", mode);
        setResult(RESULT_OK, intent);
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903059);

        mode = getIntent().getIntExtra("mode", 1);
        
        dayIcon = (ImageView) findViewById(R.id.mode_day_icon);
        nightIcon = (ImageView) findViewById(R.id.mode_night_icon);
        
        updateIcons();
    }
         
}
