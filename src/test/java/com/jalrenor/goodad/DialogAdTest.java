/*
 * Tests the dialog-ad path under Robolectric. When the server has no full-screen ad and dialog ads
 * are on in both the show call and the alert setting, show reports noAd, asks the dialogue
 * endpoint and builds an AlertDialog from the fields it returns. The dialog's OK button opens the
 * link, and its cancel button closes the dialog and moves on to the result activity. Other tests
 * check that a no-dialog answer or dialogs turned off skip the dialog. The last test checks the
 * order in which moving on picks a result activity, then an intent action, then nothing.
 */
package com.jalrenor.goodad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

public class DialogAdTest extends GoodAdTestBase {

    static final String LINK_URL = "https://advertiser.example/dialog";

    /**
     * Gives the server a dialog ad with all five fields and turns the alert setting on;
     * startActivity must come after, since it is what copies the settings into the app's
     * meta-data.
     */
    private void setDialogAd() {
        Map<String, String> fields = new HashMap<>();
        fields.put("title", "New stage");
        fields.put("body", "Play now\u00a5nIt is free");
        fields.put("okBtn", "Open");
        fields.put("cancelBtn", "Later");
        fields.put("lul", LINK_URL);
        server.setDialogAd(fields);
        settings.putString("goodad.alert", "true");
    }

    /**
     * Every ad kind is allowed, and no full-screen ad is set, so the dialog is the answer;
     * waitUntil is needed because the server's answer arrives off the main thread.
     */
    private AlertDialog showDialogAd() throws Exception {
        goodADSDK.show(activity, true, true, true);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * getNextStartedActivity consumes the started intent, so a later call to this helper sees only
     * activities started after it.
     */
    private void assertMovedOn() throws Exception {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(RESULT_ACTIVITY, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noInterstitialShowsTheServersDialogAd() throws Exception {
        setDialogAd();
        startActivity();

        AlertDialog dialog = showDialogAd();

        assertEquals("[noAd]", events.toString());
        assertTrue(dialog.isShowing());
        assertEquals("New stage", shadowOf(dialog).getTitle());
        String br = System.getProperty("line.separator");
        assertEquals("Play now" + br + "It is free" + br, shadowOf(dialog).getMessage());
        assertEquals("Open", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // Portrait is locked while the dialog shows; after cancel the test expects the orientation
        // to be released to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The first dialogue request carries an empty dfpUuid and showCount 0; afterwards the
        // query holds the 36-character UUID the server returns when none was sent, and showCount
        // has gone up to 1.
        assertTrue(requests("/iav1/dialogue").get(0).contains("&appKey=app-key-1&dfpUuid=&showCount=0"));
        assertTrue(Metadata.getKeyQueryString(activity).matches("&appKey=app-key-1&dfpUuid=[0-9a-f-]{36}&showCount=1"));
    }

    @Test
    public void okOpensTheLinkAndCancelClosesTheDialogAndMovesOn() throws Exception {
        setDialogAd();
        startActivity();
        AlertDialog dialog = showDialogAd();

        // The browser intent from OK is consumed first, so the next started activity left after
        // cancel is the result activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(LINK_URL, browser.getDataString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(RESULT_ACTIVITY, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAnswerOfNoDialogAdShowsNoDialogAndMovesOn() throws Exception {
        settings.putString("goodad.alert", "true");
        startActivity();

        goodADSDK.show(activity, true, true, true);

        assertMovedOn();
        // With no dialog ad set, the server answers success=false; exactly one request is made and
        // no dialog is built.
        assertEquals(1, requests("/iav1/dialogue").size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noDialogIsAskedForWhenTheAppOrTheSettingsTurnDialogAdsOff() throws Exception {
        setDialogAd();
        startActivity();
        // First the call turns dialogs off, then the alert setting does, and that setting only
        // takes effect once it is re-applied to the meta-data.
        goodADSDK.show(activity, true, true, false);
        assertMovedOn();

        settings.putString("goodad.alert", "false");
        applySettings();
        goodADSDK.show(activity, true, true, true);
        assertMovedOn();

        // Each of the two shows asks for a full-screen ad, and neither asks for a dialog.
        assertEquals(2, requests("/iav1/fullscreen").size());
        assertEquals(0, requests("/iav1/dialogue").size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void movingOnStartsTheResultActivityElseTheIntentActionElseNothing() throws Exception {
        settings.putString("goodad.intentAction", "mygame://result");
        startActivity();
        // Metadata is loaded by hand because checkResultActivity is called here without show.
        Metadata.loadMetadata(activity);
        Interstitial.checkResultActivity(activity);
        assertEquals(RESULT_ACTIVITY, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With no result activity set, the intent action is opened as a view URI; with neither
        // set, nothing is started.
        settings.remove("goodad.resultActivity");
        applySettings();
        Metadata.loadMetadata(activity);
        Interstitial.checkResultActivity(activity);
        Intent scheme = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, scheme.getAction());
        assertEquals("mygame://result", scheme.getDataString());

        settings.remove("goodad.intentAction");
        applySettings();
        Metadata.loadMetadata(activity);
        Interstitial.checkResultActivity(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
