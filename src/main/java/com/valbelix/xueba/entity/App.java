/*
 * Holds one app entry built from a JSON object or rebuilt from a Parcel, with writeToParcel and
 * CREATOR using one shared field order.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class App implements Parcelable {
	public String appId;
	public String name;
	public String identifier;
	public int type;
	public String icon;
	public String downloadUrl;
	public String briefIntro;
	public String intro;
	public int source;
	public int order;
	public int point;

	/**
	 * 解析json创建应用实例
	 */
	public App(JSONObject object) {
		// optString and optInt don't throw on a missing key; they yield an empty string or 0, so
		// partial JSON still builds an App.
		appId = object.optString("app_id");
		type = object.optInt("type");
		source = object.optInt("source");
		name = object.optString("name");
		identifier = object.optString("identifier");
		icon = object.optString("icon");
		downloadUrl = object.optString("download_url");
		briefIntro = object.optString("brief_intro");
		intro = object.optString("intro");
		order = object.optInt("order");
		point = object.optInt("point");
	}
	
	/**
	 * Used by CREATOR, which then fills every field itself.
	 */
	public App() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in the exact order createFromParcel reads them, so changing one side
		// means changing the other.
		dest.writeString(appId);
		dest.writeString(name);
		dest.writeString(identifier);
		dest.writeInt(type);
		dest.writeString(icon);
		dest.writeString(downloadUrl);
		dest.writeString(briefIntro);
		dest.writeString(intro);
		dest.writeInt(source);
		dest.writeInt(order);
		dest.writeInt(point);
	}

	public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
		public App createFromParcel(Parcel in) {
			App app = new App();
			app.appId = in.readString();
			app.name = in.readString();
			app.identifier = in.readString();
			app.type = in.readInt();
			app.icon = in.readString();
			app.downloadUrl = in.readString();
			app.briefIntro = in.readString();
			app.intro = in.readString();
			app.source = in.readInt();
			app.order = in.readInt();
			app.point = in.readInt();
			return app;
		}

		public App[] newArray(int size) {
			return new App[size];
		}
	};
}
