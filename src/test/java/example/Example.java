/*
 * Runs both ad paths end to end under Robolectric and prints what happens instead of asserting it.
 * The first half starts a local ad server with a full-screen ad and puts its address into the
 * app's meta-data. It then calls show, finds the WebView added to the content view once that
 * WebView has a URL, and prints the requests and the cached page. Finally it reports the page
 * finished and prints whether the ad fragment is visible. The second half sets Unity's current
 * Activity and shows a banner and an interstitial through the Unity plugin classes, each with a
 * listener that prints its callbacks.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalrenor.goodad.GoodAdListener;
import com.jalrenor.goodad.goodADSDK;
import com.jalrenor.goodad.server.MiddleServer;
import com.unity3d.player.UnityPlayer;

import net.belvevo.unity.BelvevoUnityAdBanner;
import net.belvevo.unity.BelvevoUnityAdInterstitial;
import net.belvevo.unity.UnityAdBannerListener;
import net.belvevo.unity.UnityAdInterstitialListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: plays the hosts' part (an app with GoodAd, a Unity game with the Belvevo plugin) under Robolectric.
 * Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // The app: the ad server on loopback with an ad, and the settings of its manifest pointing at it.
        MiddleServer server = new MiddleServer();
        // The ad has to be set before show, since the server builds each answer from its state
        // when the request comes in.
        server.setFullscreenAd("https://advertiser.example/landing");
        Bundle settings = new Bundle();
        settings.putString("goodad.appKey", "example-app");
        settings.putString("goodad.middleServerBaseUrl", server.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // The bundle itself becomes the meta-data, unlike the test base, which copies it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = settings;

        goodADSDK.eventNotify.setListener(new GoodAdListener() {
            @Override public void onPlayGoodAdMovie() { System.out.println("GoodAd: movie started"); }
            @Override public void onEndedGoodAdMovie() { System.out.println("GoodAd: movie ended"); }
            @Override public void onReturnNoAd() { System.out.println("GoodAd: no ad"); }
        });
        // setup runs the Activity through create, start and resume, so the Activity is ready
        // before show adds its views.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        goodADSDK.show(activity, true, true, true);

        // The renderer: the WebView is pointed at the saved answer; say that its page has finished.
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView webView = null;
        // Polls up to 500 rounds of 10 ms, about five seconds, draining the main looper so work
        // posted from the HTTP thread runs; the loop stops as soon as a WebView child of the
        // content view has a URL.
        for (int i = 0; i < 500 && webView == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int j = 0; j < content.getChildCount(); j++) {
                if (content.getChildAt(j) instanceof WebView && ((WebView) content.getChildAt(j)).getOriginalUrl() != null) {
                    webView = (WebView) content.getChildAt(j);
                }
            }
            Thread.sleep(10);
        }
        String page = webView.getOriginalUrl();
        System.out.println("GoodAd: requests " + server.getRequests());
        System.out.println("GoodAd: WebView loads " + page);
        System.out.println("GoodAd: page " + new String(Files.readAllBytes(Paths.get(page.substring("file://".length())))));
        // The tests expect this call to make the fragment visible and to evaluate start() in the
        // page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        shadowOf(Looper.getMainLooper()).idle();
        // The ad fragment sits in the content container, so it is found by that container's id.
        Fragment fragment = activity.getFragmentManager().findFragmentById(android.R.id.content);
        System.out.println("GoodAd: interstitial shown, fragment visible = " + fragment.isVisible()
                + ", script run = " + shadowOf(webView).getLastEvaluatedJavascript());
        server.stop();

        // Unity: the current Activity and the game's listeners.
        UnityPlayer.currentActivity = activity;
        // Frame id, x 1 and y 2, which the plugin tests show as centered horizontally at the
        // bottom, then the listener, a flag and the two version strings.
        new BelvevoUnityAdBanner().showBanner("banner-frame", 1, 2, new UnityAdBannerListener() {
            @Override public void onReceiveAd() { System.out.println("Belvevo: banner received"); }
            @Override public void onTapAd() { System.out.println("Belvevo: banner tapped"); }
            @Override public void onFailure() { System.out.println("Belvevo: banner failed"); }
        }, true, "2022.3", "1.0");
        BelvevoUnityAdInterstitial interstitial = new BelvevoUnityAdInterstitial();
        interstitial.loadInterstitial("interstitial-frame", new UnityAdInterstitialListener() {
            @Override public void onReceiveAd() { System.out.println("Belvevo: interstitial received"); }
            @Override public void onShowAd() { System.out.println("Belvevo: interstitial shown"); }
            @Override public void onDismissAd() { System.out.println("Belvevo: interstitial dismissed"); }
            @Override public void onCancelDisplayRate() { System.out.println("Belvevo: display rate cancelled"); }
            @Override public void onTapAd() { System.out.println("Belvevo: interstitial tapped"); }
            @Override public void onShowFailAd() { System.out.println("Belvevo: interstitial show failed"); }
            @Override public void onLoadFailAd() { System.out.println("Belvevo: interstitial load failed"); }
        }, "2022.3", "1.0");
        // Showing comes after loading, since the plugin tests show that a show before load does
        // nothing.
        interstitial.showInterstitial();
    }
}
