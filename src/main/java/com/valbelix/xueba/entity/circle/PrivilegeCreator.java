/*
 * Rebuilds a Privilege from a Parcel as five flags read in order: delete, lock, elite, ban and
 * top.
 */
package com.valbelix.xueba.entity.circle;

import android.os.Parcel;
import android.os.Parcelable;

final class PrivilegeCreator implements Parcelable.Creator<Privilege> {

	@Override
	public Privilege createFromParcel(Parcel source) {
		return readPrivilege(source);
	}

	public Privilege readPrivilege(Parcel source) {
		Privilege privilege = new Privilege();
		// Each flag is true only when the stored int is exactly 1.
		privilege.canDelete = source.readInt() == 1;
		privilege.canLock = source.readInt() == 1;
		privilege.canElite = source.readInt() == 1;
		privilege.canBan = source.readInt() == 1;
		privilege.canTop = source.readInt() == 1;
		return privilege;
	}

	@Override
	public Privilege[] newArray(int size) {
		return newPrivilegeArray(size);
	}

	public Privilege[] newPrivilegeArray(int size) {
		return new Privilege[size];
	}
}
