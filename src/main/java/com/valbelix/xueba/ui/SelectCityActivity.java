/*
 * Lists the cities of the province whose code arrives in the prov_id extra. When
 * CityItemClickListener reports a pick, selectCity stores the city code in the session profile,
 * marks the profile for a server update, reports OK to the caller and closes.
 */
package com.valbelix.xueba.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.SessionConfig;
import com.valbelix.xueba.db.RegionRepository;
import com.valbelix.xueba.view.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class SelectCityActivity extends BaseActivity {
	ListView cityList;
	CityListAdapter cityAdapter;
	
	/**
	 * The code is saved and user_update is set before finishing, so ProfileActivity.onDestroy
	 * later sees the flag. RESULT_OK makes SelectProvActivity close as well. The analytics event
	 * carries the city name, looked up from the code that was just stored.
	 */
	static void selectCity(SelectCityActivity activity, String cityCode) {
		SessionConfig.sharePlatform.cityCode = cityCode;
		SessionConfig.sharePlatform.save(activity);
		PreferenceHelper.getInstance(activity).putBoolean("user_update", true);
		activity.setResult(RESULT_OK, activity.getIntent());
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("city", RegionRepository.getInstance(activity).cityName(SessionConfig.sharePlatform.cityCode));
		MobclickAgent.onEvent(activity, "profile_select_city", map);
		activity.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regionlist);
		TitleView titleView = (TitleView) findViewById(R.id.title_view);
		titleView.setTitle(getString(R.string.selectcity));
		
		cityList = (ListView) findViewById(R.id.region_list);
		
		String pcode = getIntent().getStringExtra("prov_id");
		
		cityAdapter = new CityListAdapter(this, this, pcode);
		cityList.setAdapter(cityAdapter);
		
		cityList.setOnItemClickListener(new CityItemClickListener(this));
	}
}
