/*
 * Forwards the three movie-ad events to the listener given to setListener; removeListener clears
 * it.
 */
package com.jalrenor.goodad;

public class GoodAdEventNotify {

	private GoodAdListener goodAdListener;

	public void startMovieAd() {
		goodAdListener.onPlayGoodAdMovie();
	}

	public void endMovieAd() {
		goodAdListener.onEndedGoodAdMovie();
	}

	public void returnNoAd() {
		goodAdListener.onReturnNoAd();
	}

    public void setListener(GoodAdListener goodAdListener){
        this.goodAdListener = goodAdListener;
    }

    public void removeListener(){
        this.goodAdListener = null;
    }
}
