/*
 * Holds a level plus begin, end and all values that round-trip through JSON, using the same keys
 * the constructor reads, and through a Parcel. copy and clone give a field-for-field duplicate.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Exp implements Parcelable, Cloneable {
	public int level;
	public int expBegin;
	public int expEnd;
	public int expAll;
	
	@Override
	public Object clone() {
		return copy();
	}
	
	public Exp(JSONObject object){
		// Missing keys read as 0 through optInt.
		level = object.optInt("level");
		expBegin = object.optInt("begin");
		expEnd = object.optInt("end");
		expAll = object.optInt("all");
	}
	
	public JSONObject toJson(){
		JSONObject object = new JSONObject();
		// A JSONException is swallowed, returning whatever keys were put before it.
		try {
			object.put("level", level);
			object.put("begin", expBegin);
			object.put("end", expEnd);
			object.put("all", expAll);
		} catch (JSONException e) {
		}
		return object;
	}
	
	public Exp() {
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(level);
		dest.writeInt(expBegin);
		dest.writeInt(expEnd);
		dest.writeInt(expAll);
	}

	public static final Parcelable.Creator<Exp> CREATOR = new Parcelable.Creator<Exp>() {
		public Exp createFromParcel(Parcel in) {
			Exp exp = new Exp();
			exp.level = in.readInt();
			exp.expBegin = in.readInt();
			exp.expEnd = in.readInt();
			exp.expAll = in.readInt();
			return exp;
		}

		public Exp[] newArray(int size) {
			return new Exp[size];
		}
	};
	
	public Exp copy(){
		Exp exp = null;
    	try {
    		// All fields are ints, so the shallow clone shares nothing with the original. On
    		// failure the error is printed and null is returned.
    		exp = (Exp) super.clone();
		} catch (CloneNotSupportedException e) {
			System.out.println(e.toString());
		}
    	return exp;
	}
	
	@Override
	public String toString(){
		// Labels expAll as "exp".
		return "Exp [level=" + level + ", expBegin=" + expBegin + ", expEnd="
				+ expEnd + ", exp=" + expAll + "]";
	}
}
