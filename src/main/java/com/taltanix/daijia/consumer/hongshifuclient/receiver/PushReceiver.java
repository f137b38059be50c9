/*
 * Turns push broadcasts into either system notifications or in-app broadcasts, and registers the
 * device's push client id with the server. onReceive branches on the integer "action" extra: the
 * payload case decodes JSON into a PushMessage and hands it to handlePushMessage, and the
 * client-id case calls bindDevice. handlePushMessage picks a branch by message type, then uses
 * Utils.isRunningInBackground to choose between posting a notification through one of the
 * show*Notify helpers and sending a broadcast to the visible screen. All of these methods share
 * the "em" preferences file, reading "login", "isAgreed" and "phone", and reading and writing
 * "bindDevice".
 */
package com.taltanix.daijia.consumer.hongshifuclient.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.taltanix.daijia.consumer.hongshifuclient.R;
import com.taltanix.daijia.consumer.hongshifuclient.app.ApiService;
import com.taltanix.daijia.consumer.hongshifuclient.app.RetrofitUtils;
import com.taltanix.daijia.consumer.hongshifuclient.params.ApiResult;
import com.taltanix.daijia.consumer.hongshifuclient.params.PushMessage;
import com.taltanix.daijia.consumer.hongshifuclient.utils.ApiAdapterFactory;
import com.taltanix.daijia.consumer.hongshifuclient.utils.SecurityUtils;
import com.taltanix.daijia.consumer.hongshifuclient.utils.Utils;
import com.taltanix.daijia.consumer.hongshifuclient.view.AgreementActivity;
import com.taltanix.daijia.consumer.hongshifuclient.view.LoginActivity;
import com.taltanix.daijia.consumer.hongshifuclient.view.MessageNotifiActionActivity;
import com.taltanix.daijia.consumer.hongshifuclient.view.MyOrderActivity;
import com.taltanix.daijia.consumer.hongshifuclient.view.OrderDetailRunning;
import com.taltanix.daijia.consumer.hongshifuclient.view.PostPaid;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Silences the lint warning about an editor that is never committed here; bindDevice passes its
 * editor to applyPreferenceChanges instead of calling commit itself.
 */
