/*
 * Shows pinned entries first and then questions in one ListView with two row types. Positions
 * below topQuestions.size() read topQuestions and the rest are shifted into items, so getCount,
 * getItemViewType, getItemAt and getView all rely on that offset. refresh with a hot list replaces
 * both sections, the one-argument refresh keeps the pinned section, and addItems trims overlapping
 * questions before appending a page. Clicks are routed by the tag each view carries: questions
 * open detail or answer screens, pinned entries open their url in a web view, and pictures open an
 * image pager.
 */
package com.valbelix.xueba.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.CircleIcons;
import com.valbelix.xueba.entity.circle.Image;
import com.valbelix.xueba.entity.circle.PinnedItem;
import com.valbelix.xueba.entity.circle.Question;
import com.valbelix.xueba.util.DialogUtils;
import com.valbelix.xueba.util.ImageLoaderUtil;
import com.valbelix.xueba.util.TimeUtil;
import com.valbelix.xueba.ui.ImagePagerActivity;
import com.valbelix.xueba.ui.WebViewActivity;
import com.valbelix.xueba.ui.qa.AnswerListActivity;
import com.valbelix.xueba.ui.qa.QuestionDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class QuestionAdapter extends BaseListAdapter implements
		View.OnClickListener {
	/**
	 * Any other value makes the reply button a plain link to the question detail.
	 */
	private int mode; //为0时列表项可直接回答
	/**
	 * Pinned entries shown before all questions; getView reads them as PinnedItem.
	 */
	private List topQuestions;
	private ImageLoaderUtil.FadeInImageListener imageOptions;

	@SuppressWarnings("unchecked")
	public QuestionAdapter(Context context, int mode) {
		super(context, new ArrayList());
		this.mode = mode;
		topQuestions = new ArrayList();
		imageOptions = new ImageLoaderUtil.FadeInImageListener();
	}

    public void refresh(List questions, List hots){
        items.clear();
        topQuestions.clear();
        // hots must be non-null, as addAll throws on null.
        topQuestions.addAll(hots);
        addItems(questions);
    }

    @Override
    public void refresh(List questions){
        items.clear();
        addItems(questions);
    }

	@Override
	public void addItems(List questions){
		if(questions == null || questions.size() <= 0){
			notifyDataSetChanged();
			return;
		}

		Question question = (Question) questions.get(0);
		Question questionTmp;
		// Removes loaded questions from the end while their questionId equals the first incoming
		// question's, stopping at the first mismatch, so an overlapping page does not show a
		// question twice. Example: loaded ids 9, 8, 7 and a page starting with 7 leave 9, 8 before
		// the page is appended.
		for(int i = items.size() - 1; i >= 0; i--){
			questionTmp = (Question) items.get(i);
			if(questionTmp.questionId == question.questionId){
				items.remove(i);
			} else {
				break;
			}
		}
		
		items.addAll(questions);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size() + topQuestions.size();
	}
	
	@Override
	public Object getItem(int position){
		return getQuestion(position);
	}

	/**
	 * Null for a pinned position; otherwise shifts past the pinned rows. Example: with 2 pinned
	 * entries, position 5 reads items[3].
	 */
	public Question getQuestion(int position){
		Question question = null;
		if(position >= topQuestions.size()){
			int pos = position - topQuestions.size();
			question = (Question) items.get(pos);
		}
		
		return question;
	}

	/**
	 * Unlike getQuestion, returns the PinnedItem for pinned rows, which getView needs in order to
	 * bind them.
	 */
	public Object getItemAt(int position){
		Object obj = null;
		if(position < topQuestions.size()){
			obj = topQuestions.get(position);
		} else {
			int pos = position - topQuestions.size();
			obj = items.get(pos);
		}
		return obj;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if(position < topQuestions.size()){
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		
		QuestionHolder holder;
		// One holder class serves both row kinds and only the fields of the inflated layout are
		// filled; ListView reuses a convertView only for the same type, so the cast in the else
		// branch matches.
		if (convertView == null) {
			holder = new QuestionHolder();
			switch (type) {
			case 0:
				convertView = inflater.inflate(R.layout.item_question_top,parent, false);
				holder.dividerUp = convertView.findViewById(R.id.item_question_divide_up);
				holder.linearLayout = convertView.findViewById(R.id.item_question_linear);
				holder.contentText = (TextView) convertView.findViewById(R.id.item_question_content);
				holder.marginView = convertView.findViewById(R.id.item_question_margin);
				break;
			case 1:
				convertView = inflater.inflate(R.layout.item_question, parent,false);
				holder.linearLayout = convertView.findViewById(R.id.item_question_linear);
				holder.contentText = (TextView) convertView.findViewById(R.id.item_question_content);
				holder.questionImage = (ImageView) convertView.findViewById(R.id.item_question_image);
				holder.marginView = convertView.findViewById(R.id.item_question_margin);
				holder.categoryText = (TextView) convertView.findViewById(R.id.item_question_category);
				holder.timeText = (TextView) convertView.findViewById(R.id.item_question_time);
				holder.commentLayout = convertView.findViewById(R.id.item_question_comment);
				holder.commentText = (TextView) convertView.findViewById(R.id.item_question_comment_text);
				holder.replyLayout = convertView.findViewById(R.id.item_question_reply);
				holder.replyText = (TextView) convertView.findViewById(R.id.item_question_reply_text);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (QuestionHolder) convertView.getTag();
		}
		
		Object obj = getItemAt(position);
		switch (type) {
		case 0:
			PinnedItem top = (PinnedItem) obj;
			holder.contentText.setText(top.buildLabel(context));
			holder.linearLayout.setTag(top);
			holder.linearLayout.setOnClickListener(this);
			// The top divider is hidden on the first row, and the margin shows only under the last
			// pinned row, separating pinned entries from questions.
			if(position == 0){
				holder.dividerUp.setVisibility(View.GONE);
			} else {
				holder.dividerUp.setVisibility(View.VISIBLE);
			}
            if(position == topQuestions.size() - 1){
                holder.marginView.setVisibility(View.VISIBLE);
            }else{
                holder.marginView.setVisibility(View.GONE);
            }
			break;
		case 1:
			Question question = (Question) obj;
			holder.contentText.setText(question.getFormattedContent(context));
			if(question.pics != null && question.pics.length > 0 && question.pics[0] != null){
				holder.questionImage.setVisibility(View.VISIBLE);
				// The Image tag lets onClick open the picture; the keyed tag stores the thumbnail
				// URL last laid out, so the layout step repeats only when the picture changes.
				holder.questionImage.setTag(question.pics[0]);

                String oldUrl = (String)holder.questionImage.getTag(R.id.image_url_tag);
                if(!question.pics[0].thumbUrl.equals(oldUrl)){
                    CircleIcons.applyImageLayout(context, holder.questionImage, question.pics[0]);
                    holder.questionImage.setTag(R.id.image_url_tag, question.pics[0].thumbUrl);
                }
				ImageLoaderUtil.displayImage(question.pics[0].thumbUrl, holder.questionImage, imageOptions);
			} else {
				holder.questionImage.setVisibility(View.GONE);
			}
            holder.questionImage.setOnClickListener(this);
			holder.categoryText.setText(question.cateStr);
            holder.timeText.setText(TimeUtil.formatRelativeTime(question.addTime));

            if(question.answerNum > 0){
                holder.commentText.setText(String.valueOf(question.answerNum));
            } else {
                holder.commentText.setText("");
            }
			// Card, answer count and reply button all carry the Question; onClick tells them apart
			// by view id.
			holder.commentLayout.setOnClickListener(this);
            holder.linearLayout.setOnClickListener(this);
            holder.replyLayout.setOnClickListener(this);
			holder.linearLayout.setTag(question);
			holder.commentLayout.setTag(question);
            holder.replyLayout.setTag(question);
			// In mode 0 the reply icon also shows whether the question is solved; other modes only
			// change the label.
			if(mode == 0){
				holder.replyText.setText(R.string.qa_answer_direct);
				if(question.solved){
					holder.replyText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qa_item_solve, 0, 0, 0);
				} else {
					holder.replyText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qa_item_reply, 0, 0, 0);
				}
			} else {
				holder.replyText.setText(R.string.qa_answer_view);
			}
			break;
		}
		
		return convertView;
	}

	static class QuestionHolder {
		View linearLayout;
		TextView contentText;
		ImageView questionImage;
        TextView commentText;
        TextView replyText;
		TextView categoryText;
		TextView timeText;
        View dividerUp;
		View marginView;
        View commentLayout;
        View replyLayout;
	}

    @Override
    public void onClick(View v) {
        // Views without a tag are ignored; the tag's type decides the action.
        Object obj = v.getTag();
        if(obj == null) return;
        Intent intent;
        if(obj instanceof Question){
            switch(v.getId()){
                case R.id.item_question_comment:
                case R.id.item_question_linear:
                    if(obj instanceof Question){
                        intent = new Intent(context, QuestionDetailActivity.class);
                        intent.putExtra("extra_question", (Question) obj);
                        context.startActivity(intent);
                    }
                    break;
                case R.id.item_question_reply:
                    if(obj instanceof Question){
                        if(mode == 0){
                            // Answering directly needs a valid session; otherwise a login hint is
                            // shown.
                            if(!AccountManager.getInstance(context).isSessionValid()){
                                DialogUtils.showLoginHint(context);
                            } else {
                                Question question = (Question) obj;
                                // question.user must be set here. The asker is sent to their own
                                // question's detail, while anyone else opens the answer list with
                                // input requested and their own uid as the answering user.
                                if(AccountManager.getInstance(context).getUser().uid.equals(question.user.uid)){
                                    intent = new Intent(context, QuestionDetailActivity.class);
                                    intent.putExtra("extra_question", (Question) obj);
                                    context.startActivity(intent);
                                } else {
                                    intent = new Intent(context, AnswerListActivity.class);
                                    intent.putExtra("extra_question", question);
                                    intent.putExtra("extra_input_method", true);
                                    intent.putExtra("extra_answer_uid", AccountManager.getInstance(context).getUser().uid);
                                    context.startActivity(intent);
                                }
                            }
                        } else {
                            intent = new Intent(context, QuestionDetailActivity.class);
                            intent.putExtra("extra_question", (Question) obj);
                            context.startActivity(intent);
                        }
                    }
                    break;
            }
        } else if(obj instanceof PinnedItem){
            // Pinned entries open their url in a web view.
            WebViewActivity.startUrl(context, ((PinnedItem)obj).url);
        } else if(obj instanceof Image){
            Image image = (Image) obj;
            // The cast requires an Activity context.
            ImagePagerActivity.start((Activity)context, image);
        }
    }
}
