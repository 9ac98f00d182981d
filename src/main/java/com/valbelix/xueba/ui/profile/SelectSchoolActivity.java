/*
 * Lets the user pick a school by drilling down through levels fetched from the server for the
 * user's city, while a search box filters the current level locally. Each load runs
 * SchoolLoadTask, which parses the response into Education items, stores the server's level in
 * educationType and hands the list to SchoolAdapter. The adapter keeps the full list in schools
 * and shows a filtered subset in items, refiltering when the text changes or a new list arrives.
 * Tapping an item either loads another level using that item's id, or, once educationType is 4,
 * returns the item to the caller as "extra_education".
 */
package com.valbelix.xueba.ui.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.Education;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 学校选择页面
 *
 */
public class SelectSchoolActivity extends BaseBrightnessActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {
	protected TitleView titleView;
	protected View rootView;
	protected EditText editText;
	protected ImageView deleteButton;
	protected ListView listView;
	protected SchoolAdapter adapter;
	protected SchoolLoadTask loadTask;
	protected ProgressDialog progressDialog;
	// 服务器返回的层级，为4时点击条目即返回结果
    protected int educationType = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_school);
		titleView = (TitleView) findViewById(R.id.title);
		rootView = findViewById(R.id.root);
		editText = (EditText) findViewById(R.id.edittext);
		listView = (ListView) findViewById(R.id.listview);
		deleteButton = (ImageView) findViewById(R.id.btn_delete);
		deleteButton.setOnClickListener(this);
		
		adapter = new SchoolAdapter(this);
		listView.setAdapter(adapter);
		editText.addTextChangedListener(this);
		listView.setOnItemClickListener(this);
		// The first load passes a null keyword, so the request carries only the city id and no
		// type.
		refresh(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position counts header views, so they are subtracted to get the adapter index.
		Education education = (Education) adapter.getItem(position-listView.getHeaderViewsCount());
		if(education != null){
			if(educationType == 4){
				Intent data = new Intent();
				data.putExtra("extra_education", education);
				setResult(RESULT_OK, data);
				finish();
			}else{
				// Below level 4 the tapped item's id is passed as the keyword of a new request;
				// refresh ignores the tap if a load is still running.
				refresh(education.id);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.btn_delete){
			editText.setText("");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// INVISIBLE rather than GONE keeps the button's layout space while it is hidden.
		if(s.toString().length() == 0){
			deleteButton.setVisibility(View.INVISIBLE);
		}else{
			deleteButton.setVisibility(View.VISIBLE);
		}
		// Jumps back to the top so the new, possibly shorter, filtered list starts in view.
		listView.setSelection(0);
		adapter.filter(s.toString().trim());
	}

    /**
     * Only one load runs at a time; calls made while a task is running are dropped, not queued.
     * The region comes from the signed-in user's cityId, and type stays null until a response has
     * set educationType.
     */
    private void refresh(String keyword) {
        if (loadTask == null || !loadTask.isRunning()) {
            String regionId = String.valueOf(AccountManager.getInstance(this).getUser().cityId);
            String type = educationType == 0 ? null : String.valueOf(educationType);
            loadTask = new SchoolLoadTask(this, regionId, type, keyword);
            loadTask.execute(new Void[0]);
        }
    }

	/**
	 * Cached row views, stored as the row's tag so recycled rows skip findViewById.
	 */
	public static class SchoolViewHolder {
		public TextView titleView;
		public View divider;
	}

    public class SchoolLoadTask extends BaseApiTask {
        final SelectSchoolActivity activity = SelectSchoolActivity.this;
        private String regionId;
        private String typeId;
        private String keyword;

        public SchoolLoadTask(Context context, String regionId, String typeId, String keyword) {
            super(context);
            this.regionId = regionId;
            this.typeId = typeId;
            this.keyword = keyword;
        }

        /**
         * Called from doInBackground. A null from parseResponse is treated as success: the list is
         * read from data.data, null array entries are skipped, and data.type becomes the new
         * educationType (0 if absent). Any exception, including a missing key, yields
         * ApiResult.of(1).
         */
        protected ApiResult requestSchools() {
            ApiResult result;
            try {
                UserApi userApi = new UserApi(context);
                JSONObject json = userApi.getSchools(regionId, typeId, keyword).execute();
                result = parseResponse(json);
                if (result == null) {
                    JSONObject data = json.getJSONObject("data");
                    JSONArray jSchools = data.getJSONArray("data");
                    int length = jSchools.length();
                    List<Education> temp = new ArrayList<Education>(length);
                    for (int i = 0; i < length; i++) {
                        JSONObject jItem = jSchools.optJSONObject(i);
                        if (jItem != null) {
                            temp.add(new Education(jItem));
                        }
                    }
                    educationType = data.optInt("type");
                    result = ApiResult.of(0, null, temp);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = ApiResult.of(1);
            }
            return result;
        }

        @Override
        protected Object doInBackground() {
            return requestSchools();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created once and reused by later loads of this activity.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(SelectSchoolActivity.this);
                progressDialog.setMessage(SelectSchoolActivity.this.getString(R.string.http_requesting));
            }
            DialogUtils.showDialog(progressDialog);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((ApiResult) result);
        }

        @Override
        protected void onResult(ApiResult result) {
            super.onResult(result);
            DialogUtils.dismissDialog(progressDialog);
            // Only type 0 changes the list; a failure leaves the previous level on screen with no
            // message.
            if (result != null) {
                if (result.type == 0) {
                    adapter.updateSchools((List<Education>) result.data);
                    // Posted so SchoolSpinnerResetTask runs on the UI thread after the current
                    // update has been handled.
                    listView.post(new SchoolSpinnerResetTask(this));
                } else if (result.type == 1) {}
            }
        }
    }

	public class SchoolAdapter extends BaseListAdapter {
		private int horizontalMargin;
		/**
		 * Full unfiltered list of the current level; items holds the visible subset built by
		 * filter.
		 */
		private List schools;

		public SchoolAdapter(Context context) {
			super(context, new ArrayList());
			this.horizontalMargin = context.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
		}
		
		public void updateSchools(List schools) {
			this.schools = schools;
			// This resolves to the inherited adapter refresh(List), not the activity's
			// refresh(String). The text in the search box is then applied as the filter.
			refresh(this.schools);
			filter(editText.getText().toString().trim());
            // rootView is shown only at level 4, the level at which a tap returns the choice.
            if (educationType == 4) {
                rootView.setVisibility(View.VISIBLE);
            } else {
                rootView.setVisibility(View.GONE);
            }
		}
		
		/**
		 * Rebuilds items from schools. A first character from a to z switches to pinyin matching,
		 * so "bj" keeps entries whose pinyin or pinyinInitials start with "bj". Anything else,
		 * including uppercase letters or Chinese, is matched against the start of name, and an
		 * empty word matches every entry. With schools null the list is simply emptied.
		 */
		public void filter(String word) {
			items.clear();
			if(schools == null){
				notifyDataSetChanged();
				return;
			}
			boolean isPinyin = false;
			if(word.length() > 0 && (word.charAt(0) >= 'a' && word.charAt(0) <= 'z')){
				isPinyin = true;
			}
			for(Object o : schools){
				Education tmp = (Education) o;
				if(isPinyin){
					if(tmp.pinyin.startsWith(word) || tmp.pinyinInitials.startsWith(word)){
						items.add(tmp);
					}
				}else{
					if(tmp.name.startsWith(word)){
						items.add(tmp);
					}
				}
			}
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SchoolViewHolder viewHolder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_education, null);
				viewHolder = new SchoolViewHolder();
				viewHolder.titleView = (TextView) convertView.findViewById(R.id.school);
				viewHolder.divider = convertView.findViewById(R.id.divide);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (SchoolViewHolder) convertView.getTag();
			}
			Education education = (Education) getItem(position);
			viewHolder.titleView.setText(education.name);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.divider.getLayoutParams();
			// Every row but the last insets its divider by the horizontal margin; the last row's
			// divider runs edge to edge. With 3 rows, positions 0 and 1 are inset and 2 is not.
			if(position < this.getCount() - 1){
				layoutParams.leftMargin = horizontalMargin;
				layoutParams.rightMargin = horizontalMargin;
			}else{
				layoutParams.leftMargin = 0;
				layoutParams.rightMargin = 0;
			}
			viewHolder.divider.setLayoutParams(layoutParams);
			return convertView;
		}
	}
}
