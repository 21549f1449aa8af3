/*
 * Tests how PushService turns a data message into a notification. deliver packs a type and two
 * image URLs into a Bundle, attaches a new service to the Robolectric application and calls
 * onMessageReceived directly. Meanwhile a MockWebServer, started before each test and shut down
 * after it, serves the image bytes and counts the requests. The first test checks the posted
 * notification's channel, colour, icon, screen-wide images and immutable content intent; that
 * intent relaunches AppActivity through NativeSide.launch and hands the type to PluginMisc again.
 * The second test shows that without a big image URL the type is still set, but nothing is fetched
 * or posted.
 */
package com.pridelor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;
import com.pridelor.commonlib.PluginMisc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import slots.machine.winning.android.NativeSide;
import slots.machine.winning.android.R;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mM4IScHRwzEcQCxYxBB00rMDQAAAABJRU5ErkJggg==", Base64.DEFAULT);
    /**
     * Each test gets its own server, because JUnit builds a new test instance for each test
     * method.
     */
    private final MockWebServer _images = new MockWebServer();
    private final Context _context = RuntimeEnvironment.getApplication();
    private final NotificationManager _notifications = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void serveImages() throws Exception {
        // There is one queued response per image URL. The server answers in queue order whatever
        // the path, so /small.png and /big.png each get the same bytes.
        _images.enqueue(new MockResponse().setBody(new Buffer().write(PNG)));
        _images.enqueue(new MockResponse().setBody(new Buffer().write(PNG)));
        _images.start();
    }

    @After
    public void stopImages() throws Exception {
        _images.shutdown();
    }

    /**
     * Robolectric's ServiceController reflects over all of FirebaseMessagingService's methods, some of
     * which name Play services classes that are not here, so the service is joined to the app directly.
     */
    private void deliver(String type, String smallImageUrl, String bigImageUrl) throws Exception {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("small_image_url", smallImageUrl);
        data.putString("big_image_url", bigImageUrl);
        PushService service = new PushService();
        // attachBaseContext is protected on ContextWrapper, so reflection and setAccessible are
        // needed to give the service the application as its base context before it handles the
        // message.
        Method attachBaseContext = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attachBaseContext.setAccessible(true);
        attachBaseContext.invoke(service, _context);
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void dataMessagePostsTheImageNotificationThatOpensTheGameWithItsType() throws Exception {
        deliver("daily_bonus", _images.url("/small.png").toString(), _images.url("/big.png").toString());
        assertEquals("daily_bonus", PluginMisc.getPushType());
        assertEquals(2, _images.getRequestCount());

        Notification notification = shadowOf(_notifications).getAllNotifications().get(0);
        String channel = _context.getString(R.string.default_notification_channel_id);
        assertEquals(channel, notification.getChannelId());
        // The channel has to exist in the manager, not just be named on the notification.
        assertNotNull(_notifications.getNotificationChannel(channel));
        assertEquals(_context.getColor(R.color.colorAccent), notification.color);
        assertEquals(R.drawable.ic_stat_push_default, notification.getSmallIcon().getResId());
        assertEquals("slots.machine.winning.android:raw/push_sound", _context.getResources().getResourceName(2131820547));

        // Both RemoteViews are inflated into a throwaway parent. The big bitmap's width and the
        // small bitmap's height are each expected to equal the screen width.
        int screenWidth = _context.getResources().getDisplayMetrics().widthPixels;
        FrameLayout parent = new FrameLayout(_context);
        ImageView big = notification.bigContentView.apply(_context, parent).findViewById(R.id.notifyImage);
        ImageView small = notification.contentView.apply(_context, parent).findViewById(R.id.notifyImageMini);
        assertEquals(screenWidth, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
        assertEquals(screenWidth, ((BitmapDrawable) small.getDrawable()).getBitmap().getHeight());

        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("daily_bonus", opened.getStringExtra("type"));
        // Clearing the type first means the next assertion can only pass if launching with the
        // saved intent sets the type again.
        PluginMisc.setPushType("");
        NativeSide.launch(opened);
        assertEquals("daily_bonus", PluginMisc.getPushType());
    }

    @Test
    public void messageWithoutAnImageUrlSetsTheTypeButPostsNothing() throws Exception {
        // Only the big URL is missing, yet not even the small image is requested.
        deliver("spin", _images.url("/small.png").toString(), null);
        assertEquals("spin", PluginMisc.getPushType());
        assertTrue(shadowOf(_notifications).getAllNotifications().isEmpty());
        assertEquals(0, _images.getRequestCount());
    }
}
