/*
 * Checks device binding end to end: a broadcast with action 10002 and a client id should make the
 * app POST a signed form to /bindDevice on a MockWebServer. The tests check the form fields, the
 * token, the stored bindDevice flag and how many requests arrive. Replies come back on
 * Robolectric's paused main looper, so each test must turn that looper before it can see a result.
 */
package com.taltanix.daijia.consumer.hongshifuclient.receiver;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import com.taltanix.daijia.consumer.hongshifuclient.utils.SecurityUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job J7: the client id of action 10002 is registered with the app's server, played here by a
 * loopback server of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class BindDeviceTest {
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file where the stored phone is expected to be read and the bindDevice flag
     * to be written.
     */
    private final SharedPreferences em = app.getSharedPreferences("em", Context.MODE_PRIVATE);

    @Before
    public void startServer() throws Exception {
        server.start();
        // Points RetrofitUtils at this test's server for the length of one test.
        System.setProperty("api.endpoint", "http://" + server.getHostName() + ":" + server.getPort());
        em.edit().putString("phone", "13800138000").commit();
    }

    @After
    public void stopServer() throws Exception {
        // Cleared so that later tests fall back to the localhost default.
        System.clearProperty("api.endpoint");
        server.shutdown();
    }

    private void deliverClientId() {
        app.sendBroadcast(new Intent(PushReceiverTest.PUSH).putExtra("action", 10002).putExtra("clientid", "cid-1"));
    }

    /**
     * Runs the main looper, where Retrofit delivers its callbacks and the retry waits, with its
     * clock kept to real time, until bound or the time is up.
     */
    private boolean idleUntilBound(long millis) throws InterruptedException {
        return idleUntilBound(em, millis);
    }

    /**
     * Each turn advances the looper clock 20 ms and runs whatever is due, then sleeps 20 ms of
     * real time so the HTTP thread can answer. Static so that PushServiceExample can reuse it.
     */
    static boolean idleUntilBound(SharedPreferences em, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            if (em.getBoolean("bindDevice", false)) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void clientIdIsBoundWithASignedForm() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        deliverClientId();
        // Runs the broadcast so the request is sent before takeRequest starts waiting for it.
        shadowOf(Looper.getMainLooper()).idle();
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        Map<String, String> form = new HashMap<String, String>();
        // Splits the urlencoded body on & and each pair on its first =; only values are decoded,
        // since the keys are plain letters.
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] field = pair.split("=", 2);
            form.put(field[0], URLDecoder.decode(field[1], "UTF-8"));
        }
        assertEquals("13800138000", form.get("phone"));
        assertEquals("3", form.get("deviceType"));
        assertEquals("cid-1", form.get("cid"));
        assertEquals("YOUR_APP_KEY", form.get("appKey"));
        // Once the token is removed, exactly the five remaining fields must be what getToken
        // signed, so any form field added without being signed fails here.
        String token = form.remove("token");
        assertEquals(5, form.size());
        assertEquals(SecurityUtils.getToken(form), token);
        assertTrue(idleUntilBound(5000));
    }

    @Test
    public void otherCodeLeavesTheFlagFalseAndIsNotRetried() throws Exception {
        // A nonzero code is a refusal: the flag stays false for two seconds and no second POST
        // arrives.
        server.enqueue(new MockResponse().setBody("{\"code\":1}"));
        deliverClientId();
        assertFalse(idleUntilBound(2000));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void failedCallIsRetriedASecondLaterWithoutHoldingTheMainThread() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));
        deliverClientId();
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 5000;
        // Until the retry waits on the main looper for a later time, each turn of it returns at once.
        while (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()
                && System.currentTimeMillis() < end) {
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            // A turn lasting a second or more would mean the retry delay was spent blocking the
            // main thread.
            assertTrue(System.currentTimeMillis() - start < 1000);
            Thread.sleep(20);
        }
        // Advancing the clock just under a second must not yet send the retry, so only one request
        // has arrived.
        shadowOf(Looper.getMainLooper()).idleFor(999, TimeUnit.MILLISECONDS);
        assertEquals(1, server.getRequestCount());
        // The longer wait passes the one-second mark, so the retried POST gets the queued code 0
        // and sets the flag.
        assertTrue(idleUntilBound(10000));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void boundDeviceSendsNothing() throws Exception {
        em.edit().putBoolean("bindDevice", true).commit();
        deliverClientId();
        // The flag is already true, so this returns after one looper turn, which still handles the
        // broadcast.
        idleUntilBound(500);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void tokenIsTheMd5OfTheSortedEntries() {
        // HashMap order is arbitrary; the expected hash holds only because getToken sorts the keys
        // first.
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", "13800138000");
        params.put("cid", "cid-1");
        params.put("appKey", "YOUR_APP_KEY");
        // md5 of "appKey=YOUR_APP_KEY&cid=cid-1&phone=13800138000"
        assertEquals("77556229b7e3205f3bc03540a02079e5", SecurityUtils.getToken(params));
    }
}
