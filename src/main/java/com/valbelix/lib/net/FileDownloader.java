package com.valbelix.lib.net;

import android.content.Context;
import android.os.Bundle;

import com.valbelix.lib.util.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain HTTP GETs over HttpURLConnection: into a file, with progress, or as an HttpResponse. A URL
 * that starts with "/" is taken relative to the host set with setHost; added headers go with every
 * request.
 */
public class FileDownloader {

	/** Told the percentage done while a download runs (only when the size is known). */
	public interface ProgressListener {
		void onProgress(int progress);
	}

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String host;

	public FileDownloader(Context context) {
	}

	/** The scheme and authority, e.g. "http://127.0.0.1:8080", that relative URLs resolve against. */
	public void setHost(String host) {
		this.host = host;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	private HttpURLConnection open(String url, Bundle params) throws IOException {
		if (url.startsWith("/") && host != null) {
			url = host + url;
		}
		if (params != null && !params.isEmpty()) {
			url += (url.indexOf('?') >= 0 ? "&" : "?") + ToastHelper.encodeUrl(params);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		return connection;
	}

	/** GETs the URL with the parameters in its query. */
	public HttpResponse request(String url, Bundle params) throws IOException {
		HttpURLConnection connection = open(url, params);
		connection.getResponseCode();
		return new HttpResponse(connection);
	}

	public HttpResponse get(String url) throws IOException {
		return request(url, null);
	}

	/**
	 * Saves the URL's body as dir/fileName (making dir), telling the listener the percentage done.
	 * Returns true once the whole body is written; a status other than 200 throws an ApiException
	 * with that status as its code.
	 */
	public boolean download(String url, Bundle params, ProgressListener listener, String dir, String fileName)
			throws IOException, ApiException {
		HttpURLConnection connection = open(url, params);
		InputStream in = null;
		OutputStream out = null;
		try {
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new ApiException("HTTP " + status, status);
			}
			File folder = new File(dir);
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("can't make " + dir);
			}
			long total = connection.getContentLength();
			in = connection.getInputStream();
			out = new FileOutputStream(new File(folder, fileName));
			byte[] buffer = new byte[8192];
			long done = 0;
			int lastPercent = -1;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				done += count;
				if (listener != null && total > 0) {
					int percent = (int) (done * 100 / total);
					if (percent != lastPercent) {
						lastPercent = percent;
						listener.onProgress(percent);
					}
				}
			}
			out.flush();
			return true;
		} finally {
			ToastHelper.closeQuietly(in);
			ToastHelper.closeQuietly(out);
			connection.disconnect();
		}
	}
}
