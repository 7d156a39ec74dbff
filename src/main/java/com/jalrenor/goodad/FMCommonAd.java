/*
 * Shows a full-screen ad in a WebView held by FMCommonAdFragment. show checks the activity and any
 * visible ad, adds the fragment and, when its WebView is blank, calls showAdWithLoading. That
 * method registers two callbacks, checks for a cache file for the current orientation and starts
 * AdCacheAsyncTaskProcess, which reuses that file or downloads a temporary one through
 * getCacheFile. onPostExecute then runs the registered callback, which loads a cache path into the
 * WebView through loadAdCache or falls back to a dialog ad or Interstitial.checkResultActivity.
 * The status fields, noAdFlg and the single callback slot are static and shared by every call, and
 * getCacheFile and loadFileOnWebView both lock Util.lock.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * インタースティシャル広告共通クラス
 */
class FMCommonAd {
	/*
	 * 広告取得リクエスト変数
	 */
	static final String AD_CACHE_FILE_ENABLED_KEY = "cacheFileEnabled";
	/**
	 * closeAd loads this page and isBlankOnWebView treats it as empty, so a closed ad leaves the
	 * WebView ready for the next show.
	 */
	static final String BLANK_PAGE = "about:blank";

	/*
	 * ステータス変数
	 */
	static AsyncTaskStatus adCacheGettingStatus = AsyncTaskStatus.UnKnown;
	/**
	 * loadAdCache sets this to StartThread while it works and back to EndThread afterwards; a call
	 * that finds StartThread loads nothing.
	 */
	static AsyncTaskStatus adCacheLoadingStatus = AsyncTaskStatus.UnKnown;
	
	/*
	 * その他変数
	 */
  static boolean noAdFlg = false;
  /**
   * Holds one callback at a time; onPostExecute runs it and then clears it, so another can be
   * registered.
   */
  private static ThreadCallBack callback = null;

  /**
	 * 非同期処理のための複数起動防止コールバック登録
	 * @return 成否
	 */
	static boolean setCallBack(ThreadCallBack callback) {
		// A second registration is refused and the earlier callback stays in place;
		// showAdWithLoading ignores this return value, so the older pending callback is the one
		// that runs.
		boolean result = true;
		if(FMCommonAd.callback == null) {
			Util.log("CallBackの登録:Success.", LogType.DEBUG);
			FMCommonAd.callback = callback;
		}else {
			Util.log("CallBackの登録:Failed.", LogType.DEBUG);
			result = false;
		}
		return result;
	}
	
	/**
	 * 非同期処理のためのコールバックの削除
	 */
	static void removeCallBack() {
		if(FMCommonAd.callback != null) {
			Util.log("CallBackの削除:Success.", LogType.DEBUG);
			FMCommonAd.callback = null;
		}
	}

