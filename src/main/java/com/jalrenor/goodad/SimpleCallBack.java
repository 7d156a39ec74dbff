/*
 * One-method callback that receives the Activity to act on.
 */
package com.jalrenor.goodad;

import android.app.Activity;

public interface SimpleCallBack {
    public void execute(Activity activity);
}
