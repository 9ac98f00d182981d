/*
 * Header for a question: setQuestion binds the asker's avatar, name, level and VIP mark, the
 * relative time, the content with links and emotions, the first picture, the answer count and the
 * category text. All of these go into views found once in init. Taps use the stored question to
 * open the picture viewer, the asker's profile or the question's detail screen. Links inside the
 * content open in WebViewActivity through onSpanClick. setQuestion must run before any click is
 * handled, since onClick reads the question's fields.
 */
package com.valbelix.xueba.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.config.EmotionText;
import com.valbelix.xueba.entity.circle.Image;
import com.valbelix.xueba.entity.circle.Question;
import com.valbelix.xueba.ui.ImagePagerActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.ui.qa.QuestionDetailActivity;
import com.valbelix.xueba.ui.user.UserDetailActivity;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.StringUtils;
import com.valbelix.xueba.util.TextClickSpan;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.view.imageview.CircleImageView;

public class QuestionHeadView extends LinearLayout implements View.OnClickListener, TextClickSpan.SpanClickListener {

	public View postContainer;
	public TextView contentView;
	
	public CircleImageView userIcon;
	public TextView userName;
	public TextView userLevel;
	public TextView userHost;
	public TextView addTime;
	public PatchedTextView contentText;
	public ImageView contentImage;
	public ImageView questionImage;	
	public TextView circleName;
	public TextView commentCount;
	public TextView reportButton;
	public View divider;
	
	public Context context;
	public Question question;

	public QuestionHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public QuestionHeadView(Context context) {
		super(context);
		init(context);
	}
	
	public void init(Context context) {
		this.context = context;
		final View view = LayoutInflater.from(context).inflate(R.layout.item_question_head, this);
        postContainer = view.findViewById(R.id.item_post_linear);
        contentView = (TextView) view.findViewById(R.id.item_post_content);
        userIcon = (CircleImageView) view.findViewById(R.id.item_comment_user_icon);
		userName = (TextView) view.findViewById(R.id.item_comment_user_name);
		userLevel = (TextView) view.findViewById(R.id.item_comment_user_level);
		userHost = (TextView) view.findViewById(R.id.item_comment_user_host);
		addTime = (TextView) view.findViewById(R.id.item_comment_add_time);
		contentText = (PatchedTextView) view.findViewById(R.id.item_comment_content);
		contentImage = (ImageView) view.findViewById(R.id.item_comment_image_1);
		questionImage = (ImageView) view.findViewById(R.id.item_question_imageview);
        circleName = (TextView) view.findViewById(R.id.item_circle_name);
        commentCount = (TextView) view.findViewById(R.id.item_post_comment_num);
        reportButton = (TextView) view.findViewById(R.id.item_comment_report);
        divider = view.findViewById(R.id.divide);
		contentImage.setOnClickListener(this);
		postContainer.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		userName.setOnClickListener(this);
		// LinkMovementMethod makes the clickable spans produced by linkify respond to taps.
		contentText.setMovementMethod(LinkMovementMethod.getInstance()); 
	}

	public void setQuestion(Question question) {
        this.question = question;
        
        // The top line repeats the content with a "问题：" prefix, while the full text with links
        // goes into contentText.
        contentView.setText("问题："+question.content);
		ImageLoaderUtil.displayImage(question.user.avatar, 
				userIcon);
		userName.setText(StringUtils.ellipsize(question.user.nickname, 8));
		// Sex 1 puts the boy icon and 2 the girl icon to the right of the name, and any other
		// value clears it; setCompoundDrawables uses the drawable's bounds as given, hence
		// setBounds first.
		if(question.user.sex == 1) {
			Drawable drawable = getResources().getDrawable(R.drawable.ic_circle_sex_boy);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());  
			userName.setCompoundDrawables(null, null, drawable, null);
		}else if(question.user.sex == 2) {
			Drawable drawable = getResources().getDrawable(R.drawable.ic_circle_sex_girl);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());  
			userName.setCompoundDrawables(null, null, drawable, null);
		}else {
			userName.setCompoundDrawables(null, null, null, null);
		}
		// The level badge is shown only when exp data exists.
		if (question.user.exp != null){
		userLevel.setVisibility(View.VISIBLE);
		userLevel.setText(String.valueOf(question.user.exp.level));
		}else {
			userLevel.setVisibility(View.GONE);
		}
		// A non-null vip switches the name colour and shows questionImage.
		if(question.user.vip != null) {
			userName.setTextColor(context.getResources().getColorStateList(R.color.item_circle_vip_name));
			questionImage.setVisibility(View.VISIBLE);
		}else {
			userName.setTextColor(context.getResources().getColorStateList(R.color.item_circle_text));
			questionImage.setVisibility(View.GONE);
		}
		userHost.setVisibility(View.VISIBLE);
		addTime.setText(TimeUtil.formatRelativeTime(question.addTime));
		// Links are added first, with this view as the span click listener, and emotion
		// replacement then works on the linked text at EmotionText's text size.
		CharSequence text = EmotionText.getInstance(context)
				.linkify(context, question.content, this);
		CharSequence emotionText = EmotionText.getInstance(context)
				.replaceEmotions(context, text, EmotionText.getTextSize(context));
		// contentText is a PatchedTextView, so an ArrayIndexOutOfBoundsException while setting
		// this spanned text falls back to plain text.
		contentText.setText(emotionText);
		// Only the first picture is shown; a null array, an empty array or a null first entry
		// hides the image view.
		if (question.pics==null || question.pics.length==0 || question.pics[0]==null) {
        	contentImage.setVisibility(View.GONE);
        } else {
        	contentImage.setVisibility(View.VISIBLE);
        	CircleIcons.applyImageLayout(context,contentImage,question.pics[0]);
        	ImageLoaderUtil.displayImage(question.pics[0].thumbUrl, contentImage);
        }
		commentCount.setText(String.valueOf(question.answerNum));
        circleName.setText(question.cateStr);
	}

	@Override
	public void onSpanClick(int type, String url, View widget) {
		// Every span click, whatever its type, opens the URL in WebViewActivity.
		WebViewActivity.startUrl(context, url);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.item_comment_image_1:
			// Uses the same first-picture check as setQuestion; the cast requires this view's
			// context to be an Activity.
			if (question.pics != null && question.pics.length>0 && question.pics[0] != null) {
				Image image = question.pics[0];
				ImagePagerActivity.start((Activity)context, image);			
			}
			break;
			
		case R.id.item_comment_user_icon:
		case R.id.item_comment_user_name:
			UserDetailActivity.start(context, null, question.user);
			break;
		// The whole question object goes to the detail screen as the "extra_question" extra.
		case R.id.item_post_linear:
			Intent intent = new Intent(context, QuestionDetailActivity.class);
			intent.putExtra("extra_question", question);
			context.startActivity(intent);
			break;
		}
	}
	

}
