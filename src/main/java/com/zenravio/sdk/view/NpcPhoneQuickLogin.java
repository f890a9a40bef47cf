/*
 * Shows a one-tap login screen for credentials LoginActivity already holds in verifyRcode. Entries
 * 0 and 1 are the username and password sent to the server, and entry 2 is the phone number shown
 * on screen. When the view becomes visible it fills in the formatted number. The enter button
 * posts message 2014 through MessageManager on LoginActivity's worker thread, and the callback
 * sends success to loginSuccessSocket and failures to dealError. The back and change-phone
 * controls switch screens through ViewManager, and the view must live in a LoginActivity, since
 * init casts its context to one.
 */
package com.zenravio.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ng4.g4lib.R;
import com.zenravio.sdk.ViewManager;
import com.zenravio.sdk.caui.Http_CA;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.ui.LoginActivity;
import com.zenravio.sdk.utils.LogUtil;

import platform.network.MessageCallback;
import platform.network.MessageManager;

public class NpcPhoneQuickLogin extends FrameLayout implements View.OnClickListener{

    public static final String TAG = "SdkInvoker";


    private LoginActivity loginActivity;

    private ImageView imageView_back;
    private Button button_enter ;
    private TextView textView_changePhone;

    private TextView textView_phoneNum;
    /**
     * Phone number read from verifyRcode[2] each time the view is shown; it is also passed along
     * with the credentials after a successful login.
     */
    String phoneNum = "";
    /**
     * Placeholder shown until an 11-character number arrives; after that it keeps the last
     * formatted value, even if a later number has another length.
     */
    String phoneNumMask= "+86 XXX XXXX XXXX";

    private ViewManager manager;

    public NpcPhoneQuickLogin(Context context) {
        super(context);
        init();
    }

    public NpcPhoneQuickLogin(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NpcPhoneQuickLogin(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        loginActivity = (LoginActivity)getContext();
        manager = ViewManager.getInstance(loginActivity);
        LayoutInflater mInflater = LayoutInflater.from(loginActivity);
        //把xml文件转换为View对象
        mInflater.inflate(R.layout.npc_sdk_include_phone_quick_login, this);
        imageView_back = (ImageView)findViewById(R.id.imageView_phoneq_back);
        button_enter = (Button)findViewById(R.id.button_phoneqlogin_enter);
        textView_changePhone = (TextView)findViewById(R.id.textView_phoneq_change);
        textView_phoneNum = (TextView)findViewById(R.id.textView_phoneq_num);

        imageView_back.setOnClickListener(this);
        button_enter.setOnClickListener(this);
        textView_changePhone.setOnClickListener(this);
    }

    /**
     * Overridden so the number is refreshed every time the screen is shown, not only once at
     * construction.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE){
            String[] temp = loginActivity.verifyRcode;
            // The phone number needs at least three entries; with fewer, the label keeps whatever
            // it showed before.
            if (temp.length >= 3){
                phoneNum = temp[2];
                // An 11-character number such as "12345678901" is split 3-4-4 into "+86 123 4567
                // 8901"; other lengths leave the mask unchanged.
                if (phoneNum.length() == 11){
                    phoneNumMask = "+86 "+ phoneNum.substring(0,3)
                            + " " + phoneNum.substring(3,7)
                            + " " + phoneNum.substring(7);
                }
                textView_phoneNum.setText(phoneNumMask);
            }

        }
    }

    @Override
    public void onClick(View v) {
        if (imageView_back.getId() == v.getId()) {
            // Screens are switched through the shared ViewManager, using views that LoginActivity
            // supplies.
            manager.showView(loginActivity.getQuickLoginView());
        } else if (button_enter.getId() == v.getId()) {
            do_login(v);
        } else if (textView_changePhone.getId() == v.getId()) {
            manager.showView(loginActivity.getPhoneCodeLoginView());
        }
    }

    public void do_login(View v) {
        LogUtil.info(TAG, "do_login");
        // Refreshes Http_CA.params from the args array stored in NPCSdkManager's stackMap; the
        // request below reads appid, agent and channel from it.
        Http_CA.initparams(
                (String[]) NPCSdkManager.getInstance().stackMap.get("args"));

        String[] temp = loginActivity.verifyRcode;
        // Without both credentials nothing is sent and no progress popup opens.
        if (temp.length < 2){
            return;
        }
        final String username = temp[0];
        final String password = temp[1];

        // The progress popup opened here is closed at the start of the callback, before the status
        // is checked, on both success and failure.
        loginActivity.show_popwindow(v);
        loginActivity.runInSysThread(new Runnable() {
            @Override
            public void run() {

                // The server expects parameters in this order: appid, agent, channel, username,
                // password.
                final String[] params = new String[] { Http_CA.params.get("appid"),
                        Http_CA.params.get("agent"), Http_CA.params.get("channel"),
                        username, password };

                MessageManager.getInstance().waitMessage(2014,
                        params, new MessageCallback() {

                            @Override
                            public void operate(int type, int status, Object obj) {
                                loginActivity.close_popwindow();

                                // On status 200 the response object is cast to String and passed
                                // to loginSuccessSocket, together with the credentials, an
                                // "isVerifyLogin" marker and the phone number.
                                if (status == 200) {

                                    LogUtil.debug(TAG, "登录成功");

                                    loginActivity.loginSuccessSocket(
                                            new Object[]{ false, username, password,
                                                    "isVerifyLogin", phoneNum },
                                            (String) obj);

                                } else {

                                    // Status -20 also restarts the MessageManager socket before
                                    // the error goes to dealError.
                                    if (status == -20) {
                                        MessageManager.getInstance().restatSocket();
                                    }

                                    loginActivity.dealError(type, status, (String) obj);

                                }
                            }

                        });
            }
        });
    }

}
