/*
 * Bridges a Unity game to an Android ad banner view. Each public call posts a Runnable to the
 * current Unity activity's UI thread, so the view is created, shown, hidden and removed there. The
 * single mAdBanner field is the shared state. showBanner creates, attaches and loads the banner
 * only while the field is null; otherwise it just makes the banner visible again. hideBanner hides
 * it, and destroyBanner detaches it, destroys it and clears the field so the next showBanner
 * builds a fresh one. The x and y position codes become layout gravity in positionLayout.
 */
package net.belvevo.unity;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import net.belvevo.internal.common.Platform;
import net.belvevo.listener.AdBannerListener;
import net.belvevo.view.AdBanner;

public class BelvevoUnityAdBanner {

    /**
     * Horizontal codes for showBanner's x argument, which positionLayout maps to a horizontal
     * gravity.
     */
    private static final int POSITION_X_LEFT   = 0;
    private static final int POSITION_X_CENTER = 1;
    private static final int POSITION_X_RIGHT  = 2;

    /**
     * Vertical codes for the y argument, which are OR-ed onto the horizontal gravity.
     */
    private static final int POSITION_Y_TOP    = 0;
    private static final int POSITION_Y_MIDDLE = 1;
    private static final int POSITION_Y_BOTTOM = 2;

    /**
     * Null until the first showBanner runs and again after destroyBanner; it is only read and
     * written inside UI-thread runnables.
     */
    private AdBanner mAdBanner;

    public BelvevoUnityAdBanner() {
    }

    public void showBanner(final String frameId, final int x, final int y, final UnityAdBannerListener listener,
                           final boolean adjustSize, final String unityVersion, final String pluginVersion) {

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // On later calls every argument is ignored, so the banner keeps its first frame
                // id, position and listener and is not loaded again.
                if (mAdBanner == null) {
                    createBanner(frameId, x, y, listener, adjustSize, unityVersion, pluginVersion);
                    mAdBanner.load();
                } else {
                    mAdBanner.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Needs the UI thread because it builds a view and attaches it to the activity. It adapts
     * AdBanner callbacks to the argument-free Unity listener, dropping the view and the exception.
     */
    private void createBanner(final String frameId, final int x, final int y, final UnityAdBannerListener listener,
                              final boolean adjustSize, final String unityVersion, final String pluginVersion) {
        final Activity activity = UnityPlayer.currentActivity;
        mAdBanner = new AdBanner(activity, frameId, new AdBannerListener() {

            @Override
            public void onReceiveAd(AdBanner view) {
                listener.onReceiveAd();
            }

            @Override
            public void onTapAd(AdBanner view) {
                listener.onTapAd();
            }

            @Override
            public void onFailure(AdBanner view, Exception e) {
                listener.onFailure();
            }
        }, adjustSize);
        mAdBanner.setPlatform(Platform.UNITY, unityVersion, pluginVersion);

        // addContentView layers the banner over the activity's existing content, and FrameLayout
        // params let gravity place it.
        activity.addContentView(mAdBanner, positionLayout(x, y));
    }

    /**
     * For example, x=1 and y=2 give CENTER_HORIZONTAL | BOTTOM, a banner centred at the bottom
     * edge whose size wraps its content.
     */
    private FrameLayout.LayoutParams positionLayout(final int x, final int y) {
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        switch(x) {
            case POSITION_X_LEFT:
                lParams.gravity = Gravity.LEFT;
                break;
            case POSITION_X_CENTER:
                lParams.gravity = Gravity.CENTER_HORIZONTAL;
                break;
            case POSITION_X_RIGHT:
                lParams.gravity = Gravity.RIGHT;
                break;
        }
        switch(y) {
            case POSITION_Y_TOP:
                lParams.gravity = lParams.gravity | Gravity.TOP;
                break;
            case POSITION_Y_MIDDLE:
                lParams.gravity = lParams.gravity | Gravity.CENTER_VERTICAL;
                break;
            case POSITION_Y_BOTTOM:
                lParams.gravity = lParams.gravity | Gravity.BOTTOM;
                break;
        }
        return lParams;
    }

    /**
     * The view stays attached and loaded, so a later showBanner only makes it visible and does not
     * load it again.
     */
    public void hideBanner() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mAdBanner != null) {
                    mAdBanner.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The banner is removed from its parent before destroy, and the field is cleared so the next
     * showBanner recreates and reloads it.
     */
    public void destroyBanner() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mAdBanner != null) {
                    ViewGroup parent = (ViewGroup)mAdBanner.getParent();
                    if (parent != null) {
                        parent.removeView(mAdBanner);
                    }
                    mAdBanner.destroy();
                    mAdBanner = null;
                }
            }
        });
    }
}
