package com.valbelix.xueba.entity.circle;

import android.os.Parcel;
import android.os.Parcelable;

import com.valbelix.xueba.entity.User;

final class QuestionCreator implements Parcelable.Creator{

	@Override
	public Object createFromParcel(Parcel source) {
		return readQuestion(source);
	}

	@Override
	public Object[] newArray(int size) {
		return questionArray(size);
	}

	/**
	 * Fields are read in exactly the order Question writes them; a Parcel carries no field names,
	 * so any reordering shifts every later value.
	 */
	public Question readQuestion(Parcel source) {
		Question question = new Question();
		question.id = source.readLong();
		question.type = source.readInt();
		question.addTime = source.readInt();
		question.user = source.readParcelable(User.class.getClassLoader());
		question.content = source.readString();
		Parcelable[] imagearr = source.readParcelableArray(Image.class.getClassLoader());
		// A null array stays null rather than becoming an empty array.
		if (imagearr == null) {
			question.images = null;
		} else {
			question.images = new Image[imagearr.length];
			for (int i = 0; i < imagearr.length; i++) {
				question.images[i] = (Image)imagearr[i];
			}
		}
		// Any positive int counts as liked; zero or a negative value reads as false.
		question.isLike = source.readInt() > 0;
		question.answerNum = source.readInt();
		question.likeNum = source.readInt();
		question.viewNum = source.readInt();
		question.followNum = source.readInt();
		question.reward = source.readInt();
		question.last = source.readString();
		return question;
	}

	public Question[] questionArray(int size) {
		return new Question[size];
	}
}
