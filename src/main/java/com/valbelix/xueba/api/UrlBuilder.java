package com.valbelix.xueba.api;

import android.content.Context;

import java.net.URI;

/**
 * Builds the address of a web page given as an absolute URL: the page's path and query on the
 * configured host (BaseApi.getHost), with the app version and the signed-in user, as
 * BaseApi.buildAuthUrl does for a path.
 */
public class UrlBuilder {

	public static String buildUrl(Context context, String url) {
		URI uri = URI.create(url);
		String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
		if (uri.getRawQuery() != null) {
			path += "?" + uri.getRawQuery();
		}
		return BaseApi.buildAuthUrl(context, path);
	}

	public static String build(Context context, String url) {
		return buildUrl(context, url);
	}
}
