/*
 * Callback that receives an activity and one untyped result value.
 */
package com.jalrenor.goodad;

import android.app.Activity;

interface ThreadCallBack {
	void execute(Activity activity, Object obj);
}
