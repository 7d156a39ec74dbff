/*
 * Shows a third-party video ad in a full-screen, transparent WebView fragment laid over an
 * Activity's content. One static instance in self is reused: getInstance creates or returns it,
 * and onResume and onCreateView set it again while onDestroyView clears it. The expected order is
 * addFragment, which adds the fragment hidden under android.R.id.content with a tag made from the
 * Activity's hash. Then show reveals it, locks orientation, installs back-key and focus-loss
 * handlers that close the ad, and runs the page's start(). Later hide or removeFragment takes it
 * away. The static closeFlg is cleared after a successful add and set again by onStop or any
 * failed transaction, so the next onResume closes the ad and runs the conversion checks.
 */
package com.jalrenor.goodad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/******************************************************************
   サードパーティ動画広告(共通SDK)
***************************************************************** */
public class FMCommonAdFragment extends Fragment {

	/**
	 * Shared instance; set by getInstance, addFragment, onResume and onCreateView, and cleared by
	 * onDestroyView and removeInstance so the next request builds a new fragment.
	 */
	private static FMCommonAdFragment self = null;
	/**
	 * getFragmentTag appends the Activity's hash code to this prefix.
	 */
	private static final String IDENTIFICAL_TAG_PRE_CODE = "goodAdFMCommonAdFragment";//Fragmentの識別子tagのプレコードデフォルト値
	/**
	 * Built in onCreateView and returned as the fragment's whole view; addFragment reads it to
	 * make it visible again.
	 */
	WebView webView = null;
	static final String BLANK_PAGE = "about:blank";
	static String adURL = null;//サードパーティ動画URL


	/** true:復帰(onResume)時に広告を閉じる。*/
	static boolean closeFlg = true;
	/**
	 * Tells other classes whether the next onResume will close the ad.
	 */
	public static boolean isCloseFlg() {
		return closeFlg;
	}

	/** Viewを保持した、Fragmentのインスタンス取得メソッド*/
	static FMCommonAdFragment getInstance(Activity activity, boolean isCreateSelf){
		// With isCreateSelf false this only returns an existing instance and gives null otherwise,
		// so hide never creates a fragment just to hide it; the activity argument is not read.
		FMCommonAdFragment result = null;
		if (isCreateSelf || self != null) {
			if(self == null){
                self = new FMCommonAdFragment();
                Util.log("FMCommonAdFragmentの生成", LogType.FRAGMENT);
			}else{
				Util.log("FMCommonAdFragment、Fragmentを使いまわす", LogType.FRAGMENT);
			}
			result = self;
		}
		return result;
	}

	/**
	 * Always creates the instance when none exists.
	 */
	static FMCommonAdFragment getInstance(Activity activity){
		return getInstance(activity, true);
	}

	/** Fragmentの生成に必要なタグを取得*/
	static String getFragmentTag(Activity activity) {
		// Stays empty when activity is null. For a hash of 12345 the tag is
		// "goodAdFMCommonAdFragment12345", so each Activity object gets its own tag.
		String tag = "";
		if (activity != null) {
			StringBuilder tagSb = new StringBuilder(IDENTIFICAL_TAG_PRE_CODE);
			int hashCode = activity.hashCode();
			tagSb.append(hashCode);
			tag = tagSb.toString();
		} else {
			Util.log("activityがnullです。", LogType.ERROR);
		}
		return tag;
	}

