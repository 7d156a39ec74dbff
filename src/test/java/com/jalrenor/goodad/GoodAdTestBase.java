/*
 * Holds what every GoodAd test shares: a fresh local ad server, a settings bundle that becomes the
 * app's meta-data, a listener that records SDK events as strings, and a Robolectric Activity.
 * Tests fill in the settings and the server, then call startActivity, which copies the settings
 * into the package info before the Activity is built. Later edits to the settings take effect only
 * after applySettings runs again. After each test the Activity is torn down and the server is
 * stopped.
 */
package com.jalrenor.goodad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.jalrenor.goodad.server.MiddleServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the app's part for the GoodAd tests: the ad-server stand-in, the settings, an Activity and its listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class GoodAdTestBase {

    static final String RESULT_ACTIVITY = "com.example.game.ResultActivity";

    MiddleServer server;
    final Bundle settings = new Bundle();
    /**
     * Event names in the order the listener got them; tests compare its toString, for example
     * "[noAd]".
     */
    final List<String> events = new ArrayList<>();
    ActivityController<Activity> controller;
    Activity activity;

    @Before
    public void startServer() throws Exception {
        server = new MiddleServer();
        settings.putString("goodad.appKey", "app-key-1");
        settings.putString("goodad.middleServerBaseUrl", server.getBaseUrl());
        settings.putString("goodad.resultActivity", RESULT_ACTIVITY);
        // eventNotify is static, so each test's @Before replaces the listener left by the previous
        // test.
        goodADSDK.eventNotify.setListener(new GoodAdListener() {
            @Override public void onPlayGoodAdMovie() { events.add("play"); }
            @Override public void onEndedGoodAdMovie() { events.add("ended"); }
            @Override public void onReturnNoAd() { events.add("noAd"); }
        });
    }

    @After
    public void stopServer() {
        // controller stays null when a test never called startActivity.
        if (controller != null) {
            controller.pause().stop().destroy();
            // Runs the main-looper work posted by the teardown before the server goes away.
            idle();
        }
        server.stop();
    }

    /** The host app's meta-data, as its manifest would give them. */
    void applySettings() {
        Application app = RuntimeEnvironment.getApplication();
        // The settings are copied into a new Bundle, so edits made after this call stay out of the
        // meta-data until it runs again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = new Bundle(settings);
    }

    Activity startActivity() {
        applySettings();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: the SDK's HTTP runs on threads of its own. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to ten seconds, draining the main looper each round so callbacks posted
        // from the HTTP threads can run, and fails with "timed out" once past the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    WebView webView() {
        return FMCommonAdFragment.getInstance(activity, false).webView;
    }

    /** Plays the renderer's part: the ad page loaded by the WebView has finished. */
    void finishPage() throws InterruptedException {
        waitUntil(() -> webView().getOriginalUrl() != null && webView().getOriginalUrl().startsWith("file://"));
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), webView().getOriginalUrl());
        idle();
    }

    /**
     * The server keeps each request as path plus query, so a prefix match on the path selects one
     * endpoint's requests in the order they arrived.
     */
    List<String> requests(String path) {
        List<String> result = new ArrayList<>();
        for (String request : server.getRequests()) {
            if (request.startsWith(path)) {
                result.add(request);
            }
        }
        return result;
    }
}
