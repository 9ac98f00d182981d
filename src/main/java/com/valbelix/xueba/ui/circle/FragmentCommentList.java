/*
 * Shows one post's comment thread. A header row above the list holds the post title, its circle
 * name, a report-or-delete button, the comment count and a floor-paging bar. Comments come first
 * from the local database through LoadCommentsTask. Refreshes and load-more go to the network
 * through CommentPageTask, which also rebuilds and caches the post and its ads. Long-press menus
 * and header clicks open confirmation dialogs, and their callbacks start the action tasks; each
 * task is created only when no earlier one of its kind is still running. All methods read state
 * shared with CommentListActivity (post, postId, forum, spareCount, needRefresh, spareFlag), so
 * onAdapterReady must run first to set activity and order.
 */
package com.valbelix.xueba.ui.circle;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.net.NetworkUtils;
import com.valbelix.lib.util.ApiRequest;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.adapter.CommentAdapter;
import com.valbelix.xueba.adapter.OptionListAdapter;
import com.valbelix.xueba.api.ForumApi;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.FragmentSwitcher;
import com.valbelix.xueba.database.DaoProvider;
import com.valbelix.xueba.entity.circle.Comment;
import com.valbelix.xueba.entity.circle.Post;
import com.valbelix.xueba.request.loader.ApiResult;
import com.valbelix.xueba.request.loader.BaseApiTask;
import com.valbelix.xueba.request.task.CircleFetchTask;
import com.valbelix.xueba.request.task.ForumFetchTask;
import com.valbelix.xueba.request.task.ForumPostsTask;
import com.valbelix.xueba.request.task.LoginTask;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.theme.ThemeManager;
import com.valbelix.xueba.ui.FragmentPullToRefreshListBase;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.PackageUtils;
import com.valbelix.xueba.util.TextInputHelper;
import com.valbelix.xueba.util.UiUtil;
import com.valbelix.xueba.view.ListFootView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentCommentList extends FragmentPullToRefreshListBase implements View.OnClickListener, FragmentSwitcher.TabListener
{

    /**
     * Set in onAdapterReady by casting getActivity(); nearly every method dereferences it, so none
     * may run before that.
     */
    protected CommentListActivity activity;

    /**
     * Inflated in onViewsCreated and added as a list header, so adapter positions are list
     * positions minus getHeaderViewsCount().
     */
    protected View headerView;
    protected TextView postContent;
    protected TextView circleName;
    protected TextView reportButton;

    private TextView commentNum;

    protected LinearLayout headerBottom;
    protected LinearLayout headerBottomBack;

    protected LinearLayout headerBottomUp;
    protected View headBottomOverline;

    /**
     * Added as the list footer in onListConfigured.
     */
    protected ListFootView footView;

    /**
     * One reference per kind of action task. Each launcher builds a new task only when the field
     * is null or its task is no longer running, so a second tap during a request is dropped.
     * likeTask is not checked this way; likePost relies on post.selected instead.
     */
    protected CircleFetchTask actionTask;
    protected ForumPostsTask replyTask;
    protected LoginTask addCommentTask;
    protected LikeTask likeTask;
    protected ForumFetchTask banTask;
    protected ProgressDialog progressDialog;

    /**
     * Overwritten from the "extra_order_local" argument in onAdapterReady. The value 1 enables the
     * local cache, floor paging, comment saving and scroll restore. In CommentPageTask, 2 shifts
     * the load-more id by one and 3 adds the "host" filter.
     */
    protected int order = 1;

    protected LoadCommentsTask loadTask = null;

    /**
     * Ad entries handed to CommentAdapter.refresh; filled from the database by LoadCommentsTask or
     * from the "ads" field of a first-page response.
     */
    protected List adList = null;

    @Override
    protected void onAdapterReady()
    {
        super.onAdapterReady();
        // getArguments() must be non-null here; order decides below whether the local cache may be
        // used.
        order = getArguments().getInt("extra_order_local");
        activity = (CommentListActivity) getActivity();
        // The local cache is read only when the post is already known, order is 1 and no floor
        // paging is pending (spareCount 0); otherwise a delayed pull-to-refresh is started on the
        // list instead.
        if(activity.post == null || order != 1 || activity.spareCount > 0)
            UiUtil.refreshDelayed(pullToRefreshList);
        else
        {
            loadTask = new LoadCommentsTask();
            loadTask.executeTask(new Void[0]);   //异步从本地数据库加载comment
        }
        ((CommentAdapter)adapter).setActionListener(new CommentAdapterListener(FragmentCommentList.this));
        // The context menu is registered on the list, so long-presses reach onCreateContextMenu
        // below.
        listView.setOnScrollListener(new CommentScrollListener2(FragmentCommentList.this));
        registerForContextMenu(listView);
        // false here and true in onResume; the flag is passed straight to post.getTitle.
        updateHeader(false);
        applyTheme();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume so the title and counters reflect changes made while the fragment
        // was hidden.
        updateHeader(true);
    }

    /**
     * Redraws the header from activity.post and activity.forum; does nothing while the post is
     * still unknown.
     */
    void updateHeader(boolean refresh)
    {
        if(activity.post == null)   return;

        postContent.setText(activity.post.getTitle(context, true, refresh));

        // The button's text tracks whether the current account wrote the post: "删除" with no icon
        // for the author, otherwise "举报" with the report icon. onClick branches on the same check
        // to pick delete or report.
        if(activity.post.user != null)
        {
            if(AccountManager.getInstance(context).isCurrentUser(activity.post.user.uid))
            {
                reportButton.setText("删除");
                reportButton.setCompoundDrawables(null, null, null, null);
            }
            else
            {
                reportButton.setText("举报");
                reportButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_report, 0, 0, 0);
            }
        }

        // The circle name comes from the activity's forum when present, otherwise from the post
        // when forumId > 0 and forumName is non-empty. Each source gets a different click
        // listener. INVISIBLE rather than GONE keeps the label's space in the layout.
        if(activity.forum != null)
        {
            circleName.setVisibility(View.VISIBLE);
            circleName.setText(activity.forum.name);
            circleName.setOnClickListener(new CloseClickListener(FragmentCommentList.this));
        }
        else if(activity.post.forumId > 0 && !TextUtils.isEmpty(activity.post.forumName))
        {
            circleName.setVisibility(View.VISIBLE);
            circleName.setText(activity.post.forumName);
            circleName.setOnClickListener(new ShareClickListener2(FragmentCommentList.this));
        }
        else
        {
            circleName.setVisibility(View.INVISIBLE);
        }

        // Shows the number only when above zero; a post with 0 comments shows the circle_reply
        // string instead.
        if(activity.post != null && activity.post.commentNum > 0)
            commentNum.setText(String.valueOf(activity.post.commentNum));
        else
            commentNum.setText(R.string.circle_reply);

        // The paging bar appears under the same condition that makes refresh and onLoadFinished
        // request by floor: order 1 with spareCount > 0.
        if (activity.spareCount > 0 && order == 1)
        {
            headerBottom.setVisibility(View.VISIBLE);
            headBottomOverline.setVisibility(View.VISIBLE);
        }
        else
        {
            headerBottom.setVisibility(View.GONE);
            headBottomOverline.setVisibility(View.GONE);
        }
    }

    /**
     * A null comment targets the post itself: the comment id passed is 0 and the last argument is
     * 1 instead of 2.
     */
    public void replyTo(Comment comment)
    {
        if(activity.post == null)   return;
        if(replyTask == null || !replyTask.isRunning())
        {
            replyTask = new ForumPostsTask(context, activity.post.postId, comment == null ? 0L : comment.commentId, 0L, comment != null ? 2 : 1);
            replyTask.setCallback(new CommentDeleteCallback(FragmentCommentList.this, comment));
            replyTask.executeTask(new Void[0]);
        }
    }

    /**
     * Ids are sent as strings, with "0" standing for the post itself when comment is null.
     */
    public void addComment(Comment comment)
    {
        if(activity.post == null)   return;
        if(addCommentTask == null || !addCommentTask.isRunning())
        {
            addCommentTask = new LoginTask(context, String.valueOf(activity.post.postId), comment == null ? "0" : String.valueOf(comment.commentId));
            addCommentTask.setCallback(new CommentReportCallback(FragmentCommentList.this));
            addCommentTask.executeTask(new Void[0]);
        }
    }

    /**
     * Sends the like for activity.postId; its result either confirms or rolls back the optimistic
     * update made in likePost.
     */
    public class LikeTask extends BaseApiTask
    {
        public LikeTask(Context context)
        {
            super(context);
            setShowMessage(true);
        }

        @Override
        protected void onTaskStart()
        {
            super.onTaskStart();
        }

        @Override
        protected Object runTask()
        {
            return requestLike();
        }

        /**
         * Yields ApiResult.of(1) for a null response or any exception, the result of parseResponse
         * when that is non-null, and ApiResult.of(0) otherwise.
         */
        protected ApiResult requestLike()
        {
            ForumApi api = new ForumApi(context);
            try
            {
                HttpResponse response = api.likePost(activity.postId);
                if (response == null)
                    return ApiResult.of(1);

                ApiResult result = parseResponse(response.asJSONObject());
                if(result != null)
                    return result;
                return ApiResult.of(0);
            } catch (Exception e)
            {
                e.printStackTrace();
                return ApiResult.of(1);
            }
        }

        @Override
        protected void onTaskFinished(Object result)
        {
            // The result object from runTask is always an ApiResult, so the cast holds.
            onResult((ApiResult)result);
        }

        @Override
        protected void onResult(ApiResult result)
        {
            super.onResult(result);
            // On failure the optimistic increment is undone and the selected flag set in
            // likePost is cleared so the like can be tried again.
            if(result.type != 0)
            {
                activity.post.likeNum--;
                activity.post.selected = false;
            }
            // Redraws in both cases, so a rolled-back count is shown too.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies the like before the server answers: the count rises and selected is set at once.
     * Setting selected also blocks repeat calls until LikeTask.onResult clears it on failure.
     */
    public void likePost(View view)
    {
        if(activity.post == null || activity.post.selected)    return;
        activity.post.likeNum ++;
        UiUtil.playLikeAnimation((ImageView)view.findViewById(R.id.iv_post_menu_like));
        activity.post.selected = true;
        adapter.notifyDataSetChanged();
        likeTask = new LikeTask(context);
        likeTask.executeTask(new Void[0]);
    }

    /**
     * type is passed unchanged to both the task and its callback, together with the post id and
     * its forum id.
     */
    public void commentAction(int type)
    {
        if(activity.post == null)   return;
        if(actionTask == null || !actionTask.isRunning())
        {
            actionTask = new CircleFetchTask(context, type, activity.postId, activity.post.forumId);
            actionTask.setCallback(new PostActionCallback(FragmentCommentList.this, type));
            actionTask.executeTask(new Void[0]);
        }
    }

    /**
     * Unlike the other launchers, this one takes the target user and ban length from its caller
     * rather than from the post.
     */
    public void banAction(int type, String userId, int days)
    {
        if(activity.post == null)   return;
        if(banTask == null || !banTask.isRunning())
        {
            banTask = new ForumFetchTask(context, type, userId, days);
            banTask.setCallback(new BanUserCallback(FragmentCommentList.this, type));
            banTask.executeTask(new Void[0]);
        }
    }

    /**
     * Needs a valid session; otherwise only the login hint is shown. A null comment means the post
     * itself, as when the header button is tapped, and it selects the post wording for the dialog.
     */
    public void reportComment(final Comment comment)
    {
        if (!AccountManager.getInstance(context).isSessionValid())
        {
            DialogUtils.showLoginHint(context);
            return;
        }

        int title;
        int desc;

        if(comment == null)
        {
            title = R.string.dialog_title_report_post;
            desc = R.string.dialog_content_report_post;
        }
        else
        {
            title = R.string.dialog_title_report_comment;
            desc = R.string.dialog_content_report_comment;
        }
        // Nothing is sent here; the request starts only from the dialog callback, which receives
        // the comment (possibly null).
        DialogUtils.showTwoButtonHintRes(context, R.string.btn_report, R.string.btn_cancel, title, desc, new DeleteCommentCallback(FragmentCommentList.this, comment));
    }

    /**
     * Same session gate and null-means-post rule as reportComment; the context menu passes null
     * for position 0.
     */
    public void deleteComment(final Comment comment)
    {
        if(!AccountManager.getInstance(context).isSessionValid())
        {
            DialogUtils.showLoginHint(context);
            return;
        }

        int title;
        int desc;

        if(comment == null)
        {
            title = R.string.dialog_title_delete_post;
            desc = R.string.dialog_content_delete_post;
        }
        else
        {
            title = R.string.dialog_title_delete_comment;
            desc = R.string.dialog_content_delete_comment;
        }
        DialogUtils.showTwoButtonHintRes(context, R.string.btn_delete, R.string.btn_cancel, title, desc, new DeleteCommentCallback2(FragmentCommentList.this, comment));
    }

    /**
     * Maps the menu's moderation types to dialog text: 1 add elite, 2 remove elite, 3 lock, 4
     * unlock, 5 pin to top, 6 unpin. Any other value leaves title and desc at 0.
     */
    public void eliteAction(int type)
    {
        if(!AccountManager.getInstance(context).isSessionValid())
        {
            DialogUtils.showLoginHint(context);
            return;
        }

        int title = 0, desc = 0;
        switch (type)
        {
            case 1:
                title = R.string.dialog_title_add_elite;
                desc = R.string.dialog_content_add_elite;
                break;
            case 2:
                title = R.string.dialog_title_delete_elite;
                desc = R.string.dialog_content_delete_elite;
                break;
            case 3:
                title = R.string.dialog_title_lock_post;
                desc = R.string.dialog_content_lock_post;
                break;
            case 4:
                title = R.string.dialog_title_unlock_post;
                desc = R.string.dialog_content_unlock_post;
                break;
            case 5:
                title = R.string.dialog_title_add_top_post;
                desc = R.string.dialog_content_add_top_post;
                break;
            case 6:
                title = R.string.dialog_title_delete_top_post;
                desc = R.string.dialog_content_delete_top_post;
                break;
        }
        DialogUtils.showTwoButtonHintRes(context, R.string.btn_ok, R.string.btn_cancel, title, desc, new DeleteCommentPositionCallback(FragmentCommentList.this, type));
    }

    /**
     * Builds one option per entry of the user_ban_duration array, keeping the raw number as the
     * value. A 7 becomes "7 天"; 1000 becomes "永久禁言".
     */
    public void showBanDialog(final String userId)
    {
        if(!AccountManager.getInstance(context).isSessionValid())
        {
            DialogUtils.showLoginHint(context);
            return;
        }

        int[] days = getResources().getIntArray(R.array.user_ban_duration);
        List<OptionListAdapter.OptionItem> items = new ArrayList<OptionListAdapter.OptionItem>(days.length);
        for(int day : days)
        {
            OptionListAdapter.OptionItem item = new OptionListAdapter.OptionItem();
            if(day == 1000)
            {
                item.label = "永久禁言";
            }
            else
            {
                item.label = day + " 天";
            }
            item.value = day;
            items.add(item);
        }

        // The chosen option's handler receives userId, so the selection can be tied back to the
        // user from the long-pressed row.
        DialogUtils.showSelectDialog(context, "禁言天数", items, null, new CommentItemClickHandler(FragmentCommentList.this, userId));
    }

    /**
     * Action 1 shows the ban wording and any other action the unban wording. The context menu's
     * unban entry calls this with 2 and 0 days. The dialog callback carries all three values to
     * run later.
     */
    public void confirmBan(int action, String userId, int days)
    {
        if(!AccountManager.getInstance(context).isSessionValid())
        {
            DialogUtils.showLoginHint(context);
            return;
        }

        int title;
        int desc;

        if(action == 1)
        {
            title = R.string.dialog_title_ban_user;
            desc = R.string.dialog_content_ban_user;
        }
        else
        {
            title = R.string.dialog_title_unban_user;
            desc = R.string.dialog_content_unban_user;
        }

        DialogUtils.showTwoButtonHintRes(context, R.string.btn_ok, R.string.btn_cancel, title, desc, new DeferredCommentAction(FragmentCommentList.this, action, userId, days));
    }

    /**
     * Menu ids are shared with onContextItemSelected: FIRST copy, +1 report, +2 delete, +3/+4
     * add/remove elite, +5/+6 lock/unlock, +7/+8 ban/unban, +9/+10 pin/unpin. The header row is
     * subtracted first so position indexes the adapter.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position - listView.getHeaderViewsCount();
        Comment comment = (Comment) adapter.getItem(position);

        // With no post or no item at that position, the default menu is used unchanged.
        if(activity.post == null || comment == null)
        {
            super.onCreateContextMenu(menu, view, menuInfo);
            return;
        }

        if(!TextUtils.isEmpty(comment.content))
            menu.add(0, Menu.FIRST, 0, "复制");

        // Position 0 is treated as the post itself. Its entries follow activity.post.privileges,
        // and each toggle pair shows only the entry that flips the current isElite, isLocked or
        // isTop state.
        if(position == 0)
        {
            if(activity.post.privileges != null)
            {
                if(activity.post.privileges.canDelete)
                    menu.add(0, Menu.FIRST + 2, 0, "*删除");
                if(activity.post.privileges.canElite)
                    if(activity.post.isElite)
                        menu.add(0, Menu.FIRST + 4, 0, "*取消加精");
                    else
                        menu.add(0, Menu.FIRST + 3, 0, "*加精");
                if(activity.post.privileges.canLock)
                    if(activity.post.isLocked)
                        menu.add(0, Menu.FIRST + 6, 0, "*取消锁定话题");
                    else
                        menu.add(0, Menu.FIRST + 5, 0, "*锁定话题");
                if(activity.post.privileges.canTop)
                    if(activity.post.isTop)
                        menu.add(0, Menu.FIRST + 10, 0, "*取消置顶");
                    else
                        menu.add(0, Menu.FIRST + 9, 0, "*置顶");
                if (activity.post.privileges.canBan)
                {
                    menu.add(0, Menu.FIRST + 7, 0, "*禁言");
                    menu.add(0, Menu.FIRST + 8, 0, "*解禁");
                }
            }
        }
        else
        {
            menu.add(0, Menu.FIRST + 1, 0, "举报");
            if (comment.privileges != null)
            {
                if (comment.privileges.canDelete)
                {
                    menu.add(0, Menu.FIRST + 2, 0, "*删除");
                }
            }
            if (comment.privileges != null)
            {
                if (comment.privileges.canBan)
                {
                    menu.add(0, Menu.FIRST + 7, 0, "*禁言");
                    menu.add(0, Menu.FIRST + 8, 0, "*解禁");
                }
            }
        }
        // Menu.NONE matches no case in onContextItemSelected, so choosing it only closes the menu.
        menu.add(0, Menu.NONE, 0, "取消");

        ((CommentAdapter)adapter).suppressNextClick(view);
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context-menu selections are dispatched to every fragment of the activity; returning
        // false from a hidden tab lets the visible one handle it.
        if(!getUserVisibleHint())   return false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The header offset is subtracted again so the same comment is resolved as when the menu
        // was built.
        int position = info.position - listView.getHeaderViewsCount();
        Comment comment = (Comment) adapter.getItem(position);

        if(comment != null)
        {
            switch (item.getItemId())
            {
                case Menu.FIRST: //复制
                    TextInputHelper.copyToClipboard(context, comment.content, true);
                    break;
                case Menu.FIRST + 1: //举报
                    reportComment(comment);
                    break;
                case Menu.FIRST + 2: //删除
                    // Row 0 stands for the post, so null is passed and deleteComment uses the post
                    // wording.
                    if(position == 0)
                        deleteComment(null);
                    else
                        deleteComment(comment);
                    break;
                case Menu.FIRST + 3: //加精
                    eliteAction(1);
                    break;
                case Menu.FIRST + 4: //取消加精
                    eliteAction(2);
                    break;
                case Menu.FIRST + 5: //锁定话题
                    eliteAction(3);
                    break;
                case Menu.FIRST + 6: //取消锁定话题
                    eliteAction(4);
                    break;
                case Menu.FIRST + 7: //禁言
                    showBanDialog(comment.user.uid);
                    break;
                case Menu.FIRST + 8: //解禁
                    confirmBan(2, comment.user.uid, 0);
                    break;
                case Menu.FIRST + 9:    //置顶
                    eliteAction(5);
                    break;
                case Menu.FIRST + 10:   //取消置顶
                    eliteAction(6);
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected BaseListAdapter createAdapter()
    {
        // Other methods cast adapter to CommentAdapter, so this must stay of that type.
        return new CommentAdapter(context);
    }

    @Override
    protected void onListConfigured()
    {
        footView = new ListFootView(context);
        listView.addFooterView(footView);
    }

    @Override
    protected void onViewsCreated()
    {
        // Inflated against listView without attaching, so the row gets list layout params before
        // addHeaderView adds it.
        headerView =  LayoutInflater.from(context).inflate(R.layout.item_comment_head, listView, false);

        postContent = (TextView) headerView.findViewById(R.id.item_post_content);
        circleName = (TextView) headerView.findViewById(R.id.item_circle_name);
        reportButton = (TextView) headerView.findViewById(R.id.item_comment_report);

        headerBottom = (LinearLayout) headerView.findViewById(R.id.item_header_bottom);
        headerBottomBack = (LinearLayout) headerView.findViewById(R.id.item_header_bottom_back);
        headerBottomUp = (LinearLayout) headerView.findViewById(R.id.item_header_bottom_up);

        headBottomOverline = headerView.findViewById(R.id.item_head_bottom_overline);
        commentNum = (TextView) headerView.findViewById(R.id.item_comment_num);
        // These four header views all route clicks to onClick, which switches on the view id.
        commentNum.setOnClickListener(this);
        headerBottomBack.setOnClickListener(this);
        headerBottomUp.setOnClickListener(this);
        reportButton.setOnClickListener(this);
        listView.addHeaderView(headerView);
    }

    /**
     * Load-more step. It is skipped while either page task runs or the post is unknown, and
     * results go to cachedSource so they do not clash with a refresh held in dataSource.
     */
    @Override
    protected void onLoadFinished()
    {
        if(activity.post == null || (dataSource != null && dataSource.isRunning()) || (cachedSource != null && cachedSource.isRunning()))    return;
        String lastId = null;
        // A count above 1 means there is at least one row besides the first. For order 2, a last
        // comment id of 120 is sent as "119"; any other order sends "120".
        if(activity.post != null && adapter.getCount() > 1)
        {
            Comment lastComment = (Comment) adapter.getLastItem();
            if(lastComment != null)
            {
                lastId = order == 2 ? String.valueOf(lastComment.commentId - 1) : String.valueOf(lastComment.commentId);
            }
        }

        String floor = null;
        // While floor paging is active (order 1, spareCount > 0), each page is requested from
        // spareCount's floor.
        int maxFloor = activity.spareCount;
        if (order == 1 && maxFloor > 0)
            floor = String.valueOf(maxFloor);
        cachedSource = new CommentPageTask(context, String.valueOf(activity.postId), floor, lastId,order);
        cachedSource.setCallback(new CommentLoadListener(FragmentCommentList.this));
        cachedSource.executeTask(new Void[0]);
    }

    @Override
    protected void refresh()
    {
        // Refresh step: it loads the first page (lastId null), so CommentPageTask also rebuilds
        // activity.post.
        if((dataSource != null && dataSource.isRunning()) || (cachedSource != null && cachedSource.isRunning()))   return;

        String floor = null;
        int maxFloor = activity.spareCount;
        // For order 1 with pending floors, needRefresh reloads the current floor. Otherwise it
        // steps back one floor and lowers spareCount. With spareCount 3 the request uses floor
        // "2", spareCount becomes 2 and spareFlag is set. With spareCount 1 the request uses floor
        // "0" and spareCount drops to 0, which hides the paging bar on the next updateHeader.
        if(order == 1 && maxFloor > 0)
        {
            if(activity.needRefresh)
            {
                floor = String.valueOf(maxFloor);
            }
            else
            {
                if(maxFloor > 1)    activity.spareFlag = true;
                floor = String.valueOf(--maxFloor);
                activity.spareCount --;
            }
        }
        dataSource = new CommentPageTask(context, String.valueOf(activity.postId), floor, null,order);
        dataSource.setCallback(new CommentRefreshListener(FragmentCommentList.this));
        dataSource.executeTask(new Void[0]);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.item_comment_report:
                // Without the post or its author the button has nothing to act on, so the click is
                // ignored.
                if (activity.post == null || activity.post.user == null)
                    return;
                if (AccountManager.getInstance(context).isCurrentUser(activity.post.user.uid))
                    deleteComment(null);
                else
                    reportComment(null);
                break;
            case R.id.item_header_bottom_back:
                // Clearing spareCount before refreshing makes refresh send no floor, so the thread
                // loads from its start and the paging bar is hidden.
                activity.spareCount = 0;
                 UiUtil.refreshDelayed(pullToRefreshList);
                break;
            case R.id.item_header_bottom_up:
                // Leaves spareCount as it is; refresh then steps back one floor unless needRefresh
                // is set.
                UiUtil.refreshDelayed(pullToRefreshList);
                break;
            case R.id.item_comment_num:
                activity.showKeyboard();
                break;
        }
    }

    @Override
    public void onTabChanged()
    {
        if(pullToRefreshList != null)
            pullToRefreshList.k();
    }

    /**
     * Yields 1 for a null or empty list or when order is not 1; otherwise the first item's floor,
     * so a list starting at floor 41 gives 41.
     */
    int getFirstFloor(List dataSource)
    {
        if(dataSource == null || dataSource.size() == 0 || order != 1)
            return 1;
        return ((Comment)(dataSource.get(0))).floor;
    }

    /**
     * Fills the list from the local database. The ads table follows the post's localType ("post"
     * for type 1 or no post, "post_local" otherwise), the same split CommentPageTask uses when
     * saving. Stored comments are read in ascending comment_id order, and the post is prepended as
     * a synthetic comment at index 0.
     */
    class LoadCommentsTask extends ApiRequest
    {
        @Override
        protected List runTask()
        {
            if(activity.post == null || activity.post.localType == 1)
                adList = loadAdsFromDb("post", activity.postId);
            else
                adList = loadAdsFromDb("post_local", activity.postId);
            List<Comment> comments =  DaoProvider.getCircleDao(context).getComments(activity.postId, "comment_id ASC");
            Comment post = createPostComment();
            if(post != null)
                comments.add(0, post);
            return comments;
        }

        @Override
        protected void onTaskFinished(Object result)
        {
            List list = (List) result;
            applyComments(list);
        }

        /**
         * The base handling runs first, then the adapter is given the list, post and ads.
         */
        protected void applyComments(List list)
        {
            super.onTaskFinished(list);
            if(adapter != null)
            {
                ((CommentAdapter)adapter).refresh(list, activity.post, adList);
                // For order 1 the list returns to the row and offset saved on the post.
                if (order == 1 && activity.post != null)
                    listView.setSelectionFromTop(activity.post.itemPosition, activity.post.itemOffset);
                // A list that is null or holds only the prepended post row has no cached comments,
                // so a network refresh is started.
                if(list == null || list.size() <= 1)
                    UiUtil.refreshDelayed(pullToRefreshList);
            }
        }
    }

    /**
     * Used with lastId null by refresh and with a lastId by onLoadFinished. type picks the label
     * sent to the API, and type 3 adds the "host" filter.
     */
    public class CommentPageTask extends BaseApiTask
    {
        private String postId;
        private String floor;
        private String lastId;
        private int type;

        @Override
        protected Object runTask()
        {
            return requestPage();
        }

        public CommentPageTask(Context context, String postId, String floor, String lastId, int type)
        {
            super(context);
            this.postId = postId;
            this.lastId = lastId;
            this.type = type;
            this.floor = floor;
            setShowMessage(true);
        }

        protected ApiResult requestPage()
        {
            // With no network the result is ApiResult.of(2) and no request is made.
            if(!NetworkUtils.isAvailable(context))
                return ApiResult.of(2);

            ForumApi api = new ForumApi(context);
            try
            {
                HttpResponse resp = api.getCommentList(postId, floor, lastId, Post.typeLabel(type), type == 3 ? "host" : null);
                if(resp == null)
                    return ApiResult.of(1);

                JSONObject object = resp.asJSONObject();

                ApiResult result = parseResponse(object);
                if(result != null)
                    return result;

                JSONObject json = object.getJSONObject("data");
                // Only a first-page response rebuilds the post. The stored localType and
                // localOrder are kept, or set to 1 and 1 when no post existed.
                if(lastId == null)
                {
                    JSONObject postObject = json.optJSONObject("post");
                    if(postObject != null)
                    {
                        if(activity.post != null)
                            activity.post = new Post(postObject, activity.post.localType, activity.post.localOrder);
                        else
                            activity.post = new Post(postObject, 1, 1);
                        List postList = new ArrayList(1);
                        postList.add(activity.post);
                        String adsStr = json.optString("ads");
                        adList = PackageUtils.parseBlockedApps(context, adsStr);
                        // The post and its ads are stored only for an unpaged response (empty
                        // floor), in the table that matches its localType.
                        if(TextUtils.isEmpty(floor))
                        {
                            if(activity.post.localType == 1)
                            {
                                DaoProvider.getCircleDao(context).savePosts(postList, activity.post.forumId, false);
                                saveAdsToDb("post", adsStr, postId);
                            }
                            else
                            {
                                DaoProvider.getCircleDao(context).saveLocalPosts(postList, activity.post.forumId, false);
                                saveAdsToDb("post_local", adsStr, postId);
                            }
                        }
                    }
                }
                JSONArray jsonArray = json.getJSONArray("comments");
                int length = jsonArray.length();
                List<Comment> list = new ArrayList<Comment>(length);
                for (int i = 0; i < length; i++)
                {
                    JSONObject commentObject = jsonArray.getJSONObject(i);
                    Comment comment = new Comment(commentObject);
                    list.add(comment);
                }
                // This checks the fragment's order field, not this task's type. Comments are
                // cached only for order 1 without a floor; the last argument is true for a first
                // page. A non-numeric postId throws here and ends as ApiResult.of(1).
                if(order == 1 && TextUtils.isEmpty(floor))
                    DaoProvider.getCircleDao(context).saveComments(list, Integer.parseInt(postId), lastId == null);

                return ApiResult.of(0, null, list);
            } catch (Exception e)
            {
                return ApiResult.of(1);
            }
        }
    }

    /**
     * Reads the ads string of one post and parses it. The result is null when no row exists or any
     * exception is thrown. The table name is joined into the SQL, so callers pass only "post" or
     * "post_local"; post_id is bound as a parameter.
     */
    public List loadAdsFromDb(String tableName, long postId)
    {
        List list = null;
        Cursor c = null;
        try
        {
            c = DaoProvider.getDatabaseAccess(context).query("SELECT ads FROM " + tableName + " WHERE post_id = ?", new String[]{String.valueOf(postId)});
            if (c != null && c.getCount() > 0 && c.moveToFirst())
            {
                String str = c.getString(0);
                list = PackageUtils.parseBlockedApps(context, str);
            }
        }
        catch(Exception e)
        {
        } finally
        {
            // Reached on every path, including after an exception or when query returned null.
            ToastHelper.closeQuietly(c);
        }
        return list;
    }

    /**
     * A null ads string is stored as "". This is an update only, so a post with no existing row in
     * the table gets nothing written.
     */
    public void saveAdsToDb(String tableName, String adsStr, String postId)
    {
        if(TextUtils.isEmpty(adsStr))
            adsStr = "";
        ContentValues values = new ContentValues();
        values.put("ads", adsStr);
        DaoProvider.getDatabaseAccess(context).update(tableName, values, "post_id = ?", new String[]{postId});
    }

    /**
     * Returns null when no post is loaded. Otherwise it copies the post's author, time, pictures
     * and content into a Comment with floor -1, isHost true and no sub-comments, so the post can
     * sit as row 0 of the list.
     */
    public Comment createPostComment()
    {
        if(activity.post == null)
            return null;

        Comment comment = new Comment();
        comment.postId = activity.post.postId;
        comment.user = activity.post.user;
        comment.floor = -1;
        comment.addTime = activity.post.addTime;
        comment.pics = activity.post.pics;
        comment.content = activity.post.content;
        comment.subCommentNum = 0;
        comment.isHost = true;
        return comment;
    }

    /**
     * Binds theme attributes on the page, on the list rows and on the header. It runs at the end
     * of onAdapterReady, after onViewsCreated has built headerView.
     */
    private void applyTheme()
    {
        ThemeAttrBinder binder = new ThemeAttrBinder((ViewGroup) contentView);
        binder.bindBackground(R.id.listview, R.attr.page_background_color);

        ThemeAttrBinder listViewBinder = new ThemeAttrBinder(listView);
        listViewBinder.bindBackgroundDrawable(R.id.item_post_linear, R.attr.item_background_drawable);
        listViewBinder.bindTextColor(R.id.item_comment_content, R.attr.item_text_color);
        listViewBinder.bindBackgroundDrawable(R.id.item_content_root, R.attr.item_background_drawable);
        listViewBinder.bindTextColor(R.id.item_comment_content, R.attr.item_text_color);
        listViewBinder.bindTextColor(R.id.item_comment_content_span, R.attr.item_text_color);
        listViewBinder.bindBackground(R.id.item_comment_sub, R.attr.item_message_post_background);
        listViewBinder.bindTextColor(R.id.item_comment_sub_content_1, R.attr.item_text_color);
        listViewBinder.bindTextColor(R.id.item_comment_sub_content_2, R.attr.item_text_color);

        listViewBinder.bindBackgroundDrawable(R.id.rl_post_menu_follow, R.attr.item_post_menu_bg);
        listViewBinder.bindBackgroundDrawable(R.id.rl_post_menu_like, R.attr.item_post_menu_bg);
        listViewBinder.bindBackgroundDrawable(R.id.rl_post_menu_share, R.attr.item_post_menu_bg);

        ThemeAttrBinder headerViewBinder = new ThemeAttrBinder((ViewGroup) headerView);
        headerViewBinder.bindBackground(R.id.item_head_root, R.attr.item_background_drawable);
        headerViewBinder.bindBackground(R.id.item_post_content, R.attr.item_background_drawable);
        headerViewBinder.bindBackgroundDrawable(R.id.item_circle_name, R.attr.item_head_circle_name_bg);
        headerViewBinder.bindBackground(R.id.item_head_bottom_overline, R.attr.dividing_line_color);
        headerViewBinder.bindBackgroundDrawable(R.id.item_header_bottom_back, R.attr.item_head_selector);
        headerViewBinder.bindBackgroundDrawable(R.id.item_header_bottom_up, R.attr.item_head_selector);
        headerViewBinder.bindBackground(R.id.item_head_vertical_divide, R.attr.dividing_line_color);
        headerViewBinder.bindBackground(R.id.item_header_bottom, R.attr.item_head_bottom_bg);
        headerViewBinder.bindBackground(R.id.divide_head, R.attr.dividing_line_color);

        // The three binders are registered as setters of one applier stored in themeApplier.
        themeApplier = new ThemeManager.ThemeBuilder(FragmentCommentList.this).addSetter(listViewBinder)
                .addSetter(binder).addSetter(headerViewBinder).build();
    }
}