	/** Fragmentをaddする。(既にFragmentが生成されている場合はインスタンス取得のみ)
	 * @param activity 広告を設置するActivity
	 * */
	static void addFragment(final Activity activity) {
		if(activity != null){
			final String tag = getFragmentTag(activity);
			final FragmentManager fm = activity.getFragmentManager();
			// Finding the fragment by tag lets a later call reuse the one the manager already
			// holds, for example after the Activity was recreated.
			FMCommonAdFragment fragment = (FMCommonAdFragment) fm.findFragmentByTag(tag);
			Util.log("addFragmentの実行:" + (fragment == null), LogType.FRAGMENT);
			if (fragment != null) {//Fragmentが生成されていれば、戻り値として取得
				// Points self at the manager's copy so later show and hide act on the attached
				// fragment.
				self = fragment;
				Util.log("fragment.isAdded = " + fragment.isAdded(), LogType.FRAGMENT);
				if (fragment.webView != null) {
					fragment.webView.setVisibility(View.VISIBLE);//広告表示準備の前段処理
				}
			} else {//インスタンスを生成し、addする
				// The add is posted to the UI thread, so this method can return before the
				// fragment is attached.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Util.log("FMCommonAdFragmentのcontentへの追加:Start.", LogType.DEBUG);
						try {
							FragmentTransaction ft = fm.beginTransaction();
							FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity);
							// The shared instance may already be added, and adding it twice would
							// throw.
							if (!fragment.isAdded()) {
								ft.add(android.R.id.content, fragment, tag);
							}
							// Added hidden so the WebView exists before show reveals it.
							ft.hide(fragment);//広告表示準備
							ft.commit();//Transactionの実行(指定の登録)
							// Cleared only after the commit succeeds, so onResume will not close a
							// freshly added ad; the catch sets it back to true.
							closeFlg = false;
							// Runs the commit now, so the fragment is attached when this task
							// ends.
							fm.executePendingTransactions();//指定の実行
						} catch (Exception e) {
							closeFlg = true;
							Util.log("Fragment処理中(addFragment)に問題発生."
									+ "Fragment処理回避.Exception#getMessage=" + e.getMessage(),
									LogType.WARN);
						}
						Util.log("FMCommonAdFragmentの追加:End.", LogType.DEBUG);
					}
				});
			}
		}else{
			Util.log("activityがnullです。", LogType.ERROR);
		}
	}

	/*************************************
	 *　Fragment定形ライフサイクル
	 ************************************* */
	@Override
	public void onAttach(Activity activity) {
		Util.log("onAttach", LogType.FRAGMENT);
		super.onAttach(activity);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.log("onCreate", LogType.FRAGMENT);
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		Util.log("onActivityCreated", LogType.FRAGMENT);
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onStart() {
		Util.log("onStart", LogType.FRAGMENT);
		super.onStart();
	}


	@Override
	public void onResume() {
		super.onResume();
		// After recreation the manager restores this fragment while self may be null, so it is set
		// again here.
		if(self == null){
			Util.log("Fragmentの付け直しを行いました。", LogType.FRAGMENT);
			self = this;
		}
		Util.log("onResume", LogType.FRAGMENT);
		// True here means onStop ran since the add or a transaction failed. The ad is closed, then
		// the resume and periodic conversion checks run.
		if(closeFlg){//Activityが裏回りした時、広告を閉じます。
			Util.log("広告がバックグラウンドに回っていたため、広告を閉じます。", LogType.INFO);
			FMCommonAd.closeAd(getActivity());
			Conversion.checkConversionOnResume(getActivity());
			Conversion.checkConversionPeriodically(getActivity());
		}
	}


	@Override
	public void onPause() {
		Util.log("onPause", LogType.FRAGMENT);
		super.onPause();
	}


	@Override
	public void onStop() {
		Util.log("onStop", LogType.FRAGMENT);
		super.onStop();
		// Any stop marks the ad to be closed on the next resume.
		closeFlg = true;
	}


	@Override
	public void onDestroyView() {
		Util.log("onDestroyView", LogType.FRAGMENT);
		super.onDestroyView();
		// Clearing self makes getInstance build a new fragment next time instead of returning one
		// whose view is gone.
		self = null;//次回取得時に再生成させます。
	}


	@Override
	public void onDestroy() {
		Util.log("onDestroy", LogType.FRAGMENT);
		super.onDestroy();
	}


	@Override
	public void onDetach() {
		Util.log("onDetach", LogType.FRAGMENT);
		super.onDetach();
		Interstitial.checkResultActivity(getActivity());// Detach時にコンバージョン判定を行います。
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Util.log("onCreateView", LogType.FRAGMENT);
		//Fragment再生成に備え、クラス変数にFragment,WebViewを載せ直します。
		Activity activity = getActivity();
		// Reset here because a recreated fragment is a new object with a new WebView.
		self = this;
		webView = createWebView(activity);
		webView.bringToFront();
		return webView;
	}

	/**WebViewの生成、初期設定*/
	@SuppressLint("SetJavaScriptEnabled")
	static WebView createWebView(final Activity activity) {
		// Match-parent and transparent, with JavaScript on, no cache, and focus enabled so key
		// events reach it.
		WebView webView = new WebView(activity);
		//サイズの指定
		ViewGroup.LayoutParams webViewLPlam = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(webViewLPlam);
		// setMediaPlaybackRequiresUserGesture exists from API 17, the first level above
		// JELLY_BEAN; turning it off lets the video start without a tap.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			WebSettings webViewSettings = webView.getSettings();
            webViewSettings.setMediaPlaybackRequiresUserGesture(false);
		}
		//透過を許可します。
		webView.setBackgroundColor(Color.TRANSPARENT);
		//WebViewをZoomOutモードにします。
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        //JavaScriptを有効にし、キャッシュを使わないようにします。
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        //スクロールバーをオーバーレイ表示にします。
    	webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    	// Clearing the cache, including disk files, together with LOAD_NO_CACHE makes each load
    	// fetch fresh content.
    	webView.clearCache(true);
    	webView.setVerticalScrollbarOverlay(true);
		//フォーカスを当て易くします。(ハードのバックキーを検知させるため。)
        webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		// Takes focus now so the key listener installed in show receives the back key.
		webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
		//Paddingを削除します。
		webView.setPadding(0, 0, 0, 0);
	    webView.setWebChromeClient(new WebChromeClient(){
	        @Override
	        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	        	// A page alert() shows no dialog: a value is stored through Metadata.setDfpUuid,
	        	// the alert is confirmed, and returning true keeps WebView from showing its own
	        	// dialog.
	        	Metadata.setDfpUuid(activity, "dfpUuid");
	        	result.confirm();
	        	return true;
	        }
	    });
        //ページ遷移の処理
        webView.setWebViewClient(new InterstitialWebViewClient());
		return webView;
	}


    /**GOODAD広告の表示を実行します*/
	static void show(final Activity activity) {
		if(activity != null){
			final FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Does nothing unless the fragment is attached to an Activity.
					if (fragment.getActivity() != null) {
						FragmentManager fm = activity.getFragmentManager();
						if (fm != null) {
							// 画面の向き固定
							Interstitial.controlOrientationFix(activity, true);
							// If the tag lookup finds the fragment, this only resets self and
							// makes the WebView visible. Otherwise the add is posted as a new
							// UI-thread task that runs after this one.
							FMCommonAdFragment.addFragment(activity);
							//Fragmentを表示する
							FragmentTransaction ft = fm.beginTransaction();
							Util.log("Fragment表示", LogType.FRAGMENT);
							// Reveals the fragment that was added hidden.
							ft.show(fragment);//WebView表示
							try {
								ft.commit();
								fm.executePendingTransactions();//指定の実行
							} catch (Exception e) {
								closeFlg = true;
								Util.log("Fragment処理中(show)に問題発生."
										+ "Fragment処理回避.Exception#getMessage=" + e.getMessage(),
										LogType.WARN);
							}

							//表示ViewとフォーカスViewの変更
							final View view = fragment.getView();
							View rootView = view.getRootView();
							if (rootView != null) {
								// Raises the whole window content so the ad sits above other
								// views.
								rootView.bringToFront();
							}
							//フォーカスView変更
							view.requestFocus();
							//BACKボタン押下時、広告を閉じます。
							view.setOnKeyListener(new View.OnKeyListener() {
								@Override
								public boolean onKey(View v, int keyCode, KeyEvent event) {
									// Other keys return false and are handled as usual.
									boolean result = false;
									Util.log("ボタンが押下されました。:" + keyCode, LogType.INFO);
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										Util.log("BACKボタンが押下されました。", LogType.INFO);
										FMCommonAd.closeAd(activity);
										// Consuming back means the Activity does not also handle
										// it after the ad closes.
										result = true;
									}
									return result;
								}
							});
							//フォーカスが外れた時、広告を閉じます。
							view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
								@Override
								public void onFocusChange(View v, boolean hasFocus) {
									Util.log("FocusChangeを確認しました。", LogType.INFO);
									// Losing focus closes the ad and then checks whether a
									// ResultActivity transition happened.
									if(!hasFocus){
										Util.log("focusが外れたため、広告表示を終了します。", LogType.INFO);
										FMCommonAd.closeAd(activity);
										Interstitial.checkResultActivity(activity);// ResultActivity遷移ケースの判定を行います。
									}
								}
							});
							//表示回数追加
							Metadata.addShowCount(activity);
							//JavaScriptのstart()を実行します。
							InterstitialWebViewClient.executeJs(activity, "start();");
							//広告キャッシュの削除
							FMCommonAd.deleteAdCache(activity);
							Util.log("キャッシュを削除", LogType.DEBUG);
						}
					}
				}
			});
		}else{
			Util.log("activityがnullです。", LogType.ERROR);
		}
	}



	/**GOODAD広告の非表示を実行します
	 * @param activity */
	static void hide(final Activity activity) {
		Util.log("広告の非表示：Start.", LogType.DEBUG);
		if(activity != null){
			// May be null; the posted task checks for it.
			final FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity, false);
			// 画面の向き固定OFF
			Interstitial.controlOrientationFix(activity, false);
			// The orientation unlock above runs at once on the caller's thread, while the hide
			// waits for the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (fragment != null && fragment.getActivity() != null) {
						FragmentManager fm = activity.getFragmentManager();
						if (fm != null) {
							try {
								FragmentTransaction ft = fm.beginTransaction();
								Util.log("Fragment非表示", LogType.FRAGMENT);
								ft.hide(fragment);
								ft.commit();
								//Fragmentを非表示した後にViewのリスナーを解除します。
								View view = fragment.getView();
								// With the listeners removed, the hidden view can no longer close
								// the ad again through key or focus events.
								view.setOnKeyListener(null);
								view.setOnFocusChangeListener(null);
								fm.executePendingTransactions();//指定の実行
							} catch (Exception e) {
								// Any failure here leaves the ad to be closed on the next resume.
								closeFlg = true;
								Util.log("Fragment処理中(hide)に問題発生."
										+ "Fragment処理回避.Exception#getMessage=" + e.getMessage(),
										LogType.WARN);
							}
						}
					}
				}
			});
		}else{
			Util.log("activityがnullです。", LogType.ERROR);
		}
	}


	/**Fragmentを削除します。*/
	static void removeFragment(final Activity activity) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Util.log("FMCommonAdFragmentの削除:Start.", LogType.DEBUG);
					try {
						FragmentManager fm = activity.getFragmentManager();
						FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity);
						// If self was null, getInstance has just built a new, unadded fragment, so
						// nothing is removed and a warning is logged.
						if (fragment.isAdded()) {
							FragmentTransaction ft = fm.beginTransaction();
							ft.remove(fragment);
							ft.commit();
							fm.executePendingTransactions();// 指定の実行
						} else {
							Util.log("広告表示枠がaddされていないため、対象のremoveを中断しました。", LogType.WARN);
						}
					} catch (Exception e) {
						// A failed remove also makes the next onResume close the ad.
						closeFlg = true;
						Util.log("Fragment処理中に問題発生(removeFragment)."
								+ "Fragment処理回避.Exception#getMessage="
								+ e.getMessage(), LogType.WARN);
					}
					Util.log("FMCommonAdFragmentの削除:End.", LogType.DEBUG);
				}
			});
		} else {
			Util.log("activityがnullです。", LogType.ERROR);
		}
	}


    /**
     * インターステイシャル管理用インスタンス削除
     */
    static void removeInstance() {
        // Drops only the static reference; an added fragment stays in the FragmentManager, and
        // addFragment's tag lookup can set self again.
        self = null;
    }

}
