package com.valbelix.xueba.api;

import android.content.Context;

import com.valbelix.lib.net.FileDownloader;
import com.valbelix.lib.net.HttpResponse;

import java.io.IOException;

/**
 * Study endpoints: sign-in, daily data, study resources, home feed, uploads and payments.
 */
public class StudyApi extends BaseApi {

	public StudyApi(Context context) {
		super(context);
	}

	/**
	 * Signs in with a platform account: the platform's token, the platform ("weibo", "renren",
	 * "qq"), the token's life, its refresh token (may be null) and the user's id there.
	 */
	public HttpResponse loginCallback(String accessToken, String from, String expiresIn,
			String refreshToken, String uid) throws IOException {
		return post("/v1/study/login_callback", "access_token", accessToken, "from", from,
				"expires_in", expiresIn, "refresh_token", refreshToken, "uid", uid);
	}

	public HttpResponse getAppIds() throws IOException {
		return get("/v1/study/app_ids");
	}

	/** lastUpdate: when the caller last stored the daily data (ms, 0 for never). */
	public HttpResponse getDailyAggregation(long lastUpdate) throws IOException {
		return get("/v1/study/daily", "last_update", lastUpdate);
	}

	public HttpResponse getAudios() throws IOException {
		return get("/v1/study/audios");
	}

	public HttpResponse getGlobalConfig() throws IOException {
		return get("/v1/study/config");
	}

	public HttpResponse getExploreList() throws IOException {
		return get("/v1/study/explore");
	}

	/** cursor: the last item's "last" (null for the first page); classId: the home tab. */
	public HttpResponse getRecommends(String cursor, int classId) throws IOException {
		return get("/v1/study/recommends", "cursor", cursor, "class_id", classId);
	}

	public HttpResponse getRecApps() throws IOException {
		return get("/v1/study/rec_apps");
	}

	public HttpResponse getUserRecommendList() throws IOException {
		return get("/v1/study/user_recommends");
	}

	public HttpResponse getRank() throws IOException {
		return get("/v1/study/rank");
	}

	/** Yesterday's study ranking: data {ranking: [{uid, nickname, avatar, avatar_tiny, order, time}]}. */
	public HttpResponse getRanking() throws IOException {
		return get("/v1/study/ranking");
	}

	/** Share card templates, in the format of the asset text/sharecard. */
	public HttpResponse getShareCards() throws IOException {
		return get("/v1/study/share_cards");
	}

	/** The default study whitelist: data is an array of package names. */
	public HttpResponse getDefaultWhitelist() throws IOException {
		return get("/v1/study/whitelist");
	}

	public HttpResponse getMaterialClasses() throws IOException {
		return get("/v1/study/material_classes");
	}

	public HttpResponse getMaterials(int classId) throws IOException {
		return get("/v1/study/materials", "class_id", classId);
	}

	public HttpResponse getWallpapers() throws IOException {
		return get("/v1/study/wallpapers");
	}

	/** A recommended app the user downloaded is now installed; the user earns its points once. */
	public HttpResponse reportAppInstalled(String uid, String appId) throws IOException {
		return post("/v1/study/app_installed", "uid", uid, "app_id", appId);
	}

	public HttpResponse getBindingApps() throws IOException {
		return get("/v1/study/binding_apps");
	}

	/** An upload policy for the category ("forum", "photo" or "im"). */
	public HttpResponse getUploadToken(String category) throws IOException {
		return get("/v1/study/upload_token", "category", category);
	}

	/** Sends the file to the policy's upload URL; the answer is {"code":200,"url":key}. */
	public HttpResponse uploadFile(String url, String policy, String signature, String filePath,
			FileDownloader.ProgressListener listener) throws IOException {
		return upload(url, "file", filePath, listener, "policy", policy, "signature", signature);
	}

	/** payType 4 pays with points (the answer is the new balance), 2 asks for a charge. */
	public HttpResponse createPayment(int productType, int productId, int payType, String extraData)
			throws IOException {
		return post("/v1/study/payment", "product_type", productType, "product_id", productId,
				"pay_type", payType, "extra_data", extraData);
	}

	/** Posts a status with a Renren token; judged by the HTTP status. */
	public HttpResponse putRenrenStatus(String accessToken, String status) throws IOException {
		return post("/v1/study/renren_status", "access_token", accessToken, "status", status);
	}
}
