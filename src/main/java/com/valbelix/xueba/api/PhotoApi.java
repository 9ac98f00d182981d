package com.valbelix.xueba.api;

import android.content.Context;

import com.valbelix.lib.net.HttpResponse;

import java.io.IOException;

/**
 * Photo endpoints: feeds, tags, detail, likes and posting.
 */
public class PhotoApi extends BaseApi {

	public PhotoApi(Context context) {
		super(context);
	}

	/**
	 * Photos filtered by sex, grade and tag (null: any); recommend lists the most liked first.
	 * cursor: the last photo's "last"; count: how many (below 1: a page).
	 */
	public HttpResponse getPhotos(String gender, String grade, String tagId, boolean recommend, String cursor,
			int count) throws IOException {
		return get("/v1/photo/photos", "gender", gender, "grade", grade, "tag_id", tagId,
				"recommend", recommend ? 1 : 0, "cursor", cursor, "count", count > 0 ? Integer.valueOf(count) : null);
	}

	public HttpResponse getUserPhotos(String uid, String cursor) throws IOException {
		return get("/v1/photo/user_photos", "uid", uid, "cursor", cursor);
	}

	/** Tags with their newest photos; cursor: the last tag's "last". */
	public HttpResponse explorePhotos(String cursor) throws IOException {
		return get("/v1/photo/explore", "cursor", cursor);
	}

	public HttpResponse getPhotoTags(String cursor) throws IOException {
		return explorePhotos(cursor);
	}

	public HttpResponse getTags(String keyword) throws IOException {
		return get("/v1/photo/tags", "keyword", keyword);
	}

	public HttpResponse getPhoto(String photoId) throws IOException {
		return get("/v1/photo/detail", "photo_id", photoId);
	}

	/** cursor: the last like's id. */
	public HttpResponse getLikes(String photoId, String cursor) throws IOException {
		return get("/v1/photo/likes", "photo_id", photoId, "cursor", cursor);
	}

	/** pic: {"width","height","key"} of the upload; tags: [{name, position}] or null. */
	public HttpResponse addPhoto(String description, String pic, String tags, String verifyCode) throws IOException {
		return post("/v1/photo/add", "description", description, "pic", pic, "tags", tags,
				"verify_code", verifyCode);
	}

	public HttpResponse addLike(String photoId) throws IOException {
		return post("/v1/photo/like", "photo_id", photoId);
	}

	public HttpResponse deleteLike(String photoId) throws IOException {
		return post("/v1/photo/unlike", "photo_id", photoId);
	}

	public HttpResponse deletePhoto(String photoId) throws IOException {
		return post("/v1/photo/delete", "photo_id", photoId);
	}

	public HttpResponse reportPhoto(String photoId) throws IOException {
		return post("/v1/photo/report", "photo_id", photoId);
	}
}
