/*
 * Rebuilds a MessageQa from a Parcel: shared message fields, question id and content, group id and
 * group uid, creator, content id, content type, content and finally data. Each read is positional,
 * so the order must match the writer.
 */
package com.valbelix.xueba.entity.circle;

import android.os.Parcel;
import android.os.Parcelable;

final class MessageQaCreator implements Parcelable.Creator<MessageQa> {

	@Override
	public MessageQa createFromParcel(Parcel source) {
		return readMessageQa(source);
	}

	public MessageQa readMessageQa(Parcel source) {
		MessageQa messageQa = new MessageQa();
		// The shared message fields come first in the same order as in the other message creators.
		messageQa.messageId = source.readLong();
		messageQa.type = source.readInt();
		messageQa.uid = source.readLong();
		messageQa.addTime = source.readInt();
		messageQa.questionId = source.readLong();
		messageQa.questionContent = source.readString();
		messageQa.groupId = source.readLong();
		messageQa.groupUid = source.readLong();
		messageQa.creator = source.readParcelable(MessageQa.class.getClassLoader());
		messageQa.contentId = source.readLong();
		messageQa.contentType = source.readInt();
		messageQa.content = source.readString();
		messageQa.data = source.readString();
		return messageQa;
	}

	@Override
	public MessageQa[] newArray(int size) {
		return newMessageQaArray(size);
	}

	public MessageQa[] newMessageQaArray(int size) {
		return new MessageQa[size];
	}
}
