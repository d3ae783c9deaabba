/*
 * Checks the rules an ad view enforces before and during loading. A load before startup, or for an
 * ad unit not named at startup, fails at once with AX_ERR_INIT. A second ad object on one unit is
 * refused while the first one goes on. A unit used in the wrong format fails with AX_ERR_ADUNIT
 * and sends no ad request. HeldAdapter keeps its load pending, so the test decides when its
 * failure arrives and can check that a stopped banner ignores it.
 */
package com.admixer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.widget.RelativeLayout;

import com.admixer.mediation.BaseAdAdapter;
import com.admixer.stubs.AndroidHost;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BaseAdViewRulesTest extends AdTestCase {

    static final String INIT_FAILED = "failed " + AdMixer.AX_ERR_INIT;
    static final String WRONG_FORMAT = "failed " + AdMixer.AX_ERR_ADUNIT;

    @Test
    public void refusedWithoutMediaKeyOrForAnAdUnitNotInitialized() throws Exception {
        // The refusal is synchronous; the event is there without any waiting.
        interstitial(new AdInfo("1002")).startLoad(false);
        assertEquals("[" + INIT_FAILED + "]", events.toString());

        init("1001");
        // Only 1001 was named at startup, so 1002 is still refused.
        interstitial(new AdInfo("1002")).startLoad(false);
        assertEquals("[" + INIT_FAILED + ", " + INIT_FAILED + "]", events.toString());
    }

    @Test
    public void secondAdObjectOnOneAdUnitIsRefused() throws Exception {
        init("1002");
        interstitial(new AdInfo("1002")).startLoad(true);
        interstitial(new AdInfo("1002")).startLoad(true);
        // The second object's refusal arrives first and synchronously, while the first object
        // still receives its ad.
        assertEquals(INIT_FAILED, events.get(0));
        assertTrue(waitFor(() -> events.contains("received admixerrtb")));
    }

    /** A network whose load is still under way until the test fails it. */
    public static class HeldAdapter extends BaseAdAdapter {
        @Override public String getAdapterName() { return "partner"; }
        /**
         * Returns true but fires nothing, leaving the load pending until fail() is called.
         */
        @Override public boolean loadAd(Activity activity, RelativeLayout parentView) { return true; }
        void fail() { fireOnAdReceiveAdFailed(1, "no fill"); }
    }

    @Test
    public void bannerStoppedWhileLoadingHearsNoLateResult() throws Exception {
        AdMixer.registerAdapter("partner", HeldAdapter.class.getName());
        init("1005");
        AdView adView = banner("1005");
        // The load has started once the banner's loadingAdapter is the held adapter.
        assertTrue(waitFor(() -> adView.loadingAdapter instanceof HeldAdapter));
        HeldAdapter held = (HeldAdapter) adView.loadingAdapter;

        // Started again in the background, the banner stops; the late failure starts nothing.
        process(RunningAppProcessInfo.IMPORTANCE_CACHED);
        adView.onResume();
        process(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        held.fail();
        // No event arrives within 1.5 s, and no ad request is made, so the late failure did not
        // move on to another network.
        assertFalse(AndroidHost.runUntil(() -> !events.isEmpty(), 1500));
        assertEquals(0, requests("ad_req"));
    }

    static void process(int importance) {
        // Reports this app as the only running process, with pid 1 and the given importance.
        RunningAppProcessInfo app = new RunningAppProcessInfo(RuntimeEnvironment.getApplication().getPackageName(), 1, null);
        app.importance = importance;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(app));
    }

    @Test
    public void bannerUnitIsNoInterstitialAndTheReverse() throws Exception {
        init("1001", "1002");
        // 1001 is a banner unit, so loading it as an interstitial fails with the ad-unit error.
        interstitial(new AdInfo("1001")).startLoad(false);
        assertTrue(waitFor(() -> events.contains(WRONG_FORMAT)));

        events.clear();
        banner("1002");
        assertTrue(waitFor(() -> events.contains(WRONG_FORMAT)));
        // Neither wrong-format load reaches the ad request.
        assertEquals(0, requests("ad_req"));
    }
}
