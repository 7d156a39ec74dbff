package com.jalrenor.goodad;

/**
 * アプリの meta-data から読み込んだ設定
 */
class MetadataDto {
	// アプリのキー
	static String appKey = null;
	// 広告サーバー(ミドルサーバー)のアドレス
	static String middleServerBaseUrl = null;
	// "TRUE" の場合、広告の読み込み中にグレー背景を表示する
	static String showGrayBack = null;
	// ダイアログ広告の可否
	static boolean alertF = false;
	// 広告の後に起動するActivityのクラス名
	static String resultActivity = null;
	// 遷移先Activityが無い場合に起動するIntentActionスキーム
	static String intentAction = null;
}
