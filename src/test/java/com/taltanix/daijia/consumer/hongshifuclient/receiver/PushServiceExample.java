/*
 * Sets up app state from system properties, sends one push broadcast, turns the main looper and
 * prints the resulting notifications and in-app broadcasts. With a clientid property it sends the
 * binding action instead. In that case it also waits for the server's reply and prints Retrofit's
 * request and reply lines and the bindDevice flag. It reuses the process listing from
 * PushReceiverTest and the looper wait from BindDeviceTest, sharing with them the em preferences.
 */
package com.taltanix.daijia.consumer.hongshifuclient.receiver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the push service, which is not served here: delivers one push broadcast to
 * PushReceiver as the manifest registers it and prints what came out. The README's start runs it
 * with -Dpayload=JSON (action 10001) or -Dclientid=ID (action 10002), and the app state that the
 * app's screens would have written: -Dbackground, -Dlogin, -Dagreed and -Dphone.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceExample {

    @Test
    public void deliver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences em = app.getSharedPreferences("em", Context.MODE_PRIVATE);
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case, so leaving out -Dlogin means logged out.
        SharedPreferences.Editor editor = em.edit()
                .putBoolean("login", Boolean.getBoolean("login"))
                .putBoolean("isAgreed", Boolean.getBoolean("agreed"));
        // Without -Dphone no phone is stored for the binding form.
        if (System.getProperty("phone") != null) {
            editor.putString("phone", System.getProperty("phone"));
        }
        editor.commit();
        // Without -Dbackground the process list stays as Robolectric sets it up.
        if (Boolean.getBoolean("background")) {
            PushReceiverTest.background(app, true);
        }

        String clientId = System.getProperty("clientid");
        Intent push = new Intent(PushReceiverTest.PUSH);
        // clientid wins when both properties are given, and the payload is then ignored.
        if (clientId != null) {
            push.putExtra("action", 10002).putExtra("clientid", clientId);
        } else {
            // A missing payload property sends an empty byte array.
            push.putExtra("action", 10001).putExtra("payload", System.getProperty("payload", "").getBytes(StandardCharsets.UTF_8));
        }
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        if (clientId != null) {
            // The server's reply comes back on the main looper; a failed call is retried every second.
            BindDeviceTest.idleUntilBound(em, 5000);
            // Keeps the lines starting with - or <, which is how Retrofit's BASIC log marks the
            // outgoing request and the incoming reply.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Retrofit")) {
                if (item.msg.startsWith("-") || item.msg.startsWith("<")) {
                    System.out.println(item.msg);
                }
            }
            System.out.println("bindDevice: " + em.getBoolean("bindDevice", false));
        }
        int results = 0;
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            // The saved intent shows which screen, and which extras, a tap on this notification
            // would start.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println("notification: ticker " + notification.tickerText
                    + ", title " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", text " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "; tap opens " + tap.getComponent().getShortClassName() + " " + tap.getExtras());
            results++;
        }
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Skips the delivered push itself, compared by reference, so only broadcasts the
            // receiver sent are printed.
            if (sent != push) {
                System.out.println("broadcast: " + sent.getAction() + " " + sent.getExtras());
                results++;
            }
        }
        // A push that changes nothing, such as one of unknown type, ends with only this line.
        if (results == 0) {
            System.out.println("no notification and no broadcast");
        }
    }
}
