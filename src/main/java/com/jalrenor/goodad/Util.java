/*
 * Shared helpers: tagged logging, casts that return null, key=value parsing, a blocking HTTP GET,
 * and saving a downloaded page to a private app file. saveCache calls getHTTPRequest, so it also
 * belongs off the main thread. lock is a shared monitor for access to cache files.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 共通処理
 */
class Util {

	private static final String TAG = "GoodAd";
	static final String PREFERENCES_NAME = "goodAd";

	// キャッシュファイル操作の排他用
	static final Object lock = new Object();

	static void log(String msg) {
		log(msg, LogType.DEBUG);
	}

	// 種別に応じたレベルでログを出力する
	static void log(String msg, LogType type) {
		// A null type throws NullPointerException at this switch.
		switch (type) {
			case ERROR:
				Log.e(TAG, msg);
				break;
			case WARN:
				Log.w(TAG, msg);
				break;
			case INFO:
				Log.i(TAG, msg);
				break;
			case DEBUG:
				Log.d(TAG, msg);
				break;
			case FRAGMENT:
				Log.v(TAG, msg);
				break;
		}
	}

	static Boolean castBoolean(Object obj) {
		return (obj instanceof Boolean) ? (Boolean) obj : null;
	}

	static Activity castActivity(Object obj) {
		return (obj instanceof Activity) ? (Activity) obj : null;
	}

	// key=value を区切り文字で分割して取得する
	static HashMap<String, String> getQueryHashMap(String queryStr, String separator) {
		HashMap<String, String> result = new HashMap<String, String>();
		// split takes a regex, so separators such as "|" or "." must be escaped.
		for (String pair : queryStr.split(separator)) {
			int index = pair.indexOf('=');
			// Pairs with no '=' or a leading '=' are skipped, and a repeated key keeps its last
			// value. For example, "a=1&b&=2&a=3" split on "&" gives {a=3}.
			if (index > 0) {
				result.put(pair.substring(0, index), pair.substring(index + 1));
			}
		}
		return result;
	}

	// GETの結果を取得する(失敗時はnull)
	static String getHTTPRequest(String urlStr) {
		String result = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urlStr).openConnection();
			connection.setRequestMethod("GET");
			// getInputStream throws for HTTP error statuses such as 404, so those also end in the
			// catch and return null.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server declares.
			result = out.toString("UTF-8");
		} catch (Exception e) {
			log("通信エラー:" + urlStr + " " + e, LogType.WARN);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	static boolean getBooleanFromSharedPreferences(Context context, String key) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(key, false);
	}

	// URLの内容をアプリのファイルに保存する(空の場合はNO_AD)
	static boolean saveCache(String url, String fileName, Activity activity) {
		String body = getHTTPRequest(url);
		if (body == null) {
			return false;
		}
		// An empty body is treated as no ad, so noAdFlg is set and no file is written.
		if (body.isEmpty()) {
			FMCommonAd.noAdFlg = true;
			return false;
		}
		try {
			// MODE_PRIVATE overwrites any existing file with the same name.
			FileOutputStream out = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(body.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			log("キャッシュの保存に失敗しました:" + e, LogType.ERROR);
			return false;
		}
		return true;
	}
}
