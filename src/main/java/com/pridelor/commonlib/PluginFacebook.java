/*
 * Bridges a Cocos2d-x native layer to the Facebook Android SDK for login, permission requests,
 * link sharing, app event logging, profile lookups and Graph API calls. One shared instance holds
 * the activity and a CallbackManager, so getInstance and initWithActivity must run before any
 * static entry point. Requests are started on the UI thread. SDK results come back through the
 * callbacks registered in initWithActivity, which onActivityResult feeds, and are passed to native
 * methods on the GL thread. Login and permission requests share one LoginManager callback, so
 * _tagPrev records which kind was started last and decides whether nativeOnLogin or
 * nativeOnPermission receives the result.
 */
package com.pridelor.commonlib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class PluginFacebook {
	/**
	 * Static methods read fields through this instance, so it must already exist and have its
	 * activity set when they are called.
	 */
	private static PluginFacebook _instance;
	private Cocos2dxActivity _appActivity;

	private static String TAG = "PluginFacebook";

	/**
	 * Values passed as stateCode to nativeOnLogin; the native side has to use the same numbering.
	 */
	private static final int FB_LOGIN_SUCCESS = 0;
	private static final int FB_LOGIN_CANCELLED = 1;
	private static final int FB_LOGIN_FAILED = 2;
	private static final int FB_LOGIN_AUTH_FAILED = 3;
	private static final int FB_LOGIN_ALREADY_LOGIN = 4;

	/**
	 * Values passed as stateCode to nativeOnPermission.
	 */
	private static final int FB_REQUEST_PERMISSION_SUCCESS_ALL = 0;
	private static final int FB_REQUEST_PERMISSION_SUCCESS_PARTIAL = 1;
	private static final int FB_REQUEST_PERMISSION_CANCELLED = 2;
	private static final int FB_REQUEST_PERMISSION_FAILED =3;

	/**
	 * Values passed as stateCode to nativeOnShared by the share callback.
	 */
	private final int FB_SHARE_SUCCESS = 0;
	private final int FB_SHARE_CANCELLED = 1;
	private final int FB_SHARE_FAILED = 2;

	/**
	 * Created in initWithActivity and shared by the login and share callbacks; those callbacks
	 * only run when onActivityResult forwards results to it.
	 */
	private CallbackManager _callbackmanager;

	/**
	 * Holds "Login" or "Permission", whichever the last request method set; the login callbacks
	 * branch on it to choose the native method to call.
	 */
	private String _tagPrev = "Login";
	/**
	 * Copy of the most recent permission request; loginOnSuccess counts only these when checking
	 * for declines.
	 */
	private ArrayList<String> _requestPermissions = new ArrayList<>();

	/**
	 * Implemented in native code and always invoked from runnables posted with runOnGLThread.
	 */
	private static native void nativeOnLogin(int stateCode, String str);
	private static native void nativeOnPermission(int stateCode, String str);
	private static native void nativeOnAPI(String tag, String str);
	static native void nativeOnShared(int stateCode, String str);

	public PluginFacebook() {

	}
	/**
	 * Creates the instance lazily on the first call and returns the same one afterwards.
	 */
	public static PluginFacebook getInstance() {
		if (_instance == null) {
			_instance = new PluginFacebook();
		}
		return _instance;
	}

	/**
	 * Creates the CallbackManager before the try block, then registers one login callback on the
	 * global LoginManager and one share callback on a ShareDialog. Any exception during
	 * registration is printed and not rethrown.
	 */
	public void initWithActivity(Cocos2dxActivity appActivity){
		_appActivity = appActivity;
		_callbackmanager = CallbackManager.Factory.create();
		try
		{
			LoginManager.getInstance().registerCallback(_callbackmanager,
					new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult loginResult) {
							loginOnSuccess();
						}
						@Override
						public void onCancel() {
							loginOnCancel();
						}
						@Override
						public void onError(final FacebookException exception) {
							loginOnError(exception);
						}
					});

			ShareDialog shareDialog = new ShareDialog(_appActivity);
			shareDialog.registerCallback(_callbackmanager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result result) {
					Log.d(TAG, "onSuccess: share succeed!");
					// Posted with runOnGLThread so the native handler runs on the Cocos2d-x GL
					// thread, not on the thread the SDK calls back on.
					_instance._appActivity.runOnGLThread(new Runnable()
					{
						@Override
						public void run() {
							nativeOnShared(FB_SHARE_SUCCESS, "share success");
						}
					});
				}

				@Override
				public void onCancel() {
					Log.d(TAG, "onCancel: share cancelled!");
					_instance._appActivity.runOnGLThread(new Runnable()
					{
						@Override
						public void run() {
							nativeOnShared(FB_SHARE_CANCELLED, "user share cancelled!");
						}
					});
				}

				@Override
				public void onError(FacebookException error) {
					Log.d(TAG, "onError: share error, " + error);
					_instance._appActivity.runOnGLThread(new Runnable()
					{
						@Override
						public void run() {
							nativeOnShared(FB_SHARE_FAILED, "failed");
						}
					});
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Has to be called from the activity's onActivityResult; otherwise the login and share results
	 * never reach the registered callbacks.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		_instance._callbackmanager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The failure message has the form "<tag>:<exception>", for example "Login:" followed by the
	 * exception text.
	 */
	private void loginOnError(final FacebookException exception){
		if(_instance._tagPrev.equals("Login")) {
			Log.d(TAG, "loginOnError: " + exception);
			_instance._appActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeOnLogin(FB_LOGIN_FAILED, _instance._tagPrev + ":" +  String.valueOf(exception));
				}
			});
		}
		else if(_instance._tagPrev.equals("Permission")) {
			Log.d(TAG, "loginOnError with permission: " + exception);
			_instance._appActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeOnPermission(FB_REQUEST_PERMISSION_FAILED, _instance._tagPrev + ":" +  String.valueOf(exception));
				}
			});
		}
		else {
			Log.d(TAG, "loginOnError tag not found: " + exception);
		}
	}

	private void loginOnCancel(){
		if(_instance._tagPrev.equals("Login")) {
			Log.d(TAG, "loginOnCancel: user login cancelled!");
			_instance._appActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeOnLogin(FB_LOGIN_CANCELLED, "onCancel: user login cancelled!");
				}
			});
		}
		else if(_instance._tagPrev.equals("Permission")) {
			Log.d(TAG, "loginOnCancel: user login with permission cancelled!");
			_instance._appActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeOnPermission(FB_REQUEST_PERMISSION_CANCELLED, "premission cancelled");
				}
			});
		}
		else {
			Log.d(TAG, "loginOnCancel: tag not found!");
		}
	}

	/**
	 * A login succeeds only when the new token has no declined permissions at all; otherwise
	 * native receives FB_LOGIN_AUTH_FAILED.
	 */
	private void loginOnSuccess(){
		if(_instance._tagPrev.equals("Login")) {
			Log.d(TAG, "loginOnSuccess: login suc!");
			_instance._appActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Set<String> declinedPermissions = AccessToken.getCurrentAccessToken().getDeclinedPermissions();
					if (declinedPermissions.isEmpty()) {
						nativeOnLogin(FB_LOGIN_SUCCESS, "onSuccess: login suc");
					} else {
						Log.e(TAG, "login auth failed: " + declinedPermissions.toString());
						nativeOnLogin(FB_LOGIN_AUTH_FAILED, "login auth failed");
					}
				}
			});
		}
		else if(_instance._tagPrev.equals("Permission")) {
			Log.d(TAG, "loginOnSuccess: permission suc!");
			_instance._appActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					// Only declines of permissions named in the last request count. For example,
					// requesting email and user_friends with user_friends declined gives
					// declinedNum 1 and SUCCESS_PARTIAL, while a declined permission outside the
					// request still gives SUCCESS_ALL.
					Set<String> declinedPermissions = AccessToken.getCurrentAccessToken().getDeclinedPermissions();
					int declinedNum = 0;
					for(int i = 0; i < _instance._requestPermissions.size(); i++) {
						if(declinedPermissions.contains(_instance._requestPermissions.get(i))) {
							declinedNum++;
						}
					}
					if(declinedNum == 0) {
						nativeOnPermission(FB_REQUEST_PERMISSION_SUCCESS_ALL, "onSuccess: permission suc");
					} else {
						Log.e(TAG, "permission partial suc: " + declinedPermissions.toString());
						nativeOnPermission(FB_REQUEST_PERMISSION_SUCCESS_PARTIAL, "permission partial suc");
					}
				}
			});
		}
		else {
			Log.d(TAG, "loginOnSuccess: tag not found!");
		}
	}


	/**
	 * A missing token or an expired token both count as logged out.
	 */
	public static boolean isLoggedIn(){
		boolean isAvaiable = false;
		if(AccessToken.getCurrentAccessToken() != null) {
			if(!AccessToken.getCurrentAccessToken().isExpired()) {
				isAvaiable = true;
			}
		}
		Log.d(TAG, "isLoggedIn: " + isAvaiable);
		return isAvaiable;
	}

	/**
	 * Maps 0, 1 and 2 to NATIVE_WITH_FALLBACK, WEB_ONLY and DEVICE_AUTH, applied on the UI thread;
	 * any other value leaves the behavior unchanged.
	 */
	public static void setLoginBehavior(final int behavior){
		_instance._appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (behavior) {
					case 0:
						LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
						break;
					case 1:
						LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
						break;
					case 2:
						LoginManager.getInstance().setLoginBehavior(LoginBehavior.DEVICE_AUTH);
						break;
				}
			}
		});
	}

	/**
	 * Sets the tag first so the shared callback reports through nativeOnLogin. When a valid token
	 * already exists, no dialog opens and native receives FB_LOGIN_ALREADY_LOGIN directly.
	 */
	public static void logInWithReadPermissions(final ArrayList<String> permissions){
		_instance._tagPrev = "Login";

		if(isLoggedIn()) {
			_instance._appActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeOnLogin(FB_LOGIN_ALREADY_LOGIN, "already login");
				}
			});
		}
		else {
			_instance._appActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LoginManager.getInstance().logInWithReadPermissions(_instance._appActivity, permissions);
				}
			});
		}
	}

	/**
	 * Works like logInWithReadPermissions, but starts the publish-permission login flow.
	 */
	public static void logInWithPublishPermissions(final ArrayList<String> permissions){
		_instance._tagPrev = "Login";

		if(isLoggedIn()) {
			_instance._appActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeOnLogin(FB_LOGIN_ALREADY_LOGIN, "already login");
				}
			});
		}
		else {
			_instance._appActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LoginManager.getInstance().logInWithPublishPermissions(_instance._appActivity, permissions);
				}
			});
		}
	}


	/**
	 * Logs out on the UI thread without calling back into native code.
	 */
	public static void logout(){
		_instance._appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LoginManager.getInstance().logOut();
			}
		});
	}

	/**
	 * Returns a new list, empty when not logged in, holding the granted permissions in the token
	 * set's iteration order.
	 */
	public static ArrayList<String> getPermissionList(){
		ArrayList<String> permissionList = new ArrayList<String>();
		if(!isLoggedIn()){
			return permissionList;
		}

		Set<String> permissionSet = AccessToken.getCurrentAccessToken().getPermissions();

		permissionList.addAll(permissionSet);
		return permissionList;
	}

	public static boolean hasPermission(String permission){
		if(!isLoggedIn()){
			return false;
		}

		// Checks only the granted set, so a permission that was asked for and declined returns
		// false.
		Set<String> currentPermissions = AccessToken.getCurrentAccessToken().getPermissions();
		return currentPermissions.contains(permission);
	}

	/**
	 * True only when every listed permission is granted; when logged in, an empty list gives true.
	 */
	public static boolean hasPermissions(ArrayList<String> permissions) {
		if(!isLoggedIn()){
			return false;
		}

		Set<String> currentPermissions = AccessToken.getCurrentAccessToken().getPermissions();
		for(int i = 0; i < permissions.size(); i++) {
			if(!currentPermissions.contains(permissions.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Unlike the login methods, this one skips the isLoggedIn check, so the login flow runs even
	 * with a valid token. The result is tagged "Permission" and compared against the copied list.
	 */
	public static void requestReadPermissions(final ArrayList<String> permissions){
		_instance._tagPrev = "Permission";
		_instance._requestPermissions.clear();
		_instance._requestPermissions.addAll(permissions);

		_instance._appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LoginManager.getInstance().logInWithReadPermissions(_instance._appActivity, permissions);
			}
		});
	}

	/**
	 * The publish-permission counterpart of requestReadPermissions, with the same tagging and
	 * bookkeeping.
	 */
	public static void requestPublishPermissions(final ArrayList<String> permissions){
		_instance._tagPrev = "Permission";
		_instance._requestPermissions.clear();
		_instance._requestPermissions.addAll(permissions);

		_instance._appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LoginManager.getInstance().logInWithPublishPermissions(_instance._appActivity, permissions);
			}
		});
	}

	/**
	 * A new logger is created on the UI thread for every call; valueToSum is logged together with
	 * the event name.
	 */
	public static void logEvent(final String name, final double valueToSum){
		_instance._appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppEventsLogger logger = AppEventsLogger.newLogger(_instance._appActivity);
				logger.logEvent(name, valueToSum);
			}
		});
	}

	/**
	 * The currency must be an ISO 4217 code, because Currency.getInstance throws for an unknown
	 * code inside the runnable. BigDecimal.valueOf uses the double's string form, so 0.99 is
	 * logged as 0.99.
	 */
	public static void logPurchase(final double price, final String currency){
		_instance._appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Currency tempCurrency = Currency.getInstance(currency);
				BigDecimal tempPrice = BigDecimal.valueOf(price);
				AppEventsLogger logger = AppEventsLogger.newLogger(_instance._appActivity);
				logger.logPurchase(tempPrice, tempCurrency);
			}
		});
	}

	/**
	 * Builds link content from _url and opens the share dialog with it on the UI thread.
	 */
	public static void shareLink(final String _url, final int _type){
		_instance._appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ShareLinkContent content = new ShareLinkContent.Builder()
						.setContentUrl(Uri.parse(_url))
						.build();
				ShareDialog.show(_instance._appActivity, content);
			}
		});
	}

	/**
	 * Returns an empty string when the SDK has no current profile.
	 */
	public static String getUserID(){
		Log.d(TAG, "getUserID");
		String userID = "";
		if(Profile.getCurrentProfile() != null) {
			userID = Profile.getCurrentProfile().getId();
		}
		return userID;
	}

	public static String getUserName(){
		Log.d(TAG, "getUserName");
		String userName = "";
		if(Profile.getCurrentProfile() != null) {
			userName = Profile.getCurrentProfile().getName();
		}
		return userName;
	}

	/**
	 * Returns the profile picture URI for the given width and height as a string, or an empty
	 * string when there is no current profile.
	 */
	public static String getUserPhotoUrl(final int width, final int height, final int size){
		Log.d(TAG, "getUserPhotoUrl");
		String userPhotoUrl = "";
		if(Profile.getCurrentProfile() != null) {
			userPhotoUrl = Profile.getCurrentProfile().getProfilePictureUri(width, height).toString();
		}
		return userPhotoUrl;
	}

	/**
	 * Empty when the token is missing or expired.
	 */
	public static String getToken(){
		String token = "";
		if(isLoggedIn()) {
			token = AccessToken.getCurrentAccessToken().getToken();
		}
		return token;
	}

	/**
	 * Sends an asynchronous Graph request with the current token when logged in; otherwise it
	 * returns without any native callback. Both the success and the error result reach nativeOnAPI
	 * with the caller's tag, so native code can match responses to requests.
	 */
	public static void api(String graphPath, String httpMethod, HashMap<String, String> params, final String tag){
		if(isLoggedIn()) {
			GraphRequest request = GraphRequest.newGraphPathRequest(
					AccessToken.getCurrentAccessToken(),
					graphPath,
					new GraphRequest.Callback() {
						@Override
						public void onCompleted(GraphResponse response) {
							final JSONObject _object = response.getJSONObject();
							if(_object != null) {
								_instance._appActivity.runOnGLThread(new Runnable()
								{
									@Override
									public void run() {
										nativeOnAPI(tag, _object.toString());
									}
								});
							} else {
								// When the response has no JSON object body, the error's text is
								// sent in its place.
								final String error = response.getError().toString();
								_instance._appActivity.runOnGLThread(new Runnable()
								{
									@Override
									public void run() {
										nativeOnAPI(tag, error);
									}
								});
							}
						}
					});

			// Each map entry is copied as a string into a Bundle; an empty map leaves the
			// request's parameters untouched.
			if(!params.isEmpty()) {
				Bundle params2 = new Bundle();
				for (Map.Entry pairs : params.entrySet()) {
					params2.putString(pairs.getKey().toString(), pairs.getValue().toString());
				}
				request.setParameters(params2);
			}

			// Only the exact strings "GET", "POST" and "DELETE" are recognized; any other value
			// keeps the method the request already has.
			if(httpMethod.equals("GET")) {
				request.setHttpMethod(HttpMethod.GET);
			}
			else if(httpMethod.equals("POST")) {
				request.setHttpMethod(HttpMethod.POST);
			}
			else if(httpMethod.equals("DELETE")) {
				request.setHttpMethod(HttpMethod.DELETE);
			}

			request.setTag(tag);
			request.executeAsync();
		}
	}

}
