/*
 * Handles what follows an interstitial and can lock the screen orientation. checkResultActivity
 * opens the configured result Activity if one is set, otherwise a VIEW intent for the configured
 * URI, otherwise nothing. controlOrientationFix uses getOrientation to lock the current
 * orientation or to release the lock.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;

/**
 * インタースティシャル広告の後処理と画面の向き
 */
class Interstitial {

	// 遷移先Activity未設定チェック→表示・IntentActionスキーム起動・何もしない
	static void checkResultActivity(Activity activity) {
		if (activity == null) {
			Util.log("activityがnullです。", LogType.ERROR);
			return;
		}
		if (hasResultActivity(activity)) {
			Util.log("遷移先Activityを起動します。:" + MetadataDto.resultActivity, LogType.INFO);
			// resultActivity is a class name resolved against this activity's own package.
			activity.startActivity(new Intent().setClassName(activity, MetadataDto.resultActivity));
		} else if (MetadataDto.intentAction != null) {
			Util.log("IntentActionスキームを起動します。:" + MetadataDto.intentAction, LogType.INFO);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MetadataDto.intentAction)));
		}
	}

	static boolean hasResultActivity(Activity activity) {
		return MetadataDto.resultActivity != null;
	}

	// 画面の向きを現在の向きに固定する(false:固定を解除する)
	static void controlOrientationFix(Activity activity, boolean fix) {
		if (!fix) {
			// UNSPECIFIED gives orientation back to the system's sensors and settings.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else if (getOrientation(activity, false) == 2) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	// 画面の向き 1 = 縦, 2 = 横 (isLog:ログを出力する)
	static int getOrientation(Activity activity, boolean isLog) {
		int orientation = 1;
		// Any value other than landscape, including square or undefined, is reported as portrait
		// (1).
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = 2;
		}
		if (isLog) {
			Util.log("orientation = " + orientation, LogType.DEBUG);
		}
		return orientation;
	}
}
