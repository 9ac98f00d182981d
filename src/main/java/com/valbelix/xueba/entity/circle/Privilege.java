/*
 * Holds five boolean permission flags for a post, converted from and to a JSON object with the
 * keys delete, lock, elite, ban and top, and carried through a Parcel in that same order.
 */
package com.valbelix.xueba.entity.circle;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Privilege implements Parcelable, Cloneable {

	public boolean canDelete;
	public boolean canLock;
	public boolean canElite;
	public boolean canBan;
	public boolean canTop;
	
	@Override
	public Object clone() {
		return deepCopy();
	}

	public Privilege() {
		canDelete = false;
		canLock = false;
		canElite = false;
		canBan = false;
		canTop = false;
	}
	
	/**
	 * A missing key leaves its flag false.
	 */
	public Privilege(JSONObject jsonObject){
		canDelete = jsonObject.optBoolean("delete");
		canLock = jsonObject.optBoolean("lock");
		canElite = jsonObject.optBoolean("elite");
		canBan = jsonObject.optBoolean("ban");
		canTop = jsonObject.optBoolean("top");
	}
	
	/**
	 * Never returns null; a failed put is ignored and the object keeps the keys already added.
	 */
	public JSONObject toJson(){
		JSONObject jsonObject = new JSONObject();
		try{
			jsonObject.put("delete", canDelete);
			jsonObject.put("lock", canLock);
			jsonObject.put("elite", canElite);
			jsonObject.put("ban", canBan);
			jsonObject.put("top", canTop);
		}catch(Exception e){}
		return jsonObject;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(canDelete ? 1 : 0);
		dest.writeInt(canLock ? 1 : 0);
		dest.writeInt(canElite ? 1 : 0);
		dest.writeInt(canBan ? 1 : 0);
		dest.writeInt(canTop ? 1 : 0);
	}
	
	public static final Parcelable.Creator<Privilege> CREATOR = new Parcelable.Creator<Privilege>() {

		@Override
		public Privilege createFromParcel(Parcel source) {
			Privilege c = new Privilege();
			c.canDelete = source.readInt() > 0;
			c.canLock = source.readInt() > 0;
			c.canElite = source.readInt() > 0;
			c.canBan = source.readInt() > 0;
			c.canTop = source.readInt() > 0;
			return c;
		}

		@Override
		public Privilege[] newArray(int size) {
			return new Privilege[size];
		}
		
	};
	
	/**
	 * All fields are primitives, so the shallow Object.clone already gives a fully independent
	 * copy.
	 */
	public Privilege deepCopy(){
		Privilege c = null;
		try{
			c = (Privilege) super.clone();
		}catch(CloneNotSupportedException e){
			System.out.println(e.toString());
		}
		return c;
	}

}
