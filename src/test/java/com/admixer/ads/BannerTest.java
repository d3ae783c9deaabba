/*
 * Drives the banner path end to end against the stub server. Each test starts the library with one
 * ad unit whose stub config decides the outcome, puts an AdView on a shown activity, and then
 * waits for events or for the log and ad requests the stub records. Steps that depend on time,
 * such as refresh rounds and the slot failing, are reached by advancing the main looper's clock
 * instead of waiting. tap sends a down and an up event at one point; this is how both click
 * reporting and the WebView's navigation rule are triggered.
 */
package com.admixer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.admixer.common.Constants;
import com.admixer.stubs.AndroidHost;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BannerTest extends AdTestCase {

    static void tap(View view) {
        // The point (2, 2) lies inside any ad placed at the view's origin.
        tap(view, 2, 2);
    }

    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp and meta state 0, which makes an instant tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void bannerIsShownAndItsImpressionLogged() throws Exception {
        init("1001");
        AdView adView = banner("1001");
        assertTrue(waitFor(() -> requests("action_type=imp") > 0));

        // Ad unit 1001 is served by admixerrtb on the first try.
        assertEquals("[received admixerrtb]", events.toString());
        View shown = adView.currentAdapter.getView();
        assertEquals(View.VISIBLE, shown.getVisibility());
        // The ad's WebView is a direct child of the adapter's view.
        assertTrue(page((RelativeLayout) shown).getParent() == shown);
        // In the impression log, slot_req=1 marks the first round, adnet_fail is empty because the
        // first network succeeded, and fullscreen=0 marks a banner.
        assertEquals(1, requests("adunit_id=1001&os=android&platform=android&sdk_ver=2.1.0"
                + "&os_ver=15&network=3G&action_type=imp&adformat=banner&fullscreen=0&slot_req=1&adnet_fail=&adnet_succ=admixerrtb&dsp_name=stub_dsp"));
    }

    @Test
    public void whenEveryNetworkFailsTheListenerHearsIt() throws Exception {
        init("1004");
        banner("1004");
        // The first network's failure is already logged, but the listener has heard nothing yet.
        assertTrue(waitFor(() -> requests("adnet_fail=admixerrtb") > 0));
        assertTrue(events.isEmpty());

        // The next round rolls after 7 s; past the 60 s interval the slot fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(waitFor(() -> events.contains("failed " + AdMixer.AX_ERR_NO_ADAPTER)));
    }

    @Test
    public void clicksAreLoggedAndTheirLinksOpened() throws Exception {
        init("1001");
        AdView adView = banner("1001");
        assertTrue(waitFor(() -> events.size() == 1));

        tap(adView);
        // The click event is checked without waiting, while the click log is only awaited
        // afterwards.
        assertTrue(events.contains("clicked admixerrtb"));
        assertTrue(waitFor(() -> requests("action_type=click") == 1));

        WebView page = page((RelativeLayout) adView.currentAdapter.getView());
        String link = server.baseUrl() + "/landing/1001";
        // A navigation that no touch started is the page's own.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        tap(page);
        // Once a tap has come first, the same link is taken over and opened as an activity whose
        // data is the link.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(link, opened.getDataString());

        // An ad placed away from the left edge takes the taps inside its own bounds.
        adView.currentAdapter.getView().layout(120, 0, 220, 50);
        tap(adView, 170, 25);
        // The tap at (170, 25) falls inside the moved bounds 120 to 220 by 0 to 50, so it counts
        // as a second click.
        assertEquals(2, events.stream().filter(e -> e.startsWith("clicked")).count());
    }

    @Test
    public void adResponseWithoutItsFieldsFailsAtOnce() throws Exception {
        init("1001");
        // Both the ad request and the impression are sent to the log endpoint, whose reply lacks
        // the fields of an ad response.
        Constants.selectedAdRequestUrl = server.baseUrl() + "/sdk/log";
        Constants.selectedImpressionUrl = server.baseUrl() + "/sdk/log";
        banner("1001");
        // Both networks fail long before their 7 s load timeout.
        assertTrue(waitFor(() -> requests("adnet_fail=admixerrtb,admixer&adnet_succ=&") == 1));
    }

    @Test
    public void pauseStopsLoadingAndResumeOrNextAdRestartsIt() throws Exception {
        init("1001");
        AdView adView = banner("1001");
        assertTrue(waitFor(() -> requests("ad_req") == 1 && events.size() == 1));

        // While paused, 61 simulated seconds pass, which is beyond the 60 s interval, and still no
        // second ad request follows within 1 s of real waiting.
        adView.onPause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(AndroidHost.runUntil(() -> requests("ad_req") > 1, 1000));

        adView.onResume();
        // Resuming loads at once, without waiting for the interval: one more request and one more
        // receipt.
        assertTrue(waitFor(() -> requests("ad_req") == 2 && events.size() == 2));

        adView.showNextAdView();
        // showNextAdView also starts a new round straight away.
        assertTrue(waitFor(() -> requests("ad_req") == 3 && events.size() == 3));
    }

    @Test
    public void coppaTagReachesTheAdRequest() throws Exception {
        AdMixer.setTagForChildDirectedTreatment(AdMixer.AX_TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE);
        // The out-of-range value 5 leaves the earlier setting in place, so the getter still
        // returns 1.
        AdMixer.setTagForChildDirectedTreatment(5);
        assertEquals(1, AdMixer.getTagForChildDirectedTreatment());
        init("1001");
        banner("1001");
        assertTrue(waitFor(() -> requests("ad_req") == 1));
        // The child-directed setting travels in the ad request as coppa=1.
        assertEquals(1, requests("&coppa=1"));
    }

    @Test
    public void failedNetworkHandsOverToTheHouseAdWhoseClickIsReported() throws Exception {
        init("1003");
        AdView adView = banner("1003");
        assertTrue(waitFor(() -> requests("action_type=imp") > 0));
        assertEquals("[received admixer]", events.toString());
        // The log records admixerrtb failing and the house network admixer succeeding, both in
        // slot 1.
        assertEquals(1, requests("slot_req=1&adnet_fail=admixerrtb&adnet_succ=admixer&lang"));

        WebView page = page((RelativeLayout) adView.currentAdapter.getView());
        tap(page);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.baseUrl() + "/landing/1003");
        // A house ad's click is reported to hads_click with its hads_id, not through the
        // action_type=click log.
        assertTrue(waitFor(() -> requests("/sdk/hads_click?media_key=test-key&adunit_id=1003&fullscreen=0&adformat=banner&hads_id=house-1003") == 1));
    }
}
