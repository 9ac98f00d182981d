/*
 * Lets the user pick an education level for the current user's profile from a fixed five-row list.
 * SchoolAdapter builds the rows with numeric string ids, and a tap passes the row's Education to
 * selectSchool. selectSchool either writes the id and name straight into userInfo or, for an id it
 * does not match, opens SelectSchoolActivity and waits in onActivityResult. Both paths save the
 * user locally, raise the user_update preference flag and close the screen. userInfo is loaded
 * once in onCreate and is shared by both save paths.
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

import com.valbelix.lib.util.Analytics;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.Education;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectEducationActivity extends BaseBrightnessActivity {
    protected ListView listView;
    protected SchoolAdapter schoolAdapter;
    /**
     * Loaded once in onCreate. selectSchool and onActivityResult both write uniId and school into
     * this object before saving it.
     */
    protected User userInfo;

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);

        setContentView(R.layout.activity_list);
        TitleView titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle(getString(R.string.title_education));

        listView = (ListView) findViewById(R.id.listview);
        schoolAdapter = new SchoolAdapter(this);
        listView.setAdapter(schoolAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Education option = schoolAdapter.getSchool(position);
                selectSchool(option);
            }
        });
        // selectSchool and onActivityResult write into userInfo, so without a current user the
        // screen closes instead of staying usable.
        userInfo = getCurrentUser();
        if (userInfo == null) {
            finish();
        }
    }

    final void selectSchool(Education option) {
        // option.id is parsed as an int, so every id must be a numeric string or Integer.valueOf
        // throws NumberFormatException. Of the five adapter rows, ids 100, 100000, 1000000 and
        // 10000000 match a case, and the first row's id "0" reaches default.
        switch (Integer.valueOf(option.id)) {
            // Each matched case saves the option itself. The user is stored locally before the
            // update flag is raised, and the school name is sent in the profile_select_school
            // analytics event. For example, tapping the last row stores uniId "100" with that
            // row's name and finishes.
            case 100:
                userInfo.uniId = option.id;
                userInfo.school = option.name;
                userInfo.saveLocally(this);
                PreferenceHelper.getInstance(this).putBoolean("user_update", true);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("school", option.name);
                Analytics.onEvent(this, "profile_select_school", map);
                finish();
                break;
            case 100000:
                userInfo.uniId = option.id;
                userInfo.school = option.name;
                userInfo.saveLocally(this);
                PreferenceHelper.getInstance(this).putBoolean("user_update", true);
                HashMap<String, String> map2 = new HashMap<String, String>();
                map2.put("school", option.name);
                Analytics.onEvent(this, "profile_select_school", map2);
                finish();
                break;
            case 1000000:
                userInfo.uniId = option.id;
                userInfo.school = option.name;
                userInfo.saveLocally(this);
                PreferenceHelper.getInstance(this).putBoolean("user_update", true);
                HashMap<String, String> map3 = new HashMap<String, String>();
                map3.put("school", option.name);
                Analytics.onEvent(this, "profile_select_school", map3);
                finish();
                break;
            case 10000000:
                userInfo.uniId = option.id;
                userInfo.school = option.name;
                userInfo.saveLocally(this);
                PreferenceHelper.getInstance(this).putBoolean("user_update", true);
                HashMap<String, String> map4 = new HashMap<String, String>();
                map4.put("school", option.name);
                Analytics.onEvent(this, "profile_select_school", map4);
                finish();
                break;
            default:
                // Request code 1 is the one onActivityResult checks. The chosen school is saved
                // there, not here.
                startActivityForResult(new Intent(this, SelectSchoolActivity.class), 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the picker being cancelled, leaves this screen open for
        // another choice.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The school screen returns its choice rather than saving it.
            Education education = data.getParcelableExtra("extra_education");
            // A RESULT_OK without an education extra still closes the screen but saves nothing.
            // Unlike the direct path, this path sends no analytics event.
            if (education != null) {
                userInfo.uniId = education.id;
                userInfo.school = education.name;
                userInfo.saveLocally(this);
                PreferenceHelper.getInstance(this).putBoolean("user_update", true);
            }
            finish();
        }
    }

    /**
     * Serves the fixed option list built in its constructor. List order is display order, so
     * position 0 is the row whose id sends the user to the school picker.
     */
    class SchoolAdapter extends BaseAdapter {

        public Context context;
        public LayoutInflater inflater;
        public List schools;

        public SchoolAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);

            schools = new ArrayList();
            Education opt = new Education();
            opt.id = "0";
            opt.name = "大学";
            schools.add(opt);

            opt = new Education();
            opt.id = String.valueOf(100000);
            opt.name = "高中";
            schools.add(opt);

            opt = new Education();
            opt.id = String.valueOf(1000000);
            opt.name = "初中";
            schools.add(opt);

            opt = new Education();
            opt.id = String.valueOf(10000000);
            opt.name = "小学";
            schools.add(opt);

            opt = new Education();
            opt.id = String.valueOf(100);
            opt.name = "其他";
            schools.add(opt);
        }

        @Override
        public int getCount() {
            return schools.size();
        }

        @Override
        public Object getItem(int i) {
            return getSchool(i);
        }

        public Education getSchool(int i) {
            return (Education) schools.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The list never changes, so positions double as row ids.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup vp) {
            TextView row = null;
            // Recycled rows keep their TextView in the view tag, so findViewById runs only when a
            // row is first inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.item_school, null);
                row = (TextView) view.findViewById(R.id.school);
                view.setTag(row);
            } else {
                row = (TextView) view.getTag();
            }

            row.setText(getSchool(i).name);

            return view;
        }

    }

}
