// Stand-in for the Belvevo ad SDK's interstitial (an ad service, not served): load() answers
// onReceiveAd, or onLoadFailure for an empty frameId; show() answers onShowAd when loaded, else
// onShowFailure; dismiss() answers onCloseAd when shown.
package net.belvevo.view;

import android.app.Activity;

import net.belvevo.internal.common.Platform;
import net.belvevo.listener.AdInterstitialListener;

public class AdInterstitial {

    private final String frameId;
    private final AdInterstitialListener listener;
    private boolean loaded;
    private boolean shown;

    public AdInterstitial(Activity activity, String frameId, AdInterstitialListener listener) {
        this.frameId = frameId;
        this.listener = listener;
    }

    public void setPlatform(Platform platform, String platformVersion, String pluginVersion) {
    }

    public void load() {
        loaded = frameId != null && !frameId.isEmpty();
        if (loaded) {
            listener.onReceiveAd();
        } else {
            listener.onLoadFailure(new IllegalArgumentException("frameId is empty"));
        }
    }

    public void show() {
        if (loaded) {
            shown = true;
            listener.onShowAd();
        } else {
            listener.onShowFailure(new IllegalStateException("no ad is loaded"));
        }
    }

    public void dismiss() {
        if (shown) {
            shown = false;
            listener.onCloseAd();
        }
    }

    public AdInterstitialListener getListener() {
        return listener;
    }
}
