/*
 * Holds a user profile and moves it between server JSON, an Android Parcel and a saved preference
 * string. The JSON constructor normalizes missing values, and toJson writes the same keys back.
 * saveLocally hands the object to the application and then stores that JSON under "user".
 * writeToParcel and the private Parcel constructor must handle fields in the same order. copy
 * gives the new object its own Exp, and isSessionValid checks the stored user and session
 * together.
 */
package com.valbelix.xueba.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.XuebaApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable, Cloneable{
	public String uid;
	// 用户名
	public String uname;
	public String nickname;
	public int sex;
	public String avatar = "";
	public String avatarTiny = "";
	/**
	 * -1 marks an unknown type; the JSON constructor keeps it when "type" is absent.
	 */
	public int type = -1;
	public String age = "";
	public String signature;
	public Exp exp = null;
	public String cityId;
	public String uniId;
	
	public Object clone(){
		return this.copy();
	}
	/**
	 * super.clone copies every field as it is, and only exp gets its own copy through Exp.copy, so
	 * changing the copy's exp leaves this object's exp untouched. The class implements Cloneable,
	 * so the catch cannot run and the result is not null.
	 */
	public User copy(){
		User user = null;
		try {
			user = (User) super.clone();
			if(exp != null){
				user.exp = exp.copy();
			}else{
				user.exp = null;
			}
		} catch (CloneNotSupportedException e) {
			System.out.println(e.toString());
		}
		return user;
	}
	
	public User(){}
	public User(JSONObject row){
		uid = row.optString("uid");
		uname = row.optString("uname");
		nickname = row.optString("nickname");
		sex = row.optInt("sex");
		// The null fallback means a missing key leaves avatar null, not the empty default the
		// field starts with.
		avatar = row.optString("avatar",null);
		type = row.optInt("type", -1);
		// city_id and uni_id are set only when present, so otherwise they stay null and toJson
		// drops them, because put with a null value removes the key.
		if(row.has("city_id")){
			cityId = row.optString("city_id");
		}
		if(row.has("uni_id")){
			uniId = row.optString("uni_id");
		}
		age = row.optString("age");
		// An absent age and "0" both become "", so callers only need to test one empty value.
		if(TextUtils.isEmpty(age) || age.equals("0")){
			age = "";
		}
		avatarTiny = row.optString("avatar_tiny");
		signature = row.optString("signature");
		JSONObject expJson = row.optJSONObject("exp");
		if(expJson != null){
			exp = new Exp(expJson);
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * With sex and type ahead of avatar, this write order is the exact order the Parcel
	 * constructor reads back; changing one side alone shifts every later field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(uname);
		dest.writeString(nickname);
		dest.writeInt(sex);
		dest.writeInt(type);
		dest.writeString(avatar);
		dest.writeString(avatarTiny);
		dest.writeString(signature);
		dest.writeString(cityId);
		dest.writeString(uniId);
		dest.writeString(age);
		dest.writeParcelable(exp, 0);
	}
	
	public JSONObject toJson(){
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("uid", uid);
			jobj.put("uname", uname);
			jobj.put("nickname", nickname);
			jobj.put("sex", sex);
			jobj.put("avatar", avatar);
			jobj.put("avatar_tiny", avatarTiny);
			jobj.put("type", type);
			jobj.put("age", age);
			jobj.put("signature", signature);
			jobj.put("city_id", cityId);
			jobj.put("uni_id", uniId);
			if(exp != null){
				jobj.put("exp", this.exp.toJson());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj;
	}
	
	public String toJsonString(){
		return toJson().toString();
	}
	
	public int getType(){
		return type;
	}
	
	/**
	 * Codes 1 and 2 map to the two labels; any other value gives an empty string, including 0 from
	 * a missing sex key.
	 */
	public String getSexText(){
		if(sex == 1){
			return "男";
		}
		else if(sex == 2){
			return "女";
		}
		return "";
	}
	
	/**
	 * Updates the in-memory user held by the application first, then persists the JSON form so it
	 * outlasts the process.
	 */
	public void saveLocally(Context context){
		((XuebaApplication)context.getApplicationContext()).setUser(this);
		PreferenceHelper store = PreferenceHelper.getInstance(context);
		store.putString("user", this.toJsonString());
	}
	
	public static boolean isSessionValid(Context context){
		// Works in whole seconds to match expireTime. For example, with time 1000000 an expireTime
		// of 1090000 passes (1090000 - 86400 = 1003600, which is at least 1000000), while 1080000
		// fails (993600).
		long time = System.currentTimeMillis() / 1000;
		User user = com.valbelix.xueba.account.AccountStore.getUser(context);
		Session session = com.valbelix.xueba.account.AccountStore.getSession(context);
		// the session must stay valid for at least one more day
		return (
				user != null 
				&& user.uid != null 
				&& session != null 
				&& session.token != null 
				&& (session.expireTime - 24*60*60) >= time
		);
	}
	
	public static final Parcelable.Creator<User> CREATOR
			= new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}
		
		public User[] newArray(int size) {
			return new User[size];
		}
	};
	
	private User(Parcel in) {
		uid = in.readString();
		uname = in.readString();
		nickname = in.readString();
		sex = in.readInt();
		type = in.readInt();
		avatar = in.readString();
		avatarTiny = in.readString();
		signature = in.readString();
		cityId = in.readString();
		uniId = in.readString();
		age = in.readString();
		exp = in.readParcelable(Exp.class.getClassLoader());
	}
	
	@Override
	public String toString() {
		return "User [uid=" + uid + ", username=" + uname + ", nickname="
				+ nickname + ", sex=" + sex + ", avatar=" + avatar
				+ ", avatarTiny=" + avatarTiny + ", type=" + type
				+ ", signature=" + signature + ", cityId=" + cityId
				+ ", uniId=" + uniId + ", age=" + age + ", exp=" + exp + "]";
	}
}
