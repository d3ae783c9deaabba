/*
 * Tests AdMixerManager's bookkeeping of ad views and its config fallbacks. Listeners registered
 * per ad unit are told when the config succeeds or fails. The tests check that only one listener
 * per unit is kept, that unregistering clears the unit, and that listeners removing themselves
 * during a notice do not stop the others. Further tests cover a config request that keeps failing
 * and the default values given before any config exists.
 */
package com.admixer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.admixer.ads.AdTestCase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AdMixerManagerTest extends AdTestCase {

    /**
     * Every notice heard, as "<name> ready" or "<name> failed".
     */
    final List<String> heard = new ArrayList<>();

    ServerConfigLoader.ServerConfigListener listener(String name) {
        return new ServerConfigLoader.ServerConfigListener() {
            @Override public void onServerConfigReady() { heard.add(name + " ready"); }
            @Override public void onServerConfigFailed() { heard.add(name + " failed"); }
        };
    }

    @Test
    public void oneListenerPerAdUnitFirstOneKept() {
        AdMixerManager manager = AdMixerManager.getInstance();
        manager.registerAdView("1001", listener("first"));
        manager.registerAdView("1001", listener("second"));
        manager.notifyConfigListeners(true);
        // The second listener on 1001 is ignored; only the first one hears the notice.
        assertEquals("[first ready]", heard.toString());

        // Unregistering with a listener that was never registered still clears the unit, and the
        // later failure notice reaches no one.
        manager.unregisterAdView("1001", listener("other"));
        assertFalse(manager.hasAdObject("1001"));
        manager.notifyConfigListeners(false);
        assertEquals(1, heard.size());

        // Views that leave while being told keep no other view from hearing it.
        for (String unit : new String[] {"1001", "1002"}) {
            manager.registerAdView(unit, new ServerConfigLoader.ServerConfigListener() {
                // Each listener unregisters itself while the notice is being delivered, and both
                // must still be told.
                @Override public void onServerConfigReady() { heard.add(unit + " left"); manager.unregisterAdView(unit, this); }
                @Override public void onServerConfigFailed() { }
            });
        }
        manager.notifyConfigListeners(true);
        assertTrue(heard.contains("1001 left") && heard.contains("1002 left"));
    }

    @Test
    public void failedConfigRequestTellsTheRegisteredViews() throws Exception {
        // Points the config request at a path the stub does not serve, so every attempt fails.
        Constants.selectedMediaConfUrl = server.baseUrl() + "/missing/media_conf";
        AdMixerManager manager = AdMixerManager.getInstance();
        manager.registerAdView("1001", listener("view"));
        // The ad unit is added directly, without going through AdMixer.init.
        manager.adunitIds.add("1001");
        manager.initWithMediaKey(RuntimeEnvironment.getApplication(), "test-key");
        // The failure is not reported synchronously.
        assertTrue(heard.isEmpty());
        assertTrue(waitFor(() -> heard.contains("view failed")));
        // The failing request is made six times in total before the view hears of the failure.
        assertEquals(6, requests("/missing/media_conf"));
    }

    @Test
    public void gettersFallBackWithoutConfig() throws Exception {
        AdMixerManager manager = AdMixerManager.getInstance();
        // Before any config exists, the getters return the Constants defaults or 0, and
        // nextAdapter with a null unit returns null.
        assertEquals(Constants.intervalMillis, manager.getAdunitInterval("1001"));
        assertEquals(Constants.shortTimeoutMillis, manager.getDefaultInterstitialTimeout("1001"));
        assertEquals(0, manager.getInterstitialType("1001"));
        assertEquals(null, manager.nextAdapter(RuntimeEnvironment.getApplication(), null));

        init("1002");
        // Once the config is loaded, the values for 1002 come from it; the unknown unit 9999 still
        // gives height 0.
        assertEquals(60000, manager.getAdunitInterval("1002"));
        assertEquals(10000, manager.getDefaultInterstitialTimeout("1002"));
        assertEquals(1, manager.getInterstitialType("1002"));
        assertEquals(250, manager.getAdHeight("1002"));
        assertEquals(0, manager.getAdHeight("9999"));
    }
}
