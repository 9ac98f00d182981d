package com.valbelix.xueba.api;

import android.content.Context;
import android.text.TextUtils;

import com.valbelix.lib.net.FileDownloader;
import com.valbelix.lib.net.HttpResponse;
import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.common.AppUtils;
import com.valbelix.xueba.config.AccountManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Base of the REST clients. The host (scheme and authority, no trailing slash) is kept in
 * preferences and can be switched at run time; every request goes to host + path, carries
 * "Authorization: access_token-uid" when signed in and the app's HTTP agent, and is sent before
 * the method returns, so a connection failure throws there.
 */
public class BaseApi {

	public static final String DEFAULT_HOST = "https://api.studyapp.example";

	/** Hosts offered by the debug screen. */
	public static String[] hosts = { DEFAULT_HOST };

	private static final String PREF_HOST = "api_host";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	protected Context context;

	public BaseApi(Context context) {
		this.context = context;
	}

	public static String getHost(Context context) {
		return PreferenceHelper.getInstance(context).getString(PREF_HOST, DEFAULT_HOST);
	}

	public static void setHost(Context context, String host) {
		while (host.endsWith("/")) {
			host = host.substring(0, host.length() - 1);
		}
		PreferenceHelper.getInstance(context).putString(PREF_HOST, host);
	}

	/** A page of the host, with the app version. */
	public static String buildUrl(Context context, String path) {
		return appendVersion(context, getHost(context) + path);
	}

	/** A page of the host that identifies the signed-in user (t = access_token-uid). */
	public static String buildAuthUrl(Context context, String path) {
		String url = buildUrl(context, path);
		String key = AccountManager.getInstance(context).getAccountKey();
		if (!TextUtils.isEmpty(key)) {
			url += "&t=" + encode(key);
		}
		return url;
	}

	public static String appendVersion(Context context, String url) {
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "version="
				+ encode(ToastHelper.getVersionName(context));
	}

	static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** "k1=v1&k2=v2" from name, value pairs; pairs with a null value are left out. */
	static String query(Object... params) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode(String.valueOf(params[i]))).append('=').append(encode(String.valueOf(params[i + 1])));
		}
		return sb.toString();
	}

	private HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setRequestMethod(method);
		connection.setInstanceFollowRedirects(true);
		String key = AccountManager.getInstance(context).getAccountKey();
		if (!TextUtils.isEmpty(key)) {
			connection.setRequestProperty("Authorization", key);
		}
		String agent = AppUtils.getHttpAgent(context);
		if (agent != null) {
			connection.setRequestProperty("User-Agent", agent);
		}
		return connection;
	}

	/** GET host + path with the name, value pairs in the query. */
	protected HttpResponse get(String path, Object... params) throws IOException {
		String url = getHost(context) + path;
		String q = query(params);
		if (q.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + q;
		}
		HttpURLConnection connection = open(url, "GET");
		connection.getResponseCode();
		return new HttpResponse(connection);
	}

	/** POST host + path with the name, value pairs as a form. */
	protected HttpResponse post(String path, Object... params) throws IOException {
		HttpURLConnection connection = open(getHost(context) + path, "POST");
		byte[] body = query(params).getBytes("UTF-8");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		connection.setFixedLengthStreamingMode(body.length);
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
		connection.getResponseCode();
		return new HttpResponse(connection);
	}

	/**
	 * Multipart POST of one file (as fileField) and the name, value pairs to an absolute URL,
	 * telling the listener the percentage of the file sent.
	 */
	protected HttpResponse upload(String url, String fileField, String filePath,
			FileDownloader.ProgressListener listener, Object... params) throws IOException {
		File file = new File(filePath);
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] == null) {
				continue;
			}
			head.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + params[i]
					+ "\"\r\n\r\n" + params[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		head.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
				+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
		long length = file.length();

		HttpURLConnection connection = open(url, "POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.setFixedLengthStreamingMode(head.size() + length + tail.length);
		OutputStream out = connection.getOutputStream();
		InputStream in;
		try {
			in = new FileInputStream(file);
		} catch (IOException e) {
			connection.disconnect();
			throw e;
		}
		try {
			head.writeTo(out);
			byte[] buffer = new byte[8192];
			long sent = 0;
			int lastPercent = -1;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				sent += count;
				if (listener != null && length > 0) {
					int percent = (int) (sent * 100 / length);
					if (percent != lastPercent) {
						lastPercent = percent;
						listener.onProgress(percent);
					}
				}
			}
			out.write(tail);
		} finally {
			in.close();
			out.close();
		}
		connection.getResponseCode();
		return new HttpResponse(connection);
	}
}
