/*
 * Collects a real name and an ID card number, checks the number locally with IDCardValidate, and
 * submits both to the server as message 2022 for the logged-in user. Text watchers copy the
 * trimmed input into realName and idcard and restyle the submit button, and submission is ignored
 * until both fields are non-empty. initData must run before a submit, because it supplies appid,
 * agent, channel and pid and reads the username from NPCSdkManager's logged-in user. Success
 * finishes RealNameAuthActivity and saves the verified state.
 */
package com.zenravio.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ng4.g4lib.R;
import com.zenravio.sdk.floatset.IDCardValidate;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.ui.RealNameAuthActivity;

import platform.network.MessageCallback;
import platform.network.MessageManager;

public class NpcRealNameAuthView extends FrameLayout implements View.OnClickListener{

    public static final String TAG = "SdkInvoker";

    private Button button_bind_submit;
    private EditText editText_realname;
    private EditText editText_idcard;
    ImageView imageView_back ;
    ImageView imageView_close;

    private RealNameAuthActivity realNameAuthActivity;
    /**
     * Trimmed copies of the two fields, kept current by the watchers; starting empty keeps
     * submission off until both fields have text.
     */
    private String realName = "";
    private String idcard = "";

    private String appid, agent, channel, username, pid;
    private MessageManager messageManager;

    /**
     * Gate checked by do_realNameAuth; the button stays clickable, and only its look changes with
     * this flag.
     */
    boolean enterButtonEnable = false;

    public NpcRealNameAuthView(Context context) {
        super(context);
        init();
    }

    public NpcRealNameAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public  NpcRealNameAuthView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        // The view must sit inside a RealNameAuthActivity, because this cast throws for any other
        // context.
        realNameAuthActivity = (RealNameAuthActivity) getContext();
        LayoutInflater mInflater = LayoutInflater.from(realNameAuthActivity);
        //把xml文件转换为View对象
        mInflater.inflate(R.layout.npc_sdk_include_realname_auth, this);

        button_bind_submit = (Button)findViewById(R.id.button_realname_submit);
        editText_realname = (EditText)findViewById(R.id.editText_realname_name);
        editText_idcard = (EditText)findViewById(R.id.editText_realname_idcard);
        button_bind_submit.setOnClickListener(this);

        imageView_back=(ImageView)findViewById(R.id.image_realname_back);
        imageView_close=(ImageView)findViewById(R.id.image_realname_close);
        imageView_close.setOnClickListener(this);
        imageView_back.setOnClickListener(this);

        messageManager = MessageManager.getInstance();
        initEditTextListener();
        // Runs once so the button starts with the disabled look before any text is typed.
        checkButtonState();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == button_bind_submit.getId()){
            do_realNameAuth(v);
        }
        // Back and close both finish the activity without submitting anything.
        if(v.getId()==imageView_back.getId() ||
                v.getId()==imageView_close.getId()){
            realNameAuthActivity.finish();
        }
    }

    public void initEditTextListener(){
        editText_realname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field itself rather than s, and trimming makes input of only spaces
                // count as empty.
                realName = editText_realname.getText().toString().trim();
                checkButtonState();
            }
        });
        editText_idcard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                idcard = editText_idcard.getText().toString().trim();
                checkButtonState();
            }
        });
    }

    /**
     * Both fields non-empty gives the enabled selector with white text; otherwise the button gets
     * the disabled selector with text color #FDFDFD.
     */
    public void checkButtonState(){
        if(idcard.length()>0 && realName.length()>0){
            button_bind_submit.setBackgroundResource(R.drawable.npc_sdk_btn_selector_v2);
            button_bind_submit.setTextColor(Color.parseColor("#FFFFFF"));
            enterButtonEnable = true;
        }else{
            button_bind_submit.setBackgroundResource(R.drawable.npc_sdk_btn_selector_v2_disable);
            button_bind_submit.setTextColor(Color.parseColor("#FDFDFD"));
            enterButtonEnable = false;
        }
    }

    /**
     * Expects at least four String entries in the order appid, agent, channel, pid; a shorter
     * array throws ArrayIndexOutOfBoundsException and a non-String entry throws
     * ClassCastException. The username is taken from user[1] at the time of this call.
     */
    public void initData(Object[] _data){
        appid = (String) _data[0];
        agent = (String) _data[1];
        channel = (String) _data[2];
        pid = (String) _data[3];
        username = (String)NPCSdkManager.getInstance().loginedUserData.user[1];
    }
    public void do_realNameAuth(View v) {
        if(!enterButtonEnable) return;
        // A result equal to the input, ignoring case, counts as valid; any other result is shown
        // as a toast and stops the submission.
        String validateStr = IDCardValidate.validate_effective(idcard);

        if (!idcard.equalsIgnoreCase(validateStr)) {
            realNameAuthActivity.showToast(""+validateStr);
            return;

        }

        Object[] user = NPCSdkManager.getInstance().loginedUserData.user;
        // user[3] is concatenated to "", so a null becomes "null" instead of throwing; a null
        // user[1] or a user[3] of "isGuest" takes the success path with no request.
        if(user[1] == null || "isGuest".equalsIgnoreCase(""+user[3])){// 如果当前用户为空或是游客则直接通过
            realNameAuthActivity.showToast("实名认证成功");
            realNameAuthActivity.finish();
            realNameAuthActivity.saveRealNameVerifyState();
            return;
        }
        // The popup is closed first thing in the callback, whatever the status.
        realNameAuthActivity.show_popwindow(v);

        /**
         * 提交实名认证请求
         */
        Object[] message = new Object[] {
                appid, agent, channel, username, pid, idcard, realName
        };
        // Fields are sent in the order appid, agent, channel, username, pid, idcard, realName.
        // Status 200 finishes the activity and saves the verified state, -20 shows a
        // network-timeout toast and 504 a failure toast; any other status only closes the popup.
        messageManager.waitMessage(2022, message,
                new MessageCallback() {

                    @Override
                    public void operate(int arg0, int arg1, Object arg2) {
                        realNameAuthActivity.close_popwindow();
                        if (arg1 == 200) {

                            realNameAuthActivity.showToast("实名认证成功");
                            realNameAuthActivity.finish();
                            realNameAuthActivity.saveRealNameVerifyState();

                        } else if (arg1 == -20) {
                            realNameAuthActivity.showToast("网络超时，请稍后再试");
                        } else if (arg1 == 504) {
                            try {
                                realNameAuthActivity.showToast("认证失败");
                            } catch (Exception e) {
                                e.printStackTrace();
                                realNameAuthActivity.dealError(arg1);
                            }

                        }

                    }

                });
    }

}
