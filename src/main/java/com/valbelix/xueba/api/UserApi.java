package com.valbelix.xueba.api;

import android.content.Context;
import android.text.TextUtils;

import com.valbelix.lib.net.HttpResponse;
import com.valbelix.xueba.entity.ShareRecord;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.entity.favor.Favor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * User endpoints: profiles, relations, lists, settings, points, exp and favourites.
 */
public class UserApi extends BaseApi {

	public UserApi(Context context) {
		super(context);
	}

	public HttpResponse getMyDetail(boolean force, boolean withDetail) throws IOException {
		return get("/v1/user/my_detail", "force", force ? 1 : 0, "with_detail", withDetail ? 1 : 0);
	}

	public HttpResponse getUserDetail(String uid) throws IOException {
		return get("/v1/user/detail", "uid", uid);
	}

	/** The user behind an IM name (or uid), with hx_username. */
	public HttpResponse getEasemobInfo(String userId) throws IOException {
		return get("/v1/user/easemob_info", "uid", userId);
	}

	public HttpResponse getImInfos(String[] easemobIds) throws IOException {
		return get("/v1/user/im_infos", "ids", TextUtils.join(",", easemobIds));
	}

	public HttpResponse searchUsers(String keyword) throws IOException {
		return get("/v1/user/search", "keyword", keyword);
	}

	/** offset: how many are already shown (null for the first page). */
	public HttpResponse getFollowers(String uid, String offset) throws IOException {
		return get("/v1/user/followers", "uid", uid, "offset", offset);
	}

	public HttpResponse getFriends(String uid, String offset) throws IOException {
		return get("/v1/user/friends", "uid", uid, "offset", offset);
	}

	public HttpResponse getBlacklist(String offset) throws IOException {
		return get("/v1/user/blacklist", "offset", offset);
	}

	public HttpResponse followUser(String uid) throws IOException {
		return post("/v1/user/follow", "uid", uid);
	}

	public HttpResponse unfollowUser(String uid) throws IOException {
		return post("/v1/user/unfollow", "uid", uid);
	}

	public HttpResponse blockUser(String uid) throws IOException {
		return post("/v1/user/block", "uid", uid);
	}

	public HttpResponse unblockUser(String uid) throws IOException {
		return post("/v1/user/unblock", "uid", uid);
	}

	public HttpResponse setRemark(String uid, String remark) throws IOException {
		return post("/v1/user/remark", "uid", uid, "remark", remark);
	}

	public HttpResponse reportUser(String uid) throws IOException {
		return post("/v1/user/report", "uid", uid);
	}

	/** Sends the locally edited profile; refused values come back as codes 1105, 1106, 1108. */
	public HttpResponse updateUser(User user) throws IOException {
		return post("/v1/user/update", "nickname", user.nickname, "sex", user.sex, "age", user.age,
				"city_id", user.cityId, "uni_id", user.uniId, "signature", user.signature,
				"grade_id", user.gradeId);
	}

	/** Uploads the image file as the new avatar (multipart field "avatar"). */
	public HttpResponse updateAvatar(String imagePath) throws IOException {
		return upload(getHost(context) + "/v1/user/avatar", "avatar", imagePath, null);
	}

	public HttpResponse getGrades() throws IOException {
		return get("/v1/user/grades");
	}

	/** type and parentId null for the first level; a tapped item's id and level drill down. */
	public HttpResponse getSchools(String regionId, String type, String parentId) throws IOException {
		return get("/v1/user/schools", "region_id", regionId, "type", type, "parent_id", parentId);
	}

	public HttpResponse getPushConfigs() throws IOException {
		return get("/v1/user/push_configs");
	}

	public HttpResponse setPushConfig(int type, int status) throws IOException {
		return post("/v1/user/push_config", "type", type, "status", status);
	}

	public HttpResponse getPoints() throws IOException {
		return get("/v1/user/points");
	}

	public HttpResponse getVipProducts() throws IOException {
		return get("/v1/user/vip_products");
	}

	public HttpResponse incAppUseDays() throws IOException {
		return post("/v1/user/use_days");
	}

	/** Sends the pending share records; the answer names each record's id and whether it counted. */
	public HttpResponse incExp(List notices) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		for (Object o : notices) {
			ShareRecord record = (ShareRecord) o;
			JSONObject json = new JSONObject();
			json.put("id", record.recordId);
			json.put("type", record.type);
			json.put("create_time", record.createTime);
			json.put("task_type", record.taskType);
			array.put(json);
		}
		return post("/v1/user/exp", "notices", array.toString());
	}

	/** Favourites changed after version (null: all). */
	public HttpResponse pullFavorites(String version) throws IOException {
		return get("/v1/user/favorites", "version", version);
	}

	public HttpResponse pushFavorites(List<Favor> favors) throws IOException {
		JSONArray array = new JSONArray();
		for (Favor favor : favors) {
			JSONObject json = favor.toJson();
			if (json != null) {
				array.put(json);
			}
		}
		return post("/v1/user/favorites", "favorites", array.toString());
	}

	/** Asks the server to wake a chat peer whose message went unanswered. */
	public HttpResponse awakeChat(String toEasemobId, String text) throws IOException {
		return post("/v1/user/awake_chat", "to", toEasemobId, "text", text);
	}
}
