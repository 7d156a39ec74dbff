/*
 * Opens an ad's link by starting a view intent for its URL, after logging the URL together with
 * its query string.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * 広告のクリック処理
 */
class Click {

	// 広告のリンク先をブラウザで開く
	static void doClick(Activity activity, String queryStr, String url) {
		Util.log("クリック:" + url + " (" + queryStr + ")", LogType.INFO);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
