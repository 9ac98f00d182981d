/*
 * Shows system messages as the type "91" variant of FragmentMessageList, each row giving the
 * content text and a relative time. onCreate sets the type and asks UpdateDataService to refresh
 * the user's info; loading and paging are inherited. Tapping a row with a non-empty router string
 * passes that string to UrlRouter.
 */
package com.valbelix.xueba.ui.circle;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.MessageSys;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.theme.ThemeManager;
import com.valbelix.xueba.ui.user.UserDetailActivity;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.util.UrlRouter;

import java.util.ArrayList;

public class FragmentMessageSysList extends FragmentMessageList implements AdapterView.OnItemClickListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This type string selects which stored and loaded messages belong to this list.
		this.type = String.valueOf(91);
		UpdateDataService.startUserInfoRefresh(getActivity());
	}
	
	@Override
	protected void onAdapterReady() {
		super.onAdapterReady();
		listView.setOnItemClickListener(FragmentMessageSysList.this);
		applyTheme();
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		// The header offset is removed from the raw position; rows with no router do nothing when
		// tapped.
		MessageSys message = (MessageSys) adapter.getItem(position - listView.getHeaderViewsCount());
		if(message != null && !TextUtils.isEmpty(message.router)){
			UrlRouter.routeUrl(context, message.router, null);
		}
	}
	
	@Override
	protected BaseListAdapter createAdapter() {
		return new MessageSysAdapter(context);
	}
	
	private void applyTheme(){
		ThemeAttrBinder backgroundApplier = new ThemeAttrBinder((ViewGroup)contentView);
		backgroundApplier.bindBackground(R.id.root, R.attr.page_background_color);
		backgroundApplier.bindBackground(R.id.listview, R.attr.page_background_color);
		
		ThemeAttrBinder listApplier = new ThemeAttrBinder(listView);
		listApplier.bindBackground(R.id.list_divide, R.attr.dividing_line_color);
		listApplier.bindTextColor(R.id.item_message_user_name, R.attr.item_text_color);
		
		// Both binders are registered so the page background, row dividers and row text follow
		// theme changes.
		themeApplier = new ThemeManager.ThemeBuilder(FragmentMessageSysList.this)
			.add(listApplier)
			.add(backgroundApplier)
			.build();
	}
	
	/**
	 * Binds only the content and time, and both are rewritten on every bind, so recycled rows
	 * carry nothing over.
	 */
	static class MessageSysAdapter extends BaseListAdapter implements View.OnClickListener {
		public MessageSysAdapter(Context context) {
			super(context, new ArrayList<MessageSys>());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageSysViewHolder holder;
			if(convertView == null){
				holder = new MessageSysViewHolder();
				convertView = inflater.inflate(R.layout.item_message_sys, parent, false);
				holder.nameView = (TextView) convertView.findViewById(R.id.item_message_user_name);
				holder.timeView = (TextView) convertView.findViewById(R.id.item_message_add_time);
				convertView.setTag(holder);
			}else{
				holder = (MessageSysViewHolder) convertView.getTag();
			}
			
			final MessageSys message = (MessageSys) getItem(position);
			// The message content goes into the view whose id is the user-name view.
			holder.nameView.setText(message.content);
			holder.timeView.setText(TimeUtil.formatRelativeTime(message.addTime));
			return convertView;
		}
		
		/**
		 * Opens a user's detail page for a tagged icon or name view; untagged views are ignored.
		 */
		@Override
		public void onClick(View view) {
			Object object = view.getTag();
			if(object == null){
				return;
			}
			
			switch (view.getId()) {
			case R.id.item_message_user_icon:
			case R.id.item_message_user_name:
				UserDetailActivity.start(context, null, (User)object);
				break;
			}
		}
		
		static class MessageSysViewHolder {
			public TextView nameView;
			public TextView timeView;
		}
		
	}
	
}
