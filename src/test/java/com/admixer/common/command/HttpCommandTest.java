/*
 * Tests HttpCommand against the test server through its result callback, covering retries, failure
 * codes and cancellation. Each test uses run, which waits until that command lands in the shared
 * completed list.
 */
package com.admixer.common.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.admixer.ads.AdTestCase;
import com.admixer.stubs.AndroidHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HttpCommandTest extends AdTestCase {

    /**
     * Completed commands are collected here across every run call in one test, so a list that is
     * not empty does not mean the latest command has finished.
     */
    final List<Command> completed = new ArrayList<>();

    HttpCommand run(String url, int retries) throws Exception {
        HttpCommand command = new HttpCommand(RuntimeEnvironment.getApplication(), url);
        command.setRetryCount(retries);
        command.setOnCommandResult(completed::add);
        command.execute();
        // Waits for this exact command rather than any entry, because an earlier command in the
        // same test would otherwise end the wait at once.
        assertTrue(waitFor(() -> completed.contains(command)));
        return command;
    }

    @Test
    public void errorReplyIsRetriedAndReported() throws Exception {
        // A 404 reply with two retries is expected to be sent three times: one first try plus two
        // retries.
        HttpCommand command = run(server.baseUrl() + "/sdk/ad_req?adunit_id=1004&fullscreen=0", 2);
        assertEquals(404, command.getErrorCode());
        assertEquals("HTTP 404", command.getErrorMessage());
        assertEquals(3, requests("adunit_id=1004"));

        // A successful reply ends the command at once, so the retry count adds no requests.
        command = run(server.baseUrl() + "/sdk/ad_req?adunit_id=1001&fullscreen=0", 2);
        assertEquals(0, command.getErrorCode());
        assertEquals("stub_dsp", command.getJsonResult().getString("dsp_name"));
        assertEquals(1, requests("adunit_id=1001"));
    }

    @Test
    public void noReplyIsAnError() throws Exception {
        String url = server.baseUrl() + "/sdk/log";
        // The server is stopped first so that no reply arrives at all, which the test expects to
        // be reported as -1 with no JSON.
        server.stop();
        HttpCommand command = run(url, 0);
        assertEquals(-1, command.getErrorCode());
        assertNull(command.getJsonResult());
    }

    @Test
    public void cancelledCommandNeverCallsBack() throws Exception {
        HttpCommand command = new HttpCommand(RuntimeEnvironment.getApplication(), server.baseUrl() + "/sdk/log");
        command.setOnCommandResult(completed::add);
        command.execute();
        command.cancel();
        // Runs the main looper for up to 500 ms and expects the callback never to fire once cancel
        // has been called.
        assertFalse(AndroidHost.runUntil(() -> !completed.isEmpty(), 500));
    }
}
