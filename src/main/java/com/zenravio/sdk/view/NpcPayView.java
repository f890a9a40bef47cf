/*
 * Shows a payment-method picker for a PayActivity, with Alipay, WeChat Pay and UnionPay rows and a
 * submit area. Clicking a row makes only that row's check icon visible, rewrites the amount line
 * for that method and stores the matching PayConstants type in payType. The submit area passes
 * that type to PayActivity.do_pay. Callers should call initMoney after construction to replace the
 * placeholder amount.
 */
package com.zenravio.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ng4.g4lib.R;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.moudles.PayConstants;
import com.zenravio.sdk.ui.PayActivity;
import com.zenravio.sdk.utils.LogUtil;

public class NpcPayView extends FrameLayout implements View.OnClickListener{

    LinearLayout image_alipay;
    RelativeLayout layout_pay;
    ImageView image_select_alipay_icon;
    ImageView image_select_wechatpay_icon;
    ImageView image_select_unionpay_icon;
    LinearLayout image_unionpay_icon;
    LinearLayout image_weichatpay;
    TextView tx_amount;
    TextView tx_amount_title;
    /**
     * Amount text exactly as passed to initMoney and inserted into the labels as is; it stays
     * empty until initMoney runs, so switching method before then shows an empty amount.
     */
    private String money = "";
    private PayActivity payActivity;

    private static final String TAG = "SdkInvoker";

    /**
     * Static, so all instances share it, and each init overwrites it with CAConstants.URL_Pay.
     */
    public static String[] pay_url;
    /**
     * Payment type sent by the submit click, where -1 means none chosen; init selects Alipay, so
     * after construction it holds a PayConstants value.
     */
    int payType = -1;

    public NpcPayView(Context context) {
        super(context);
        init();
    }

    public NpcPayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public  NpcPayView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        pay_url = CAConstants.URL_Pay;
        // The view can only be inflated inside a PayActivity; any other context makes this cast
        // throw ClassCastException.
        payActivity = (PayActivity) getContext();
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        //把xml文件转换为View对象
        mInflater.inflate(R.layout.npc_sdk_include_pay, this);

        image_alipay = (LinearLayout)findViewById(R.id.image_alipay);
        image_select_alipay_icon= (ImageView)findViewById(R.id.image_select_alipay_icon);
        image_select_wechatpay_icon= (ImageView)findViewById(R.id.image_select_wechatpay_icon);
        image_unionpay_icon= (LinearLayout)findViewById(R.id.image_unionpay_icon);
        image_weichatpay= (LinearLayout)findViewById(R.id.image_weichatpay);
        image_select_unionpay_icon=(ImageView)findViewById(R.id.image_select_unionpay_icon);

        tx_amount =(TextView)findViewById(R.id.tx_amount);
        tx_amount_title = (TextView)findViewById(R.id.textView3);
        layout_pay = (RelativeLayout)findViewById(R.id.layout_pay_submit);

        // Alipay starts selected: only its check icon is visible, and the label reads "pay 6.00
        // yuan with Alipay" until initMoney supplies the amount.
        image_select_alipay_icon.setVisibility(View.VISIBLE);
        image_select_wechatpay_icon.setVisibility(View.GONE);
        image_select_unionpay_icon.setVisibility(View.GONE);
        tx_amount.setText("使用支付宝支付6.00元");
        payType = PayConstants.PAY_TYPE_ALIPAY;

        image_alipay.setOnClickListener(this);
        image_weichatpay.setOnClickListener(this);
        image_unionpay_icon.setOnClickListener(this);
        layout_pay.setOnClickListener(this);
    }

    /**
     * Writes the amount into both labels, so "6.00" gives a title of "6.00元"; the method label
     * gets the Alipay wording whatever payType currently holds, and payType is left unchanged.
     */
    public void initMoney(String money){
        LogUtil.info(TAG, "initMoney:"+money);
        tx_amount.setText("使用支付宝支付"+money+"元");
        tx_amount_title.setText(money+"元");
        this.money = money;
    }

    @Override
    public void onClick(View v) {

       // Clicks are told apart by comparing view ids, so each clickable area needs a distinct id
       // in the layout.
       if (v.getId() == image_alipay.getId()){
           Log.i(TAG,"image_alipay");
           image_select_alipay_icon.setVisibility(View.VISIBLE);
           image_select_wechatpay_icon.setVisibility(View.GONE);
           image_select_unionpay_icon.setVisibility(View.GONE);
           tx_amount.setText("使用支付宝支付"+money+"元");
           payType = PayConstants.PAY_TYPE_ALIPAY;
           Log.i(TAG,"clickArea_down");
       }else if(v.getId() == image_weichatpay.getId()){

           image_select_wechatpay_icon.setVisibility(View.VISIBLE);
           image_select_alipay_icon.setVisibility(View.GONE);
           image_select_unionpay_icon.setVisibility(View.GONE);
           tx_amount.setText("使用微信支付"+money+"元");
           payType = PayConstants.PAY_TYPE_WEIXIN;
           Log.i(TAG,"image_weichatpay");
       } else if (v.getId() == image_unionpay_icon.getId()){

           image_select_unionpay_icon.setVisibility(View.VISIBLE);
           image_select_wechatpay_icon.setVisibility(View.GONE);
           image_select_alipay_icon.setVisibility(View.GONE);
           tx_amount.setText("使用银联支付"+money+"元");
           payType = PayConstants.PAY_TYPE_CARDPAY;

       } else if(v.getId() == layout_pay.getId()){
           LogUtil.info(TAG, "开始支付");
           // do_pay receives the clicked submit view and the chosen type; this guard skips the
           // call when no type is recorded.
           if (payType == -1 ){
               return;
           }

           payActivity.do_pay(v,payType);
       }
    }
}
