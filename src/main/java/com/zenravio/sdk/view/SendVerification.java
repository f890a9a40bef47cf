/*
 * Handles code entry for a phone number set through setNowPhone, with a 60-second resend countdown
 * and back and close controls. When the code input reports completion, do_phoneLogin sends message
 * 4001 with the app parameters, phone and code. A reply whose JSON code is 200 leads to
 * do_phoneLogin_step2, which sends message 2012 with the returned attach value and passes the
 * extra username and password to loginSuccessSocket. Resend sends message 4000 and restarts the
 * countdown. A Handler drives the countdown, started when the view becomes visible and stopped
 * when it is hidden or detached.
 */
package com.zenravio.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ng4.g4lib.R;
import com.zenravio.sdk.ViewManager;
import com.zenravio.sdk.caui.Http_CA;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.ui.LoginActivity;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.RegUtil;
import com.zenravio.sdk.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import platform.network.MessageCallback;
import platform.network.MessageManager;

public class SendVerification extends FrameLayout implements View.OnClickListener {


    /**
     * Seconds left before resend is allowed. It is reset to INIT_DOWNCOUNT on show and on resend,
     * and lowered by one on each tick.
     */
    int downcount = 60;

    /**
     * Filled when the code input completes, and read by both login steps.
     */
    String verifyCode = "";
    String nowPhone = "";

    public static final int INIT_DOWNCOUNT = 60;

    VerificationCodeInput verificationCodeInput;
    private TextView txtView_resend;

    ImageView imageView_back;
    ImageView imageView_close;

    private ViewManager manager;

    private LoginActivity loginActivity;
    private TextView textView_nowPhone;

    public SendVerification(Context context) {
        super(context);
        init();
    }

    public SendVerification(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SendVerification(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflation must come before every findViewById. The context must be a LoginActivity for the
     * cast below.
     */
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.npc_sdk_include_send_verfication_login, this);
        loginActivity = (LoginActivity) getContext();
        manager = ViewManager.getInstance(loginActivity);

        verificationCodeInput = (VerificationCodeInput) findViewById(R.id.verificationCodeInput);

        txtView_resend = (TextView) findViewById(R.id.text_sendveri_resend);
        txtView_resend.setOnClickListener(this);

        imageView_back = (ImageView) findViewById(R.id.image_sendveri_back);
        imageView_close = (ImageView) findViewById(R.id.image_sendveri_close);
        textView_nowPhone = (TextView) findViewById(R.id.text_sendveri_phone);
        imageView_back.setOnClickListener(this);
        imageView_close.setOnClickListener(this);


        // Login starts on its own as soon as the input reports a full code; there is no submit
        // button.
        verificationCodeInput.setOnCompleteListener(new VerificationCodeInput.Listener() {
            @Override
            public void onComplete(String content) {
                verifyCode = content;
                LogUtil.info(LoginActivity.TAG, "verifyCode entered");
                do_phoneLogin();
            }
        });

        // Resend stays disabled until the countdown reaches zero.
        txtView_resend.setClickable(false);
    }

    /**
     * Sets the number used by resend and both login requests, and shows it on screen.
     */
    public void setNowPhone(String nowPhone) {
        this.nowPhone = nowPhone;
        textView_nowPhone.setText("" + nowPhone);
    }

