/*
 * Callbacks for the Unity side of the banner wrapper, which carry no arguments.
 */
package net.belvevo.unity;

public interface UnityAdBannerListener {
    void onReceiveAd();
    void onTapAd();
    void onFailure();
}
