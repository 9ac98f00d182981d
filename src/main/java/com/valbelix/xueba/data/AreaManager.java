package com.valbelix.xueba.data;

import android.content.Context;

import com.valbelix.xueba.entity.City;
import com.valbelix.xueba.entity.Province;
import com.valbelix.xueba.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provinces and their cities for the location pickers, read once from the bundled asset
 * text/region: a JSON array of {id, name, cities:[{id, name}]}.
 */
public class AreaManager {
	private static AreaManager instance;

	private final List<Province> provinces = new ArrayList<Province>();
	private final Map<String, List<City>> citiesByProvince = new HashMap<String, List<City>>();
	private final Map<String, String> cityNames = new HashMap<String, String>();

	public static synchronized AreaManager getInstance(Context context) {
		if (instance == null) {
			instance = new AreaManager(context.getApplicationContext());
		}
		return instance;
	}

	private AreaManager(Context context) {
		try {
			JSONArray jProvinces = new JSONArray(AppUtils.readAssetText(context, "text/region"));
			for (int i = 0; i < jProvinces.length(); i++) {
				JSONObject jProvince = jProvinces.getJSONObject(i);
				Province province = new Province();
				province.id = jProvince.getString("id");
				province.name = jProvince.getString("name");
				provinces.add(province);

				List<City> cities = new ArrayList<City>();
				JSONArray jCities = jProvince.getJSONArray("cities");
				for (int j = 0; j < jCities.length(); j++) {
					JSONObject jCity = jCities.getJSONObject(j);
					City city = new City();
					city.id = jCity.getString("id");
					city.name = jCity.getString("name");
					cities.add(city);
					cityNames.put(city.id, city.name);
				}
				citiesByProvince.put(province.id, cities);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new list on each call, since the province screen clears the one it holds when it closes.
	 */
	public List getProvinces() {
		return new ArrayList<Province>(provinces);
	}

	/**
	 * The cities of one province, in a new list; empty for an unknown province.
	 */
	public List<City> getCities(String provId) {
		List<City> cities = citiesByProvince.get(provId);
		return cities == null ? new ArrayList<City>() : new ArrayList<City>(cities);
	}

	/**
	 * The name of a city code, or "" when the code is unset or unknown.
	 */
	public String getCityName(String cityId) {
		String name = cityId == null ? null : cityNames.get(cityId);
		return name == null ? "" : name;
	}
}
