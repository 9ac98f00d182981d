/*
 * Lets the user choose a photo tag, either by tapping a suggestion or by typing a name and
 * pressing OK. Both paths return RESULT_OK with a Tag under extra_tag and close with a slide-down
 * animation. The search box drives TagSearchTask: each text change cancels a running search and
 * starts a new one with the trimmed text. onCreate starts the first search with the tag_name
 * extra, or with null. On success the task refills TagAdapter, and the suggestions header and
 * divider are shown only when the list is non-empty.
 */
package com.valbelix.xueba.ui.photo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.api.PhotoApi;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.photo.Tag;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseBrightnessActivity;
import com.valbelix.xueba.ui.profile.SelectSchoolActivity;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectTagActivity extends BaseBrightnessActivity implements
		TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {
	private TitleView titleView;
	private EditText searchEdit;
	private TextView okButton;
	private ImageView deleteButton;
	private ListView listView;
	private TextView recommendText;
	private View divider;
	private TagAdapter adapter;
	/**
	 * Holds the latest search so that the next call to searchTags can cancel it.
	 */
	private BaseApiTask searchTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_friend_add);

		titleView = (TitleView) findViewById(R.id.title);
		searchEdit = (EditText) findViewById(R.id.edittext);
		listView = (ListView) findViewById(R.id.listview);
		recommendText = (TextView) findViewById(R.id.item_circle_recommend);
		divider = findViewById(R.id.divide);
		listView.setOnItemClickListener(this);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		okButton = (TextView) findViewById(R.id.btn_ok);
		deleteButton = (ImageView) findViewById(R.id.btn_delete);
		deleteButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

		titleView.setTitle(R.string.title_photo_tag);
		searchEdit.setHint(R.string.photo_select_tag_hint);
		okButton.setText(R.string.btn_ok);

		adapter = new TagAdapter(this);
		listView.setAdapter(adapter);

		String tag_name = getIntent().getStringExtra("tag_name");
		if (!TextUtils.isEmpty(tag_name)) {
			// The text is filled in before the watcher is registered, so this setText does not
			// fire afterTextChanged and start a second search.
			searchEdit.setText(tag_name);
			searchTags(tag_name);
		} else {
			searchTags(null);
		}
		searchEdit.addTextChangedListener(this);
		initTitleBar();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_delete:
			// Clearing the text fires afterTextChanged, which hides this button and searches with
			// an empty keyword.
			searchEdit.setText("");
			break;
		case R.id.btn_ok:
			selectTag();
			break;
		default:
			break;
		}
	}

	public void selectTag() {
		// Trimming makes input of only spaces count as empty, which triggers the toast.
		String tagName = searchEdit.getText().toString().trim();
		if (TextUtils.isEmpty(tagName)) {
			ToastHelper.show(this, "标签不能为空");
			return;
		}
		// A typed tag carries only its name; a tag picked from the list arrives as the full parsed
		// object.
		Tag tag = new Tag();
		tag.name = tagName;
		Intent intent = new Intent();
		intent.putExtra("extra_tag", tag);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		// ListView positions include header rows, so they are subtracted to get the adapter index.
		Tag tag = (Tag) adapter.getItem(position
				- listView.getHeaderViewsCount());
		if (tag != null) {
			Intent intent = new Intent();
			intent.putExtra("extra_tag", tag);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so that every close, including both selection paths, slides
		// this screen out to the bottom.
		overridePendingTransition(R.anim.activity_stay,
				R.anim.activity_out_to_bottom);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Uses the untrimmed length, so text of only spaces still shows the delete button.
		if (s.toString().length() == 0) {
			deleteButton.setVisibility(View.INVISIBLE);
		} else {
			deleteButton.setVisibility(View.VISIBLE);
		}
		// Every edit starts a new search with the trimmed text.
		searchTags(searchEdit.getText().toString().trim());
	}

	public void searchTags(String tagName) {
		// drop the previous search before starting a new one
		if (searchTask != null && searchTask.isRunning()) {
			searchTask.cancel(true);
		}
		searchTask = new TagSearchTask(this, tagName);
		// The task takes no parameters; the keyword travels in its constructor.
		searchTask.execute(new Void[0]);
	}

	public class TagSearchTask extends BaseApiTask {
		private String keyword;

		public TagSearchTask(Context context, String keyword) {
			super(context);
			this.keyword = keyword;
		}

		protected ApiResult loadTags() {
			// Cancellation is checked before and after each slow step (network call, JSON parse),
			// and each check returns type 8; onResult updates the list only for type 0.
			if (isCancelled()) {
				return ApiResult.of(8);
			}
			PhotoApi photoApi = new PhotoApi(context);
			try {
				HttpResponse http = photoApi.getTags(keyword);
				if (isCancelled()) {
					return ApiResult.of(8);
				}
				JSONObject json = http.toJSONObject();
				if (isCancelled()) {
					return ApiResult.of(8);
				}
				// A non-null value from parseResponse makes the task return type 1 without reading
				// any data.
				if (parseResponse(json) != null) {
					return ApiResult.of(1);
				}
				JSONArray array = json.getJSONObject("data").getJSONArray(
						"tags");
				int length = array.length();
				List<Tag> tags = new ArrayList<Tag>(length);
				// Builds one Tag per array element; an empty array yields an empty list, which
				// hides the header.
				for (int i = 0; i < length; i++) {
					JSONObject object = array.getJSONObject(i);
					Tag tag = new Tag(object);
					tags.add(tag);
				}
				// Type 0 carries the tag list as its data, which onResult casts back to List<Tag>.
				return ApiResult.of(0, null, tags);
			} catch (Exception e) {
				e.printStackTrace();
				return ApiResult.of(1);
			}
		}

		@Override
		protected Object doInBackground() {
			return loadTags();
		}

		@Override
		protected void onPostExecute(Object result) {
			onResult((ApiResult) result);
		}

		@Override
		protected void onResult(ApiResult result) {
			super.onResult(result);
			// The cancelled check keeps an older search that finishes late from overwriting the
			// results of a newer one.
			if(isCancelled()) {
				return;
			}
			if (result.type == 0) {
				adapter.refresh((List<Tag>) result.data);
				if(adapter.getCount() > 0) {
					recommendText.setVisibility(View.VISIBLE);
					divider.setVisibility(View.VISIBLE);
				} else {
					recommendText.setVisibility(View.INVISIBLE);
					divider.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence sequence, int start, int before,
			int count) {
	}

	@Override
	public void onTextChanged(CharSequence sequence, int start, int before,
			int count) {
	}

	class TagAdapter extends BaseListAdapter {
		private int horizontalMargin;

		public TagAdapter(Context context) {
			super(context, new ArrayList<Tag>());
			// The margin is read once here and reused for every row.
			horizontalMargin = context.getResources().getDimensionPixelOffset(
					R.dimen.activity_horizontal_margin);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses SelectSchoolActivity's holder type, since item_education provides the same
			// title and divider views.
			SelectSchoolActivity.SchoolViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_education, null);
				holder = new SelectSchoolActivity.SchoolViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.school);
				holder.divider = convertView.findViewById(R.id.divide);
				convertView.setTag(holder);
			} else {
				holder = (SelectSchoolActivity.SchoolViewHolder) convertView.getTag();
			}

			Tag tag = (Tag) getItem(position);
			holder.titleView.setText(tag.name);
			// The cast requires the divider's parent in item_education to be a LinearLayout.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.divider
					.getLayoutParams();
			// the last row's divider spans the full width
			if (position < getCount() - 1) {
				// With 5 rows, positions 0 to 3 get an inset divider and position 4 gets a
				// full-width one.
				layoutParams.leftMargin = horizontalMargin;
				layoutParams.rightMargin = horizontalMargin;
			} else {
				layoutParams.leftMargin = 0;
				layoutParams.rightMargin = 0;
			}
			// Both branches set both margins because a recycled row may still carry the other
			// case's margins.
			holder.divider.setLayoutParams(layoutParams);
			return convertView;
		}

	}

	private void initTitleBar() {
		// The builder has no bindings, so this screen sets no theme colours of its own.
		themeApplier = new ThemeBuilder(this).build();
	}
}
