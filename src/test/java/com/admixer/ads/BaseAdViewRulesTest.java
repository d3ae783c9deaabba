package com.admixer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BaseAdViewRulesTest extends AdTestCase {

    static final String INIT_FAILED = "failed " + AdMixer.AX_ERR_INIT;
    static final String WRONG_FORMAT = "failed " + AdMixer.AX_ERR_ADUNIT;

    @Test
    public void refusedWithoutMediaKeyOrForAnAdUnitNotInitialized() throws Exception {
        interstitial(new AdInfo("1002")).startLoad(false);
        assertEquals("[" + INIT_FAILED + "]", events.toString());

        init("1001");
        interstitial(new AdInfo("1002")).startLoad(false);
        assertEquals("[" + INIT_FAILED + ", " + INIT_FAILED + "]", events.toString());
    }

    @Test
    public void secondAdObjectOnOneAdUnitIsRefused() throws Exception {
        init("1002");
        interstitial(new AdInfo("1002")).startLoad(true);
        interstitial(new AdInfo("1002")).startLoad(true);
        assertEquals(INIT_FAILED, events.get(0));
        assertTrue(waitFor(() -> events.contains("received admixerrtb")));
    }

    @Test
    public void bannerUnitIsNoInterstitialAndTheReverse() throws Exception {
        init("1001", "1002");
        interstitial(new AdInfo("1001")).startLoad(false);
        assertTrue(waitFor(() -> events.contains(WRONG_FORMAT)));

        events.clear();
        banner("1002");
        assertTrue(waitFor(() -> events.contains(WRONG_FORMAT)));
        assertEquals(0, requests("ad_req"));
    }
}
