/*
 * Parcelable creator for Question that hands all reading to Question.CREATOR and builds typed
 * arrays; the raw interface methods forward to typed helpers that return Question.
 */
package com.valbelix.xueba.entity.circle;

import android.os.Parcel;
import android.os.Parcelable;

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
	 * Reads what Question.writeToParcel wrote, through Question's own creator.
	 */
	public Question readQuestion(Parcel source) {
		return Question.CREATOR.createFromParcel(source);
	}

	public Question[] questionArray(int size) {
		return new Question[size];
	}
}
