/*
 * Each attempt opens a fresh connection and uses Constants.timeoutMillis for both the connect and
 * the read timeout. A 200 reply stores the body in result and clears the error. Any other status,
 * or an exception, records the error, logs it and moves on to the next attempt. Attempts stop
 * after retryCount + 1 tries or as soon as the command is cancelled.
 */
package com.admixer.common.command;

import android.content.Context;

import com.admixer.common.Constants;
import com.admixer.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * A GET of one url. A reply other than HTTP 200, or none, is an error and is retried up to the
 * retry count.
 */
public class HttpCommand extends Command {

	protected Context context;
	protected String url;
	/**
	 * The number of extra attempts: 0 gives one request, and 5 allows up to six.
	 */
	int retryCount = 0;
	protected String result;

	public HttpCommand(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	/** The reply body as JSON; null when there is none or it is not a JSON object. */
	public JSONObject getJsonResult() {
		try {
			return new JSONObject(result);
		} catch (Throwable e) {
			return null;
		}
	}

	@Override
	protected void run() {
		// cancelled is checked only between attempts, so a request already in progress still runs
		// to its end.
		for (int attempt = 0; attempt <= retryCount && !cancelled; attempt++) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout((int) Constants.timeoutMillis);
				conn.setReadTimeout((int) Constants.timeoutMillis);
				int status = conn.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK) {
					result = readAll(conn.getInputStream());
					errorCode = 0;
					errorMessage = null;
					return;
				}
				// errorCode holds the HTTP status, for example 404, so callers that test errorCode
				// == 0 treat any non-200 reply as a failure.
				errorCode = status;
				errorMessage = "HTTP " + status;
			} catch (Exception e) {
				errorCode = -1;
				errorMessage = e.toString();
			} finally {
				// Runs on the success return as well, so every attempt's connection is released.
				if (conn != null) conn.disconnect();
			}
			Logger.writeLog(Logger.LogLevel.Debug, "Request failed (" + errorMessage + ") : " + url);
		}
	}

	/**
	 * Collects every chunk as bytes and decodes UTF-8 once at the end, so a multi-byte character
	 * split across two 4096-byte reads still decodes correctly.
	 */
	static String readAll(InputStream input) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = input.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		input.close();
		return out.toString("UTF-8");
	}
}