	/**
	 * 広告をロードし、表示します。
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
	synchronized static void show(Activity activity, boolean loading, boolean movieAvailable, boolean isAvailable, boolean isDialogAd) {
		if (activity == null) {
			// activityがnullの場合、処理を中断します。
			Util.log("activityがnullです。", LogType.ERROR);
			return;
		}
		// An ad counts as showing only when its fragment is added, visible and not flagged as
		// closing.
		if (FMCommonAd.isAdShowing(activity)) {
			// 多重起動防止のため、 広告を表示中の場合、処理を中断します。
			Util.log("広告を表示中なので処理を中断しました。", LogType.WARN);
			return;
		}

		// Fragmentの準備
		FMCommonAdFragment.addFragment(activity);

		Util.log("広告の準備と表示を開始します。(loading = " + loading + ")", LogType.INFO);
		// Requires the fragment to be attached to this same activity and its WebView to be blank;
		// otherwise no request is made and only the result-activity check runs.
		if (isDisplayable(activity)) {
			// 広告が使用可能な場合 ロードするかどうかを指定して表示
			showAdWithLoading(activity, movieAvailable, isAvailable, isDialogAd);
		} else {
			// 広告が使用不可の場合
			// 遷移先Activity未設定チェック→表示・IntentActionスキーム起動・何もしない
			Interstitial.checkResultActivity(activity);
		}
	}

	/**
	 * 広告をロードし、表示します。
	 *
	 * @param activity
	 * 親アクティビティを指定します。
	 * @param movieAvailable
	 * 動画広告配信可否
	 * @param isAvailable
	 * 静止画広告配信可否
	 * @param dialogAd
	 * ダイアログ広告可否
	 */
	private static void showAdWithLoading(Activity activity, boolean movieAvailable, boolean isAvailable, boolean dialogAd) {

		Util.log("広告表示", LogType.INFO);
		// ProgressDialogを表示する
		if ("TRUE".equals(MetadataDto.showGrayBack)) { // グレー背景表示設定
			// The metadata must equal "TRUE" exactly; the callback below uses the same test before
			// hiding, so show and hide stay paired.
			ProgressDialog.show(activity);
		}
		// The fragment is shown only when the WebView client passes Boolean true; null or false
		// leaves it hidden.
		InterstitialWebViewClient.setCallBack(new ThreadCallBack() {
			@Override
			public void execute(Activity activity, Object object) {
				Boolean result = Util.castBoolean(object);
				if (result != null && result){
					FMCommonAdFragment.show(activity);
				}
			}
		});

		// 広告データ取得～表示まで
		FMCommonAd.setCallBack(new ThreadCallBack() {
			@Override
			public void execute(Activity activity, Object object) {
				// Receives the task's result on the UI thread through onPostExecute.
				Boolean result = Util.castBoolean(object);
				boolean render = false;
				if (result != null && result) {
					// render becomes true only when loadAdCache found a cache path and handed it
					// to the WebView.
					render = loadAdCache(activity);
				}

				// Any failure, whether download, missing fragment, visible ad or no cache path,
				// ends here with the progress dialog hidden.
				if (!render) {
					if ("TRUE".equals(MetadataDto.showGrayBack)) {
						ProgressDialog.hide(activity);
					}

					// The flag is cleared as soon as it is read, so a later failure does not reuse
					// a stale no-ad state.
					if(FMCommonAd.noAdFlg) {
						FMCommonAd.noAdFlg = false;
						Util.log("NO_AD です！", LogType.INFO);
						// ダイアログ広告が設定されていれば表示
						if (dialogAd && MetadataDto.alertF) {
							Util.log("ダイアログ広告を読み込みます。", LogType.INFO);
							DialogAd.show(activity);
						} else {
							// 遷移先Activity未設定チェック→表示・IntentActionスキーム起動・何もしない
							Interstitial.checkResultActivity(activity);
						}
					} else {
						// 遷移先Activity未設定チェック→表示・IntentActionスキーム起動・何もしない
						Interstitial.checkResultActivity(activity);
					}
				}
			}
		});

		// 予めHTMLをキャッシュしておき、表示は常にキャッシュを使う
		// 縦横それぞれ確認
		boolean file_exist = false;
		// Orientation 1 is portrait and 2 is landscape; file_exist is true only for a non-empty
		// cache file matching it. For example, in landscape with only interstitialCache.1.html
		// present, file_exist stays false and a download is forced.
		int orientation = Interstitial.getOrientation(activity, true);
		try {
			if (activity.getFileStreamPath("interstitialCache.1.html").exists()
					&& activity.getFileStreamPath("interstitialCache.1.html").length() > 0
					&& orientation == 1) {
				file_exist = true;
			}
			if (activity.getFileStreamPath("interstitialCache.2.html").exists()
					&& activity.getFileStreamPath("interstitialCache.2.html").length() > 0
					&& orientation == 2) {
				file_exist = true;
			}
		} catch (Exception ex) {
			// An exception leaves file_exist false, which also leads to a fresh download.
			Util.log("キャッシュ確認時の例外です:" + ex, LogType.ERROR);
		}

		// 広告のキャッシュ非同期処理
		getAdCacheByAsyncTask(activity, movieAvailable, isAvailable, file_exist);
	}

