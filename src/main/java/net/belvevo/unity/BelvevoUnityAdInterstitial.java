/*
 * Drives a full-screen interstitial ad from Unity through one lazily created AdInterstitial. Every
 * public method posts its work to the current Unity activity's UI thread. loadInterstitial creates
 * the instance on its first call and loads on every call. showInterstitial and dismissInterstitial
 * do nothing until a load call has created the instance. Ad callbacks reach the Unity listener
 * without their exceptions, and a close is reported as a dismiss.
 */
package net.belvevo.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import net.belvevo.internal.common.Platform;
import net.belvevo.listener.AdInterstitialListener;
import net.belvevo.view.AdInterstitial;

public class BelvevoUnityAdInterstitial {

    /**
     * Created by the first loadInterstitial and never cleared here, so it lives as long as this
     * wrapper.
     */
    private AdInterstitial mAdInterstitial;


    public BelvevoUnityAdInterstitial() {

    }

    public void loadInterstitial(final String frameId, final UnityAdInterstitialListener listener,
                                 final String unityVersion, final String pluginVersion) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Both branches load. Only the first call uses frameId, listener and the version
                // strings; later calls reload the existing instance.
                if (mAdInterstitial == null) {
                    createInterstitial(frameId, listener, unityVersion, pluginVersion);
                    mAdInterstitial.load();
                } else {
                    mAdInterstitial.load();
                }
            }
        });
    }

    /**
     * Unlike the banner, nothing is added to the activity's view hierarchy here.
     */
    private void createInterstitial(final String frameId, final UnityAdInterstitialListener listener,
                                    final String unityVersion, final String pluginVersion) {
        final Activity activity = UnityPlayer.currentActivity;
        mAdInterstitial = new AdInterstitial(activity, frameId, new AdInterstitialListener() {
            @Override
            public void onReceiveAd() {
                listener.onReceiveAd();
            }

            @Override
            public void onShowAd() {
                listener.onShowAd();
            }

            @Override
            public void onCancelDisplayRate() { listener.onCancelDisplayRate(); }

            @Override
            public void onTapAd() {
                listener.onTapAd();
            }

            @Override
            public void onCloseAd() {
                listener.onDismissAd();
            }

            @Override
            public void onLoadFailure(Exception e) { listener.onLoadFailAd(); }

            @Override
            public void onShowFailure(Exception e) {
                listener.onShowFailAd();
            }
        });
        mAdInterstitial.setPlatform(Platform.UNITY, unityVersion, pluginVersion);
    }

    /**
     * Before any loadInterstitial the field is null, so this call does nothing.
     */
    public void showInterstitial() {

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mAdInterstitial != null) {
                    mAdInterstitial.show();
                }
            }
        });
    }

    public void dismissInterstitial() {

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mAdInterstitial != null) {
                    mAdInterstitial.dismiss();
                }
            }
        });
    }
}
