/*
 * Lists the cities of one province, taken from the "prov_id" extra, and saves the tapped city as
 * the user's city. CitySelectListener handles the tap and ends in saveCity, which saves the user
 * locally, sets the "user_update" flag, reports an analytics event and finishes with RESULT_OK.
 */
package com.valbelix.xueba.ui.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.data.AreaManager;
import com.valbelix.xueba.entity.City;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.view.TitleView;

import java.util.HashMap;
import java.util.List;

/**
 * 选择城市信息的页面
 *
 */
public class SelectCityActivity extends BaseBrightnessActivity {
    protected CityAdapter cityAdapter;
    protected ListView listView;
    /**
     * The signed-in user; the activity finishes at once in onCreate when there is none.
     */
    protected User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        TitleView title = (TitleView) findViewById(R.id.title);
        title.setTitle(getString(R.string.title_city));

        listView = (ListView) this.findViewById(R.id.listview);

        // The province id chooses which cities AreaManager returns for the adapter.
        String provId = this.getIntent().getStringExtra("prov_id");
        cityAdapter = new CityAdapter(this, provId);
        listView.setAdapter(cityAdapter);
        listView.setOnItemClickListener(new CitySelectListener(this));

        user = getCurrentUser();
        if (user == null) {
            this.finish();
        }
    }

    /* package */final void saveCity(String city) {
        // The city is stored by id; the flag makes the profile screen start a background update
        // when it is destroyed.
        user.cityId = city;
        user.saveLocally(this);
        PreferenceHelper.getInstance(this).putBoolean("user_update", true);

        // The intent that started this screen is returned unchanged as the result, with RESULT_OK.
        setResult(RESULT_OK, getIntent());

        // 自定义事件统计
        HashMap<String, String> values = new HashMap<String, String>();
        // The analytics event records the city name, not its id.
        values.put("city", AreaManager.getInstance(this).getCityName(user.cityId));
        Analytics.onEvent(this,
                "profile_select_city", values);
        finish();
    }

    class CityAdapter extends BaseAdapter {
        public Context context;
        public LayoutInflater inflater;

        // 城市列表
        public List<City> cities;

        public CityAdapter(Context context, String provId) {
            super();
            this.context = context;
            inflater = LayoutInflater.from(context);

            // The list is loaded once here, and positions in getView and getCity index into it.
            cities = AreaManager.getInstance(context).getCities(provId);
        }

        @Override
        public int getCount() {
            return cities.size();
        }

        public City getCity(int position) {
            return cities.get(position);
        }

        @Override
        public Object getItem(int position) {
            return this.getCity(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView cityNameView;
            // The row's tag holds the TextView itself, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_school, null);
                cityNameView = (TextView) convertView.findViewById(R.id.school);
                convertView.setTag(cityNameView);
            } else {
                cityNameView = (TextView) convertView.getTag();
            }

            City city = getCity(position);
            cityNameView.setText(city.name);

            return convertView;
        }
    }
}