	/**
	 * 非同期処理による広告キャッシュの取得
	 */
	static void getAdCacheByAsyncTask(Activity activity, boolean movieAvailable, boolean isAvailable, boolean file_exist) {
		// The task is a non-static inner class and needs an enclosing instance; doInBackground
		// reads the parameters in this order: activity, movie flag, still-image flag, file_exist.
		new FMCommonAd().new AdCacheAsyncTaskProcess().execute(activity, movieAvailable, isAvailable, file_exist);
	}

	/**
	 * キャッシュを取得します。
	 */
	static boolean getCacheFile(Activity activity, boolean movieAvailable, boolean isAvailable) {

		Util.log("広告キャッシュの取得:Start.", LogType.DEBUG);
		boolean result;
		// Shares the lock with loadFileOnWebView, so a download and a WebView load never overlap.
		synchronized (Util.lock) {
			String adResUrl;
			String url;
			int orientation = Interstitial.getOrientation(activity, true);
			// Any orientation other than 1 is requested as landscape, screen 2.
			if(orientation == 1) {
				adResUrl = getAdCacheUrl(activity, 1, movieAvailable, isAvailable);
				url = adResUrl + "&screenId=" + 1;
			}else {
				adResUrl = getAdCacheUrl(activity, 2, movieAvailable, isAvailable);
				url = adResUrl + "&screenId=" + 2;
			}

			// When the cacheFileEnabled preference is true, no download happens and success is
			// assumed from existing files.
			if(!Util.getBooleanFromSharedPreferences(activity, AD_CACHE_FILE_ENABLED_KEY)) {
				// 広告のキャッシュファイルを保存し、保存結果を取得します。
				result = Util.saveCache(url, "adTmpCache.html", activity);
			}else {
				Util.log("既にキャッシュ取得済みのため、取得を回避しました。(TMP_CACHE_FILE_NAME)", LogType.INFO);
				result = true;
			}
			if (result) {
				Util.log("ADのキャッシュに成功しました。", LogType.INFO);
				Util.log("Cache取得元 URL: " + url, LogType.DEBUG);
				adCacheGettingStatus = AsyncTaskStatus.EndThread;
			} else {
				// A failed save notifies listeners of no ad and marks the get status ErrorThread.
				goodADSDK.eventNotify.returnNoAd();
				Util.log("通信エラー、または空広告が返却されました。", LogType.DEBUG);
				Util.log("ADのキャッシュに失敗しました。", LogType.WARN);
        adCacheGettingStatus = AsyncTaskStatus.ErrorThread;
			}
		}
    Util.log("広告キャッシュの取得:End.", LogType.DEBUG);
    return result;
	}

