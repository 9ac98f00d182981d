/*
 * Lets the user pick friends to mention. It starts from the list passed as "selected", keeps the
 * choice in an insertion-ordered set, shows it in a grid and hosts FragmentFollower in mode 5. The
 * confirm button returns the set as "selected" with result code 20, the code ReplyActivity's
 * onActivityResult checks.
 */
package com.valbelix.xueba.ui.circle;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.SelectedUsersAdapter;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.ui.user.FragmentFollower;
import com.valbelix.xueba.view.TitleView;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class SelectAiteFriendActivity extends BaseFragmentActivity implements View.OnClickListener {

	private TitleView titleView;
	private GridView gridView;
	private Button confirmButton;
	
	private SelectedUsersAdapter selectedAdapter;
	
	/**
	 * Public and mutable; after changing it, call refreshSelected so the grid and the count
	 * follow. Insertion order is kept and duplicate users are dropped.
	 */
	public LinkedHashSet<User> selectedSet = new LinkedHashSet<User>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(ThemeManager.getInstance(this).getThemeResId());
		setContentView(R.layout.activity_select_aite);
		
		ArrayList<User> tempSelected = (ArrayList<User>) getIntent().getSerializableExtra("selected");
		if (tempSelected != null) {
			// Copying into the set removes duplicates while keeping the incoming order.
			selectedSet = new LinkedHashSet<User>(tempSelected);
		}

		titleView = (TitleView) findViewById(R.id.title);
		gridView = (GridView) findViewById(R.id.gv_aite_selected);
		confirmButton = (Button) findViewById(R.id.bt_aite_selected);
		
		titleView.setTitle("选择好友");
		
		// The adapter gets its own list, so later set changes appear only after refreshSelected.
		selectedAdapter = new SelectedUsersAdapter(this, new ArrayList<User>(selectedSet));
		gridView.setAdapter(selectedAdapter);
		gridView.setSelector(new ColorDrawable(0x0));
		confirmButton.setOnClickListener(this);
		updateConfirmButton();
		
		FragmentManager fm = getSupportFragmentManager();
		Bundle args = new Bundle();
		args.putInt("mode", 5);
		FragmentFollower fragmentFollower = new FragmentFollower();
		fragmentFollower.setArguments(args);
		fm.beginTransaction().replace(R.id.content, fragmentFollower).commit();
		applyTheme();
	}

	/**
	 * Three selected users give "完成(3)"; an empty set gives plain "完成".
	 */
	public void updateConfirmButton() {
		if (selectedSet != null) {
			if (selectedSet.size() > 0) {
				confirmButton.setText("完成(" + selectedSet.size() + ")");
			} else {
				confirmButton.setText("完成");
			}
		}
	}

	public void refreshSelected() {
		updateConfirmButton();
		selectedAdapter.refresh(new ArrayList<User>(selectedSet));
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.bt_aite_selected:
			Intent data = new Intent();
			data.putParcelableArrayListExtra("selected", new ArrayList<User>(selectedSet));
			setResult(20, data);
			finish();
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void applyTheme() {
		themeApplier = new ThemeBuilder(this).backgroundColor(R.id.title, R.attr.title_background_color)
				.backgroundColor(R.id.rl_bottom_bg, R.attr.item_background_drawable)
				.backgroundColor(R.id.v_divide1, R.attr.dividing_line_color)
				.build();
	}
	

}
