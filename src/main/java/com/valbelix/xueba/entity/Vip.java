/*
 * Holds a membership level and its expiry as both a number and a date string, with conversions to
 * JSON, a Parcel and a copy.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Vip implements Parcelable, Cloneable {

    public int level;
    public int expireTime;
    public String expireDate;

    public Vip() {
    }

    /**
     * Missing keys give 0 for the numbers and an empty string for the date.
     */
    public Vip(JSONObject obj) {
        super();
        level = obj.optInt("level");
        expireTime = obj.optInt("expire_time");
        expireDate = obj.optString("expire_date");
    }

    /**
     * Uses the keys the JSON constructor reads, so User can store a Vip and rebuild it. A
     * JSONException is dropped, and the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("level", level);
            obj.put("expire_time", expireTime);
            obj.put("expire_date", expireDate);
        } catch (JSONException e) {
        }
        return obj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The reading side must take level, expireTime and expireDate in this order.
        dest.writeInt(level);
        dest.writeInt(expireTime);
        dest.writeString(expireDate);
    }

    public static final Parcelable.Creator CREATOR = new VipCreator();

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * A shallow clone is a full copy since the fields are primitives and a string.
     */
    public Vip copy() {
        Vip vip = null;
        try {
            vip = (Vip) super.clone();
        } catch (CloneNotSupportedException e) {
            System.out.println(e.toString());
        }
        return vip;
    }

    @Override
    public String toString() {
        return "Vip{" +
                "level=" + level +
                ", expireTime=" + expireTime +
                ", expireDate='" + expireDate + '\'' +
                '}';
    }
}
