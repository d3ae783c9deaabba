/*
 * Tests AdMixerPolicy directly, without the stub server. adunit builds a config with one unit "7"
 * whose networks are listed as c, a and b with portions 5, 3 and 1. Only a and b have adapter
 * classes, so c is never chosen. rounds picks once and then advances the unit's serial, which is
 * one round per pick. The static block map is cleared before each test so that blocks from one
 * test do not leak into another.
 */
package com.admixer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.admixer.ads.AdMixer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdMixerPolicyTest {

    final Context context = RuntimeEnvironment.getApplication();
    final AdMixerPolicy policy = new AdMixerPolicy();

    @Before
    public void clearBlocks() {
        // blockMap is static and shared by every policy, including the fresh one each test builds.
        AdMixerPolicy.blockMap = null;
    }

    /** One ad unit "7" with the given selection mode and networks a (3 parts), b (1), c (not loaded). */
    Object adunit(int mode) throws Exception {
        JSONArray networks = new JSONArray();
        // c is listed first with the largest portion, but it has no adapter entry below.
        for (String[] n : new String[][] {{"c", "5"}, {"a", "3"}, {"b", "1"}}) {
            networks.put(new JSONObject().put("name", n[0]).put("portion", Integer.parseInt(n[1])));
        }
        JSONObject unit = new JSONObject().put("adunit_id", "7").put("adformat", "banner").put("size", "320x50")
                .put("width", 320).put("height", 50).put("fullscreen", "0").put("fullscreen_timeout", 10)
                .put("interval", 30).put("portion", mode).put("adnetworks", networks);
        // The adapter map from network name to class name leaves out c.
        HashMap<String, String> adapters = new HashMap<>();
        adapters.put("a", "A");
        adapters.put("b", "B");
        policy.updateConfig(context, adapters, new JSONObject().put("adunit", new JSONArray().put(unit)));
        return policy.getAdunit("7");
    }

    /** The network chosen in each of the given rounds. */
    List<String> rounds(Object unit, int count) {
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            chosen.add(policy.selectAdapter(context, unit));
            policy.increaseAdSerial(unit);
        }
        return chosen;
    }

    @Test
    public void priorityTriesEachLoadedNetworkOncePerRound() throws Exception {
        Object unit = adunit(AdMixerPolicy.PRIORITY);
        // Within one round, a and then b are tried, and then there is nothing left; advancing the
        // serial starts again with a.
        assertEquals("a", policy.selectAdapter(context, unit));
        assertEquals("b", policy.selectAdapter(context, unit));
        assertNull(policy.selectAdapter(context, unit));
        policy.increaseAdSerial(unit);
        assertEquals("a", policy.selectAdapter(context, unit));
    }

    @Test
    public void portionKeepsEachNetworkNearItsShare() throws Exception {
        Object unit = adunit(AdMixerPolicy.PRIORITY_PORTION);
        // Over eight rounds the 3:1 portions give six picks of a and two of b.
        assertEquals("[a, b, a, a, a, b, a, a]", rounds(unit, 8).toString());
        // The value read with key 10003 is 8, matching the eight serial increases.
        assertEquals(8, policy.getObject(10003, "7"));
    }

    @Test
    public void blockedNetworkIsSkippedUntilUnblocked() throws Exception {
        Object unit = adunit(AdMixerPolicy.PRIORITY_PORTION);
        policy.setObject(20001, "a");
        // While a is blocked, every round picks b.
        assertEquals("[b, b]", rounds(unit, 2).toString());
        JSONObject a = policy.getAdnetworkInfo(((AdMixerPolicy.AdUnitInfo) unit).adapters.get(1));
        assertEquals(true, a.get("isBlock"));
        // While blocked, a's info shows isBlock true and a rollingPortion of 0.0.
        assertEquals(0.0, a.getDouble("rollingPortion"), 0);

        policy.setObject(20002, "a");
        // Once a is unblocked, the next round picks a again.
        assertEquals("[a]", rounds(unit, 1).toString());
    }

    @Test
    public void loadResultsAreCountedAndAveraged() throws Exception {
        Object unit = adunit(AdMixerPolicy.PRIORITY);
        // A success taking 100 ms, a timeout taking 300 ms and a no-fill taking 200 ms, all for a.
        policy.updateLoadResult(context, 0, null, 100, unit, "a");
        policy.updateLoadResult(context, AdMixer.AX_ERR_TIMEOUT, "timeout", 300, unit, "a");
        policy.updateLoadResult(context, AdMixer.AX_ERR_NO_FILL, "no fill", 200, unit, "a");

        JSONObject a = ((JSONObject) policy.getObject(10002, "7")).getJSONArray("items").getJSONObject(1);
        assertEquals(1, a.getInt("loadSuccessCount"));
        assertEquals(1, a.getInt("timeoutCount"));
        assertEquals(1, a.getInt("loadFailCount"));
        // The last time is the final call's 200, and the average is (100 + 300 + 200) / 3 = 200.
        assertEquals(200, a.getLong("lastLoadingTime"));
        assertEquals(200, a.getLong("avrLoadingTime"));
        // The timeout count is also kept in the "AdMixerPolicy" preferences under a key built from
        // the network and the unit.
        assertEquals(1, context.getSharedPreferences("AdMixerPolicy", 0).getInt("a_timeout_count_7", 0));

        // A new config keeps the counts; one missing a field keeps them too, and has no ad unit.
        adunit(AdMixerPolicy.PRIORITY);
        a = ((JSONObject) policy.getObject(10002, "7")).getJSONArray("items").getJSONObject(1);
        assertEquals(1, a.getInt("loadSuccessCount"));
        AdMixerPolicy broken = new AdMixerPolicy();
        // This unit lacks most of its fields, so it is not kept.
        broken.updateConfig(context, new HashMap<>(), new JSONObject().put("adunit", new JSONArray().put(new JSONObject().put("adunit_id", "7"))));
        assertNull(broken.getAdunit("7"));
        assertEquals(1, context.getSharedPreferences("AdMixerPolicy", 0).getInt("a_timeout_count_7", 0));
    }
}
