package com.prisatix.webcuts.util;

import com.prisatix.webcuts.Constants;
import com.prisatix.webcuts.CookieUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	/**
	 * The connection is not connected yet, so callers can add headers before connect().
	 */
	public static HttpURLConnection getConnection(String urlString) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("User-Agent", Constants.USER_AGENT);
		CookieUtil.setCookiesToConnection(conn);
		return conn;
	}

	/**
	 * Reads the whole stream as text and closes it.
	 */
	public static StringBuilder getStringBuilder(InputStream is) throws IOException {
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		try {
			char[] buf = new char[1024];
			int read;
			while ((read = reader.read(buf)) != -1) {
				builder.append(buf, 0, read);
			}
		} finally {
			reader.close();
		}
		return builder;
	}
}
