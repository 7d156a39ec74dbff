/*
 * Deletes the cached full-screen ad page for the orientation held in nextAdOrientation, and logs
 * only when a file was actually removed.
 */
package com.jalrenor.goodad;

import android.app.Activity;

/**
 * 全画面広告のキャッシュ
 */
class FullScreenAd {

	// 次回広告の向き 1 = 縦, 2 = 横
	static int nextAdOrientation = 1;

	static void deleteAdCache(Activity activity) {
		String cacheFileName = "interstitialCache." + nextAdOrientation + ".html";
		if (activity.getFileStreamPath(cacheFileName).delete()) {
			Util.log("削除 Cache File=" + cacheFileName, LogType.INFO);
		}
	}
}
