/*
 * A message list for question-and-answer notifications, built on FragmentMessageList and limited
 * to MessageQa.qaTypes. Each row shows the sender, the time, the message text and, for some types,
 * the question text. Tapping a row opens AnswerListActivity for that question, and tapping an
 * avatar or name opens the sender's profile. The list is themed once its adapter is ready.
 * onResume also answers a deep link aimed at tab 2 by posting a delayed refresh.
 */
package com.valbelix.xueba.ui.qa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.BaseListAdapter;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.circle.Message2;
import com.valbelix.xueba.entity.circle.MessageQa;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.theme.ThemeAttrBinder;
import com.valbelix.xueba.ui.MainActivity;
import com.valbelix.xueba.ui.circle.FragmentMessageList;
import com.valbelix.xueba.ui.user.UserDetailActivity;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.ArrayList;

/**
 * 问答消息列表
 *
 */
public class FragmentMessageQuestionList extends FragmentMessageList
        implements AdapterView.OnItemClickListener {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The type set by onCreate limits the base list to Q&A message types.
        type = MessageQa.qaTypes;
    }

    @Override
    protected void onAdapterReady() {
        super.onAdapterReady();
        listView.setOnItemClickListener(this);

        applyTheme();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // ListView positions include header rows, so the header count is subtracted first; with
        // one header, position 1 maps to adapter item 0.
        MessageQa message = (MessageQa) adapter.getItem(position
                - listView.getHeaderViewsCount());
        if (message != null) {
            Intent intent = new Intent(context, AnswerListActivity.class);
            // The group uid and group id are passed as strings, and extra_from_msg marks the
            // screen as opened from a message.
            intent.putExtra("extra_question_id",
                    message.questionId);
            intent.putExtra("extra_answer_uid",
                    String.valueOf(message.groupUid));
            intent.putExtra("extra_from_msg", true);
            intent.putExtra("extra_qa_group_id",
                    String.valueOf(message.groupId));
            startActivity(intent);
        }
    }

    @Override
    protected BaseListAdapter createAdapter() {
        return new QuestionListAdapter(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is reset to 0 before posting, so the refresh runs once per deep link and not on
        // every resume.
        if (MainActivity.deepLinkTab == 2) {
            MainActivity.deepLinkTab = 0;
            pullToRefreshList.postDelayed(new MessageQuestionRefreshRunnable(this), 500);
        }
    }

    class QuestionListAdapter extends BaseListAdapter implements View.OnClickListener {

        public QuestionListAdapter(Context context) {
            super(context, new ArrayList<MessageQa>());
        }

        /**
         * Rows are recycled through ViewHolder, so every field is set or cleared on each call;
         * otherwise a reused row would keep values from the item shown before.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_message_qa,
                        parent, false);
                holder = new ViewHolder();
                holder.userIcon = (CircleImageView) convertView
                        .findViewById(R.id.item_message_user_icon);
                holder.userName = (TextView) convertView
                        .findViewById(R.id.item_message_user_name);
                holder.userLevel = (TextView) convertView
                        .findViewById(R.id.item_message_user_level);
                holder.qaImage = (ImageView) convertView
                        .findViewById(R.id.item_message_qa_imageview);
                holder.addTime = (TextView) convertView
                        .findViewById(R.id.item_message_add_time);
                holder.content = (TextView) convertView
                        .findViewById(R.id.item_message_content);
                holder.targetContent = (TextView) convertView
                        .findViewById(R.id.item_message_target_content);
                holder.footMargin = convertView
                        .findViewById(R.id.item_message_foot_margin);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MessageQa item = (MessageQa) getItem(position);

            // The default avatar is set first so that a recycled row does not show the previous
            // user's picture while the new one loads.
            holder.userIcon.setImageDrawable(AppUtils
                    .getDefaultAvatar(context));
            // 设置用户信息
            if (item.creator != null) {
                String url = item.creator.avatarTiny;
                ImageLoaderUtil.displayImage(url, holder.userIcon);

                // VIP senders get the VIP name colour and the extra image; other senders get the
                // normal colour and the image is hidden.
                if (item.creator.vip != null) {
                    holder.userName.setText(StringUtils.ellipsize(
                            item.creator.nickname, 8));
                    holder.userName.setTextColor(FragmentMessageQuestionList.this.getResources()
                            .getColorStateList(R.color.item_circle_vip_name));
                    holder.qaImage.setVisibility(View.VISIBLE);
                } else {
                    holder.userName.setText(StringUtils.ellipsize(
                            item.creator.nickname, 8));
                    holder.userName.setTextColor(FragmentMessageQuestionList.this.getResources()
                            .getColorStateList(R.color.item_circle_text));
                    holder.qaImage.setVisibility(View.GONE);
                }

                holder.userName.setText(StringUtils.ellipsize(
                        item.creator.nickname, 8));

                // The creator is stored in the views' tags for onClick to read.
                holder.userIcon.setTag(item.creator);
                holder.userName.setTag(item.creator);
                holder.userIcon.setOnClickListener(this);
                holder.userName.setOnClickListener(this);

                // 设置性别
                if (item.creator.sex == 1) {
                    holder.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.ic_circle_sex_boy, 0);
                } else if (item.creator.sex == 2) {
                    holder.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.ic_circle_sex_girl, 0);
                } else {
                    holder.userName.setCompoundDrawables(null, null, null, null);
                }

                if (item.creator.exp == null) {
                    holder.userLevel.setVisibility(View.GONE);
                } else {
                    holder.userLevel.setText(String.valueOf(item.creator.exp.level));
                    holder.userLevel.setVisibility(View.VISIBLE);
                }
            } else {
                // With no creator, the tags are cleared too, so onClick ignores taps on this row's
                // avatar and name.
                holder.userLevel.setVisibility(View.GONE);
                holder.userName.setText("");
                holder.userName.setTextColor(FragmentMessageQuestionList.this.getResources()
                        .getColorStateList(R.color.item_circle_text));
                holder.userName.setCompoundDrawables(null, null, null, null);
                holder.qaImage.setVisibility(View.GONE);
                holder.userIcon.setTag(null);
                holder.userName.setTag(null);
            }

            holder.addTime.setText(TimeUtil
                    .formatRelativeTime(item.addTime));

            // 设置消息文本
            holder.content.setText(item.buildText(context));

            // Only message types 11 and 12 show the quoted question, with a null question text
            // shown as empty; other types clear the field.
            if (item.type == 11
                    || item.type == 12) {
                holder.targetContent.setText(Message2.buildSpan(context, "问题", item.questionContent == null ? "" : item.questionContent));
            } else {
                holder.targetContent.setText("");
            }

            // The bottom spacer is hidden on the last row only.
            if (position == getCount() - 1) {
                holder.footMargin.setVisibility(View.GONE);
            } else {
                holder.footMargin.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Views without a tag, such as a row with no creator, are ignored.
            Object object = v.getTag();
            if (object == null) {
                return;
            }

            switch (v.getId()) {
                case R.id.item_message_user_icon: // 用户头像
                case R.id.item_message_user_name: // 用户昵称
                    User userCreator = (User) object;
                    if (userCreator != null) {
                        UserDetailActivity.start(context, null, userCreator);
                    }
                    break;
            }
        }

    }

    // 视图缓存
    static class ViewHolder {
        public CircleImageView userIcon; // 用户头像
        public TextView userName; // 用户昵称
        public TextView userLevel; // 用户等级
        public ImageView qaImage;
        public TextView addTime; // 添加时间
        public TextView content;
        public TextView targetContent; // 问题的内容
        public View footMargin; // 尾部补充空白视图
    }

    private void applyTheme() {
        // contentBinder themes the fragment's root and list backgrounds, while binder below themes
        // views inside the list rows; both are added to one applier.
        ThemeAttrBinder contentBinder = new ThemeAttrBinder((ViewGroup) contentView);
        contentBinder.bindBackground(R.id.root, R.attr.page_background_color);
        contentBinder.bindBackground(R.id.listview, R.attr.page_background_color);

        // 列表
        ThemeAttrBinder binder = new ThemeAttrBinder(listView);
        binder.bindBackgroundDrawable(R.id.ll_item_bg, R.attr.item_list_bg_color);
        binder.bindTextColor(R.id.item_message_content, R.attr.item_text_color);
        binder.bindBackground(R.id.ll_message_post_bg, R.attr.item_message_post_background);
        binder.bindTextColor(R.id.item_message_target_content, R.attr.item_text_color);
        themeApplier = new ThemeBuilder(this).addSetter(binder).addSetter(contentBinder).build();
    }
}
