/*
 * Rebuilds a QaGroup from a Parcel: group id, an optional answer, question id, discussion count,
 * adopted and thanked flags, add time and the asked-adopt flag; the Creator methods delegate to
 * the public helpers.
 */
package com.valbelix.xueba.entity.circle;

import android.os.Parcel;
import android.os.Parcelable;

final class QaGroupCreator implements Parcelable.Creator<QaGroup> {

	@Override
	public QaGroup createFromParcel(Parcel source) {
		return readQaGroup(source);
	}

	/**
	 * The order must match QaGroup's writer. answer is an Answer and may be null.
	 */
	public QaGroup readQaGroup(Parcel source) {
		QaGroup questionGroup = new QaGroup();
		questionGroup.groupId = source.readLong();
		questionGroup.answer = source.readParcelable(Answer.class.getClassLoader());
		questionGroup.questionId = source.readLong();
		questionGroup.discussionNum = source.readInt();
		// For all three boolean flags any non-zero int reads as true.
		questionGroup.adopted = source.readInt() == 0 ? false : true;
		questionGroup.thanked = source.readInt() == 0 ? false : true;
		questionGroup.addTime = source.readInt();
		questionGroup.askedAdopt = source.readInt() == 0 ? false : true;
		return questionGroup;
	}

	@Override
	public QaGroup[] newArray(int size) {
		return newQaGroupArray(size);
	}

	public QaGroup[] newQaGroupArray(int size) {
		return new QaGroup[size];
	}
}