	/**
	 * 広告が使用可能か否かを判定します。
	 *
	 * @param activity
	 * アクティビティを指定します。
	 * @return 広告使用可否
	 */
	static boolean isDisplayable(Activity activity) {
		boolean result = false;
		// The do/while(false) lets each check break out at its first failure, leaving result
		// false.
		do {
			if (activity == null) {
				Util.log("activityがnullです。", LogType.ERROR);
				break;
			}
			FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity);
			if (fragment == null) {
				Util.log("fragmentがnullです。", LogType.ERROR);
				break;
			}
			if (!fragment.isAdded()) {
				Util.log("fragment no added", LogType.ERROR);
				break;
			}
			if (fragment.getActivity() == null) {
				Util.log("fragment different", LogType.ERROR);
				break;
			}
			// Hash codes are compared to reject a fragment that belongs to a different activity
			// instance.
			if (fragment.getActivity().hashCode() != activity.hashCode()) {
				Util.log("fragment different", LogType.ERROR);
				break;
			}
			if (!isBlankOnWebView(activity)) {
				Util.log("webview error", LogType.ERROR);
				break;
			}
			result = true;
    } while (false);
    return result;
	}

	/**
	 * 広告が表示されているか否かを判定します。
	 *
	 * @param activity
	 * アクティビティを指定します。
	 *
	 * @return 広告が表示されている場合、true
	 */
	static boolean isAdShowing(Activity activity) {
		boolean result = false;
		// If this lookup yields nothing, the fragment is looked up again by tag through the
		// FragmentManager.
		FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity, false);
		if (fragment == null) {
			String tag = FMCommonAdFragment.getFragmentTag(activity);
			FragmentManager fm = activity.getFragmentManager();
			fragment = (FMCommonAdFragment) fm.findFragmentByTag(tag);
		}
		result = fragment != null && fragment.isAdded() && fragment.isVisible() && !FMCommonAdFragment.isCloseFlg();

		return result;
	}

	/**
	 * キャッシュ取得URLの生成
	 */
	static String getAdCacheUrl(Activity activity, int screenId, boolean movieAvailable, boolean isAvailable) {

		String url = "";
		// The URL is built as base URL, path with both distribution flags, key query string, then
		// screenId, density, width and height when an activity is given.
		url += Metadata.getMiddleServerBaseUrl();
	  url += "/iav1/fullscreen?os=android&movieDistributionFlag=" + movieAvailable + "&isDistributionFlag=" + isAvailable;
		url += Metadata.getKeyQueryString(activity);

		if (activity != null) {
			// 画面の回転 1 = Vertical, 2 = Horizontal
			url += "&screenId=" + screenId;

			// ディスプレイ情報
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			// scaledDensity includes the user's font scale, not only the screen density.
			float density = metrics.scaledDensity; // 表示倍率
			url += "&density=" + density;

		  Util.log("density = " + density);
		  Util.log("width = " + width, LogType.DEBUG);
		  Util.log("height = " + height, LogType.DEBUG);

			url += "&width=" + width;

			//ステータスバーとタイトルバーの高さの取得
			try {
        // Height is reduced by the status bar top and the content view top. For example,
        // heightPixels 1920 with a status bar of 72 and a content top of 0 sends height=1848.
        Rect rectgle= new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int statusBarHeight= rectgle.top; //ステータスバーの高さ
        if (statusBarHeight > 0) {
          //高さの調整
          height -= statusBarHeight;
        }

        //コンテントビューのY座標を取り出す。すなわちタイトルバーの高さ
        int contentViewTop= activity.getWindow().findViewById(android.R.id.content).getTop();
        if (contentViewTop > 0) {
          //高さの調整
          height -= contentViewTop;
        }
      } catch (Exception e) {
			  // If an exception occurs, the height sent is whatever had been subtracted up to that
			  // point.
			  Util.log("Exception:" + e);
      }

			url += "&height=" + height;

		}

		return url;
	}

  /**
   * WebViewにローカルファイルの貼付を行います。
   *
   * @return 貼付結果
   */
  static boolean loadFileOnWebView(Activity activity, String cacheFileName) {

    Util.log("loadCache:Start.");
    // result is true in every branch, whether or not a load happened.
    boolean result = true;
    synchronized (Util.lock) {
      FMCommonAdFragment self = FMCommonAdFragment.getInstance(activity, false);
      if (self != null && self.webView != null) {
        // Loading only into a blank WebView stops a second file from replacing an ad already
        // loaded.
        if (isBlankOnWebView(activity)) {
          self.webView.loadUrl("file://" + cacheFileName);
          Util.log("file://" + cacheFileName, LogType.DEBUG);
        } else {
          Util.log("webViewへの多重読み込みです。", LogType.WARN);
        }
      } else {
        Util.log("WebViewもしくはFragmentがnullです。", LogType.WARN);
      }
    }
    Util.log("loadCache:End.");
    return result;
  }

  /**
   * WebViewがからであるかを判定します。
   *
   * @return true：空, false:すでに表示中
   */
  private static boolean isBlankOnWebView(Activity activity) {

    boolean result = false;
    if (activity == null) {
      Util.log("activityがnullです。", LogType.ERROR);
    } else {
      FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity, false);
      if (fragment ==  null) {
        Util.log("Fragmentがnullです。", LogType.ERROR);
      } else if (fragment.webView == null) {
        Util.log("WebViewがnullです。", LogType.ERROR);
      } else if (fragment.webView.getOriginalUrl()== null) {
        result = true;
      } else if (BLANK_PAGE.equals(fragment.webView.getOriginalUrl())) {
        result = true;
      }
    }
    return result;
  }

  /**
   * 広告を閉じます。
   *
   * @param activity
   * activityを指定します。
   */
  static void closeAd(Activity activity) {

    if (activity == null) {
      Util.log("activityがnullです。",LogType.ERROR);
    } else {
      FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity, false);
      if (fragment ==  null) {
        String tag = FMCommonAdFragment.getFragmentTag(activity);
        FragmentManager fm = activity.getFragmentManager();
        fragment = (FMCommonAdFragment) fm.findFragmentByTag(tag);
      }
      if (fragment ==  null) {
        Util.log("closeAd : 既に広告終了処理が行われていた為、処理を中断しました。", LogType.WARN);
        return;
      }

      if (fragment.webView != null) {
        // The WebView is made invisible before the fragment is hidden, so nothing shows while it
        // unloads.
        fragment.webView.setVisibility(View.INVISIBLE);
      }

      // 画面の回転固定を解除する
      Interstitial.controlOrientationFix(activity, false);

      // Fragmentの片づけ
      FMCommonAdFragment.hide(activity);
      // The flag is reset after hiding, so isAdShowing works normally for the next ad.
      FMCommonAdFragment.closeFlg = false;

      if (fragment != null && fragment.webView != null) {
        Util.log("BLANKの読み込み", LogType.DEBUG);
        // Loading the blank page lets isDisplayable pass again on the next show.
        fragment.webView.loadUrl(BLANK_PAGE);
      }
    }
  }

  /**
   * 広告キャッシュファイルを削除します。
   *
   * @param activity
   * activityを指定します。
   */
  static void deleteAdCache(Activity activity) {
    // NO_ADフラグのリセット
    FMCommonAd.noAdFlg = false;
    if (activity == null) {
      Util.log("activityがnullです", LogType.ERROR);
    } else {
      // Only one cache is removed per call: the temporary file if it exists, otherwise the cache
      // that FullScreenAd deletes.
      if (activity.getFileStreamPath("adTmpCache.html").exists()) {
        Util.log("削除 Cache File=" + activity.getFileStreamPath("adTmpCache.html").getAbsolutePath(), LogType.INFO);
        activity.getFileStreamPath("adTmpCache.html").delete();
      } else {
        FullScreenAd.deleteAdCache(activity);
      }
    }
  }

  /**
   * キャッシュを読み込み、広告をWebViewに貼付します。
   *
   * @return 広告表示状態
   */
  static boolean loadAdCache(Activity activity) {

    boolean result = false;
    Util.log("広告を表示:Start.", LogType.DEBUG);

    //多重表示防止 現在表示中の場合は return
    FMCommonAdFragment fragment = FMCommonAdFragment.getInstance(activity);
    // A missing or already visible fragment returns false, so the caller's callback takes the
    // fallback path.
    if (fragment == null || fragment.isVisible()) {
      Util.log("広告がない、もしくは表示中のため終了しました。", LogType.WARN);
      return result;
    }

    //多重起動防止チェック
    if(FMCommonAd.adCacheLoadingStatus == AsyncTaskStatus.StartThread) {
      Util.log("広告反映処理の多重起動を回避しました。", LogType.WARN);
    }else {
      FMCommonAd.adCacheLoadingStatus = AsyncTaskStatus.StartThread;

      // 広告キャッシュ読み込み処理の実行
      String cacheFileName = null;
      if (activity != null) {
        // Prefers the cache for the current orientation and falls back to the temporary file.
        cacheFileName = getCacheFilePath(activity);
      }
      if(cacheFileName != null) {
        // ローカルファイルをロードする
        loadFileOnWebView(activity, cacheFileName);
        result = true;
      } else {
        Util.log("表示できる広告がありません。", LogType.WARN);
      }

      //ステータス操作
      adCacheLoadingStatus = AsyncTaskStatus.EndThread;
      Util.log("広告を表示:End.", LogType.DEBUG);
    }

    return result;
  }

  /**
   * 広告キャッシュのファイル取得
   */
  static String getCacheFilePath(Activity activity) {
    Util.log("getCacheFilePath:Start.", LogType.DEBUG);
    String cacheFilePath = null;
    //オリエンテーション取得
    int orientation = Interstitial.getOrientation(activity, true);
    try {
      String cacheFileName = null;
      // 縦
      if (activity.getFileStreamPath("interstitialCache.1.html").exists()
          && activity.getFileStreamPath("interstitialCache.1.html").length() > 0 && orientation == 1) {
        cacheFileName = "interstitialCache.1.html";
        cacheFilePath = activity.getFileStreamPath(cacheFileName).getPath();
      }
      // 横
      if (activity.getFileStreamPath("interstitialCache.2.html").exists()
          && activity.getFileStreamPath("interstitialCache.2.html").length() > 0
          && orientation == 2) {
        cacheFileName = "interstitialCache.2.html";
        cacheFilePath = activity.getFileStreamPath(cacheFileName).getPath();
      }
      // 次回広告の向きを記録
      FullScreenAd.nextAdOrientation = orientation;

      // キャッシュから読み込みできなければ、テンポラリからの読み込みを試みる
      if ((cacheFilePath == null || cacheFilePath.isEmpty())
          && activity.getFileStreamPath("adTmpCache.html").exists()) {
        cacheFileName = "adTmpCache.html";
        cacheFilePath = activity.getFileStreamPath(cacheFileName).getPath();
      }

    } catch (Exception ex) {
      Util.log("キャッシュ読込み時の例外です:" + ex, LogType.ERROR);
    }
    Util.log("getCacheFilePath:End.");
    return cacheFilePath;
  }

	/**
	 * 非同期処理クラス
	 */
	private class AdCacheAsyncTaskProcess extends AsyncTask<Object, Integer, Activity>{
		/**
		 * Written in doInBackground and read in onPostExecute; stays false when the task skips its
		 * work.
		 */
		Boolean result = false;

		@Override
		protected Activity doInBackground(Object... params) {
			Util.log("広告キャッシュ取得処理:Start");

			//多重起動防止チェック
			Activity activity = null;
			// When skipped, a null activity is returned, so onPostExecute runs no callback but
			// still clears it.
			if(FMCommonAd.adCacheGettingStatus == AsyncTaskStatus.StartThread) {
				Util.log("多重起動防止のため、処理を終了します。", LogType.WARN);
			}else {
				activity = Util.castActivity(params[0]);
				boolean movieAvailable = Util.castBoolean(params[1]);
				boolean isAvailable = Util.castBoolean(params[2]);
				boolean file_exist = Util.castBoolean(params[3]);

				if (file_exist){
					// 既存のキャッシュを使用
					Util.log("過去のキャッシュがあるため使用", LogType.WARN);
					result = true;
				}  else {
					// テンポラリファイルの取得
					result = getCacheFile(activity, movieAvailable, isAvailable);
				}
			}
			return activity;
		}

		@Override
		protected void onPostExecute(Activity activity) {
			if(activity != null && FMCommonAd.callback != null) {
				callback.execute(activity, result);
			}
			// Clearing after every run lets the next showAdWithLoading register its callback.
			FMCommonAd.removeCallBack();
		}
	}
}
