/*
 * Lists schools with a search box that filters the list as the user types. The activity is its own
 * TextWatcher, and only afterTextChanged does any work. A picked row goes through
 * SchoolItemClickListener to selectSchool, which saves the school code to the session profile and
 * sets user_update so ProfileActivity syncs on destroy. It then logs the school name and closes.
 */
package com.valbelix.xueba.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.SessionConfig;
import com.valbelix.xueba.db.RegionRepository;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class SelectSchoolActivity extends BaseActivity implements TextWatcher {
	EditText searchInput;
	ListView schoolList;
	SchoolListAdapter schoolAdapter;
	
	/**
	 * No result is set, so a caller would get RESULT_CANCELED. ProfileActivity opens this screen
	 * with startActivity and rereads the session in onResume, so it does not rely on a result.
	 */
	static void selectSchool(SelectSchoolActivity activity, String schoolCode) {
		SessionConfig.sharePlatform.schoolCode = schoolCode;
		SessionConfig.sharePlatform.save(activity);
		PreferenceHelper.getInstance(activity).putBoolean("user_update", true);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("school", RegionRepository.getInstance(activity).schoolName(SessionConfig.sharePlatform.schoolCode));
		MobclickAgent.onEvent(activity, "profile_select_school", map);
		activity.finish();
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Reads the whole current text from the field instead of using s; clearing the field
		// passes an empty string to the adapter's filter.
		schoolAdapter.filter(searchInput.getEditableText().toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regionlist_search);
		
		schoolList = (ListView) findViewById(R.id.region_list);
		schoolAdapter = new SchoolListAdapter(this, this);
		schoolList.setAdapter(schoolAdapter);
		
		searchInput = (EditText) findViewById(R.id.input_search);
		searchInput.addTextChangedListener(this);
		
		schoolList.setOnItemClickListener(new SchoolItemClickListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter is released and the references dropped once the activity is destroyed.
		schoolAdapter.release();
		schoolAdapter = null;
		schoolList = null;
		searchInput = null;
	}
	
}
