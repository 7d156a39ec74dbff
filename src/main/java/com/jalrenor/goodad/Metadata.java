/*
 * Reads the app's manifest meta-data into MetadataDto and keeps two values in SharedPreferences: a
 * dfpUuid string and a show counter. loadMetadata fills MetadataDto, which the getters and
 * getKeyQueryString then read. getKeyQueryString joins the app key with both stored values into
 * the query appended to server URLs.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.net.URLEncoder;

/**
 * アプリの meta-data と保存値の管理
 */
class Metadata {

	private static final String DFP_UUID_KEY = "dfpUuid";
	private static final String SHOW_COUNT_KEY = "showCount";

	// アプリの meta-data を MetadataDto に読み込む
	static void loadMetadata(Activity activity) {
		Bundle bundle = null;
		try {
			bundle = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (Exception e) {
			Util.log("meta-dataの読み込みに失敗しました:" + e, LogType.ERROR);
		}
		// If the lookup fails or the app has no meta-data, an empty Bundle is used, so every
		// string field becomes null and alertF false.
		if (bundle == null) {
			bundle = new Bundle();
		}
		MetadataDto.appKey = getString(bundle, "goodad.appKey");
		MetadataDto.middleServerBaseUrl = getString(bundle, "goodad.middleServerBaseUrl");
		// meta-data の "TRUE" は真偽値として渡るため、大文字の文字列に揃える
		String showGrayBack = getString(bundle, "goodad.showGrayBack");
		MetadataDto.showGrayBack = (showGrayBack == null) ? null : showGrayBack.toUpperCase();
		MetadataDto.alertF = Boolean.parseBoolean(getString(bundle, "goodad.alert"));
		MetadataDto.resultActivity = getString(bundle, "goodad.resultActivity");
		MetadataDto.intentAction = getString(bundle, "goodad.intentAction");
	}

	private static String getString(Bundle bundle, String key) {
		// bundle.get is used instead of getString because meta-data values can arrive as Boolean,
		// Integer or other types, and String.valueOf turns a Boolean true into "true".
		Object value = bundle.get(key);
		return (value == null) ? null : String.valueOf(value);
	}

	static String getMiddleServerBaseUrl() {
		return MetadataDto.middleServerBaseUrl;
	}

	// キー情報のクエリ文字列(&name=value)
	static String getKeyQueryString(Activity activity) {
		SharedPreferences preferences = getPreferences(activity);
		// Missing values become empty parameters. For example, with no stored UUID and three
		// shows, the tail is &dfpUuid=&showCount=3.
		return "&appKey=" + encode(MetadataDto.appKey)
				+ "&dfpUuid=" + encode(preferences.getString(DFP_UUID_KEY, null))
				+ "&showCount=" + preferences.getInt(SHOW_COUNT_KEY, 0);
	}

	private static String encode(String value) {
		try {
			return (value == null) ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			Util.log("Exception:" + e);
			return "";
		}
	}

	static void setDfpUuid(Activity activity, String dfpUuid) {
		getPreferences(activity).edit().putString(DFP_UUID_KEY, dfpUuid).apply();
	}

	// 表示回数を増加させる
	static void addShowCount(Activity activity) {
		SharedPreferences preferences = getPreferences(activity);
		// The count starts from 0 when absent, so the first call stores 1.
		preferences.edit().putInt(SHOW_COUNT_KEY, preferences.getInt(SHOW_COUNT_KEY, 0) + 1).apply();
	}

	private static SharedPreferences getPreferences(Activity activity) {
		return activity.getSharedPreferences(Util.PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
