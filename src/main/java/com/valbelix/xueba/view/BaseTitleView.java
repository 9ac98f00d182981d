/*
 * A title bar that offers left and right image buttons, where the right button can instead open a
 * menu of icon-and-label items that slides up from the bottom. Callers add MenuItem2 entries with
 * addMenuItem, which makes the right button visible and gives its clicks to a BackClickListener.
 * toggleMenu builds the menu Dialog on first use and then switches between showing and dismissing
 * it. The MenuAdapter reads the shared menuItems list on each getCount and getView call. clearMenu
 * empties that list and discards the dialog, so the next toggle builds it again.
 */
package com.valbelix.xueba.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class BaseTitleView extends RelativeLayout {
	public BaseTitleView(Context context) {
		super(context);
	}
	
	public BaseTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ImageView leftButton;
	public ImageView rightButton;
	public void setOnLeftClickListener(View.OnClickListener listener) {
		if (leftButton != null)
			leftButton.setOnClickListener(listener);
	}
	
	/**
	 * Once any menu item exists, the right button belongs to the menu, so a plain click listener
	 * is ignored instead of replacing the menu handler.
	 */
	public void setOnRightClickListener(View.OnClickListener listener) {
		if (menuItems != null && menuItems.size() > 0)
			return;
		if (rightButton != null) 
			rightButton.setOnClickListener(listener);
	}

	private List menuItems = null;
	public void addMenuItem(MenuItem2 item) {
		if (menuItems == null) {
			menuItems = new ArrayList();
		}
		// Only the first item installs the menu click handler; later additions just extend the
		// list.
		if (menuItems.size() == 0 && rightButton != null)
			rightButton.setOnClickListener(new BackClickListener(this));
		menuItems.add(item);
		rightButton.setVisibility(View.VISIBLE);
	}
	
	public void clearMenu() {
		if (menuItems != null) {
			menuItems.clear();
		}
		if (menuDialog != null && menuDialog.isShowing()) {
			menuDialog.dismiss();
		}
		// With the dialog dropped, the next toggleMenu inflates a fresh one and reads the current
		// night-mode setting again.
		menuDialog = null;
	}
	
	public void toggleMenu() {
		// The dialog is built once and reused, so its colours follow the night-mode flag as it was
		// at build time until clearMenu discards the dialog.
		if (menuDialog == null) {
			menuDialog = new Dialog(getContext(), R.style.dialog);
			View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_menu, null);
			GridView gridView = (GridView) view.findViewById(R.id.gridview);
			Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
			MenuAdapter mAdapter;
			if(ThemeManager.getInstance(getContext()).isNightMode()){
				gridView.setBackgroundColor(getResources().getColor(R.color.item_bg_color_default_night));
				btnCancel.setBackgroundDrawable(getResources().getDrawable(R.color.item_list_bg_color_circle_night));
				btnCancel.setTextColor(getResources().getColor(R.color.item_txt_color_night));
			}else{
				gridView.setBackgroundColor(getResources().getColor(R.color.white));
				btnCancel.setBackgroundDrawable(getResources().getDrawable(R.color.ic_menu_btn));
				btnCancel.setTextColor(getResources().getColor(R.color.item_txt_color));
			}
			
			btnCancel.setOnClickListener(new BaseTitleDismissListener(this));
			mAdapter = new MenuAdapter(getContext(), ThemeManager.getInstance(getContext()).isNightMode());
			gridView.setAdapter(mAdapter);
			gridView.setOnItemClickListener(new BaseTitleItemClickListener(this,mAdapter));
			menuDialog.setContentView(view);
			menuDialog.setCanceledOnTouchOutside(true);
			Window window = menuDialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			window.setWindowAnimations(R.style.menu_dialog_animation);
			// A transparent window background plus a width equal to the screen width lets the
			// inflated layout span the bottom edge.
			window.setBackgroundDrawable(new ColorDrawable(0x00000000));
			WindowManager.LayoutParams wl = window.getAttributes();
			wl.width = ToastHelper.getScreenWidth(getContext());
			window.setAttributes(wl);
		}
		if (menuDialog != null) {
			if (menuDialog.isShowing())
				menuDialog.dismiss();
			else
				menuDialog.show();
		}
	}


	Dialog menuDialog;
	

	class MenuAdapter extends BaseAdapter {
		
		LayoutInflater inflater;
		Context context;
		
		boolean nightMode;

		@Override
		public Object getItem(int position) {
			return getMenuItem(position);
		}
		public MenuAdapter(Context context,boolean nightMode) {
			inflater = LayoutInflater.from(context);
			this.context=context;
			this.nightMode=nightMode;
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}
		
		public MenuItem2 getMenuItem(int position) {
			return (MenuItem2) menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
            return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItemHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_menu, null);
				holder = new MenuItemHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.item_action_icon);
				holder.text = (TextView) convertView.findViewById(R.id.item_action_text);
				convertView.setTag(holder);
			} else {
				holder = (MenuItemHolder) convertView.getTag();
			}
			MenuItem2 item = getMenuItem(position);
			// An iconRes of -1 means no icon and is mapped to 0, which clears the background
			// instead of passing -1 as a resource id.
			holder.icon.setBackgroundResource(item.iconRes == -1 ? 0 : item.iconRes);
			holder.icon.setVisibility(View.VISIBLE);
			if(nightMode){
				holder.text.setTextColor(context.getResources().getColor(R.color.item_txt_color_night));
			}else{
				holder.text.setTextColor(context.getResources().getColor(R.color.item_action_item_txt_color));
			}
			
			if (!TextUtils.isEmpty(item.label)) {
				holder.text.setText(item.label);
			}
			return convertView;
		}

	}
	
	/**
	 * Holds the child views of one grid cell and is stored as the cell's tag, so recycled cells
	 * skip findViewById.
	 */
	public class MenuItemHolder {
		ImageView icon;
		TextView text;
	}
	
	/**
	 * One menu entry; iconRes defaults to -1, which getView treats as no icon.
	 */
	public static class MenuItem2 {
		public int iconRes = -1;
		public String label;
		public View.OnClickListener listener;
	}
	
}
