/*
 * Shows a dialog ad in two phases. First, show checks that no other ad is up, closes any dialog
 * still open, registers a callback and starts a background task that fetches a tab-separated
 * response into the shared singleton. Next, onPostExecute passes the activity and a success flag
 * to that callback and then clears the slot, so a later show can register again. On the UI thread,
 * the callback parses the response and builds a non-cancelable AlertDialog from its title, body
 * and button texts. It then wires the buttons to click handling or to dismissal.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;

class DialogAd {
	

	/**
	 * Single instance created on the first getInstance call; the static methods and the nested
	 * task all read and write its fields.
	 */
	private static DialogAd self = null;
	// ダイアログ広告用データ取得処理の状態（多重起動防止用）
	private AsyncTaskStatus dialogSettingStatus = AsyncTaskStatus.UnKnown ;
	
	/**
	 * Non-null while a fetch is pending; setCallBack refuses a second registration until
	 * onPostExecute calls removeCallBack, so overlapping show calls start only one task.
	 */
	private ThreadCallBack callback = null ;

	/**
	 * Raw server response, written by the background task and read by the UI callback and again by
	 * the OK button's click handling.
	 */
	String	queryStr = null ;
	/**
	 * Last dialog built; it is kept after dismissal so isAdShowing and hide can test it.
	 */
	AlertDialog alertDialog = null ;
	
	// シングルトン生成
	static DialogAd getInstance() {
		if (DialogAd.self == null) {
			DialogAd.self = new DialogAd();
		}
		return DialogAd.self;
	}
	
	// 広告表示中か否かを判定する
	static boolean isAdShowing() {
		final DialogAd self = DialogAd.getInstance();
		return (self.alertDialog != null && self.alertDialog.isShowing()) ;
	}	
	
	// Dialog広告の表示
	static void show(final Activity activity) {
		if (activity == null) {
			Util.log("activityがnullです。", LogType.ERROR);
			return ;
		}
		
		if (FMCommonAd.isAdShowing(activity)) {
			Util.log("広告を表示中のため、ダイアログ広告の処理を中断しました。", LogType.WARN);
			return ;
		}
		
		// A dialog left open from an earlier show is dismissed before fetching; any exception from
		// dismiss is swallowed so it cannot stop the new request.
		final AlertDialog alertDialog = getInstance().alertDialog ;
		if (alertDialog != null && alertDialog.isShowing()) {
			try {
				alertDialog.dismiss();
			} catch (Exception e) {
			}
		}
		// CallBack追加
		boolean check = DialogAd.setCallBack(new ThreadCallBackForDialogAd());
		// The task starts only when registration succeeded; while an earlier fetch is still
		// pending, show does nothing.
		if (check) {
			DialogAd.getInstance().new DialogDetailAsyncTaskProcess().execute(activity) ;
		}
	}
	
	//////////////////////////////
	//	Dialog広告を消す。
	//////////////////////////////
	static void hide(){
		AlertDialog alertDialog = getInstance().alertDialog ;
		if (DialogAd.isAdShowing()) {
			alertDialog.dismiss();
		}
	}
	
	//////////////////////////////
	//	CallBackの登録	→	登録結果を戻す。
	//////////////////////////////
	private static boolean setCallBack(final ThreadCallBack callback) {
		boolean flag = false ; 
		if (DialogAd.getInstance().callback == null) {
			Util.log("CallBackの登録:Success.");
			DialogAd.getInstance().callback = callback ;
			flag = true ;
		} else {
			Util.log("CallBackの登録:Failed.");
		}
		return flag ;
	}
	
	//////////////////////////////
	//	CallBackの破棄
	//////////////////////////////
	static void removeCallBack() {
		if (DialogAd.getInstance().callback != null) {
			DialogAd.getInstance().callback = null ;
			Util.log("CallBackの削除:Success.", LogType.DEBUG);
		}
	}
	
	////////////////////////////////////////
	////////////////////////////////////////
	//	データ表示準備
	//	Dialogの表示
	////////////////////////////////////////
	////////////////////////////////////////
	static class ThreadCallBackForDialogAd implements ThreadCallBack{
		
		@Override
		public void execute(final Activity activity, final Object obj) {
			final Boolean result = Util.castBoolean(obj);
			
			// A null or false flag means the fetch produced no response, so nothing is shown.
			if (result == null || !result) {
				return ;
			}
			
			// 処理開始
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 広告の設定状態の判断
					if (DialogAd.getInstance().queryStr == null) {
						Util.log("結果の取得が異常です。", LogType.ERROR);
						Interstitial.checkResultActivity(activity);
						return ;
					} else if (FMCommonAd.isAdShowing(activity)) {
						// 他の広告の起動状況の判断
						Util.log("広告を表示中のため、ダイアログ広告の処理を中断しました。", LogType.WARN);
						return ;
					}
					
					final HashMap<String, String> queryHashMap = Util.getQueryHashMap(DialogAd.getInstance().queryStr, "\t") ;
					
					// 広告があるかないかの判定
					if ("false".equals(queryHashMap.get("success"))) {
						Util.log("表示できるダイアログ広告が無いため、ダイアログ表示の処理を中断しました。", LogType.INFO);
						Interstitial.checkResultActivity(activity) ;
						return ;
					}
					
					//Alertダイアログを生成して表示
					Util.log("Dialog広告の生成:Start.", LogType.DEBUG);
					{
						AlertDialog.Builder	alertDialogBuilder = new AlertDialog.Builder(activity) ;
						
						// Not cancelable, so the back key cannot close it; it closes only through
						// its buttons or hide.
						alertDialogBuilder.setCancelable(false) ;
						alertDialogBuilder.setTitle(queryHashMap.get("title")) ;
						
						String body = queryHashMap.get("body") ;
						Metadata.setDfpUuid(activity, queryHashMap.get("dfpUuid")) ;
						
						if (body != null) {
							// The body marks line breaks with a yen sign followed by n; each piece
							// gets the system line separator appended, so "a¥nb" becomes "a",
							// separator, "b", separator.
							String[] ary = body.split("\u00a5n") ;
							body = "" ;
							for (String s : ary) { 
								body += s + System.getProperty("line.separator") ; 
							} 
							
						} else {
							Util.log("サーバーから受け取った文字列が異常です。", LogType.WARN);
							Interstitial.checkResultActivity(activity) ;
							return ;
						}
						
						// ダイアログ広告が表示された場合に向きが自動回転しないようにする設定
						Interstitial.controlOrientationFix(activity, true) ;
						
						final String url = queryHashMap.get("lul");
						
						alertDialogBuilder.setMessage(body);
						
						// Null listeners here, because real listeners are set on the buttons after
						// show, when getButton can return them; a listener set that way replaces
						// the automatic dismiss, so OK leaves the dialog open unless hide is
						// called.
						alertDialogBuilder.setPositiveButton(queryHashMap.get("okBtn") , null); 		//ここでは、何も処理はしない。
						alertDialogBuilder.setNegativeButton(queryHashMap.get("cancelBtn"), null);
						
						DialogAd.getInstance().alertDialog = alertDialogBuilder.create() ;
						AlertDialog alertDialog = DialogAd.getInstance().alertDialog ;
						alertDialog.show();
						
						//表示回数を増加させる
						Metadata.addShowCount(activity) ;
						
						Button buttonOK = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
						buttonOK.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Util.log("肯定が採択", LogType.DEBUG);
								// With no link value, OK does nothing and the dialog stays open;
								// otherwise the dialog closes only when no result activity exists,
								// then the click is handed on with the full response.
								if (url != null) {
									if (!Interstitial.hasResultActivity(activity)) {
										DialogAd.hide();
									}
									Click.doClick(activity, DialogAd.getInstance().queryStr, url) ;
								}
							}
						});
						
						Button buttonNG = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
						buttonNG.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Util.log("否定が採択", LogType.DEBUG);
								// Dismiss first, then release the orientation lock, then let
								// Interstitial check for a result activity.
								DialogAd.hide();
								Interstitial.controlOrientationFix(activity, false) ;
								Interstitial.checkResultActivity(activity);
							}
						});
						
					}
					Util.log("Dialog広告の生成:End.", LogType.DEBUG);
				}
			});
		}
	}
		

	private class DialogDetailAsyncTaskProcess extends AsyncTask<Activity, Integer, Activity> {
		
		/**
		 * Stays false unless a response is present after the request; this is the flag handed to
		 * the callback.
		 */
		Boolean	result = false ;
		
		@Override
		protected synchronized Activity doInBackground(Activity... params) {
			Util.log("ダイアログ広告用データ取得:Start.", LogType.DEBUG);
			Activity activity = null ;
			try {
				
				// 他のダイアログ広告が調整中の場合に処理をスキップする
				if(dialogSettingStatus == AsyncTaskStatus.StartThread) {
					Util.log("多重起動防止のため、ダイアログ広告情報読み込み処理を中断します。", LogType.WARN);
					return null ;
				}
				
				dialogSettingStatus = AsyncTaskStatus.StartThread ;
				
				activity = Util.castActivity(params[0]);
				
				// 広告情報の読み込み
				String urlStr = getDialogDetailUrl(activity);
				queryStr = Util.getHTTPRequest(urlStr) ;
				
			} catch (Exception e) {
				dialogSettingStatus = AsyncTaskStatus.ErrorThread;
				Util.log("Exception:" + e);
			}
			
			// エラーでなければ終了状態にする
			if(dialogSettingStatus != AsyncTaskStatus.ErrorThread) {
				dialogSettingStatus = AsyncTaskStatus.EndThread ;
			}
			
			if (queryStr != null) {
				result = true ;
			}
			
			Util.log("ダイアログ広告用データ取得:End.", LogType.DEBUG);
			
			return activity ;
		}
		
		private String getDialogDetailUrl(final Activity activity) {
			String urlStr = "";
			// Built as server base, then the dialogue path with os=android, then the key query
			// string.
			urlStr += Metadata.getMiddleServerBaseUrl();
			urlStr += "/iav1/dialogue?os=android" ;
			
			// キー情報のクエリ文字列を付加
			urlStr += Metadata.getKeyQueryString(activity);
			
			return urlStr ;
		}
		
		@Override
		protected void onPostExecute(Activity activity) {
			// The callback runs only with a non-null activity, while removeCallBack runs on every
			// path, including skipped or failed fetches.
			if (activity != null) {
				if (callback != null) {
					callback.execute(activity, result);
				}
			}
			
			DialogAd.removeCallBack() ;
		}
	}
}
