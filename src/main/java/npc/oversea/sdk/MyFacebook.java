/*
 * Wraps the Facebook Android SDK behind static entry points that forward to one lazily created
 * instance. init must run first: it starts the SDK, creates the callback manager, activates app
 * events and swaps the no-op event listener for one backed by AppEventsLogger. Until then, login,
 * logout and result forwarding return without doing anything. Login registers a callback on the UI
 * thread and starts the login flow, and the host activity must pass its activity results to
 * onActivityResult so the callback manager can deliver the outcome to the login handler.
 */
package npc.oversea.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

/*
 * Facebook login and app event logging.
 */
public class MyFacebook {

    /**
     * Failure codes passed to MyApi.LoginHandler.failed: a cancelled login reports 1 and an SDK
     * error reports 2.
     */
    public static int kLoginCanceled = 1;
    public static int kLoginError = 2;

    /**
     * Set only at the end of initImpl; login, logout and onActivityResult check it so they never
     * use a null fbCallbackManager.
     */
    private boolean _init = false;

    /**
     * Creates the single instance on the first call; every static entry point goes through here.
     */
    private static MyFacebook getInstance(){
        if(instance == null){
            instance = new MyFacebook();
        }
        return instance;
    }

    public static void init(final Activity activity, boolean debug) {
        getInstance().initImpl(activity, debug);
    }

    public void initImpl(final Activity activity, boolean debug) {
        // The SDK is initialized before the callback manager and event logger are created, since
        // both depend on it.
        FacebookSdk.sdkInitialize(FacebookSdk.getApplicationContext());
        fbCallbackManager = CallbackManager.Factory.create();
        Log.i(TAG, "++++++++++++++++++++++++++++");

        // The debug flag only adds app-event logging; the rest of init runs either way.
        if (debug) {
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
        AppEventsLogger.activateApp(activity.getApplication());
        // Replaces the no-op listener from the field initializer, so events logged from now on
        // reach Facebook.
        logger = new FacebookEventLogger(AppEventsLogger.newLogger(activity));

        _init = true;
    }

    public static void loginFacebook(Activity activity, MyApi.LoginHandler handler) {
        getInstance().loginFacebookImpl(activity, handler);
    }

    private void loginFacebookImpl(final Activity activity, final MyApi.LoginHandler handler) {
        // Before init this returns silently, and the handler gets neither succeed nor failed.
        if (!_init)
            return;

        // 注册返回 facebook token
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each login call registers a new callback on the shared LoginManager. The result
                // arrives only after onActivityResult forwards the activity result to
                // fbCallbackManager.
                LoginManager.getInstance().registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.i(TAG, "fb login success");
                        Log.i(TAG, "token received");
                        Log.i(TAG, "user id: " + loginResult.getAccessToken().getUserId());

                        // getLoginInfo runs asynchronously, so handler.succeed fires before the
                        // profile request completes; the profile only feeds a log line and a
                        // toast.
                        getLoginInfo(activity, loginResult.getAccessToken());
                        // The handler receives a two-element array, with the user id at index 0
                        // and the token string at index 1.
                        handler.succeed(new Object[] { loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken() });
                    }

                    @Override
                    public void onCancel() {
                        Log.i(TAG, "fb login cancel");
                        handler.failed(kLoginCanceled, "cancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.i(TAG, "fb login fail");
                        Log.e(TAG, "login facebook failed... ", e);

                        // A null exception still reports failure, with the message "error : NULL".
                        if (e != null) {
                            handler.failed(kLoginError, "error : " + e.getMessage());
                        } else {
                            handler.failed(kLoginError, "error : NULL");
                        }
                    }
                });

