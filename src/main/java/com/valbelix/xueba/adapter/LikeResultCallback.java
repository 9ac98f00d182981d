/*
 * Updates a HomeFeedAdapter photo's like state, plus the row's label and icon, after a like
 * request returns. On success (type 0) it only flips isLike and redraws. On failure it adjusts
 * likeNum to match isLike, flipping isLike first for two specific codes. The data argument must
 * not be null.
 */
package com.valbelix.xueba.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.lib.util.ApiRequest;
import com.valbelix.xueba.R;
import com.valbelix.xueba.entity.photo.FeedPhoto;
import com.valbelix.xueba.request.loader.ApiResult;

class LikeResultCallback implements ApiRequest.ResultCallback<ApiResult> {
	final HomeFeedAdapter adapter;
	final FeedPhoto photo;
	final TextView likeText;
	final ImageView likeIcon;

	LikeResultCallback(HomeFeedAdapter adapter, FeedPhoto photo, TextView likeText, ImageView likeIcon) {
		this.adapter = adapter;
		this.photo = photo;
		this.likeText = likeText;
		this.likeIcon = likeIcon;
	}

	@Override
	public void onResult(ApiResult data) {
		// Example: isLike false, likeNum 5, failure with code 9101 gives isLike true, likeNum 6
		// and the liked label. Any other failure code leaves isLike false, so likeNum drops to 4.
		if(data.type != 0) {
			if(data.code == 9107 || data.code == 9101) {
				photo.isLike = !photo.isLike;
			}
			if(photo.isLike) {
				photo.likeNum++;
				likeText.setText("已喜欢");
				likeIcon.setImageResource(R.drawable.ic_item_bottom_liked);
			} else {
				photo.likeNum--;
				likeText.setText("喜欢");
				likeIcon.setImageResource(R.drawable.ic_item_bottom_like);
			}
		} else {
			photo.isLike = !photo.isLike;
			if(photo.isLike) {
				likeText.setText("已喜欢");
				likeIcon.setImageResource(R.drawable.ic_item_bottom_liked);
			} else {
				likeText.setText("喜欢");
				likeIcon.setImageResource(R.drawable.ic_item_bottom_like);
			}
		}
	}

	@Override
	public void onStart() {
	}
}
