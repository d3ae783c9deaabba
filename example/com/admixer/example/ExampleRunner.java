/*
 * Robolectric test that starts an AdServerStub, points the library at it and builds and shows
 * ExampleActivity. It drives the app until the activity has logged "interstitial shown" and the
 * server has seen at least two requests containing action_type=imp, with 20000 passed as the wait
 * limit. It then prints the events and requests and checks that both ads came from "admixerrtb"
 * and that the interstitial was shown.
 */
package com.admixer.example;

import static org.junit.Assert.assertTrue;

import com.admixer.stubs.AdServerStub;
import com.admixer.stubs.AndroidHost;
import com.admixer.stubs.WebEngineStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the example app under Robolectric against the ad server's stand-in:
 * mvn -B test -Dtest=ExampleRunner
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngineStub.class)
public class ExampleRunner {

    @Test
    public void runExample() throws Exception {
        AdServerStub server = new AdServerStub();
        // Called before the activity is built, because onCreate already calls AdMixer.init and
        // starts the banner request.
        server.pointLibraryHere();
        try {
            // setup() takes the activity through its create, start and resume lifecycle, so
            // onCreate has run by the time get() returns.
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            AndroidHost.showWindow(activity);
            AndroidHost.runUntil(() -> activity.events.contains("interstitial shown")
                    && server.requests().stream().filter(r -> r.contains("action_type=imp")).count() >= 2, 20000);

            System.out.println("Events: " + activity.events);
            System.out.println("Requests the ad server saw (action_type=imp: impression logs):");
            server.requests().forEach(System.out::println);
            assertTrue(activity.events.contains("banner received from admixerrtb"));
            assertTrue(activity.events.contains("interstitial received from admixerrtb"));
            assertTrue(activity.events.contains("interstitial shown"));
        } finally {
            // In finally, so the server is stopped even when the wait or an assertion throws.
            server.stop();
        }
    }
}