@SuppressLint("CommitPrefEdits")
public class PushReceiver extends BroadcastReceiver {
    /**
     * Any component that sends or filters on this action must match the string exactly, including
     * its spelling.
     */
    public static final String ACTIVCE_MESSAGE = "com.taltanix.daijia.consumer.hongshifuclient.view.activity.ACTIVCE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "action" key makes getInt return 0, which falls to the default branch, so the
        // broadcast is ignored.
        Bundle bundle = intent.getExtras();
        switch (bundle.getInt("action")) {
            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");

                if (payload != null) {
                    // The bytes are decoded with the platform default charset, which is UTF-8 on
                    // Android, so the sender must encode its JSON as UTF-8.
                    String data = new String(payload);
                    Gson gson = new Gson();
                    // Gson fills PushMessage fields by matching JSON names, and any field the JSON
                    // leaves out stays null.
                    PushMessage pushMessage = gson.fromJson(data, PushMessage.class);
                    handlePushMessage(context, pushMessage);
                }
                break;

            case 10002:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");

                if (cid != null) {
                    // This runs on every client-id broadcast, but bindDevice returns without a
                    // network call once the "bindDevice" flag has been stored.
                    bindDevice(context, cid);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The type is compared with constant-first equals, so a null or unrecognised type matches no
     * branch and the message is dropped without any notification or broadcast. The comparisons are
     * exact, so "ORDER_CONFIRM" never catches "ORDER_CONFIRM_ZHUAN" or "ORDER_CONFIRM_FREIGHT",
     * and the branch order doesn't matter.
     */
    private void handlePushMessage(Context context, PushMessage pushMessage) {
        if ("NEW_NOTICE".equals(pushMessage.type)) {
            // In the background the user gets a notification with fixed texts. In the foreground
            // the push's own title and description go to whichever screen has registered for the
            // action.
            if (Utils.isRunningInBackground(context)) {
                showNewMessageNotify(context, "新通知！", "温馨提示", "您有新的消息了！", R.drawable.lg_launcher);
            } else {
                Intent intent = new Intent("com.taltanix.daijia.consumer.hongshifuclient.view.activity.NEW_NOTICE_ARRIVED");
                intent.putExtra("title", pushMessage.title);
                intent.putExtra("message", pushMessage.description);
                context.sendBroadcast(intent);
            }
        } else if ("ORDER_ACCEPT".equals(pushMessage.type)) {
            // The order id comes from data via getAsLong and is boxed here. When passed to a
            // show*Notify helper's long parameter it is unboxed.
            Long orderID = pushMessage.data.getAsLong();
            Log.e("datadata", "orderId---->" + orderID);
            // "login" defaults to false, so if the flag was never written the acceptance push is
            // dropped in both background and foreground.
            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            // 若是提示有订单被接受 则直接跳到订单详情页
            if (isLogin) {
                if (Utils.isRunningInBackground(context)) {
                    // 在后台的时候 使用Notification type 0：代驾 1：专车
                    showOrderNotify(context, "新通知！", "温馨提示", "司机已经接受了您的订单", R.drawable.lg_launcher, orderID, 0);
                } else {
                    Intent intent = new Intent("com.taltanix.daijia.consumer.hongshifuclient.view.activity.ORDER_ACCEPT");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("orderId", orderID);
                    // The foreground broadcasts for ORDER_ACCEPT, ORDER_ACCEPT_ZHUANCHE and
                    // ORDER_ACCEPT_FREIGHT all use the same ORDER_ACCEPT action and differ only in
                    // this extra: 0, 1 and 2.
                    intent.putExtra("orderType", 0);
                    context.sendBroadcast(intent);
                }
            }
        } else if ("ARRIVE_PLACE".equals(pushMessage.type)) {
            // 若是提示司机到达预约地 则直接跳到订单详情页
            Long orderID = pushMessage.data.getAsLong();
            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            if (isLogin) {
                // 若是提示司机到达预约地 则直接跳到订单详情页
                if (Utils.isRunningInBackground(context)) {
                    showOrderNotify(context, "新通知！", "温馨提示", "司机已到达预约地", R.drawable.lg_launcher, orderID, 1);
                } else {
                    // ARRIVE_PLACE and WAIT_ORDER_FREIGHT both broadcast ORDER_ARRIVE. A receiver
                    // tells them apart only by orderType, which is 0 here and 2 in the freight
                    // branch.
                    Intent intent = new Intent("com.taltanix.daijia.consumer.hongshifuclient.view.activity.ORDER_ARRIVE");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("orderId", orderID);
                    intent.putExtra("orderType", 0);
                    context.sendBroadcast(intent);
                }
            }
        } else if ("WAIT_ORDER_FREIGHT".equals(pushMessage.type)) {
            // 若是提示司机到达预约地 则直接跳到订单详情页
            Long orderID = pushMessage.data.getAsLong();
            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            // Like the other arrival and acceptance branches, this one is gated on the stored
            // login flag. The confirm and cancel branches below are not.
            if (isLogin) {
                // 若是提示司机到达预约地 则直接跳到订单详情页
                if (Utils.isRunningInBackground(context)) {
                    showOrderNotify(context, "新通知！", "温馨提示", "司机已到达预约地", R.drawable.lg_launcher, orderID, 1);
                } else {
                    Intent intent = new Intent("com.taltanix.daijia.consumer.hongshifuclient.view.activity.ORDER_ARRIVE");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("orderId", orderID);
                    intent.putExtra("orderType", 2);
                    context.sendBroadcast(intent);
                }
            }
        } else if ("ORDER_ACCEPT_FREIGHT".equals(pushMessage.type)) {
            // 若是提示有司机接受了订单 则直接跳到订单详情页
            Long orderID = pushMessage.data.getAsLong();
            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            if (isLogin) {
                if (Utils.isRunningInBackground(context)) {
                    showOrderNotify(context, "新通知！", "温馨提示", "已有司机接受了您的订单，前往查看", R.drawable.lg_launcher, orderID, 1);
                } else {
                    Intent intent = new Intent("com.taltanix.daijia.consumer.hongshifuclient.view.activity.ORDER_ACCEPT");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("orderId", orderID);
                    intent.putExtra("orderType", 2);
                    context.sendBroadcast(intent);
                }
            }
        } else if ("NEW_ACTIVITY".equals(pushMessage.type)) {
            // Activity pushes skip the login check here. showActiveNotify reads login and
            // agreement itself to choose which screen the notification opens.
            if (Utils.isRunningInBackground(context)) {
                showActiveNotify(context, "新通知！", "温馨提示", "您有新的活动消息了！", R.drawable.lg_launcher);
            } else {
                Intent intent = new Intent("com.taltanix.daijia.consumer.hongshifuclient.view.activity.NEW_ACTIVITY_ARRIVED");
                intent.putExtra("title", pushMessage.title);
                intent.putExtra("message", pushMessage.description);
                context.sendBroadcast(intent);
            }
        } else if ("ORDER_CONFIRM_ZHUAN".equals(pushMessage.type)) {
            // 若是提示有订单已经完成
            Long orderId = pushMessage.data.getAsLong();
            Log.e("datadata", "orderId--->" + orderId);
            // For the three confirm branches, the orderType passed to the notification matches the
            // one in the broadcast: 1 for ZHUAN, 2 for FREIGHT and 0 for plain ORDER_CONFIRM.
            if (Utils.isRunningInBackground(context)) {
                showPostPaidNotify(context, "新通知！", "温馨提示", "您有订单已完成，请前往支付！", R.drawable.lg_launcher, orderId,1);
            } else {
                Intent intent = new Intent("com.taltanix.daijia.consumer.hongshifuclient.view.activity.ORDER_CONFIRM");
                intent.putExtra("title", pushMessage.title);
                intent.putExtra("message", pushMessage.description);
                intent.putExtra("orderId", orderId);
                intent.putExtra("orderType", 1);
                context.sendBroadcast(intent);
            }
        } else if ("ORDER_CONFIRM_FREIGHT".equals(pushMessage.type)) {
            // 若是提示有订单已经完成
            Long orderId = pushMessage.data.getAsLong();
            Log.e("datadata", "orderId--->" + orderId);
            if (Utils.isRunningInBackground(context)) {
                showPostPaidNotify(context, "新通知！", "温馨提示", "您有订单已完成，请前往支付！", R.drawable.lg_launcher, orderId,2);
            } else {
                Intent intent = new Intent("com.taltanix.daijia.consumer.hongshifuclient.view.activity.ORDER_CONFIRM");
                intent.putExtra("title", pushMessage.title);
                intent.putExtra("message", pushMessage.description);
                intent.putExtra("orderId", orderId);
                intent.putExtra("orderType", 2);
                context.sendBroadcast(intent);
            }
        } else if ("ORDER_CONFIRM".equals(pushMessage.type)) {
            // 若是提示有订单已经完成
            Long orderId = pushMessage.data.getAsLong();
            Log.e("datadata", "orderId--->" + orderId);
            if (Utils.isRunningInBackground(context)) {
                showPostPaidNotify(context, "新通知！", "温馨提示", "您有订单已完成，请前往支付！", R.drawable.lg_launcher, orderId,0);
            } else {
                Intent intent = new Intent("com.taltanix.daijia.consumer.hongshifuclient.view.activity.ORDER_CONFIRM");
                intent.putExtra("title", pushMessage.title);
                intent.putExtra("message", pushMessage.description);
                intent.putExtra("orderId", orderId);
                intent.putExtra("orderType", 0);
                context.sendBroadcast(intent);
            }
        } else if ("CANCEL_ORDER".equals(pushMessage.type)) {
            // 若是提示有代驾订单被销单
            Long orderId = pushMessage.data.getAsLong();
            Log.e("datadata", "orderId--->" + orderId);
            // Tapping this notification opens the order list filtered by the service label, not
            // the single cancelled order.
            if (Utils.isRunningInBackground(context)) {
                showCancelNotify(context, "新通知！", "温馨提示", "您有代驾订单被销单，请前往查看！", R.drawable.lg_launcher, orderId, "代驾");
            } else {
                Intent intent = new Intent("com.taltanix.daijia.consumer.hongshifuclient.view.activity.ORDER_CANCEL");
                intent.putExtra("title", pushMessage.title);
                intent.putExtra("message", pushMessage.description);
                // The ORDER_CANCEL broadcast carries only the service label, one of 代驾, 专车 or 货运,
                // with no order id. The three cancel branches differ only in this value and the
                // notification text.
                intent.putExtra("serviceType", "代驾");
                context.sendBroadcast(intent);
            }
        } else if ("CANCEL_ORDER_ZHUANCHE".equals(pushMessage.type)) {
            // 若是提示有专车订单被销单
            Long orderId = pushMessage.data.getAsLong();
            Log.e("datadata", "orderId--->" + orderId);
            if (Utils.isRunningInBackground(context)) {
                showCancelNotify(context, "新通知！", "温馨提示", "您有专车订单被销单，请前往查看！", R.drawable.lg_launcher, orderId, "专车");
            } else {
                Intent intent = new Intent("com.taltanix.daijia.consumer.hongshifuclient.view.activity.ORDER_CANCEL");
                intent.putExtra("title", pushMessage.title);
                intent.putExtra("message", pushMessage.description);
                intent.putExtra("serviceType", "专车");
                context.sendBroadcast(intent);
            }
        } else if ("CANCEL_ORDER_FREIGHT".equals(pushMessage.type)) {
            // 若是提示有货运订单被销单
            Long orderId = pushMessage.data.getAsLong();
            Log.e("datadata", "orderId--->" + orderId);
            if (Utils.isRunningInBackground(context)) {
                showCancelNotify(context, "新通知！", "温馨提示", "您有货运订单被销单，请前往查看！", R.drawable.lg_launcher, orderId, "货运");
            } else {
                Intent intent = new Intent("com.taltanix.daijia.consumer.hongshifuclient.view.activity.ORDER_CANCEL");
                intent.putExtra("title", pushMessage.title);
                intent.putExtra("message", pushMessage.description);
                intent.putExtra("serviceType", "货运");
                context.sendBroadcast(intent);
            }
        }else if ("ORDER_ACCEPT_ZHUANCHE".equals(pushMessage.type)) {
            // 若是提示有专车订单被接受 则直接跳到订单详情页
            Long orderID = pushMessage.data.getAsLong();
            Log.e("datadata", "orderId---->" + orderID);
            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            if (isLogin) {
                if (Utils.isRunningInBackground(context)) {
                    // 在后台的时候 使用Notification type 0：代驾 1：专车
                    showOrderNotify(context, "新通知！", "温馨提示", "司机已经接受了您的订单", R.drawable.lg_launcher, orderID, 1);
                } else {
                    Intent intent = new Intent("com.taltanix.daijia.consumer.hongshifuclient.view.activity.ORDER_ACCEPT");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("orderId", orderID);
                    intent.putExtra("orderType", 1);
                    context.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Opens OrderDetailRunning with the order id and type. Request code 0 with FLAG_UPDATE_CURRENT
     * reuses any outstanding PendingIntent for the same activity and overwrites its extras with
     * this order's values.
     */
    private void showOrderNotify(Context context, String tips, String title, String content, int icon, long orderID, int orderType) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, OrderDetailRunning.class);
        notificationIntent.putExtra("orderId", orderID);
        notificationIntent.putExtra("orderType", orderType);
        // CLEAR_TOP makes an existing OrderDetailRunning in the task come to the front, with the
        // activities above it closed, rather than stacking a second copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(icon);
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        // AUTO_CANCEL makes the notification disappear once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Every helper in this class posts with id 1, so each new notification replaces the
        // previous one. For example, an acceptance notice followed by a completion notice leaves
        // only the completion notice.
        mNotificationManager.notify(1, notification);
    }

    /**
     * Same construction as showOrderNotify, but the tap opens PostPaid with the order id and type.
     * This is how a completed order in the background leads to the payment screen.
     */
    private void showPostPaidNotify(Context context, String tips, String title, String content, int icon, long orderID,int orderType) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, PostPaid.class);
        notificationIntent.putExtra("orderId", orderID);
        notificationIntent.putExtra("orderType", orderType);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(icon);
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);
    }


    /**
     * The orderID parameter is not put on the intent. MyOrderActivity gets only serviceType.
     */
    private void showCancelNotify(Context context, String tips, String title, String content, int icon, long orderID,String serviceType) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, MyOrderActivity.class);
        notificationIntent.putExtra("serviceType", serviceType);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(icon);
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);
    }

    /**
     * The target screen is chosen when the notification is built, not when it is tapped. Not
     * agreed opens AgreementActivity whatever the login state. Agreed and logged in opens
     * MessageNotifiActionActivity with message=true. Agreed but logged out opens LoginActivity.
     */
    private void showNewMessageNotify(Context context, String tips, String title, String content, int icon) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent;
        SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
        boolean isLogin = sp.getBoolean("login", false);
        // Both flags default to false, so on a fresh install the notification leads to the
        // agreement screen.
        boolean isAgreed = sp.getBoolean("isAgreed", false);
        if (isAgreed) {
            // 已登陆状态 直接进入消息通知页面
            if (isLogin) {
                notificationIntent = new Intent(context, MessageNotifiActionActivity.class);
                notificationIntent.putExtra("message", true);
            } else {
                notificationIntent = new Intent(context, LoginActivity.class);
            }
        } else {
            notificationIntent = new Intent(context, AgreementActivity.class);
        }
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(icon);
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);
    }

    /**
     * Mirrors showNewMessageNotify but passes message=false. When not agreed it opens
     * MessageNotifiActionActivity with no "message" extra, so isAgreed=false and login=true gives
     * that activity without the flag.
     */
    private void showActiveNotify(Context context, String tips, String title, String content, int icon) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent;
        SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
        boolean isLogin = sp.getBoolean("login", false);
        boolean isAgreed = sp.getBoolean("isAgreed", false);
        if (isAgreed) {
            if (isLogin) {
                notificationIntent = new Intent(context, MessageNotifiActionActivity.class);
                notificationIntent.putExtra("message", false);
            } else {
                notificationIntent = new Intent(context, LoginActivity.class);
            }
        } else {
            notificationIntent = new Intent(context, MessageNotifiActionActivity.class);
        }
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(icon);
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);
    }

    /**
     * Sends phone, device type, client id, app key and timestamp to the server, plus a token
     * computed from those same five values. The map and the call arguments must carry the same
     * values, or the token will not match the request.
     */
    private void bindDevice(final Context context, final String clientId) {
        final SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
        // A user who has no stored phone yet is registered with an empty phone string.
        String phone = sp.getString("phone", "");
        String appKey = "YOUR_APP_KEY";
        // The timestamp is taken on each call, so each attempt, retries included, signs a fresh
        // value.
        String timestamp = String.valueOf(System.currentTimeMillis());
        final String deviceType = "3";
        boolean bindDevice = sp.getBoolean("bindDevice", false);
        // The network call is skipped only after an earlier call stored the flag. Until then each
        // client-id broadcast starts a new attempt.
        if (!bindDevice) {
            ApiService apiService = RetrofitUtils.create(ApiService.class);
            Map<String, String> params = new HashMap<String, String>();
            params.put("phone", phone);
            params.put("deviceType", deviceType);
            params.put("cid", clientId);
            params.put("appKey", appKey);
            params.put("timestamp", timestamp);
            // SecurityUtils derives the token from the full map, so adding, removing or renaming
            // an entry here changes the token the server receives.
            String token = SecurityUtils.getToken(params);
            apiService.bindDevice(phone, deviceType, clientId, appKey, timestamp, token, new Callback<ApiResult>() {
                @Override
                public void success(ApiResult apiResult, Response response) {
                    // Only code 0 stores the flag. Any other code is neither retried nor recorded,
                    // so the next client-id broadcast tries again.
                    if (apiResult.code == 0) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("bindDevice", true);
                        // The editor is committed through the adapter rather than here; without
                        // that call the flag would not be saved and the device would be re-bound
                        // on every broadcast.
                        ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // 绑定失败时等待一秒后重试
                    // The wait is posted to the main looper, so the thread that delivers this
                    // callback (the main thread) is not blocked meanwhile.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Each retry re-reads the flag and builds a new timestamp and token.
                            // The retries repeat at one-second intervals for as long as calls keep
                            // failing, since there is no attempt limit.
                            bindDevice(context, clientId);
                        }
                    }, 1000);
                }
            });
        }
    }
}
