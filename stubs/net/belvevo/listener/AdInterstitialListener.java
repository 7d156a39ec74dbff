// Stand-in for the Belvevo ad SDK (an ad service, not served): the interstitial's listener.
package net.belvevo.listener;

public interface AdInterstitialListener {
    void onReceiveAd();
    void onShowAd();
    void onCancelDisplayRate();
    void onTapAd();
    void onCloseAd();
    void onLoadFailure(Exception e);
    void onShowFailure(Exception e);
}
