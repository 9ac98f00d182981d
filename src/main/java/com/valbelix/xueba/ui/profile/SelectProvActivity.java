/*
 * Shows the provinces from AreaManager and, on a tap, opens SelectCityActivity for that province's
 * id. When the city screen returns RESULT_OK this screen finishes too, so the province and city
 * screens close together. Any other result leaves the list shown. ProvinceAdapter holds the list
 * and is released in onDestroy.
 */
package com.valbelix.xueba.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.data.AreaManager;
import com.valbelix.xueba.entity.Province;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.view.TitleView;

import java.util.List;

public class SelectProvActivity extends BaseBrightnessActivity {
    ListView listView;
    ProvinceAdapter provinceAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        TitleView titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle(getString(R.string.title_province));

        listView = (ListView) findViewById(R.id.listview);
        provinceAdapter = new ProvinceAdapter(this);
        listView.setAdapter(provinceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Position maps straight to the adapter list, which holds the provinces in the
                // order AreaManager returned them.
                Province province = provinceAdapter.getProvince(position);
                openCities(province.id);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // release empties and drops the adapter's list, so nothing may call into the adapter after
        // this point.
        provinceAdapter.release();
        provinceAdapter = null;
        listView = null;
    }

    final void openCities(String provId) {
        Intent intent = new Intent(this, SelectCityActivity.class);
        // The city screen receives the province through the prov_id extra. Request code 1 is the
        // one onActivityResult matches.
        intent.putExtra("prov_id", provId);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    class ProvinceAdapter extends BaseAdapter {
        public Context context;
        public LayoutInflater inflater;
        public List provinces;

        public ProvinceAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            provinces = AreaManager.getInstance(context).getProvinces();
        }

        /**
         * Clears the list object obtained from AreaManager and nulls every field. Afterwards
         * getCount, getProvince and getView would throw NullPointerException.
         */
        public void release() {
            provinces.clear();
            provinces = null;
            inflater = null;
            context = null;
        }

        @Override
        public int getCount() {
            return provinces.size();
        }

        @Override
        public Object getItem(int i) {
            return getProvince(i);
        }

        public Province getProvince(int i) {
            return (Province) provinces.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the row id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup vp) {
            // Reuses the item_school row layout. The tag holds its TextView, so recycled rows skip
            // findViewById.
            TextView row = null;
            if (view == null) {
                view = inflater.inflate(R.layout.item_school, null);
                row = (TextView) view.findViewById(R.id.school);
                view.setTag(row);
            } else {
                row = (TextView) view.getTag();
            }

            row.setText(getProvince(i).name);

            return view;
        }
    }
}
