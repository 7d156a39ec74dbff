/*
 * Callbacks for when a movie ad starts, ends, or no ad returns.
 */
package com.jalrenor.goodad;

import java.util.EventListener;

public interface GoodAdListener extends EventListener{
	public void onPlayGoodAdMovie();
	public void onEndedGoodAdMovie();
	public void onReturnNoAd();
}
