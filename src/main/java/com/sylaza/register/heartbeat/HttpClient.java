/*
 * Sends one HTTP GET to the URL, with the same limit in milliseconds for connecting and for
 * reading, and returns the response status code as text.
 */
package com.sylaza.register.heartbeat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 心跳探测HTTP客户端
 */
public class HttpClient {

	/**
	 * GET请求，连接和读取超时均为timeout毫秒
	 * 
	 * @return HTTP状态码，如"200"；连接失败抛出IOException
	 */
	public static String request(String url, int timeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// A refused connection or a timeout surfaces as an IOException, never as a code.
			return String.valueOf(conn.getResponseCode());
		} finally {
			conn.disconnect();
		}
	}
}
