/*
 * Shared connection helpers for the three task classes. openConnection turns a URL string into a
 * connection, configurePost prepares it for a request with a body, and readStream collects the
 * response text. Both connection helpers return null on failure, and configurePost passes a null
 * connection through unchanged.
 */
package com.solrodex.sgp.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * ネットワークアクセスの共通処理<br>
 *
 */
public class HttpUtils {

    /**
     * 読み込み
     *
     * @param is InputStream
     * @return 読み込み文字列
     */
	public static String readStream(InputStream is) throws IOException {
		String str;
		// The reader uses the platform default charset, and readLine drops every line terminator,
		// so "a\nb" is returned as "ab".
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		while ((str = reader.readLine()) != null) {
			sb.append(str);
		}
		reader.close();
		return sb.toString();
	}

	/**
	 * 接続
	 *
	 * @param urlstr 接続先URL
	 * @return 接続
	 */
	public static HttpURLConnection openConnection(String urlstr) {
		HttpURLConnection conn = null;
		URL url;
		try {
			url = new URL(urlstr);
            // The prefix check is case-sensitive. Any IOException, including a malformed URL,
            // yields null.
            if(urlstr.startsWith("https")) {
                conn = (HttpsURLConnection)url.openConnection();
            } else {
                conn = (HttpURLConnection)url.openConnection();
            }
		} catch (IOException e) {
			conn = null;
		}
		return conn;
	}

	/**
	 * POST接続設定
	 *
	 * @param conn コネクション
	 * @param userAgent UserAgent
	 * @return 設定後のコネクション、失敗した場合null
	 */
	public static HttpURLConnection configurePost(HttpURLConnection conn, String userAgent) {
		if (conn == null) {
			return null;
		}
		try {
            if(userAgent != null) {
                // The user agent goes in the custom header X-SOL-UA, not User-Agent, and a null
                // value skips the header.
                conn.setRequestProperty("X-SOL-UA", userAgent);
            }
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
		} catch (ProtocolException e) {
			conn.disconnect();
			conn = null;
		}
		return conn;
	}
}
