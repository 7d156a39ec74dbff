/*
 * Lays a half-transparent gray layer with a centered spinner over the whole activity while an ad
 * loads, and removes it again. The layer is found by its tag in the decor view, so show adds at
 * most one per window and hide does nothing when none is present.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 広告の読み込み中に表示するグレー背景
 */
class ProgressDialog {

	private static final String TAG = "goodAdProgressDialog";

	static void show(Activity activity) {
		if (findView(activity) != null) {
			return;
		}
		FrameLayout grayBack = new FrameLayout(activity);
		grayBack.setTag(TAG);
		grayBack.setBackgroundColor(Color.argb(128, 128, 128, 128));
		// Clickable so touches stop here instead of reaching the screen underneath.
		grayBack.setClickable(true);
		grayBack.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		activity.addContentView(grayBack, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	static void hide(Activity activity) {
		View grayBack = findView(activity);
		if (grayBack != null) {
			((ViewGroup) grayBack.getParent()).removeView(grayBack);
		}
	}

	private static View findView(Activity activity) {
		return activity.getWindow().getDecorView().findViewWithTag(TAG);
	}
}
