package com.valbelix.lib.net;

import com.valbelix.lib.util.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The answer to one HTTP request over an HttpURLConnection that has been sent. The body is read
 * once, on first use, as UTF-8 text (the error stream for a status of 400 or more); the JSON
 * accessors parse that text as one JSON object.
 */
public class HttpResponse {

	private final HttpURLConnection connection;
	private String body;
	private boolean read;

	public HttpResponse(HttpURLConnection connection) {
		this.connection = connection;
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	/** The HTTP status, or -1 when none could be read. */
	public int getStatusCode() {
		try {
			return connection.getResponseCode();
		} catch (IOException e) {
			return -1;
		}
	}

	/** The body as text (null when the server sent none). */
	public synchronized String asString() throws ApiException {
		if (!read) {
			InputStream in = null;
			try {
				in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
				body = in == null ? null : ToastHelper.readString(in);
				read = true;
			} catch (IOException e) {
				throw new ApiException(String.valueOf(e.getMessage()), getStatusCode());
			} finally {
				ToastHelper.closeQuietly(in);
			}
		}
		return body;
	}

	public String getBody() throws ApiException {
		return asString();
	}

	/** The body as a JSON object. */
	public JSONObject getJson() throws ApiException, JSONException {
		String text = asString();
		if (text == null) {
			throw new ApiException("empty response", getStatusCode());
		}
		return new JSONObject(text);
	}

	public JSONObject asJSONObject() throws ApiException, JSONException {
		return getJson();
	}

	public JSONObject asJsonObject() throws ApiException, JSONException {
		return getJson();
	}

	public JSONObject toJSONObject() throws ApiException, JSONException {
		return getJson();
	}

	public JSONObject toJson() throws ApiException, JSONException {
		return getJson();
	}

	public JSONObject asJson() throws ApiException, JSONException {
		return getJson();
	}

	public JSONObject getJSONObject() throws ApiException, JSONException {
		return getJson();
	}

	public JSONObject getJsonObject() throws ApiException, JSONException {
		return getJson();
	}

	public JSONObject getContent() throws ApiException, JSONException {
		return getJson();
	}

	public JSONObject requestJson() throws ApiException, JSONException {
		return getJson();
	}

	public JSONObject execute() throws ApiException, JSONException {
		return getJson();
	}
}
