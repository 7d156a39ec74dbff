/*
 * Callbacks for the Unity side of the interstitial wrapper, where load and show failures arrive
 * without their exceptions.
 */
package net.belvevo.unity;

public interface UnityAdInterstitialListener {
    void onReceiveAd();
    void onShowAd();
    void onDismissAd();
    void onCancelDisplayRate();
    void onTapAd();
    void onShowFailAd();
    void onLoadFailAd();
}
