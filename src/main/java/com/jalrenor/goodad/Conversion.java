/*
 * Reports conversion checks to the middle server after the user has left for another app.
 * checkConversionOnResume sends one GET on a background thread, and checkConversionPeriodically
 * queues three more on the main looper at 10, 20 and 30 seconds.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 広告から他のアプリへ移った後のコンバージョン判定
 */
class Conversion {

	// 定期判定の回数と間隔(ミリ秒)
	static final int PERIODIC_CHECK_COUNT = 3;
	static final long PERIODIC_CHECK_INTERVAL = 10000;

	// コンバージョン判定をサーバーに送る(メインスレッド外)
	static void checkConversionOnResume(final Activity activity) {
		final String url = Metadata.getMiddleServerBaseUrl() + "/iav1/conversion?os=android"
				+ Metadata.getKeyQueryString(activity);
		// The request runs on a new thread because Android forbids network calls on the main
		// thread, and its response is only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Util.log("コンバージョン判定:" + Util.getHTTPRequest(url), LogType.DEBUG);
			}
		}).start();
	}

	// 一定間隔でコンバージョン判定を繰り返す
	static void checkConversionPeriodically(final Activity activity) {
		Handler handler = new Handler(Looper.getMainLooper());
		for (int i = 1; i <= PERIODIC_CHECK_COUNT; i++) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkConversionOnResume(activity);
				}
			}, PERIODIC_CHECK_INTERVAL * i);
		}
	}
}
