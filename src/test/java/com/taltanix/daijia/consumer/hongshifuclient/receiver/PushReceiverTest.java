/*
 * Checks how the receiver registered in the manifest turns each push into either an in-app
 * broadcast or a notification. Each push carries action 10001 and a JSON payload. Whether the
 * app's process is listed as foreground decides which of the two appears, and the login and
 * isAgreed flags in the em preferences decide whether anything appears and which screen a tap
 * opens. In the foreground one broadcast is expected, with an action under the view prefix. In the
 * background notification 1 is expected, and its tap intent names the screen.
 */
package com.taltanix.daijia.consumer.hongshifuclient.receiver;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.taltanix.daijia.consumer.hongshifuclient.view.AgreementActivity;
import com.taltanix.daijia.consumer.hongshifuclient.view.LoginActivity;
import com.taltanix.daijia.consumer.hongshifuclient.view.MessageNotifiActionActivity;
import com.taltanix.daijia.consumer.hongshifuclient.view.MyOrderActivity;
import com.taltanix.daijia.consumer.hongshifuclient.view.OrderDetailRunning;
import com.taltanix.daijia.consumer.hongshifuclient.view.PostPaid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J1 to J6: each push goes through the receiver that the manifest registers, as the push
 * service sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    /**
     * Action of the push broadcast; BindDeviceTest and PushServiceExample reuse it.
     */
    static final String PUSH = "com.taltanix.daijia.consumer.hongshifuclient.PUSH";
    /**
     * Prefix shared by every in-app broadcast action the tests expect, for example VIEW +
     * ORDER_ACCEPT.
     */
    private static final String VIEW = "com.taltanix.daijia.consumer.hongshifuclient.view.activity.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void loggedInAndAgreed() {
        // Logged in and agreed by default; tests that need another state call state after this
        // runs.
        state(true, true);
    }

    private void state(boolean login, boolean agreed) {
        app.getSharedPreferences("em", Context.MODE_PRIVATE).edit()
                .putBoolean("login", login).putBoolean("isAgreed", agreed).commit();
    }

    private void background(boolean background) {
        background(app, background);
    }

    /** Lists the app's process as cached (background) or foreground, as Utils.isRunningInBackground reads it. */
    static void background(Context app, boolean background) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // Cached is one non-foreground importance; Utils treats anything but foreground as
        // background.
        process.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // Replaces the whole shadow process list with this one entry, so the last call decides the
        // state.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** Clears the broadcasts and notifications that earlier pushes left. */
    private void deliver(Intent push) {
        // Without these clears, push and tap would still find the broadcasts and the notification
        // from an earlier push.
        shadowOf(app).clearBroadcastIntents();
        notificationManager.cancelAll();
        app.sendBroadcast(push);
        // Robolectric runs the receiver on the paused main looper only when that looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers a message of the given type for order 42 and returns the in-app broadcasts. */
    private List<Intent> push(String type) {
        return push(type, 42);
    }

    private List<Intent> push(String type, long orderId) {
        // data is a bare JSON number, for example 42, so the order id arrives as a number. The
        // title and description are expected back as the title and message extras.
        String json = "{\"type\":\"" + type + "\",\"title\":\"标题\",\"description\":\"内容\",\"data\":" + orderId + "}";
        // The payload travels as a UTF-8 byte array, not as a String extra.
        deliver(new Intent(PUSH).putExtra("action", 10001).putExtra("payload", json.getBytes(StandardCharsets.UTF_8)));
        List<Intent> sent = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The recorded list also holds the push intent itself, so only actions under the
            // prefix are kept.
            if (intent.getAction().startsWith(VIEW)) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /** The intent that tapping the posted notification starts, or null when none was posted. */
    private Intent tap() {
        // Every message type is expected under notification id 1, so a later push replaces the
        // earlier notification.
        Notification notification = shadowOf(notificationManager).getNotification(1);
        // The saved intent is the one the PendingIntent was built from, so its component and
        // extras show what a tap would start.
        return notification == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Fails unless exactly one in-app broadcast was sent. Returns it so callers can check
     * type-specific extras.
     */
    private static Intent only(List<Intent> sent, String action) {
        assertEquals(1, sent.size());
        assertEquals(VIEW + action, sent.get(0).getAction());
        assertEquals("标题", sent.get(0).getStringExtra("title"));
        assertEquals("内容", sent.get(0).getStringExtra("message"));
        return sent.get(0);
    }

    private static void opens(Intent tap, Class<?> screen) {
        assertEquals(screen.getName(), tap.getComponent().getClassName());
    }

    /**
     * Foreground: one broadcast with orderId 42; background: a tap on the order with the orderType
     * given, and a later notification for another order opens that order.
     */
    private void order(String type, String action, int foregroundType, Class<?> screen, int backgroundType) {
        // For example, ORDER_ACCEPT_FREIGHT broadcasts orderType 2 but its tap carries 1, which is
        // why the two order types are separate parameters.
        background(false);
        Intent sent = only(push(type), action);
        assertEquals(42L, sent.getLongExtra("orderId", 0));
        assertEquals(foregroundType, sent.getIntExtra("orderType", -1));
        background(true);
        push(type);
        opens(tap(), screen);
        assertEquals(42L, tap().getLongExtra("orderId", 0));
        assertEquals(backgroundType, tap().getIntExtra("orderType", -1));
        // A second push for order 43 must update the same notification's intent instead of keeping
        // the extras for order 42.
        push(type, 43);
        assertEquals(43L, tap().getLongExtra("orderId", 0));
    }

    @Test
    public void newNoticeIsBroadcastOrNotified() {
        // No background call comes before this push, so the test relies on the default process
        // listing counting as foreground.
        only(push("NEW_NOTICE"), "NEW_NOTICE_ARRIVED");
        background(true);
        push("NEW_NOTICE");
        Notification notification = shadowOf(notificationManager).getNotification(1);
        // The background notification's texts are fixed strings, not the payload's title 标题 or
        // description 内容.
        assertEquals("新通知！", notification.tickerText.toString());
        assertEquals("温馨提示", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("您有新的消息了！", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        opens(tap(), MessageNotifiActionActivity.class);
        // A NEW_NOTICE tap carries message true; the NEW_ACTIVITY taps below carry false or no
        // message extra.
        assertTrue(tap().getBooleanExtra("message", false));
    }

    @Test
    public void newNoticeTapAsksForAgreementFirstThenLogin() {
        background(true);
        // Logged out but agreed opens the login screen; logged in but not agreed opens the
        // agreement screen.
        state(false, true);
        push("NEW_NOTICE");
        opens(tap(), LoginActivity.class);
        state(true, false);
        push("NEW_NOTICE");
        opens(tap(), AgreementActivity.class);
    }

    @Test
    public void newActivityIsBroadcastOrNotified() {
        only(push("NEW_ACTIVITY"), "NEW_ACTIVITY_ARRIVED");
        background(true);
        // Robolectric adds an updated PendingIntent's extras to the old ones where Android replaces
        // them, so the tap without extras is checked first.
        state(true, false);
        // Logged in without agreement still opens the message screen, with no message extra,
        // unlike NEW_NOTICE, which opens the agreement screen.
        push("NEW_ACTIVITY");
        opens(tap(), MessageNotifiActionActivity.class);
        assertFalse(tap().hasExtra("message"));
        state(true, true);
        push("NEW_ACTIVITY");
        opens(tap(), MessageNotifiActionActivity.class);
        // The default here is true, so a missing extra cannot pass; the extra must be present and
        // false.
        assertFalse(tap().getBooleanExtra("message", true));
        state(false, true);
        push("NEW_ACTIVITY");
        opens(tap(), LoginActivity.class);
    }

    @Test
    public void acceptedOrderOpensItsDetails() {
        order("ORDER_ACCEPT", "ORDER_ACCEPT", 0, OrderDetailRunning.class, 0);
        order("ORDER_ACCEPT_ZHUANCHE", "ORDER_ACCEPT", 1, OrderDetailRunning.class, 1);
        order("ORDER_ACCEPT_FREIGHT", "ORDER_ACCEPT", 2, OrderDetailRunning.class, 1);
    }

    @Test
    public void driverArrivalOpensTheOrderDetails() {
        order("ARRIVE_PLACE", "ORDER_ARRIVE", 0, OrderDetailRunning.class, 1);
        order("WAIT_ORDER_FREIGHT", "ORDER_ARRIVE", 2, OrderDetailRunning.class, 1);
    }

    @Test
    public void acceptAndArriveNeedLogin() {
        // Logged out in both process states, the five accept and arrival types must give neither a
        // broadcast nor a notification.
        state(false, true);
        for (boolean inBackground : new boolean[]{false, true}) {
            background(inBackground);
            for (String type : new String[]{"ORDER_ACCEPT", "ORDER_ACCEPT_ZHUANCHE", "ORDER_ACCEPT_FREIGHT",
                    "ARRIVE_PLACE", "WAIT_ORDER_FREIGHT"}) {
                assertTrue(push(type).isEmpty());
                assertNull(tap());
            }
        }
    }

    @Test
    public void finishedOrderOpensPaymentEvenWhenLoggedOut() {
        // Neither logged in nor agreed, confirmation pushes still reach the payment screen, and
        // foreground and tap order types match: 0, 1 and 2.
        state(false, false);
        order("ORDER_CONFIRM", "ORDER_CONFIRM", 0, PostPaid.class, 0);
        order("ORDER_CONFIRM_ZHUAN", "ORDER_CONFIRM", 1, PostPaid.class, 1);
        order("ORDER_CONFIRM_FREIGHT", "ORDER_CONFIRM", 2, PostPaid.class, 2);
    }

    @Test
    public void cancelledOrderOpensTheOrderListOfItsService() {
        // Each row pairs a cancel type with the serviceType label that both the broadcast and the
        // tap must carry.
        String[][] cases = {{"CANCEL_ORDER", "代驾"}, {"CANCEL_ORDER_ZHUANCHE", "专车"}, {"CANCEL_ORDER_FREIGHT", "货运"}};
        for (String[] c : cases) {
            background(false);
            assertEquals(c[1], only(push(c[0]), "ORDER_CANCEL").getStringExtra("serviceType"));
            background(true);
            push(c[0]);
            opens(tap(), MyOrderActivity.class);
            assertEquals(c[1], tap().getStringExtra("serviceType"));
        }
    }

    @Test
    public void foregroundPostsNoNotificationAndBackgroundSendsNoBroadcast() {
        background(false);
        // The foreground gives a broadcast but no notification; the background gives the reverse.
        assertEquals(1, push("ORDER_CONFIRM").size());
        assertNull(tap());
        background(true);
        assertTrue(push("ORDER_CONFIRM").isEmpty());
        opens(tap(), PostPaid.class);
    }

    @Test
    public void unknownTypeOrActionDoesNothing() {
        for (boolean inBackground : new boolean[]{false, true}) {
            background(inBackground);
            // An unknown type gives nothing in either process state.
            assertTrue(push("ORDER_UNKNOWN").isEmpty());
            assertNull(tap());
        }
        // An unrecognised action: after deliver's clear, the only recorded broadcast is the push
        // itself.
        deliver(new Intent(PUSH).putExtra("action", 10003).putExtra("clientid", "cid"));
        assertTrue(shadowOf(app).getBroadcastIntents().size() == 1);
        assertNull(tap());
    }
}