    /**
     * Becoming visible resets the code input, restarts the counter at 60 with a grey label, and
     * schedules the first tick one second later. Any other visibility removes pending ticks.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            restCodeInput();
            downcount = INIT_DOWNCOUNT;
            txtView_resend.setText(downcount + "S后重新发送");
            txtView_resend.setTextColor(Color.parseColor("#BBBBBB"));

            LogUtil.info(LoginActivity.TAG, "sendverication visibility:" + visibility);

            handler.postDelayed(runnable, 1000);
        } else {

            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Pending ticks are removed on detach, so the runnable stops updating a view that has left the
     * window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtil.info(LoginActivity.TAG, "onDetachedFromWindow: sendverification");
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == txtView_resend.getId()) {
            LogUtil.info(LoginActivity.TAG, "textView resend");
            resendVerifyCode(v);
        } else if (v.getId() == imageView_back.getId()) {
            manager.popView();
        } else if (v.getId() == imageView_close.getId()) {
            manager.clear();
            loginActivity.finish();
        }
    }


    /**
     * The Handler binds to the thread that builds the view, so ticks run there and may touch the
     * label directly.
     */
    Handler handler = new Handler();
    /**
     * Each tick disables resend, lowers the counter and updates the label. At zero it shows the
     * resend text, enables the link, switches to the focus colour and stops; otherwise it reposts
     * itself. Example: from 60, the first tick shows 59, and the sixtieth tick, about 60 s later,
     * reaches 0.
     */
    Runnable runnable = new Runnable() {

        public void run() {
            txtView_resend.setClickable(false);
            downcount--;
            txtView_resend.setText(downcount + "S后重新发送");
            Log.i(LoginActivity.TAG, downcount + "");
            if (downcount == 0) {
                txtView_resend.setText("重新发送验证码");
                txtView_resend.setClickable(true);
                txtView_resend.setTextColor(getResources().getColor(R.color.focus));
                handler.removeCallbacks(runnable);
                return;
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * The countdown restarts before the number check, so the link counts down again even when the
     * number is rejected and no request is sent.
     */
    public void resendVerifyCode(View v) {
        downcount = INIT_DOWNCOUNT;
        txtView_resend.setText(downcount + "S后重新发送");
        txtView_resend.setTextColor(Color.parseColor("#BBBBBB"));
        handler.postDelayed(runnable, 1000);
        String mPhone = nowPhone;
        // An invalid number gets the "sdk_tip_mReg_phone" string resource as a toast, and the
        // method returns before any popup or request.
        if (!RegUtil.pattern_mobile(mPhone)) {
            String msg = CAConstants.getString(loginActivity, "sdk_tip_mReg_phone", "string");
            ToastUtil.show(getContext(), msg, Toast.LENGTH_SHORT);

            return;
        }

        loginActivity.show_popwindow(v);

        String[] args = (String[]) NPCSdkManager.getInstance().stackMap.get("args");
        Http_CA.initparams(args);

        // Positional parameters for message 4000: appid, agent, channel, model, the phone, then
        // the constant 2012.
        final Object[] params = new Object[]{Http_CA.params.get("appid"), Http_CA.params.get("agent"),
                Http_CA.params.get("channel"), Http_CA.params.get("model"), mPhone,
                2012};
        MessageManager.getInstance()
                .waitMessage(4000, params, new MessageCallback() {
                    @Override
                    public void operate(int type, final int code, Object obj) {
                        loginActivity.close_popwindow();
                        // On 200, the reply's msg is toasted whatever its inner code. A reply that
                        // fails to parse is only printed.
                        if (code == 200) {
                            try {

                                JSONObject jsonObject = new JSONObject((String) obj);
                                String code1 = jsonObject.getString("code");
                                final String info = jsonObject.getString("msg");
                                loginActivity.runInThread(new Runnable() {
                                    public void run() {
                                        ToastUtil.show(loginActivity, "" + info, Toast.LENGTH_SHORT);
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        } else {
                            // A -20 timeout restarts the socket before the error goes to
                            // dealError.
                            if (code == -20) {
                                MessageManager.getInstance().restatSocket();
                            }
                            loginActivity.dealError(type, code, (String) obj);
                        }
                    }
                });


    }

    /**
     * 登录
     */
    private void do_phoneLogin() {

        // The popup anchors on this view because the login starts from the input listener, not a
        // clicked view.
        loginActivity.show_popwindow(this);
        String[] args = (String[]) NPCSdkManager.getInstance().stackMap.get("args");
        Http_CA.initparams(args);
        String code = "";
        Object[] createAccountParamsObject = null;


        createAccountParamsObject =
                new Object[]{Http_CA.params.get("appid"), Http_CA.params.get("agent"),
                        Http_CA.params.get("channel"), Http_CA.params.get("model"),
                        nowPhone, verifyCode,
                        code, "codeLogin"};
        MessageManager.getInstance()
                .waitMessage(4001, createAccountParamsObject, new MessageCallback() {
                    @Override
                    public void operate(int clientType, final int code, Object obj) {
                        loginActivity.close_popwindow();
                        String message = null;
                        // The outer code must be 200 and the JSON code must also be 200 to reach
                        // step two. An inner failure keeps the reply's msg. Any outer failure
                        // resets the code input for re-entry.
                        if (code == 200) {
                            try {
                                String result = (String) obj;
                                JSONObject jsonObject = new JSONObject(result);
                                final int resultCode = jsonObject.getInt("code");
                                final String attach = jsonObject.getString("attach");


                                if (resultCode != 200) {
                                    LogUtil.info(LoginActivity.TAG, "" + message);
                                    message = jsonObject.getString("msg");
                                } else {

                                    do_phoneLogin_step2(nowPhone, verifyCode, attach);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            restCodeInput();
                        }
                        // After that, -20 restarts the socket and sets a timeout text. For any
                        // other code, the reply is parsed again and its msg, when present, becomes
                        // the toast text, replacing what was set above.
                        if (code == -20) {
                            MessageManager.getInstance(null).restatSocket();
                            message = "请求超时， 请稍后再试";
                        } else {
                            try {
                                String result = (String) obj;
                                final JSONObject jsonObject = new JSONObject(result);
                                LogUtil.info(LoginActivity.TAG, "" + message);
                                message = jsonObject.getString("msg");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (message != null) {
                            final String message1 = message;
                            // The toast goes through runInThread because the reply callback may be
                            // off the UI thread.
                            loginActivity.runInThread(new Runnable() {
                                public void run() {
                                    ToastUtil.show(loginActivity, "" + message1, Toast.LENGTH_SHORT);
                                }
                            });
                        }

                    }
                });


    }

    /**
     * 登录
     */
    private void do_phoneLogin_step2(final String mobile, String verficode, String attach) {
        // Second login step: sends message 2012 with appid, agent, channel, mobile, the code and
        // the attach value returned by message 4001.
        loginActivity.show_popwindow(this);
        String[] args = (String[]) NPCSdkManager.getInstance().stackMap.get("args");
        Http_CA.initparams(args);
        Object[] createAccountParamsObject = null;


        createAccountParamsObject = new Object[]{Http_CA.params.get("appid"), Http_CA.params.get("agent"),
                Http_CA.params.get("channel"), mobile, verficode,
                attach};
        MessageManager.getInstance()
                .waitMessage(2012, createAccountParamsObject, new MessageCallback() {
                    @Override
                    public void operate(int clientType, final int code, Object obj) {
                        loginActivity.close_popwindow();
                        String message = null;
                        // On 200, the extra object's username and password, with the mobile, are
                        // reported as a verify-code login. A parse failure turns the exception
                        // message into the toast text. A non-200 code resets the code input.
                        if (code == 200) {
                            try {
                                String result = (String) obj;
                                JSONObject jsonObject = new JSONObject(result);
                                JSONObject data = jsonObject.getJSONObject("extra");
                                String username = data.getString("username");
                                String password = data.getString("password");
                                loginActivity.loginSuccessSocket(new Object[]{false, username, password, "isVerifyLogin", mobile}, (String) obj);

                            } catch (Exception e) {
                                message = e.getMessage();
                                e.printStackTrace();
                            }
                        } else {
                            restCodeInput();
                        }
                        // -20 only sets a timeout text. Every other code, 200 included, is passed
                        // with the reply to dealError.
                        if (code == -20) {
                            message = "请求超时，请稍后再试";
                        } else {
                            String result = (String) obj;
                            loginActivity.dealError(clientType, code, result);
                        }
                        if (message != null) {
                            final String msg = message;
                            // Unlike the other callbacks, this toast is shown directly rather than
                            // through runInThread.
                            ToastUtil.show(loginActivity, msg, Toast.LENGTH_SHORT);
                        }

                    }
                });
    }

    /**
     * Posts the input's key-delete handling through runInThread, so network callbacks and
     * setVisibility can call it from any thread.
     */
    public void restCodeInput() {
        loginActivity.runInThread(new Runnable() {
            public void run() {
                verificationCodeInput.onKeyDelete();
            }
        });
    }

}
