/*
 * Builds a login-choice screen hosted by a LoginActivity, offering Facebook, guest,
 * existing-account and phone routes plus back and close controls. init inflates the layout, hides
 * some choices according to the activity's config state, and routes every control's click to
 * onClick, which dispatches by view id. The guest route sends message 2010 from the activity's
 * system thread and hands the reply to the activity's success or error handlers. The account,
 * phone and back routes push or pop views on the shared ViewManager stack. Facebook results arrive
 * through the activity's callbackManager and are forwarded to OnFBLogin.
 */
package com.zenravio.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.ng4.g4lib.R;
import com.zenravio.sdk.ViewManager;
import com.zenravio.sdk.caui.Http_CA;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.ui.LoginActivity;
import com.zenravio.sdk.utils.ToastUtil;

import java.util.Map;

import org.json.JSONObject;

import platform.network.GlobalConfig;
import platform.network.MessageCallback;
import platform.network.MessageManager;

/**
 * Each constructor calls init, which casts the context to LoginActivity, so this view can only be
 * created inside that activity.
 */
public class QuickLoginView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = "SdkInvoker";
    LoginButton loginButton;
    ImageView wx_login;
    ImageView guest_login;
    ImageView preUser_login;
    ImageView phone_login;

    private ViewManager manager;

    private LoginActivity loginActivity;
    ImageView imageView_back, imageView_close;

    public QuickLoginView(Context context) {
        super(context);
        init();
    }

    public QuickLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QuickLoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    boolean hadLayout = false;
    public void init() {

        // The cast must come first because the manager, the config checks and the Facebook
        // callback all go through loginActivity.
        loginActivity = (LoginActivity) getContext();
        manager = ViewManager.getInstance(loginActivity);
        LayoutInflater.from(getContext()).inflate(R.layout.npc_login_page_v3, this);
        wx_login = (ImageView) findViewById(R.id.image_quick_wx_v3);
        guest_login = (ImageView) findViewById(R.id.image_quick_jle_v3);
        preUser_login = (ImageView) findViewById(R.id.image_quick_qq_v3);
        phone_login = (ImageView) findViewById(R.id.image_quick_phone3);
        // When config state 1 is false, the parent container of the icon is hidden rather than the
        // icon alone, so the whole cell leaves the layout.
        if (! loginActivity.getConfigState(1)) {
            ((View) wx_login.getParent()).setVisibility(View.GONE);
        }
        loginActivity.getConfigState(3);
        if (!loginActivity.passportHasGuest()) {
            loginActivity.getConfigState(4);
        }
        if (!loginActivity.getConfigState(5)) {
            ((View) preUser_login.getParent()).setVisibility(View.GONE); // the button's frame, with its word
        }


        imageView_back = (ImageView) findViewById(R.id.image_vlogin_back_v3);
        imageView_close = (ImageView) findViewById(R.id.image_vlogin_close_v3);
        imageView_close.setOnClickListener(this);
        imageView_back.setOnClickListener(this);
        wx_login.setOnClickListener(this);
        guest_login.setOnClickListener(this);
        preUser_login.setOnClickListener(this);
        phone_login.setOnClickListener(this);

        //init facebook sdk
        loginButton = (LoginButton) findViewById(R.id.fb_login_button);
        // Only the email read permission is requested at Facebook login.
        loginButton.setReadPermissions("email");
        // The callback is registered on the activity's callbackManager, so the Facebook SDK
        // delivers results here only when the activity forwards its activity results to that
        // manager.
        loginButton.registerCallback(loginActivity.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i(TAG, "登录成功： uid：" + loginResult.getAccessToken().getUserId());
                AccessToken accessToken = loginResult.getAccessToken();
                String uid = accessToken.getUserId();
                String token = accessToken.getToken();

                // The user id is passed in both the first and the third slot here, while
                // getFacebookInfo puts the profile name in the third slot.
                loginActivity.OnFBLogin(uid, token, loginResult.getAccessToken().getUserId());
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "登录取消");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.i(TAG, "登录错误");
                exception.printStackTrace();
            }
        });

    }

    /**
     * Issues an asynchronous Graph "me" request for the token. When a profile object comes back,
     * OnFBLogin gets the id, the token and the name. A null object ends the call with no login.
     */
    public void getFacebookInfo(final AccessToken accessToken) {
        accessToken.getUserId();
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {

                        if (null != object) {
                            String uid = null;
                            // optString yields an empty string rather than null when the profile
                            // has no name field.
                            uid = object.optString("name");
                            String uid2 = accessToken.getUserId();
                            String token = accessToken.getToken();
                            loginActivity.OnFBLogin(uid2, token, uid);

                        }

                    }
                });
        request.executeAsync();
    }

    @Override
    public void setVisibility(int visibility) {

        super.setVisibility(visibility);
    }

    long clickTime = 0;

    /**
     * Debounces clicks over a 1500 ms window. The first call always passes and records the time. A
     * rejected call does not move the stamp, so the window counts from the last accepted click.
     * Example: clicks at 0, 1000 and 1600 ms return true, false and true, since 1600 − 0 ≥ 1500.
     */
    public boolean checkClickTime() {
        if (clickTime == 0) {
            clickTime = System.currentTimeMillis();
            return true;
        } else {
            long currentMills = System.currentTimeMillis();
            if (currentMills-clickTime < 1500) {
                Log.i(TAG,"false");
                return false;
            }
            clickTime = currentMills;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the wx route goes through the debounce, so the other buttons react to every click.
        if (v.getId() == wx_login.getId()) {
            if(checkClickTime())
             do_wx_login(v);
        } else if (v.getId() == preUser_login.getId()) {
            loginActivity.setDataTrackingPoint("preuser");
            do_gameAccLogin(v);
        } else if (v.getId() == guest_login.getId()) {
            loginActivity.setDataTrackingPoint("guest");
            do_guestLogin(v);
        } else if (v.getId() == imageView_close.getId()) {
            // The view stack is cleared before the activity finishes, so no stacked views outlive
            // it.
            manager.clear();
            loginActivity.finish();
        } else if (v.getId() == imageView_back.getId()) {

            // With more than one passport entry, the "sort" entry picks a fast-login account. If
            // one exists, the passport login view is shown; otherwise, or when the map has one
            // entry or none, the previous view is popped.
            Map<String, String[]> sdkInfo = loginActivity.getPassportAccount();
            if (sdkInfo.size() > 1)  {
                String []sort = sdkInfo.get("sort");
                Object  fastAccount = loginActivity.getFastLoginAccount(sort, sdkInfo);
                if (fastAccount == null) {

                    manager.popView();
                } else {
                    NpcPassportLoginView passportLoginView =loginActivity. getPassportLoginView();
                    manager.showView(passportLoginView);
                }

            } else {
                manager.popView();
            }

        } else if (v.getId() == phone_login.getId()) {
            phone_Login(v);

        }
    }

    /**
     * Shows a progress popup anchored on the clicked view, then builds and sends the guest request
     * on the activity's system thread.
     */
    public void do_guestLogin(View v) {
        Log.i(TAG,"do_guestLogin");
        loginActivity.show_popwindow(v);
        loginActivity.runInSysThread(new Runnable() {
            @Override
            public void run() {
                // Http_CA.params is rebuilt from the stored launch args on every attempt, so the
                // request uses the current values.
                String[] args = (String[]) NPCSdkManager.getInstance().stackMap.get("args");
                Http_CA.initparams(args);

                String agent = Http_CA.params.get("appid");
                String channel = Http_CA.params.get("agent");
                String appid = Http_CA.params.get("channel");
                // deviceid is final because the reply callback reuses it as the guest identity
                // passed to loginSuccessSocket.
                final String deviceid = NPCSdkManager.getInstance().getDeviceid(loginActivity);
                Object[] createAccountParamsObject = new Object[]{agent,channel,appid,deviceid};
                MessageManager.getInstance().waitMessage(2010, createAccountParamsObject, new MessageCallback() {
                    @Override
                    public void operate(int clientType, final int code, Object obj) {
                        // The popup is closed first, whatever the reply code.
                        loginActivity.close_popwindow();
                        String message = null;
                        // Code 200 marks the entry point and reports a guest success with the
                        // device id. Code -20 restarts the socket and prepares a timeout toast.
                        // Any other code goes to dealError, and no toast is shown.
                        if(code == 200){
                            GlobalConfig.SDK_ENTRY = "quicklogin_guest";
                            loginActivity.loginSuccessSocket(new Object[]{true, deviceid,null,"isGuest" }, (String) obj);

                        }else if (code == -20) {
                            MessageManager.getInstance().restatSocket();
                            message = "请求超时，请稍后再试";
                        }else{
                            loginActivity.dealError(clientType, code, (String) obj);
                        }

                        if(message!=null) {
                            final String message1 = message;
                            // The toast is posted through runInThread because this callback may
                            // run off the UI thread.
                            loginActivity.runInThread(new Runnable() {
                                public void run() {
                                    ToastUtil.show(loginActivity, "" + message1, Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    }
                });

            }
        });
    }


    private void do_qq_login(View v) {
    }

    private void do_wb_login(View v) {
    }

    private void do_wx_login(View v) {
    }

    /**
     * Pushes the activity's account login view onto the view stack.
     */
    private void do_gameAccLogin(View v) {
        Log.i(TAG,"do_gameAccLogin");
        manager.showView(loginActivity.getLoginView());
    }

    /**
     * Pushes the activity's phone entry view onto the view stack.
     */
    private void phone_Login( View v) {
        Log.i(TAG,"phone_Login");
        PhoneView view = loginActivity.getPhoneView();
        manager.showView(view);
    }


}
