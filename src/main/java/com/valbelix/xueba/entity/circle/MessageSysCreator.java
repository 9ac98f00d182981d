/*
 * Rebuilds a MessageSys from a Parcel by reading message id, type, uid and add time, then content,
 * router and data strings, in that fixed order; the public readMessageSys and newMessageSysArray
 * back the Creator methods.
 */
package com.valbelix.xueba.entity.circle;

import android.os.Parcel;
import android.os.Parcelable;

final class MessageSysCreator implements Parcelable.Creator<MessageSys> {

	@Override
	public MessageSys createFromParcel(Parcel source) {
		return readMessageSys(source);
	}

	public MessageSys readMessageSys(Parcel source) {
		MessageSys messageSys = new MessageSys();
		messageSys.messageId = source.readLong();
		messageSys.type = source.readInt();
		messageSys.uid = source.readLong();
		messageSys.addTime = source.readInt();
		messageSys.content = source.readString();
		messageSys.router = source.readString();
		messageSys.data = source.readString();
		return messageSys;
	}

	@Override
	public MessageSys[] newArray(int size) {
		return newMessageSysArray(size);
	}

	public MessageSys[] newMessageSysArray(int size) {
		return new MessageSys[size];
	}
}
