/*
 * Watches the ad WebView. When a real ad page finishes loading, it hides the gray overlay and runs
 * the one-shot callback stored by setCallBack. Link taps inside the ad go to Click.doClick instead
 * of loading in the WebView. executeJs runs a script only when the fragment and its WebView exist.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 広告WebViewのページ遷移の処理
 */
class InterstitialWebViewClient extends WebViewClient {

	// 広告ページの読み込み完了時に一度だけ実行するコールバック
	private static ThreadCallBack callback = null;

	static void setCallBack(ThreadCallBack callback) {
		InterstitialWebViewClient.callback = callback;
	}

	// 広告のWebViewでJavaScriptを実行する
	static void executeJs(Activity activity, String script) {
		FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity, false);
		if (fragment != null && fragment.webView != null) {
			fragment.webView.evaluateJavascript(script, null);
		} else {
			Util.log("WebViewもしくはFragmentがnullです。", LogType.WARN);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		Util.log("onPageFinished:" + url, LogType.DEBUG);
		Activity activity = Util.castActivity(view.getContext());
		// A blank-page load, or a load with no callback pending, leaves the overlay in place.
		if (activity == null || FMCommonAd.BLANK_PAGE.equals(url) || callback == null) {
			return;
		}
		// グレー背景を消して広告を表示する
		ProgressDialog.hide(activity);
		// The callback is cleared before it runs, so a later page load cannot fire it a second
		// time.
		ThreadCallBack callback = InterstitialWebViewClient.callback;
		InterstitialWebViewClient.callback = null;
		callback.execute(activity, true);
	}

	// 広告内のリンクはブラウザで開く
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Activity activity = Util.castActivity(view.getContext());
		if (activity != null) {
			Click.doClick(activity, null, url);
		}
		// Returning true stops the WebView from navigating by itself.
		return true;
	}
}
