/*
 * Rebuilds a GetUpQuestion from a Parcel by reading operator, then secondOperand before
 * firstOperand, then answer, then answerCorrect as an int where only 1 means true. The writing
 * side must use exactly this order, including the swapped operands.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class GetUpQuestionCreator implements Parcelable.Creator<GetUpQuestion> {

	@Override
	public GetUpQuestion createFromParcel (Parcel source) {
		return readFromParcel(source);
	}
	
	@Override
	public GetUpQuestion[] newArray (int size) {
		return createArray(size);
	}
	
	public GetUpQuestion readFromParcel(Parcel source) {
		GetUpQuestion q = new GetUpQuestion();
		q.operator = source.readInt();
		q.secondOperand = source.readInt();
		q.firstOperand = source.readInt();
		q.answer = source.readInt();
		q.answerCorrect = (source.readInt() == 1);
		return q;
	}
	public GetUpQuestion[] createArray(int size) {
		return new GetUpQuestion[size];
	}
}
