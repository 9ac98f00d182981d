/*
 * Saves the city tapped in SelectCityActivity's list as the user's city, by looking the row
 * position up in the activity's cityAdapter.
 */
package com.valbelix.xueba.ui.profile;

import android.view.View;
import android.widget.AdapterView;

import com.valbelix.xueba.entity.City;

/**
 * Saves the tapped city as the user's city.
 */
class CitySelectListener implements AdapterView.OnItemClickListener {
	final SelectCityActivity activity;

	CitySelectListener(SelectCityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Assumes list positions match cityAdapter indexes.
		City city = activity.cityAdapter.getCity(position);
		activity.saveCity(city.id);
	}
}
