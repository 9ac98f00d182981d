/*
 * Shows the signed-in user's saved favorites as a list, filtered by the "extra_favor_mode"
 * argument: mode 1 shows type 1, mode 2 types 2, 4 and 5, mode 3 type 3, and 0 or any other value
 * all five types. A LoadFavorTask reads the matching rows from the local listing store and hands
 * them to a FavorAdapter, which draws each row according to its type code. Tapping a row opens the
 * screen for that type. The context menu removes the favor locally, reloads the list and starts a
 * favor sync. The favorMode switch in queryFavors must stay in step with the one in
 * onAdapterReady, which picks the empty-state text.
 */
package com.valbelix.xueba.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.favor.Favor;
import com.valbelix.xueba.entity.favor.FavorPost;
import com.valbelix.xueba.entity.favor.FavorQuestion;
import com.valbelix.xueba.entity.favor.FavorWeb;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.FragmentPullToRefreshListBase;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.ui.circle.CommentListActivity;
import com.valbelix.xueba.ui.knowledge.ArticleActivity;
import com.valbelix.xueba.ui.qa.QuestionDetailActivity;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.view.EmptyView;

import java.util.ArrayList;
import java.util.List;

public class FragmentFavor extends FragmentPullToRefreshListBase implements OnItemClickListener{

