/*
 * Shows a custom-image notification for each Firebase data message. onMessageReceived hands the
 * message type to PluginMisc and the data map to showNotifyPush, which downloads the small and big
 * images, scales them to the screen width, builds collapsed and expanded RemoteViews, and posts a
 * notification that reopens the app's launch activity with the type as an extra. A message missing
 * either image URL, or whose images fail to load, posts nothing. A static counter gives each
 * notification a new id.
 */
package com.pridelor.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pridelor.commonlib.PluginMisc;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import slots.machine.winning.android.R;

public class PushService extends FirebaseMessagingService {


    private static final String TAG = "PUSH";

    /**
     * Raised after each post, so every notification gets its own id and none replaces an earlier
     * one; as a static field it starts again at 0 in a new process.
     */
    private static int pushId;

    public PushService() {
    }


    /**
     * FirebaseMessagingService calls this off the main thread, which lets the blocking image
     * downloads in getImageBitmap run here.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.d(TAG, "From: " + message.getFrom());

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            // Notification-only messages with an empty data map are only logged.
            Map<String, String> messageData = message.getData();
            Log.d(TAG, "Message data payload: " + messageData);
            // The type is recorded before the notification is built, even when showNotifyPush
            // later returns without posting.
            PluginMisc.setPushType(messageData.get("type"));
            showNotifyPush(messageData);
        }


    }

    private void showNotifyPush(Map<String, String> messageData) {
        // 從message取得相關資料
        String smallImageUrl = messageData.get("small_image_url");
        String bigImageUrl = messageData.get("big_image_url");

        // 解析Url並創建相應的Bitmap
        if (smallImageUrl == null || smallImageUrl == "" || bigImageUrl == null || bigImageUrl == "")
            return;


        // Both images are fetched one after the other, blocking this thread; either returning null
        // stops the notification.
        Bitmap smallImage = getImageBitmap(smallImageUrl);
        Bitmap bigImage = getImageBitmap(bigImageUrl);
        if (smallImage == null || bigImage == null)
            return;

        // 生成一個用於觸發Notification及跳轉至App主畫面的PendingIntent
        Intent intent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        if (intent == null)
            return;
        intent.putExtra("type", messageData.get("type"));  // 將Push的type資料放至Intent粒包, 傳遞至主程式顯示
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // 讓主程式移到最前畫面
        // With request code 0 every notification shares this PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras with the newest message's type; FLAG_IMMUTABLE
        // is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // 如果要顯示的是圖片, 需要建立customView
        // 先建立展開後的customView(因為自訂View無法直接用大小來調配, 因此不能使用同一個View)
        RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.custom_push_layout);
        notificationLayout.setImageViewBitmap(R.id.notifyImage, bigImage);
        // 再建立收合後的customView
        RemoteViews notificationLayoutMini = new RemoteViews(getPackageName(), R.layout.custom_push_layout_mini);
        notificationLayoutMini.setImageViewBitmap(R.id.notifyImageMini, smallImage);

        // The accent color comes from the resources of the internalad module.
        int color = getResources().getColor(com.ixmedor.internalad.R.color.colorAccent);

        // On Android 8.0 and later the channel's sound setting is used instead of the sound set on
        // the builder.
        Uri defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.push_sound);


        final String NOTIFY_DEFAULT_CHANNEL_ID = getString(R.string.default_notification_channel_id);
        final String CHANNEL_HUMAN_READABLE_TITLE = "Channel human readable title";  // 是給使用者看的, 因此通常要做出國際化

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, NOTIFY_DEFAULT_CHANNEL_ID)
                        .setCustomBigContentView(notificationLayout)
                        .setCustomContentView(notificationLayoutMini)
                        .setContentTitle("")
                        .setContentText("")
                        .setSmallIcon(R.drawable.ic_stat_push_default)
                        .setColor(color)
                        .setSound(defaultSoundUri)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true)  // 設定當使用者點選此Notification後, 自動將其關閉
                        .setContentIntent(pendingIntent);  // 為這個Notification創建一個PedingIntent


        // Android Oreo(26)上, Notification一定要設定Channel屬性
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFY_DEFAULT_CHANNEL_ID,
                    CHANNEL_HUMAN_READABLE_TITLE,
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists keeps its current settings, so this call
            // on every push leaves the first settings in force.
            notificationManager.createNotificationChannel(channel);
        }

        // 觸發Notification
        notificationManager.notify(pushId++ /* ID of notification */, notificationBuilder.build());
    }


    /*
     * 從指定的url獲取並生成相應的Bitmap物件
     * @param url 指定的url
     * @return bitmap
     */
    private Bitmap getImageBitmap(String url) {
        // Returns null on any failure, including an undecodable image, where decodeStream returns
        // null and getHeight then throws into the catch. Example: a 600x300 image on a 1080-wide
        // screen is scaled to 1080x540, keeping the aspect ratio.
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            URL _url = new URL(url);
            conn = (HttpURLConnection) _url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream in = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
            float screenWidth = getScreenWidth();
            int scaledWidth = (int) screenWidth;
            // Height is scaled by the same factor as the width, so the aspect ratio stays
            // unchanged.
            int scaledHeight = (int) (bitmap.getHeight() * (screenWidth/bitmap.getWidth()));
            bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return bitmap;
    }

    /**
     * On Android 11 and later it uses the current window bounds minus the system bar insets; on
     * older versions it uses the full display width in pixels.
     */
    private float getScreenWidth() {
        WindowManager windowManage = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // 在Android 11(api 30)以上, getDefaultDisplay已被棄用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = windowManage.getCurrentWindowMetrics();
            // 取得去除系統列後的螢幕寬度
            Insets windowInsets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars());
            // Insets are read ignoring visibility, so hidden system bars still reduce the width.
            return metrics.getBounds().width() - windowInsets.left - windowInsets.right;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManage.getDefaultDisplay().getMetrics(displayMetrics);
            // 取得原始螢幕寬度
            return displayMetrics.widthPixels;
        }
    }
}
