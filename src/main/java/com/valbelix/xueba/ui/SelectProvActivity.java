/*
 * First step of a two-screen region choice. It lists provinces and, on a pick, opens
 * SelectCityActivity with the province id as request 1. When the city screen returns RESULT_OK,
 * this screen finishes too, so the user lands back on the screen that opened it. A cancel from the
 * city screen leaves the province list open.
 */
package com.valbelix.xueba.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.view.TitleView;

public class SelectProvActivity extends BaseActivity {
	ListView provList;
	ProvinceListAdapter provAdapter;
	
	static void selectProvince(SelectProvActivity activity, String provinceId) {
		Intent intent = new Intent(activity, SelectCityActivity.class);
		intent.putExtra("prov_id", provinceId);
		activity.startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Any other request code or result, such as the back key on the city screen, keeps this
		// list showing.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			finish();
		} 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regionlist);
		TitleView titleView = (TitleView) findViewById(R.id.title_view);
		titleView.setTitle(getString(R.string.selectprov));
		
		provList = (ListView) findViewById(R.id.region_list);
		provAdapter = new ProvinceListAdapter(this, this);
		provList.setAdapter(provAdapter);
		
		provList.setOnItemClickListener(new ProvinceItemClickListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter is released and the fields cleared when the activity is destroyed, so
		// neither is held past this point.
		provAdapter.release();
		provAdapter = null;
		provList = null;
	}
}
