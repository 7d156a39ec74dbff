/*
 * Tests the full-screen ad path. show requests /iav1/fullscreen, writes the answer to a cache file
 * that the WebView loads, and makes the ad fragment visible only once the page has finished. At
 * that point the cache file is deleted, start() is evaluated in the page and showCount goes up.
 * Other tests close the ad by the back key, by lost focus or by returning from the browser. They
 * also check orientation locking, the landscape request, the gray background during loading, and a
 * server that cannot be reached, which gives noAd and moves straight on.
 */
package com.jalrenor.goodad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

public class InterstitialAdTest extends GoodAdTestBase {

    static final String LINK = "https://advertiser.example/landing";

    /**
     * Dialogs are off, so only the full-screen ad is asked for; finishPage waits for the cached
     * page and reports it finished.
     */
    private void showAd() throws Exception {
        goodADSDK.show(activity, true, true, false);
        finishPage();
    }

    @Test
    public void showLoadsTheServersAdAndShowsItWhenThePageHasFinished() throws Exception {
        server.setFullscreenAd(LINK);
        startActivity();

        goodADSDK.show(activity, true, true, false);
        // The page has a URL but has not finished yet, so the checks below expect the fragment to
        // be hidden still.
        waitUntil(() -> webView().getOriginalUrl() != null);

        String request = requests("/iav1/fullscreen").get(0);
        // Each parameter is matched with a leading '&', so none of them may be the first in the
        // query; showCount is 0 before any ad has shown.
        for (String part : new String[] {"appKey=app-key-1", "dfpUuid=", "showCount=0", "screenId=1", "width=", "height="}) {
            assertTrue(request, request.contains("&" + part));
        }
        String cache = activity.getFileStreamPath("adTmpCache.html").getPath();
        assertEquals("file://" + cache, webView().getOriginalUrl());
        assertTrue(new String(Files.readAllBytes(new File(cache).toPath()), StandardCharsets.UTF_8).contains(LINK));
        assertFalse(FMCommonAdFragment.getInstance(activity, false).isVisible());

        finishPage();

        assertTrue(FMCommonAdFragment.getInstance(activity, false).isVisible());
        assertTrue(FMCommonAd.isAdShowing(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("start();", shadowOf(webView()).getLastEvaluatedJavascript());
        assertFalse(activity.getFileStreamPath("adTmpCache.html").exists());
        assertTrue(Metadata.getKeyQueryString(activity).contains("&showCount=1"));
    }

    @Test
    public void backKeyAndLostFocusCloseTheAdAndASecondShowShowsANewOne() throws Exception {
        server.setFullscreenAd(LINK);
        startActivity();
        showAd();

        // Robolectric's WebView has no renderer to hand the key to View's listener: hand it on as the renderer does
        View.OnKeyListener onKey = ReflectionHelpers.getField(ReflectionHelpers.getField(webView(), "mListenerInfo"), "mOnKeyListener");
        // Only the key-down event is sent, and the assertions below expect it alone to close the
        // ad.
        onKey.onKey(webView(), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();

        assertFalse(FMCommonAd.isAdShowing(activity));
        // Closing loads BLANK_PAGE into the WebView and releases the orientation lock.
        assertEquals(FMCommonAd.BLANK_PAGE, webView().getOriginalUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // Drops whatever the first close started, so the check at the end of the test sees only
        // the activity started by the focus-loss close.
        shadowOf(activity).clearNextStartedActivities();
        showAd();
        assertTrue(FMCommonAd.isAdShowing(activity));
        // The second full-screen request carries showCount 1, counted from the first ad shown.
        assertTrue(requests("/iav1/fullscreen").get(1).contains("&showCount=1"));

        webView().getOnFocusChangeListener().onFocusChange(webView(), false);
        idle();

        assertFalse(FMCommonAd.isAdShowing(activity));
        assertEquals(FMCommonAd.BLANK_PAGE, webView().getOriginalUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(RESULT_ACTIVITY, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedLinkOpensTheBrowserAndComingBackClosesTheAdAndChecksConversions() throws Exception {
        server.setFullscreenAd(LINK);
        startActivity();
        showAd();
        String adUrl = webView().getOriginalUrl();

        // Returning true means the WebView does not navigate: the link goes to a browser intent,
        // and the WebView keeps the ad URL.
        assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), LINK));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(LINK, browser.getDataString());
        assertEquals(adUrl, webView().getOriginalUrl());

        // Pausing, stopping, restarting and resuming plays leaving for the browser and coming
        // back; the test expects this to close the ad and send one conversion request.
        controller.pause().stop();
        controller.restart().resume();
        idle();

        assertFalse(FMCommonAd.isAdShowing(activity));
        assertEquals(FMCommonAd.BLANK_PAGE, webView().getOriginalUrl());
        waitUntil(() -> requests("/iav1/conversion").size() == 1);
        assertTrue(requests("/iav1/conversion").get(0).contains("os=android&appKey=app-key-1&dfpUuid="));

        // Advancing the looper clock by ten check intervals lets the periodic checks fire; the
        // sleep gives any extra request time to arrive before the count of exactly
        // PERIODIC_CHECK_COUNT more is checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Conversion.PERIODIC_CHECK_INTERVAL * 10));
        waitUntil(() -> requests("/iav1/conversion").size() == 1 + Conversion.PERIODIC_CHECK_COUNT);
        Thread.sleep(200);
        assertEquals(1 + Conversion.PERIODIC_CHECK_COUNT, requests("/iav1/conversion").size());
    }

    @Test
    public void aLandscapeScreenAsksForTheLandscapeAd() throws Exception {
        // The "+land" qualifier makes the screen landscape; the request is expected to carry
        // screenId=2, and the orientation is expected to be locked to landscape.
        RuntimeEnvironment.setQualifiers("+land");
        server.setFullscreenAd(LINK);
        startActivity();
        showAd();

        assertTrue(requests("/iav1/fullscreen").get(0).contains("&screenId=2&"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void theGrayBackIsUpWhileTheAdLoadsAndGoneOnceItShows() throws Exception {
        settings.putString("goodad.showGrayBack", "TRUE");
        server.setFullscreenAd(LINK);
        startActivity();

        goodADSDK.show(activity, true, true, false);
        // The gray view is found by its tag while the ad loads, and after the page finishes it is
        // expected to be removed rather than just hidden.
        View grayBack = activity.getWindow().getDecorView().findViewWithTag("goodAdProgressDialog");
        assertTrue(grayBack.isShown());

        finishPage();
        assertNull(activity.getWindow().getDecorView().findViewWithTag("goodAdProgressDialog"));
        assertTrue(FMCommonAd.isAdShowing(activity));
    }

    @Test
    public void aServerThatCannotBeReachedGivesNoAdAndNoDialogAndTheAppMovesOn() throws Exception {
        settings.putString("goodad.alert", "true");
        settings.putString("goodad.showGrayBack", "TRUE");
        // With the server stopped before show, the request fails; the test expects a single noAd,
        // no gray view, no dialogue request even though alerts are on, and a move to the result
        // activity.
        server.stop();
        startActivity();

        goodADSDK.show(activity, true, true, true);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals("[noAd]", events.toString());
        assertEquals(RESULT_ACTIVITY, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(activity.getWindow().getDecorView().findViewWithTag("goodAdProgressDialog"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, requests("/iav1/dialogue").size());
        assertFalse(FMCommonAd.isAdShowing(activity));
    }
}
