/*
 * Base class for the library's tests. Before each test it clears the static state of three library
 * classes, starts a fresh AdServerStub and points the library at it; after the test it stops the
 * stub. Helpers start the library for given ad units and wait for the config, count stub requests
 * by substring, and build a banner or an interstitial on an activity of its own. The class itself
 * listens to both ad kinds and writes each callback as a short string into events, so a test can
 * compare the order of events as plain text.
 */
package com.admixer.ads;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.admixer.common.AdMixerManager;
import com.admixer.common.AdMixerPolicy;
import com.admixer.common.ServerConfigLoader;
import com.admixer.stubs.AdServerStub;
import com.admixer.stubs.AndroidHost;
import com.admixer.stubs.WebEngineStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Each test gets a fresh library, the ad server's stand-in and a record of listener events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngineStub.class)
public abstract class AdTestCase implements AdViewListener, InterstitialAdListener {

    protected AdServerStub server;
    /**
     * Banner and interstitial receipts both become "received <name>", so a test tells them apart
     * only by which ad it built.
     */
    protected final List<String> events = new ArrayList<>();

    @Before
    public void setUpLibrary() throws Exception {
        for (Class<?> c : new Class<?>[] {AdMixerManager.class, ServerConfigLoader.class, AdMixerPolicy.class}) {
            // AdMixerPolicy keeps its state in the static field blockMap; the other two keep it in
            // a static instance field. All three are set to null, so nothing from an earlier test
            // carries over.
            java.lang.reflect.Field f = c.getDeclaredField(c == AdMixerPolicy.class ? "blockMap" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // A static on BaseAdView that would otherwise keep its value from the previous test.
        BaseAdView.applyConfigSerial = -1;
        server = new AdServerStub();
        // Done before any init, so the first config request already reaches the stub.
        server.pointLibraryHere();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void init(String... adunits) throws Exception {
        AdMixer.init(RuntimeEnvironment.getApplication(), "test-key", new ArrayList<>(Arrays.asList(adunits)));
        // Startup returns before the config arrives, so the test waits until the first ad unit is
        // known. At least one id must be passed, or adunits[0] throws.
        assertTrue(waitFor(() -> AdMixerManager.getInstance().getAdUnit(adunits[0]) != null));
    }

    protected boolean waitFor(BooleanSupplier condition) throws Exception {
        // Returns false if the condition is still unmet after 5000 ms, which callers turn into a
        // failed assertion.
        return AndroidHost.runUntil(condition, 5000);
    }

    protected long requests(String part) {
        // Matching is by substring, so a short part such as "ad_req" counts every recorded request
        // that contains it anywhere.
        return server.requests().stream().filter(r -> r.contains(part)).count();
    }

    protected Activity activity() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A banner on a visible screen of its own. */
    protected AdView banner(String adunit) {
        Activity activity = activity();
        AdView adView = new AdView(activity);
        adView.setAdInfo(new AdInfo(adunit), activity);
        adView.setAdViewListener(this);
        // The banner is made the activity's content, and its window is then shown so that the view
        // counts as visible.
        activity.setContentView(adView);
        AndroidHost.showWindow(activity);
        return adView;
    }

    /**
     * Nothing is loaded yet; the caller chooses between startLoad(true) and startLoad(false).
     */
    protected InterstitialAd2 interstitial(AdInfo info) {
        Activity activity = activity();
        InterstitialAd2 ad = new InterstitialAd2(activity);
        ad.setAdInfo(info, activity);
        ad.setAdViewListener(this);
        return ad;
    }

    protected static WebView page(android.view.ViewGroup parent) {
        // Assumes the ad's WebView is the first child of the view passed in.
        return (WebView) parent.getChildAt(0);
    }

    /**
     * Only the error code is recorded for failures; messages are dropped.
     */
    @Override public void onReceivedAd(String adapterName, AdView adView) { events.add("received " + adapterName); }
    @Override public void onFailedToReceiveAd(int errorCode, String errorMsg, AdView adView) { events.add("failed " + errorCode); }
    @Override public void onClickedAd(String adapterName, AdView adView) { events.add("clicked " + adapterName); }
    @Override public void onInterstitialAdReceived(String adapterName, InterstitialAd2 ad) { events.add("received " + adapterName); }
    @Override public void onInterstitialAdFailedToReceive(int errorCode, String errorMsg, InterstitialAd2 ad) { events.add("failed " + errorCode); }
    @Override public void onInterstitialAdShown(String adapterName, InterstitialAd2 ad) { events.add("shown"); }
    @Override public void onInterstitialAdClosed(InterstitialAd2 ad) { events.add("closed"); }
    @Override public void onLeftClicked(String adapterName, InterstitialAd2 ad) { events.add("left"); }
    @Override public void onRightClicked(String adapterName, InterstitialAd2 ad) { events.add("right"); }
}