                Log.i(TAG, "facebook login");
                // Tries the native Facebook app first and falls back otherwise, asking for the
                // public_profile and email read permissions.
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
            }
        });
    }

    public void getLoginInfo(final Activity activity, final AccessToken token) {
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // object is null when the request fails, and then nothing is shown. optString
                // yields an empty string for any field the response lacks.
                if (object != null){
                    String id = object.optString("id");
                    String name = object.optString("name");
                    String gender = object.optString("gender");
                    String email = object.optString("email");
                    Log.d(TAG, "onCompleted: name" + name + ",id:" + id + ",gender:" + gender + ",emali:" + email );
                    Toast.makeText(activity,"歡迎臉書用戶 "+name+" 進入遊戲",Toast.LENGTH_LONG).show();
                }
            }
        });

        Bundle bundle = new Bundle();
        // Limits the me request to these fields, although only id, name, gender and email are
        // read.
        bundle.putString("fields", "id,name,link,gender,birthday,email,picture,locale,updated_time,timezone,age_range,first_name,last_name");
        request.setParameters(bundle);
        request.executeAsync();
    }

    public static void logoutFacebook(Activity activity) {
        getInstance().logoutFacebookImpl(activity);
    }

    private void logoutFacebookImpl(final Activity activity) {
        if (!_init) {
            return;
        }
        Log.i(TAG, "fb logout");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "fb logout");
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token != null) {
                    token.isExpired();
                }
                // Clears the current login so the next login call starts a fresh flow.
                LoginManager.getInstance().logOut();
            }
        });
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        getInstance().onActivityResultImpl(activity, requestCode, resultCode, intent);
    }

    private void onActivityResultImpl(Activity activity, int requestCode, int resultCode, Intent intent) {
        if (!_init) {
            return;
        }
        // The host activity must call this from its own onActivityResult; otherwise the registered
        // login callback never fires.
        fbCallbackManager.onActivityResult(requestCode, resultCode, intent);
    }

    public static MyApi.EventListener Logger() {
        return getInstance()._logger();
    }

    /**
     * Returns the no-op listener before init and the Facebook-backed one after.
     */
    public MyApi.EventListener _logger() {
        return logger;
    }

    private static MyFacebook instance;
    private CallbackManager fbCallbackManager;
    private static String TAG = "SdkInvoker";

    /**
     * Translates game events into Facebook app events through the AppEventsLogger passed in by
     * initImpl.
     */
    private static class FacebookEventLogger implements MyApi.EventListener {
        AppEventsLogger _logger;
        public FacebookEventLogger(AppEventsLogger logger) {
            _logger = logger;
        }

        @Override
        public void onLevelUp(int level) {
            Bundle parameters = new Bundle();
            parameters.putString("fb_level", "level_" + level);

            // Logs an app event that tracks that a user has achieved a certain level in the app.
            _logger.logEvent("fb_mobile_level_achieved", parameters);

            // Also logs a custom event named after the level. For example, level 5 logs
            // fb_mobile_level_achieved with fb_level "level_5" plus an event named "level_5".
            _logger.logEvent("level_" + level, null);

            Log.i(TAG, "onLevelUp -- " + level);
        }

        @Override
        public void onRegisterComplete(String method) {
            Bundle parameters = new Bundle();
            parameters.putString("fb_registration_method", method);
            _logger.logEvent("fb_mobile_complete_registration", parameters);

            Log.i(TAG, "onRegisterComplete -- " + method);
        }

        @Override
        public void onPurchased(float amount) {
            Bundle params = new Bundle();
            params.putString("fb_currency", "USD");
            params.putString("fb_content_type", "product");
            // The content id comes from the float's string form: an amount of 4.99 gives
            // "gem-4.99" and 5 gives "gem-5.0". The currency is fixed to USD, and the amount is
            // logged as the purchase value.
            params.putString("fb_content_id", "gem-" + amount);
            params.putInt("fb_num_items", 1);

            _logger.logEvent("fb_mobile_purchase", amount, params);

            Log.i(TAG, "onPurchased -- " + amount + "  " + params.toString());
        }

        @Override
        public void onLogin() {
            _logger.logEvent("fb_login");
        }

        @Override
        public void onStartApp() {
            _logger.logEvent("fb_mobile_activate_app");
        }

        @Override
        public void onCreateRole() {
            _logger.logEvent("create_role");
        }
    }

    /**
     * The default listener ignores every event, so Logger() has a listener to return even before
     * init.
     */
    MyApi.EventListener logger = new MyApi.EventListener() {
        @Override
        public void onLevelUp(int level) {}

        @Override
        public void onRegisterComplete( String method){}

        @Override
        public void onPurchased(float amount) {}

        @Override
        public void onLogin() {}

        @Override
        public void onStartApp() {}

        @Override
        public void onCreateRole() {}
    };
}
