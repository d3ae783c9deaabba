/*
 * Follows an interstitial through its life cycle: shown as soon as it loads or loaded first and
 * shown by the app, and then closed by its button, by closeAd, by destroy, by a popup button or by
 * the server's close delay. A load can also fail when its slot times out. The ad appears in a
 * Dialog, and tests reach its parts by child index under the content view. The plain layout holds
 * the ad container with the WebView first and the close button second; the popup layout holds a
 * frame whose second child is a bar of two buttons.
 */
package com.admixer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.admixer.common.ServerConfigLoader;
import com.admixer.stubs.AndroidHost;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class InterstitialTest extends AdTestCase {

    static ViewGroup root(Dialog dialog) {
        return (ViewGroup) dialog.findViewById(android.R.id.content);
    }

    static void click(Button button) {
        button.performClick();
        // Idling runs the tasks the click posted, so the close has taken effect before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shownAtOnceAndClosedByItsControl() throws Exception {
        init("1002");
        interstitial(new AdInfo("1002")).startLoad(false);
        assertTrue(waitFor(() -> events.contains("shown")));
        // The receipt comes before the shown event.
        assertEquals("[received admixerrtb, shown]", events.toString());
        // The interstitial is logged as a banner format with fullscreen=1.
        assertEquals(1, requests("adunit_id=1002&adformat=banner&fullscreen=1&platform=android"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup root = (ViewGroup) root(dialog).getChildAt(0);
        // The ad container is the root's first child, and the WebView is the container's first
        // child.
        WebView page = (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        BannerTest.tap(page);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.baseUrl() + "/landing/1002");
        assertEquals(server.baseUrl() + "/landing/1002", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(waitFor(() -> requests("action_type=click&adformat=banner&fullscreen=1") == 1));

        // The root's second child is the close control.
        click((Button) root.getChildAt(1));
        assertFalse(dialog.isShowing());
        assertEquals("[received admixerrtb, shown, closed]", events.toString());
    }

    @Test
    public void loadedFirstThenShownByTheAppAndClosedByCloseAd() throws Exception {
        init("1002");
        InterstitialAd2 ad = interstitial(new AdInfo("1002"));
        ad.startLoad(true);
        assertTrue(waitFor(() -> events.contains("received admixerrtb")));
        // With loadOnly, a receipt comes without a shown event, no dialog is opened and no success
        // is logged until show() is called.
        assertFalse(AndroidHost.runUntil(() -> events.contains("shown"), 500));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, requests("adnet_succ=admixerrtb"));

        assertTrue(ad.show());
        // The success log is sent only once the ad is shown.
        assertTrue(waitFor(() -> requests("adnet_succ=admixerrtb") == 1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ad.closeAd();
        // The dialog closes only after the posted tasks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[received admixerrtb, shown, closed]", events.toString());

        // The same object, loaded again, tells its second close too.
        ad.destroy();
        ad.startLoad(false);
        // Five events means the second load added its receipt and its shown event after the first
        // three.
        assertTrue(waitFor(() -> events.size() == 5));
        ad.closeAd();
        // Here the closed event is already recorded without idling the looper.
        assertEquals("[received admixerrtb, shown, closed, received admixerrtb, shown, closed]", events.toString());
    }

    @Test
    public void destroyClosesIt() throws Exception {
        init("1002");
        InterstitialAd2 ad = interstitial(new AdInfo("1002"));
        ad.startLoad(false);
        assertTrue(waitFor(() -> events.contains("shown")));
        ad.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After destroy, show() returns false.
        assertFalse(ad.show());
    }

    @Test
    public void popupButtonsSendTheirEventsAndClose() throws Exception {
        init("1002");
        AdInfo info = new AdInfo("1002");
        // A popup with a right button labelled "More" and the back key disabled, which the dialog
        // shows as not cancelable.
        info.interstitialAdType = AdInfo.InterstitialAdType.Popup;
        info.popupAdOption = new AdInfo.PopupAdOption();
        info.popupAdOption.isUseRightButton = true;
        info.popupAdOption.rightButtonText = "More";
        info.popupAdOption.isDisableBackKey = true;
        // Each pass builds a new ad from the same info and presses one side, the right side first.
        for (String side : new String[] {"right", "left"}) {
            events.clear();
            InterstitialAd2 ad = interstitial(info);
            ad.startLoad(false);
            assertTrue(waitFor(() -> events.contains("shown")));
            assertTrue(requests("fullscreen_type=popup") > 0);

            Dialog dialog = ShadowDialog.getLatestDialog();
            LinearLayout frame = (LinearLayout) ((ViewGroup) root(dialog).getChildAt(0)).getChildAt(0);
            // The frame's second child is the button bar: index 0 is the left button and index 1
            // is the right.
            LinearLayout bar = (LinearLayout) frame.getChildAt(1);
            // The left button shows "Close" here, although no left text was set.
            assertEquals("Close", ((Button) bar.getChildAt(0)).getText().toString());
            assertEquals("More", ((Button) bar.getChildAt(1)).getText().toString());
            assertFalse(shadowOf(dialog).isCancelable());
            click((Button) bar.getChildAt(side.equals("left") ? 0 : 1));
            assertFalse(dialog.isShowing());
            // The button's own event comes before the closed event.
            assertEquals("[received admixerrtb, shown, " + side + ", closed]", events.toString());
            // Destroyed before the next pass builds another ad on the same ad unit.
            ad.destroy();
        }
    }

    @Test
    public void closeDelayClosesIt() throws Exception {
        // Set on the loader singleton before startup, so shown ads close after 3000 ms.
        ServerConfigLoader.getInstance().closeDelayMs = 3000;
        init("1002");
        interstitial(new AdInfo("1002")).startLoad(false);
        assertTrue(waitFor(() -> events.contains("shown")));
        // Advancing the clock by the full 3 s is enough to close the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[received admixerrtb, shown, closed]", events.toString());
    }

    @Test
    public void slotFailsAtItsTimeout() throws Exception {
        init("1002");
        AdInfo info = new AdInfo("1002");
        // A timeout of 1, with the clock advanced 2 s, ends the slot before any network succeeds.
        info.interstitialTimeout = 1;
        interstitial(info).startLoad(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("failed " + AdMixer.AX_ERR_NO_ADAPTER, events.get(0));
        // No receipt arrives after the slot has failed.
        assertFalse(AndroidHost.runUntil(() -> events.contains("received admixerrtb"), 1000));
    }
}
