/*
 * Drives PluginFacebook through the launched AppActivity under Robolectric and checks what reaches
 * native code. Each Facebook screen the plugin starts is popped from the activity's
 * started-for-result queue and answered with a result code and extras, which the activity hands to
 * PluginFacebook. NativeSide.take then returns the recorded native calls, each a list whose first
 * item is the native method name. Extras such as user_id, granted and declined describe who logged
 * in and which permissions were given.
 */
package com.pridelor.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static slots.machine.winning.android.NativeSide.call;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.Profile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import slots.machine.winning.android.AppActivity;
import slots.machine.winning.android.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private AppActivity _activity;

    @Before
    public void startGame() {
        // The current token and profile are static, so clearing them makes every test start logged
        // out.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
        _activity = NativeSide.launch(new Intent());
    }

    /**
     * The plugin's methods take ArrayList, so a fresh mutable one is built instead of a fixed-size
     * Arrays.asList view.
     */
    private static ArrayList<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /** The person on the Facebook screen that the game opened answers it; returns that screen's intent. */
    private Intent answer(int resultCode, Intent data) {
        // Throws a NullPointerException if the game started no screen.
        ShadowActivity.IntentForResult screen = shadowOf(_activity).getNextStartedActivityForResult();
        shadowOf(_activity).receiveResult(screen.intent, resultCode, data);
        return screen.intent;
    }

    /**
     * Extras for a login or permission screen answered by user 1001, Ann, listing the granted and
     * declined permissions.
     */
    private static Intent grant(ArrayList<String> granted, ArrayList<String> declined) {
        return new Intent().putExtra("user_id", "1001").putExtra("user_name", "Ann")
                .putStringArrayListExtra("granted", granted).putStringArrayListExtra("declined", declined);
    }

    /**
     * Logging in with both requested permissions granted must produce exactly one call, code 0.
     */
    private void logIn() {
        PluginFacebook.logInWithReadPermissions(list("public_profile", "email"));
        answer(Activity.RESULT_OK, grant(list("public_profile", "email"), list()));
        assertEquals(Arrays.asList(call("nativeOnLogin", 0, "onSuccess: login suc")), NativeSide.take());
    }

    @Test
    public void loginWithReadPermissionsSucceeds() {
        logIn();
    }

    /**
     * Login codes: 1 is cancel, 2 is error, 3 is a declined requested permission and 4 is already
     * logged in.
     */
    @Test
    public void loginReportsCancelErrorDeclinedPermissionAndAnExistingLogin() {
        PluginFacebook.logInWithPublishPermissions(list("publish_actions"));
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(call("nativeOnLogin", 1, "onCancel: user login cancelled!")), NativeSide.take());

        PluginFacebook.logInWithReadPermissions(list("email"));
        answer(Activity.RESULT_OK, new Intent().putExtra("error", "network down"));
        // Only the error code is checked here.
        assertEquals(2, NativeSide.take().get(0).get(1));

        PluginFacebook.logInWithReadPermissions(list("public_profile", "email"));
        answer(Activity.RESULT_OK, grant(list("public_profile"), list("email")));
        assertEquals(Arrays.asList(call("nativeOnLogin", 3, "login auth failed")), NativeSide.take());

        // The asserts show the declined-permission answer still left a session, so this login
        // reports code 4 and starts no screen.
        PluginFacebook.logInWithReadPermissions(list("public_profile"));
        assertEquals(Arrays.asList(call("nativeOnLogin", 4, "already login")), NativeSide.take());
        assertEquals(null, shadowOf(_activity).getNextStartedActivityForResult());
    }

    /**
     * Permission codes: 0 is all granted, 1 is some declined, 2 is cancel and 3 is error; a login
     * comes first.
     */
    @Test
    public void permissionRequestsReportAllPartialCancelledAndFailed() {
        logIn();
        PluginFacebook.requestReadPermissions(list("user_friends"));
        answer(Activity.RESULT_OK, grant(list("user_friends"), list()));
        assertEquals(Arrays.asList(call("nativeOnPermission", 0, "onSuccess: permission suc")), NativeSide.take());

        PluginFacebook.requestPublishPermissions(list("publish_actions", "user_posts"));
        answer(Activity.RESULT_OK, grant(list("user_posts"), list("publish_actions")));
        assertEquals(Arrays.asList(call("nativeOnPermission", 1, "permission partial suc")), NativeSide.take());

        PluginFacebook.requestReadPermissions(list("user_birthday"));
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(call("nativeOnPermission", 2, "premission cancelled")), NativeSide.take());

        PluginFacebook.requestReadPermissions(list("user_birthday"));
        answer(Activity.RESULT_OK, new Intent().putExtra("error", "network down"));
        assertEquals(3, NativeSide.take().get(0).get(1));
    }

    @Test
    public void sessionQueriesFollowLoginAndLogout() {
        // Logged out, the token and user id come back as empty strings, not null.
        assertFalse(PluginFacebook.isLoggedIn());
        assertEquals("", PluginFacebook.getToken());
        assertEquals("", PluginFacebook.getUserID());

        logIn();
        assertTrue(PluginFacebook.isLoggedIn());
        // The two permissions granted in logIn.
        assertEquals(2, PluginFacebook.getPermissionList().size());
        assertTrue(PluginFacebook.hasPermission("email"));
        assertTrue(PluginFacebook.hasPermissions(list("email", "public_profile")));
        assertFalse(PluginFacebook.hasPermissions(list("email", "user_friends")));
        assertEquals("1001", PluginFacebook.getUserID());
        assertEquals("Ann", PluginFacebook.getUserName());
        // The width and height arguments appear in the picture URL for user 1001.
        assertTrue(PluginFacebook.getUserPhotoUrl(50, 60, 0).contains("1001/picture?width=50&height=60"));
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), PluginFacebook.getToken());

        PluginFacebook.logout();
        assertFalse(PluginFacebook.isLoggedIn());
        // Logout clears the permission list and user name along with the session.
        assertTrue(PluginFacebook.getPermissionList().isEmpty());
        assertFalse(PluginFacebook.hasPermission("email"));
        assertEquals("", PluginFacebook.getUserName());
    }

    /**
     * Behavior 1 is sent as WEB_ONLY, and after 7 the next login still sends WEB_ONLY. The test
     * sets 0 at the end so the setting does not carry into later logins.
     */
    @Test
    public void setLoginBehaviorIsUsedByTheNextLogin() {
        PluginFacebook.setLoginBehavior(1);
        PluginFacebook.logInWithReadPermissions(list("email"));
        assertEquals("WEB_ONLY", answer(Activity.RESULT_CANCELED, null).getStringExtra("login_behavior"));

        PluginFacebook.setLoginBehavior(7);
        PluginFacebook.logInWithReadPermissions(list("email"));
        assertEquals("WEB_ONLY", answer(Activity.RESULT_CANCELED, null).getStringExtra("login_behavior"));
        PluginFacebook.setLoginBehavior(0);
    }

    @Test
    public void eventsAndPurchasesReachTheLogger() throws Exception {
        PluginFacebook.logEvent("spin", 2.5);
        PluginFacebook.logPurchase(4.99, "USD");
        // The logger's output is read back from Robolectric's log under the AppEventsLogger tag,
        // one JSON message per event in logging order.
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("AppEventsLogger");
        assertEquals("spin", new JSONObject(events.get(0).msg).getString("_eventName"));
        assertEquals(2.5, new JSONObject(events.get(0).msg).getDouble("_valueToSum"), 0);
        JSONObject purchase = new JSONObject(events.get(1).msg);
        assertEquals(4.99, purchase.getDouble("_valueToSum"), 0);
        assertEquals("USD", purchase.getString("fb_currency"));
    }

    /**
     * Share codes: 0 is success, 1 is cancel and 2 is error; the started screen carries the link
     * as content_url.
     */
    @Test
    public void shareLinkReportsSuccessCancelAndFailure() {
        PluginFacebook.shareLink("https://example.org/slots", 0);
        assertEquals("https://example.org/slots", answer(Activity.RESULT_OK, new Intent()).getStringExtra("content_url"));
        assertEquals(Arrays.asList(call("nativeOnShared", 0, "share success")), NativeSide.take());

        PluginFacebook.shareLink("https://example.org/slots", 0);
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(call("nativeOnShared", 1, "user share cancelled!")), NativeSide.take());

        PluginFacebook.shareLink("https://example.org/slots", 0);
        answer(Activity.RESULT_OK, new Intent().putExtra("error", "no network"));
        assertEquals(Arrays.asList(call("nativeOnShared", 2, "failed")), NativeSide.take());
    }

    @Test
    public void apiAnswersWithTheJsonOrTheErrorAndOnlyWhenLoggedIn() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("fields", "id,name");
        PluginFacebook.api("me", "GET", params, "who");
        // Before login, api reports nothing to native code.
        assertTrue(NativeSide.take().isEmpty());

        logIn();
        PluginFacebook.api("me", "GET", params, "who");
        // An api call reports the request tag passed in and the JSON body as a string.
        List<Object> me = NativeSide.take().get(0);
        assertEquals("who", me.get(1));
        JSONObject json = new JSONObject((String) me.get(2));
        assertEquals("1001", json.getString("id"));
        assertEquals("Ann", json.getString("name"));

        PluginFacebook.api("me/nothing", "GET", new HashMap<>(), "bad");
        List<Object> error = NativeSide.take().get(0);
        assertEquals("bad", error.get(1));
        // Failure sends the error text in place of JSON; the assert message includes that text for
        // debugging.
        assertTrue((String) error.get(2), ((String) error.get(2)).contains("Unknown path components: /me/nothing"));
    }
}
