package com.jalrenor.goodad;

import android.app.Activity;

/**
 * GoodAd SDK の入口
 */
public class goodADSDK {

	// アプリはここに GoodAdListener を登録する
	public static GoodAdEventNotify eventNotify = new GoodAdEventNotify();

	/**
	 * 設定を読み込み、インタースティシャル広告を表示します。
	 *
	 * @param activity
	 * 親アクティビティを指定します。
	 * @param movieAvailable
	 * 動画広告配信可否
	 * @param isAvailable
	 * 静止画広告配信可否
	 * @param isDialogAd
	 * ダイアログ広告可否
	 */
	public static void show(Activity activity, boolean movieAvailable, boolean isAvailable, boolean isDialogAd) {
		Metadata.loadMetadata(activity);
		FMCommonAd.show(activity, true, movieAvailable, isAvailable, isDialogAd);
	}
}
