/*
 * A registration screen, phone or email by a string resource, that lives in LoginActivity's view
 * stack and is swapped in and out through ViewManager. Three text watchers copy the inputs into
 * the phoneNumber, phoneCode and password fields, update the icons and re-run checkButtonState,
 * which sets the regButtonEnable flag that do_register checks first. Requesting a code validates
 * the address, shows a popup and runs the HTTP call through runInSysThread. On success it sets
 * codeCooling to 60 and posts countdownRunnable through the shared handler. Registering sends the
 * number and code, parses the JSON reply and hands a user map to loginSuccess.
 */
package com.zenravio.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ng4.g4lib.R;
import com.zenravio.sdk.ViewManager;
import com.zenravio.sdk.caui.DataTracking;
import com.zenravio.sdk.caui.Http_CA;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.ui.LoginActivity;
import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.sdk.utils.RegUtil;
import com.zenravio.sdk.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be built with a LoginActivity as its context, because init casts getContext() to it. The
 * view is its own click listener for every click area and for the register button.
 */
public class NpcMobileRegisterView extends FrameLayout implements View.OnClickListener{
    ImageView image_phone,image_code,image_lock,image_pwd;
    View clickArea_back,clickArea_code,clickArea_login,clickArea_nameRegister,clickarea__pwd;
    EditText editText_phone,editText_code,editText_pwd;
    TextView textView_login,textView_getCode;
    Button button_reg;
    /**
     * These mirror the three inputs and are refreshed in each watcher's afterTextChanged. They
     * start empty rather than null, so the length checks in checkButtonState and
     * checkPwdImageState work before any typing.
     */
    String phoneNumber = "",phoneCode = "",password = "";
    /**
     * str_codedown is a format pattern that receives the remaining seconds as a string argument.
     * str_getcode is the idle label restored when the countdown ends.
     */
    String str_getcode,str_codedown;
    /**
     * Seconds left before another code may be requested. Zero means idle, and do_getCode ignores
     * clicks while this is above zero.
     */
    int codeCooling = 0;
    /**
     * Read from the "reg_type" string resource. The value "email" switches to email validation,
     * email tips and a 60-character limit; any other value uses mobile validation.
     */
    String regType = null;
    private LoginActivity loginActivity;
    private ViewManager manager;

