/*
 * Tests library start-up and adapter registration against the stub ad server that AdTestCase sets
 * up. Start-up is checked to fetch the media config in one request, keep each ad unit's size and
 * write the config text to a cache file. Bad arguments are checked to store no media key and send
 * no request. PartnerAdapter stands for a network an app supplies itself: it builds a plain View,
 * attaches it and reports success at once. This lets the banner test show, from the events and
 * from the absence of an ad request, that the registered class served the ad.
 */
package com.admixer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.admixer.common.AdMixerManager;
import com.admixer.common.Constants;
import com.admixer.common.util.FileUtil;
import com.admixer.mediation.BaseAdAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AdMixerTest extends AdTestCase {

    /** An app's own network adapter. */
    public static class PartnerAdapter extends BaseAdAdapter {
        View view;

        @Override
        public String getAdapterName() {
            return "partner";
        }

        @Override
        public boolean loadAd(Activity activity, RelativeLayout parentView) {
            // The view is created and placed in the parent before success is reported, so it
            // already exists when the ad view acts on the result.
            view = new View(activity);
            parentView.addView(view);
            fireOnAdReceived();
            return true;
        }

        @Override
        public View getView() {
            return view;
        }
    }

    @Test
    public void initLoadsAndCachesTheMediaConfig() throws Exception {
        init("1001", "1002");
        // Both ids travel in one request, joined by a comma that is URL-encoded as %2C.
        assertEquals(1, requests("/sdk/media_conf?media_key=test-key&adunit_ids=1001%2C1002"));
        assertEquals(320, AdMixerManager.getInstance().getAdWidth("1001"));
        String cached = FileUtil.readFileText(Constants.getMediaConfFile(RuntimeEnvironment.getApplication()));
        // The cached text holds five ad units, more than the two ids asked for, so the file keeps
        // the whole config the stub returned.
        assertEquals(5, new JSONObject(cached).getJSONArray("adunit").length());
    }

    @Test
    public void initRefusesEmptyKeyEmptyListAndNonNumericIds() {
        // Each call breaks one rule: an empty key, an empty list, and an id "12a" that is not all
        // digits. A single bad id refuses the whole call even though "1001" is valid.
        AdMixer.init(RuntimeEnvironment.getApplication(), "", new ArrayList<>(Arrays.asList("1001")));
        AdMixer.init(RuntimeEnvironment.getApplication(), "key", new ArrayList<>());
        AdMixer.init(RuntimeEnvironment.getApplication(), "key", new ArrayList<>(Arrays.asList("1001", "12a")));
        assertNull(AdMixerManager.getInstance().getMediaKey());
        assertEquals(0, requests("media_conf"));
    }

    @Test
    public void registeredAdapterServesItsNetwork() throws Exception {
        AdMixer.registerAdapter("partner", PartnerAdapter.class.getName());
        // These two registrations target the library's reserved names. The lookups below still
        // expect the library's own classes under admixerrtb and admixer.
        AdMixer.registerAdapter(AdMixer.ADAPTER_ADMIXER, PartnerAdapter.class.getName());
        AdMixer.registerAdapter(AdMixer.ADAPTER_ADMIXER_HOUSE, PartnerAdapter.class.getName());
        assertEquals("com.admixer.mediation.AdMixerAdapter", AdMixerManager.getInstance().getAdapterClassName("admixerrtb"));
        assertEquals("com.admixer.mediation.AdMixerHouseAdapter", AdMixerManager.getInstance().getAdapterClassName("admixer"));

        init("1005");
        AdView adView = banner("1005");
        // Ad unit 1005 is served by "partner", so the only event names it. With no ad_req logged,
        // the library's own ad request was never made.
        assertTrue(waitFor(() -> events.size() == 1));
        assertEquals("[received partner]", events.toString());
        assertTrue(adView.currentAdapter instanceof PartnerAdapter);
        assertEquals(0, requests("ad_req"));
    }
}
