/*
 * Tests the Unity plugin wrappers for the banner and interstitial views under Robolectric. Each
 * test gets a fresh Activity as Unity's current one and listeners that record each callback's name
 * in order. The banner tests check placement from x and y, the platform string built from the two
 * version arguments, hide and show reusing one view, and destroy removing that view so the next
 * show adds a new one. The interstitial tests check that show before load does nothing, the
 * receive-show-dismiss order, callbacks relayed from the inner view's listener, and that an empty
 * frame id gives failure callbacks.
 */
package net.belvevo.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import net.belvevo.view.AdBanner;
import net.belvevo.view.AdInterstitial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Plays Unity's part: the current Activity and the game's listeners. */
@RunWith(RobolectricTestRunner.class)
public class BelvevoUnityTest {

    /**
     * Shared by both listeners, so one list shows the combined order of banner and interstitial
     * callbacks.
     */
    private final List<String> events = new ArrayList<>();
    private ViewGroup content;

    private final UnityAdBannerListener bannerListener = new UnityAdBannerListener() {
        @Override public void onReceiveAd() { events.add("receive"); }
        @Override public void onTapAd() { events.add("tap"); }
        @Override public void onFailure() { events.add("failure"); }
    };

    private final UnityAdInterstitialListener interstitialListener = new UnityAdInterstitialListener() {
        @Override public void onReceiveAd() { events.add("receive"); }
        @Override public void onShowAd() { events.add("show"); }
        @Override public void onDismissAd() { events.add("dismiss"); }
        @Override public void onCancelDisplayRate() { events.add("cancelDisplayRate"); }
        @Override public void onTapAd() { events.add("tap"); }
        @Override public void onShowFailAd() { events.add("showFail"); }
        @Override public void onLoadFailAd() { events.add("loadFail"); }
    };

    @Before
    public void setUpUnity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plugin call, since the plugins are given no Activity of their own.
        UnityPlayer.currentActivity = activity;
        content = activity.findViewById(android.R.id.content);
    }

    /**
     * Collects the AdBanner children of the content view in child order; the tests take the last
     * one as the one most recently added.
     */
    private List<AdBanner> banners() {
        List<AdBanner> banners = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdBanner) {
                banners.add((AdBanner) content.getChildAt(i));
            }
        }
        return banners;
    }

    @Test
    public void showHideAndDestroyTheBanner() {
        BelvevoUnityAdBanner plugin = new BelvevoUnityAdBanner();
        // The assertion after the click shows that "receive" is recorded during showBanner itself.
        plugin.showBanner("frame-1", 1, 2, bannerListener, true, "2022.3", "1.4.0");

        AdBanner banner = banners().get(0);
        // x 1 and y 2 give horizontal center and bottom.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // The platform string is "UNITY", then the Unity version, then the plugin version,
        // separated by spaces.
        assertEquals("UNITY 2022.3 1.4.0", banner.getPlatform());
        banner.performClick();
        assertEquals("[receive, tap]", events.toString());

        plugin.hideBanner();
        assertEquals(View.GONE, banner.getVisibility());
        plugin.showBanner("frame-1", 1, 2, bannerListener, true, "2022.3", "1.4.0");
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Showing again after hide makes the same view visible instead of adding a second one.
        assertEquals(1, banners().size());

        plugin.destroyBanner();
        // Destroy detaches the view, so the next show builds a new banner.
        assertNull(banner.getParent());
        assertEquals(0, banners().size());
        plugin.showBanner("frame-1", 1, 2, bannerListener, true, "2022.3", "1.4.0");
        assertEquals(1, banners().size());
        assertNotSame(banner, banners().get(0));
    }

    @Test
    public void theBannerIsPlacedByXAndY() {
        // Each row is {x, y, expected gravity}: 0 maps to left or top, 1 to center, and 2 to right
        // or bottom.
        int[][] cases = {
                {0, 0, Gravity.LEFT | Gravity.TOP},
                {1, 1, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL},
                {2, 2, Gravity.RIGHT | Gravity.BOTTOM}};
        for (int[] c : cases) {
            // A new plugin per row adds its own banner, and banners pile up in the content view,
            // so the last one is checked.
            BelvevoUnityAdBanner plugin = new BelvevoUnityAdBanner();
            plugin.showBanner("frame-1", c[0], c[1], bannerListener, false, "2022.3", "1.4.0");
            List<AdBanner> banners = banners();
            assertEquals(c[2], ((FrameLayout.LayoutParams) banners.get(banners.size() - 1).getLayoutParams()).gravity);
        }
    }

    @Test
    public void loadShowAndDismissTheInterstitial() {
        BelvevoUnityAdInterstitial plugin = new BelvevoUnityAdInterstitial();
        // Show before any load records no callback.
        plugin.showInterstitial();
        assertEquals("[]", events.toString());

        plugin.loadInterstitial("frame-2", interstitialListener, "2022.3", "1.4.0");
        plugin.showInterstitial();
        plugin.dismissInterstitial();
        assertEquals("[receive, show, dismiss]", events.toString());

        // Reads the private mAdInterstitial field to call its listener directly, showing that tap
        // and cancelDisplayRate are relayed to the game's listener.
        AdInterstitial ad = ReflectionHelpers.getField(plugin, "mAdInterstitial");
        ad.getListener().onTapAd();
        ad.getListener().onCancelDisplayRate();
        assertEquals("[receive, show, dismiss, tap, cancelDisplayRate]", events.toString());
    }

    @Test
    public void failuresAreRelayed() {
        // An empty frame id gives failure for the banner; for the interstitial it gives loadFail,
        // and then showFail when show follows the failed load.
        new BelvevoUnityAdBanner().showBanner("", 0, 0, bannerListener, false, "2022.3", "1.4.0");
        BelvevoUnityAdInterstitial plugin = new BelvevoUnityAdInterstitial();
        plugin.loadInterstitial("", interstitialListener, "2022.3", "1.4.0");
        plugin.showInterstitial();
        assertEquals("[failure, loadFail, showFail]", events.toString());
    }
}
