/*
 * Runs InternalAd end to end under Robolectric against AdServer. Each test lists ads and calls
 * initWithAppName, then polls the ad cache folder, the InternalAd preferences and the server's hit
 * counts until the expected state appears. The preferences map an ad id to the md5 of the zip
 * unzipped for it. One test wraps the Context to pause the background thread partway through the
 * ad list.
 */
package com.ixmedor.internalad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import slots.machine.winning.android.AppActivity;
import slots.machine.winning.android.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class InternalAdTest {
    private static final String APP = "slots";
    private AdServer _server;
    private AppActivity _activity;
    /**
     * Filled by _callback in call order, so tests can assert both which callbacks ran and their
     * sequence.
     */
    private final List<String> _callbacks = new ArrayList<>();
    private final InternalAdCallback _callback = new InternalAdCallback() {
        @Override
        public void onFinish(boolean isReward) {
            _callbacks.add("onFinish(" + isReward + ")");
        }

        @Override
        public void onClick() {
            _callbacks.add("onClick");
        }
    };

    @Before
    public void startGame() throws Exception {
        _server = new AdServer();
        _activity = NativeSide.launch(new Intent());
    }

    @After
    public void stopServer() throws Exception {
        _server.close();
    }

    /**
     * Polls every 20 ms and fails with "timed out" once 20 seconds pass without the condition
     * holding.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private SharedPreferences prefs() {
        return _activity.getSharedPreferences("InternalAd", Context.MODE_PRIVATE);
    }

    private File adDir(int id) {
        return new File(_activity.getExternalCacheDir(), "InternalAd/" + id);
    }

    private void init(boolean loadAll) {
        InternalAd.getInstance().initWithAppName(APP, _activity, loadAll, _callback);
    }

    /**
     * Ad 2 has p 0 and ad 3 belongs to another app, so neither is fetched or stored; folder 99 is
     * not listed at all and must be deleted.
     */
    @Test
    public void initDownloadsAndUnzipsEachListedAdAndRemovesStaleOnes() throws Exception {
        String md5 = _server.putAd(APP, 1, 0.5, 3, "v1");
        _server.putAd(APP, 2, 0, 3, "v1");
        _server.putAd("other", 3, 0.5, 3, "v1");
        File stale = new File(adDir(99), "image.png");
        stale.getParentFile().mkdirs();
        stale.createNewFile();

        init(true);
        await(() -> md5.equals(prefs().getString("1", "")) && !adDir(99).exists());
        assertEquals("v1", new String(Files.readAllBytes(new File(adDir(1), "text/ad.txt").toPath()), "UTF-8"));
        assertTrue(new File(adDir(1), "image.png").isFile());
        assertEquals("", prefs().getString("2", ""));
        assertFalse(adDir(2).exists());
        assertEquals(0, _server.hits("/res/ad3.zip"));
    }

    @Test
    public void initFetchesAnAdAgainOnceItsMd5Changed() throws Exception {
        String md5 = _server.putAd(APP, 1, 0.5, 3, "v1");
        init(true);
        await(() -> md5.equals(prefs().getString("1", "")));

        init(true);
        // Gives a refetch time to happen, so a hit count of 1 shows that an unchanged md5 keeps
        // the cached zip.
        Thread.sleep(300);
        assertEquals(1, _server.hits("/res/ad1.zip"));

        // New text changes the zip bytes and so its md5, which must trigger a second download.
        String changed = _server.putAd(APP, 1, 0.5, 3, "v2");
        init(true);
        await(() -> changed.equals(prefs().getString("1", "")));
        assertEquals(2, _server.hits("/res/ad1.zip"));
        assertEquals("v2", new String(Files.readAllBytes(new File(adDir(1), "text/ad.txt").toPath()), "UTF-8"));
    }

    /**
     * The asserts require hasInternalAd to still be false just after the ad's preferences entry
     * appears. It must be true once isHitInternalAd holds, with the zip fetched once.
     */
    @Test
    public void hasAndHitInternalAdFollowReadyAds() throws Exception {
        _server.putAd(APP, 1, 1.0, 3, "v1");
        init(false);
        await(() -> prefs().contains("1"));
        assertFalse(InternalAd.getInstance().hasInternalAd());

        await(() -> InternalAd.getInstance().isHitInternalAd());
        assertTrue(InternalAd.getInstance().hasInternalAd());
        assertEquals(1, _server.hits("/res/ad1.zip"));
    }

    /**
     * A daily limit of 1 with p 1.0 lets the ad play exactly once before it stops qualifying.
     */
    @Test
    public void playShowsTheAdCountsItAndStopsAtTheDailyLimit() throws Exception {
        _server.putAd(APP, 1, 1.0, 1, "v1");
        init(true);
        await(() -> InternalAd.getInstance().hasInternalAd());
        Bitmap close = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

        InternalAd.getInstance().playInternalAd(close);
        InternalAdDialog dialog = (InternalAdDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView image = dialog.findViewById(R.id.internal_ad_image);
        ImageView closeView = dialog.findViewById(R.id.internal_ad_close);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        assertSame(close, ((BitmapDrawable) closeView.getDrawable()).getBitmap());
        // Showing the ad must request its impression URL once.
        await(() -> _server.hits("/impression/1") == 1);

        // The ad tap reports onClick without closing; the close tap dismisses and then reports
        // onFinish(true).
        image.performClick();
        closeView.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("onClick", "onFinish(true)"), _callbacks);

        assertFalse(InternalAd.getInstance().isHitInternalAd());
        ShadowDialog.reset();
        // Past the limit, playInternalAd shows no dialog, reports onFinish(false) and sends no
        // second impression.
        InternalAd.getInstance().playInternalAd(close);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(List.of("onClick", "onFinish(true)", "onFinish(false)"), _callbacks);
        assertEquals(1, _server.hits("/impression/1"));
    }

    /** The list's second ad is in; the game then checks for an ad and the third arrives meanwhile. */
    @Test
    public void adListArrivingWhileTheGameChecksForAnAdKeepsTheCheckWorking() throws Exception {
        for (int id = 1; id <= 3; id++) {
            _server.putAd(APP, id, 0.5, 3, "v1");
        }
        // listed opens when the worker reads ad 2's entry, asked when the game thread asks for
        // preferences, and added when the worker reads ad 3's entry.
        CountDownLatch listed = new CountDownLatch(1), asked = new CountDownLatch(1), added = new CountDownLatch(1);
        Thread game = Thread.currentThread();
        Context context = new ContextWrapper(_activity) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                SharedPreferences prefs = super.getSharedPreferences(name, mode);
                // The test thread stands for the game. Its preferences call releases the worker
                // held on ad 2 and then blocks until ad 3 is being read, so hasInternalAd runs
                // while the list is still being processed.
                if (Thread.currentThread() == game) {
                    asked.countDown();
                    try {
                        added.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    return prefs;
                }
                // Other threads get a proxy that watches getString for keys 2 and 3 and forwards
                // every call to the real preferences.
                return (SharedPreferences) Proxy.newProxyInstance(getClassLoader(), new Class<?>[] {SharedPreferences.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getString") && args[0].equals("2")) {
                        listed.countDown();
                        asked.await(20, TimeUnit.SECONDS);
                    } else if (method.getName().equals("getString") && args[0].equals("3")) {
                        added.countDown();
                    }
                    return method.invoke(prefs, args);
                });
            }
        };
        InternalAd.getInstance().initWithAppName(APP, context, false, _callback);
        // Ensures the worker has reached ad 2 before the game checks for an ad.
        assertTrue(listed.await(20, TimeUnit.SECONDS));

        // No ad is ready yet, and the check must return instead of failing while ad 3 arrives.
        assertFalse(InternalAd.getInstance().hasInternalAd());
        await(() -> prefs().contains("3"));
    }
}