    /**
     * Created while the view is constructed, so it is bound to that thread's looper. A countdown
     * posted from the worker thread therefore still runs there.
     */
    Handler handler = new Handler();
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // The counter is decremented before the test. Starting from 60, the first run shows
            // 59. When a run takes it from 1 to 0, the else branch restores the idle label and
            // stops reposting.
            codeCooling --;
            if(codeCooling>0){
                textView_getCode.setText(String.format(str_codedown,""+codeCooling));
                handler.postDelayed(this, 1000);
            }else{
                codeCooling = 0;
                textView_getCode.setText(str_getcode);
            }
        }
    };
    /**
     * Written only by checkButtonState; while it is false, do_register returns without doing
     * anything.
     */
    boolean regButtonEnable = false;
    /**
     * True means the password is masked. It is flipped by the clickarea__pwd click and read by
     * checkPwdImageState to pick the eye icon.
     */
    boolean pwdStateHide = true;
    public NpcMobileRegisterView(Context context) {
        super(context);
        init();
    }

    public NpcMobileRegisterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NpcMobileRegisterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called by every constructor, so each inflation path wires the same views and listeners.
     */
    public void init(){
        loginActivity = (LoginActivity) getContext();
        manager = ViewManager.getInstance(loginActivity);

        LayoutInflater.from(getContext()).inflate(R.layout.npc_sdk_inlude_mobile_register, this);

        clickArea_back = findViewById(R.id.clickarea_m_back);
        clickArea_code = findViewById(R.id.clickarea_m_code);
        clickArea_login = findViewById(R.id.clickarea_m_login);
        clickArea_nameRegister = findViewById(R.id.clickarea_m_ureg);
        clickarea__pwd = findViewById(R.id.clickarea_m_pwd);

        textView_getCode = (TextView) findViewById(R.id.textView_m_getCode);
        textView_login = (TextView) findViewById(R.id.textView_m_login);
        // The builder wraps the resource text without adding spans, so the label shows the plain
        // string.
        String reg_tx = CAConstants.getString(loginActivity, "sdk_reg_login", "string");
        SpannableStringBuilder builder = new SpannableStringBuilder(reg_tx);
        textView_login.setText(builder);
        str_getcode = CAConstants.getString(loginActivity, "sdk_reg_getcode", "string");
        str_codedown = CAConstants.getString(loginActivity, "sdk_reg_codedown", "string");

        regType = CAConstants.getString(loginActivity, "reg_type", "string");
        editText_phone = (EditText) findViewById(R.id.editText_m_phone);
        // Only email mode gets a length filter here; in phone mode the field keeps whatever limits
        // the layout sets.
        if ("email".equals(regType)) {
            editText_phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        }

        editText_code = (EditText) findViewById(R.id.editText_m_code);

        editText_pwd = (EditText) findViewById(R.id.editText_m_pwd);

        // The watchers also update image_phone, image_code and image_lock, which are looked up
        // further down. Nothing may set text on the inputs before those lookups, or a watcher
        // would touch a null view.
        initEditTextListener();

        button_reg = (Button) findViewById(R.id.button_m_reg);
        button_reg.setOnClickListener(this);
        // Starts in the disabled look, matching the initial regButtonEnable of false.
        button_reg.setBackgroundResource(R.drawable.npc_sdk_sdk_bg_btn_enter_disable);
        button_reg.setTextColor(Color.parseColor("#FDFDFD"));

        image_phone = (ImageView) findViewById(R.id.image_m_phone);
        image_code = (ImageView) findViewById(R.id.image_m_code);
        image_lock = (ImageView) findViewById(R.id.image_m_lock);
        image_pwd = (ImageView) findViewById(R.id.imageView_m_pwd);

        clickArea_back.setOnClickListener(this);
        clickArea_code.setOnClickListener(this);
        clickArea_login.setOnClickListener(this);
        clickArea_nameRegister.setOnClickListener(this);
        clickarea__pwd.setOnClickListener(this);
    }

    public void initEditTextListener(){
        editText_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                phoneNumber = editText_phone.getText().toString();
                if(phoneNumber.length()>0){
                    // The colour only hints that the field is filled. do_getCode still checks the
                    // format before sending anything.
                    textView_getCode.setTextColor(Color.parseColor("#FF6633"));
                    image_phone.setImageResource(R.mipmap.phonenumber_2_icon);
                }else{
                    textView_getCode.setTextColor(Color.parseColor("#9D9D9D"));
                    image_phone.setImageResource(R.mipmap.phone_number_icon);
                }
                // Every edit re-runs the enable check, so clearing a field disables registration
                // again straight away.
                checkButtonState();
            }
        });
        editText_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                phoneCode = editText_code.getText().toString();
                if(phoneCode.length()>0){
                    image_code.setImageResource(R.mipmap.verification_1_icon);
                }else{
                    image_code.setImageResource(R.mipmap.verification_2_icon);
                }
                checkButtonState();
            }
        });
        editText_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                password = editText_pwd.getText().toString();
                if(password.length()>0){
                    image_lock.setImageResource(R.mipmap.lock_circle_open_round);
                }else{
                    image_lock.setImageResource(R.mipmap.password_2_icon);
                }
                checkButtonState();
                // The eye icon has filled and empty variants, so it must be refreshed when the
                // password goes between empty and non-empty.
                checkPwdImageState();
            }
        });
    }
    /**
     * The button enables once both the code and the phone/email field are non-empty. Password
     * length is not part of this test, and the format is checked later in do_register.
     */
    public void checkButtonState(){
        if(phoneCode.length()>0&&phoneNumber.length()>0){
            button_reg.setBackgroundResource(R.drawable.npc_sdk_sdk_bg_btn_enter);
            button_reg.setTextColor(Color.parseColor("#FFFFFF"));
            regButtonEnable = true;
        }else{
            button_reg.setBackgroundResource(R.drawable.npc_sdk_sdk_bg_btn_enter_disable);
            button_reg.setTextColor(Color.parseColor("#FDFDFD"));
            regButtonEnable = false;
        }
    }
    /**
     * Picks one of four icons from two flags: whether a password is typed, and whether it is
     * masked.
     */
    public void checkPwdImageState(){
        if(password.length()>0){
            if(pwdStateHide)
                image_pwd.setImageResource(R.mipmap.password_invisable_1_icon);
            else
                image_pwd.setImageResource(R.mipmap.password_visable_icon);
        }else{
            if(pwdStateHide)
                image_pwd.setImageResource(R.mipmap.passwoed_invisable_icon);
            else
                image_pwd.setImageResource(R.mipmap.password_visable_2_icon);
        }
    }
    @Override
    public void onClick(View v) {
        // Views are matched by id. Both the back area and the login area return to the login view.
        if(clickArea_back.getId()==v.getId()){
            manager.showView(loginActivity.getLoginView());
        }else if(clickArea_code.getId()==v.getId()){
            do_getCode(v);

        }else if(clickArea_login.getId()==v.getId()){
            manager.showView(loginActivity.getLoginView());
        }else if(clickArea_nameRegister.getId()==v.getId()){
            manager.showView(loginActivity.getUserNameRegisterView());
        }else if(clickarea__pwd.getId()==v.getId()){
            // Flips the mask flag and changes the input type, then refreshes the icon so it
            // matches the new state.
            if(pwdStateHide){
                pwdStateHide = false;
                editText_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }else{
                pwdStateHide = true;
                editText_pwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            checkPwdImageState();
        }else if(button_reg.getId()==v.getId()){
            LogUtil.info(TAG, "button_reg");
            do_register(v);
        }
    }

    private void do_register(View v) {
        // Ignores clicks unless checkButtonState has enabled the button.
        if(!regButtonEnable) return;
        boolean email = "email".equals(regType);
        String str_phone_notfun = CAConstants.getString(loginActivity, email ? "sdk_tip_mReg_email" : "sdk_tip_mReg_phone", "string");
        // The validator follows regType. A failing address shows the matching tip and stops before
        // any popup or network call.
        if(email ? !RegUtil.pattern_email(phoneNumber) : !RegUtil.pattern_mobile(phoneNumber)){
            ToastUtil.show(getContext(), str_phone_notfun, Toast.LENGTH_SHORT);
            return;
        }

        // The popup shown here is closed by close_popwindow inside the worker, once a response or
        // null arrives.
        loginActivity.show_popwindow(v);
        // The SDK's launch args are read from the manager's stackMap under "args" and fed to
        // Http_CA.initparams. Http_CA.params, read later for tracking, comes from that call.
        String[] args = (String[])( NPCSdkManager.getInstance().stackMap.get("args"));
        Http_CA.initparams(args);
        // The request runs through runInSysThread, and phoneNumber and phoneCode are read when run
        // executes, not when the click happened.
        loginActivity.runInSysThread(new Runnable() {
            @Override
            public void run() {
                String URL_phone_register = CAConstants.getString(loginActivity, "URL_phone_register", "string");
                String res = Http_CA.http_mobileRegister(getContext(), URL_phone_register, phoneNumber, phoneCode);
                LogUtil.info(TAG, "http_mobileRegister:" + res);
                loginActivity.close_popwindow();
                if(res==null){
                    loginActivity.dealErrorNull();
                }else{
                    try {
                        JSONObject jo = new JSONObject(res);
                        // The code is compared as text, so both a numeric 200 and the string "200"
                        // count as success.
                        if ("200".equalsIgnoreCase("" + jo.get("ret"))) {
                            JSONObject jo_msg = jo.getJSONObject("msg");
                            String username = jo_msg.getString("username");
                            // This local password shadows the field and holds the value returned
                            // by the server.
                            String password = jo_msg.getString("password");
                            String authtoken = jo_msg.getString("authtoken");
                            String data = jo_msg.getString("data");
                            Map<String,String> user_ca = new HashMap<String, String>();
                            user_ca.put("username",username);
                            user_ca.put("password",password);
                            user_ca.put("authtoken",authtoken);
                            user_ca.put("data",data);
                            user_ca.put("mobile",phoneNumber);

                            // The static login type is set before loginSuccess so that code
                            // reached from there can read it.
                            Http_CA.LoginType = "mobile";

                            /**加入数据统计*/
                            DataTracking.data_register(loginActivity, Http_CA.params.get("agent"),
                                    Http_CA.params.get("channel"), Http_CA.params.get("deviceid"), username);

                            loginActivity.loginSuccess(user_ca);
                        } else {
                            // If a failed reply has no "msg", getString throws and the catch below
                            // falls back to dealErrorNull.
                            String str_error = "" + jo.getString("msg");
                            loginActivity.toastError(str_error);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loginActivity.dealErrorNull();
                    }
                }
            }
        });
    }

    private void do_getCode(View v) {
        Log.i(TAG, "click area clickArea_code");
        // Clicks are ignored while a countdown is running, so a new code can be requested at most
        // once per cooldown.
        if(codeCooling>0){
            return;
        }
        String str_phone_notfun = null;
        boolean flag = false;
        if ("email".equals(regType)) {
            str_phone_notfun = CAConstants.getString(loginActivity, "sdk_tip_mReg_email", "string");
            flag = RegUtil.pattern_email(phoneNumber);
        } else {
            str_phone_notfun = CAConstants.getString(loginActivity, "sdk_tip_mReg_phone", "string");
            flag = RegUtil.pattern_mobile(phoneNumber);
        }
        if (flag) {
            http_requestCode(v, phoneNumber);
        } else {
            ToastUtil.show(getContext(), str_phone_notfun, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The parameter shadows the field and is final so the worker runnable can capture the value as
     * it was at click time.
     */
    private void http_requestCode(View v, final String phoneNumber) {
        loginActivity.show_popwindow(v);
        String[] args = (String[])( NPCSdkManager.getInstance().stackMap.get("args"));
        Http_CA.initparams(args);
        loginActivity.runInSysThread(new Runnable() {
            @Override
            public void run() {
                String URL_getPhoneCode_register = CAConstants.getString(loginActivity, "URL_getPhoneCode_register", "string");
                Map<String,String> map = Http_CA.http_getPhoneCode(getContext(), URL_getPhoneCode_register, phoneNumber);
                boolean flag = false;
                if (map != null) {
                    String code = map.get("code");
                    String msg = map.get("msg");
                    // dealCodeError decides whether the reply counts as success. Only then does
                    // the cooldown start.
                    flag = loginActivity.dealCodeError(code, msg);
                    if(flag){
                        codeCooling = 60;//设置验证码等待时间
                        // Posting through the handler runs the countdown on the handler's thread.
                        // Its first run right away turns 60 into 59 and shows it.
                        handler.post(countdownRunnable);
                    }
                }else{
                    loginActivity.dealErrorNull();
                }
                // The popup is closed whether the map was null or not, after the cooldown has been
                // started.
                loginActivity.close_popwindow();
                if(flag)
                    LogUtil.debug(TAG,"获取验证码成功");
            }
        });
    }

    /**
     * Widens the touch area of a view by expandTouchWidth on every side and installs it as the
     * parent's TouchDelegate.
     */
    public static void setTouchDelegate(final View view, final int expandTouchWidth) {
        final View parentView = (View) view.getParent();
        // Deferred with post so layout has run and getHitRect returns real bounds. For example, a
        // 40×40 view with expandTouchWidth 10 becomes a 60×60 target.
        parentView.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                Log.i(TAG, " before:" + bounds.width() + " " + bounds.height());
                bounds.top -= expandTouchWidth;
                bounds.bottom += expandTouchWidth;
                bounds.left -= expandTouchWidth;
                bounds.right += expandTouchWidth;
                TouchDelegate touchDelegate = new TouchDelegate(bounds, view);
                if (View.class.isInstance(view.getParent())) {
                    ((View) view.getParent()).setTouchDelegate(touchDelegate);
                }
                Log.i(TAG, "after:" + bounds.width() + " " + bounds.height());
            }
        });
    }

    /**
     * Shared log tag for this view's LogUtil and Log calls.
     */
    public static final String TAG = "SdkInvoker";
}