	/**
	 * The task most recently started by loadFavors, kept so that a call made while it is still
	 * running is ignored instead of starting a second query.
	 */
	private LoadFavorTask loadTask;
	private EmptyView emptyView;
	/**
	 * Read once in onCreate; it selects both the type codes that are queried and the empty-view
	 * text.
	 */
	private int favorMode = 0;
	/**
	 * Stays 0 when no account is signed in, and 0 is then passed as the owner id to every query
	 * and removal.
	 */
	private long userId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		favorMode = getArguments().getInt("extra_favor_mode");
		// Both inherited flags are switched off here in onCreate, which runs before onCreateView
		// builds the list, so this page neither pulls to refresh nor listens for scrolling.
		scrollListenerEnabled = false;
		pullEnabled = false;
		User user = AccountManager.getInstance(context).getUser();
		if(user != null){
			userId = Long.parseLong(user.uid);
		}
	}
	
	/**
	 * Starts a new query only when none is in flight. FragmentFavorTab.refreshCurrentTab also
	 * calls this to reload the visible page.
	 */
	public void loadFavors(){
		if(loadTask == null || !loadTask.isRunning()){
			loadTask = new LoadFavorTask();
			loadTask.execute(new Void[]{});
		}
	}
	
	/**
	 * doInBackground returns the list built by queryFavors, and onPostExecute casts that same
	 * object back and passes it to showFavors.
	 */
	class LoadFavorTask extends ApiRequest{

		@Override
		protected Object doInBackground() {
			return queryFavors();
		}
		
		// mode 0 lists every favor type, the other modes only their own types
		protected List<Favor> queryFavors() {
			List<Favor> result = null;
			// For example, favorMode 2 passes {2, 5, 4}: the type codes the adapter draws as
			// FavorWeb rows.
			switch(favorMode){
			case 1:
				result = DaoProvider.getListingStore(context).getFavors(userId, new int[]{1});
				break;
			case 2:
				result = DaoProvider.getListingStore(context).getFavors(userId, new int[]{2, 5, 4});
				break;
			case 3:
				result = DaoProvider.getListingStore(context).getFavors(userId, new int[]{3});
				break;
			default:
				result = DaoProvider.getListingStore(context).getFavors(userId, new int[]{1, 2, 3, 4, 5});
				break;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// The cast holds because doInBackground only ever returns the List<Favor> from
			// queryFavors.
			showFavors((List<Favor>) result);
		}
		
		protected void showFavors(List<Favor> listings) {
			// The base ApiRequest completion runs first, and only then is the adapter refreshed.
			super.onPostExecute(listings);
			// If no adapter exists yet, the loaded list is dropped.
			if(adapter != null){
				logger.e("result:" + listings.size());
				adapter.refresh(listings);
			}
		}
		
	}

	@Override
	protected BaseListAdapter createAdapter() {
		return new FavorAdapter(context);
	}

	@Override
	protected void onAdapterReady() {
		super.onAdapterReady();
		emptyView = new EmptyView(context);
		switch(favorMode){
		case 1:
			emptyView.setText(R.string.empty_text_post);
			break;
		case 2:
			emptyView.setText(R.string.empty_text_knowledge);
			break;
		case 3:
			emptyView.setText(R.string.empty_text_question);
			break;
		default:
			emptyView.setText(R.string.empty_text_all);
			break;
		}
		
		pullToRefreshList.setEmptyView(emptyView);
		registerForContextMenu(listView);
		listView.setOnItemClickListener(this);
		
		applyTheme();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Loading starts each time the view is created, so coming back to the page re-reads the
		// store.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		loadFavors();
		return view;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// Menu positions include list header rows, so the header count is subtracted to get the
		// adapter index. For example, with one header, position 3 maps to item 2.
		Favor listing = (Favor) adapter.getItem(info.position - listView.getHeaderViewsCount());
		if(listing != null){
			logger.e("========onCreateContextMenu:" + favorMode);
			// Adds a single item with id 1, which onContextItemSelected matches below.
			menu.add(0, 1, 0, "取消收藏");
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context-item selections are offered to every fragment in the pager in turn. A page that
		// is not currently shown returns false, so the visible page is the one that acts on the
		// selection.
		if(!this.getUserVisibleHint()){
			return false;
		}
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		Favor listing = (Favor) adapter.getItem(info.position - listView.getHeaderViewsCount());
		if(listing != null){
			switch(item.getItemId()){
			case 1:
				logger.e("========delete:" + favorMode);
				// Removes the favor from the local store by owner, type and subject, reloads the
				// list from the store, then starts a favor sync with the flag set to true.
				DaoProvider.getListingStore(context).removeFavor(userId, listing.type, listing.subjectId);
				new LoadFavorTask().execute(new Void[]{});
				UpdateDataService.startFavorSync(context, true);
				break;
			}
		}
		
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Uses the same header offset as the context menu so the tapped row maps to the right
		// item.
		Favor listing = listing = (Favor) adapter.getItem(position - listView.getHeaderViewsCount());
		if(listing != null){
			// Each type code must be stored with its matching Favor subclass, or the casts below
			// throw ClassCastException: 1 is FavorPost, 2, 4 and 5 are FavorWeb, 3 is
			// FavorQuestion.
			switch(listing.type){
			case 1:
				CommentListActivity.launch(context, ((FavorPost)listing).post, -1L, null, "收藏");
				break;
			case 2:
				Intent webIntent = new Intent(context, ArticleActivity.class);
				webIntent.putExtra("extra_url", ((FavorWeb)listing).webUrl);
				webIntent.putExtra("extra_title", ((FavorWeb)listing).webName);
				startActivity(webIntent);
				break;
			case 3:
				Intent questionIntent = new Intent(context, QuestionDetailActivity.class);
				questionIntent.putExtra("extra_question", ((FavorQuestion)listing).question);
				startActivity(questionIntent);
				break;
			case 4:
			case 5:
				// Types 4 and 5 open the same web view; the last argument is true only for type 4.
				WebViewActivity.startWithOptions(context, ((FavorWeb)listing).webUrl, null, true, true, listing.type == 4);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ViewHolder{
		public TextView content;
		public ImageView image;
		public TextView user;
		public TextView time;
	}
	
	static class FavorAdapter extends BaseListAdapter{

		public FavorAdapter(Context context) {
			super(context, new ArrayList<Favor>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A fresh row is inflated only when the list has no recycled view to offer; otherwise
			// the holder is taken from the tag.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_favor, parent, false);
				holder.content = (TextView) convertView.findViewById(R.id.item_post_content);
				holder.image = (ImageView) convertView.findViewById(R.id.item_comment_image_1);
				holder.user = (TextView) convertView.findViewById(R.id.item_post_user);
				holder.time = (TextView) convertView.findViewById(R.id.item_post_time);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			Favor listing = (Favor) getItem(position);
			if(listing != null){
				// Every row shows its relative creation time, whatever its type.
				holder.time.setText(TimeUtil.formatRelativeTime(listing.createTime));
				
				switch(listing.type){
				case 1:
					FavorPost postListing = (FavorPost) listing;
					if(postListing.post != null){
						holder.content.setText(postListing.post.getTitleFlags(context, false));
						holder.user.setText(postListing.post.user.nickname);
						// Post rows never show an image.
						holder.image.setVisibility(View.GONE);
					}
					break;
				case 2:
				case 4:
				case 5:
					FavorWeb webListing = (FavorWeb) listing;
					holder.content.setText(webListing.webName);
					// Web-type rows show their page name and a fixed label in place of a user
					// name.
					holder.user.setText("知识");
					holder.image.setVisibility(View.GONE);
					break;
				case 3:
					FavorQuestion questionListing = (FavorQuestion) listing;
					if(questionListing.question != null){
						holder.content.setText(questionListing.question.getFormattedContent(context));
						holder.user.setText(questionListing.question.user.nickname);
						// A question row shows only its first picture, and only when the pics
						// array is non-empty. Otherwise the image is hidden so that a recycled row
						// does not show a stale picture.
						if(questionListing.question.pics != null && questionListing.question.pics.length > 0){
							holder.image.setVisibility(View.VISIBLE);
							CircleIcons.applyImageLayout(context, holder.image, questionListing.question.pics[0]);
							ImageLoaderUtil.displayImage(questionListing.question.pics[0].url, holder.image);
						}else{
							holder.image.setVisibility(View.GONE);
						}
					}
					break;
				default:
					break;
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * Binds page-level colors on the content view and row-level colors inside the list, then
	 * stores both binders in the inherited themeApplier.
	 */
	private void applyTheme(){
		ThemeAttrBinder rootBinder = new ThemeAttrBinder((ViewGroup) contentView);
		rootBinder.backgroundColor(R.id.root, R.attr.page_background_color);
		rootBinder.backgroundColor(R.id.listview, R.attr.page_background_color);
		
		ThemeAttrBinder listBinder = new ThemeAttrBinder(listView);
		listBinder.backgroundDrawable(R.id.linear_study_guide, R.attr.item_list_bg_color);
		listBinder.textColor(R.id.item_post_content, R.attr.item_text_color);
		
		themeApplier = new ThemeBuilder(this)
		.addSetter(listBinder).addSetter(rootBinder).build();
	}
	
}
