/*
 * Lets the user pick a grade from a list and returns it to the caller as the "extra_grade" result.
 * The fragment first shows the grade JSON cached in preferences under "grade_content", then starts
 * GradeLoader, which fetches the list through UserApi and writes new content back under the same
 * key. GradeAdapter renders each Grade's name, and a tap sets RESULT_OK with the chosen Grade and
 * finishes the activity.
 */
package com.valbelix.xueba.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.api.UserApi;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.Grade;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.ui.FragmentPullToRefreshListBase;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectGradeActivity extends BaseFragmentActivity {

	private TitleView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before setContentView so the layout is inflated with the chosen theme.
		setTheme(ThemeManager.getInstance(this).getThemeResId());

		setContentView(R.layout.activity_fragment_content);

		titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("选择年级");

		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = new FragmentGrade();
		fm.beginTransaction().replace(R.id.content, fragment).commit();
	}

	public static class FragmentGrade extends FragmentPullToRefreshListBase
			implements AdapterView.OnItemClickListener {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Pull and scroll handling are off; the list loads once, from onAdapterReady.
			scrollListenerEnabled = false;
			pullEnabled = false;
		}

		@Override
		protected void onAdapterReady() {
			super.onAdapterReady();
			listView.setOnItemClickListener(this);
			refresh();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Header rows shift list positions, so they are subtracted before indexing the
			// adapter.
			int realPosition = position - listView.getHeaderViewsCount();
			Grade grade = (Grade) adapter.getItem(realPosition);
			if (grade == null)
				return;

			Activity activity = getActivity();
			Intent i = new Intent();
			i.putExtra("extra_grade", grade);
			activity.setResult(Activity.RESULT_OK, i);
			activity.finish();
		}

		@Override
		protected BaseListAdapter createAdapter() {
			return new GradeAdapter(context);
		}

		@Override
		protected void refresh() {
			super.refresh();

			// The cached copy is shown at once, before any network result.
			String content = PreferenceHelper.getInstance(context).getString(
					"grade_content", null);
			showGrades(content);

			GradeLoader task = new GradeLoader(context);
			// The callback is handed the cached string along with the fragment.
			task.setCallback(new GradeLoadCallback(this, content));
			task.start(new Void[0]);
		}

		void showGrades(String contentString) {
			if (contentString == null) {
				return;
			}

			try {
				JSONArray gradeJsonArray = new JSONArray(contentString);

				List<Grade> grades = new ArrayList<Grade>(
						gradeJsonArray.length());
				JSONObject gradeJsonObject = null;
				// Entries that are not JSON objects are skipped, and the adapter's data is
				// replaced by the parsed list; a malformed string is logged and leaves the list
				// unchanged.
				for (int i = 0, size = gradeJsonArray.length(); i < size; i++) {
					gradeJsonObject = gradeJsonArray.optJSONObject(i);
					if (gradeJsonObject != null) {
						Grade grade = new Grade(gradeJsonObject);
						grades.add(grade);
					}
				}
				adapter.refresh(grades);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	private static class GradeLoader extends BaseApiTask {

		public GradeLoader(Context context) {
			super(context);
			setShowToast(false);
		}

		@Override
		protected Object runInBackground() {
			return loadGrades();
		}

		protected ApiResult loadGrades() {
			ApiResult result = null;
			try {
				UserApi api = new UserApi(context);
				JSONObject jsonObject = api.getGrades().asJsonObject();

				result = parseResponse(jsonObject);
				// Only when parseResponse returns null is the data field read and compared with
				// the cache.
				if (result == null) {
					String content = jsonObject.optString("data");
					String localContent = PreferenceHelper.getInstance(context)
							.getString("grade_content", null);

					// unchanged since the last fetch
					if (content != null && localContent != null
							&& content.equals(localContent)) {
						// Code 1 here means the fetched content matches the cache; the catch below
						// also yields code 1.
						result = ApiResult.of(1);
					} else {
						// Saved before returning so the next refresh shows the new list
						// immediately.
						PreferenceHelper.getInstance(context).putString("grade_content",
								content);
						result = ApiResult.of(0, null,
								content);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = ApiResult.of(1);
			}
			return result;
		}

	}
	
	private static class GradeAdapter extends BaseListAdapter {

		private int horizontalMargin;
		
		public GradeAdapter(Context context) {
			super(context, new ArrayList<Grade>());
			
			horizontalMargin = context.getResources()
					.getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			GradeViewHolder holder = null;
			if(view == null) {
				view = inflater.inflate(R.layout.item_education, null);
				holder = new GradeViewHolder();
				holder.schoolView = (TextView) view.findViewById(R.id.school);
				holder.dividerView = view.findViewById(R.id.divide);
				
				view.setTag(holder);
			} else {
				holder = (GradeViewHolder) view.getTag();
			}
			
			Grade grade = (Grade) getItem(position);
			
			holder.schoolView.setText(grade.name);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.dividerView
					.getLayoutParams();
			// Every row but the last insets its divider by the horizontal margin, while the last
			// spans full width; with 5 grades, rows 0 to 3 are inset and row 4 is not.
			if(position < getCount()-1) {
				layoutParams.leftMargin = horizontalMargin;
				layoutParams.rightMargin = horizontalMargin;
			} else {
				layoutParams.leftMargin = 0;
				layoutParams.rightMargin = 0;
			}
			
			return view;
		}
		
	}
	
	static class GradeViewHolder {
		public TextView schoolView;
		public View dividerView;
	}

}
