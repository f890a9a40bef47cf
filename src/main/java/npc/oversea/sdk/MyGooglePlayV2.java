/*
 * Wraps Google Play Billing for in-app purchases: the MyGooglePlayV2 front forwards init, pay,
 * activity-result and destroy calls to the InAppPay singleton, which connects a BillingClient,
 * loads SKU details, launches the purchase flow and consumes completed purchases. Each consumed
 * purchase becomes an order entry, keyed "<extra prefix>_<sku>" and holding a URL-encoded
 * data/sign message, stored through the PlatformInterf in platform_ref_. startQueue posts every
 * stored order to a notify URL on a background thread, and drops an order and its saved extra only
 * when the post reports code 200. Between pay and consume, the pass-through extra string for each
 * SKU lives in shared preferences under PAY_GOOGLERECORD. Call init first: pay, onActivityResult
 * and onDestory return without effect until _init is set.
 */
package npc.oversea.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import gp.sea.utils.Base64;
import gp.sea.utils.Base64DecoderException;
import gp.sea.utils.HttpsHandler;
import gp.sea.utils.LogFileRecord;
import gp.sea.utils.SharedPreferencesUtil;
import panda0.natalia.crasher.android.record.KeyValueDB;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGooglePlayV2{
    /**
     * Name of the shared-preferences store holding one extra string per SKU; pay writes it,
     * consume and queueing read it, and a delivered order deletes its SKU's entry.
     */
    private static String PAY_GOOGLERECORD = "pay_googlerecord";

    /**
     * Static and shared by every instance; initQuerySkuData builds its SKU query only from this
     * list.
     */
    public static List<String> googleProductList = new ArrayList<>();
    /**
     * Replaces the whole list; each item is turned into text by string concatenation, so a null
     * item becomes "null", and duplicates are kept here but dropped when copied into skuList.
     */
    public void initGoogleProdcutItem(Object[] googleProductItems){
        googleProductList.clear();
        for(int i = 0; i < googleProductItems.length;i++){
            googleProductList.add(googleProductItems[i]+"");
        }

    }

    /**
     * Created on the first call and reused afterwards; pay reads instance_ directly, so init
     * (which goes through here) must run first.
     */
    public static MyGooglePlayV2 getInstance(){
        if(instance_ == null){
            instance_ = new MyGooglePlayV2();
        }
        return instance_;
    }

    public static void init(Activity act, String notify_url, PlatformInterf platform) {
        getInstance().initImpl(act,notify_url,platform);
    }
    /**
     * Keeps the current platform_ref_, which by default is the built-in implementation below.
     */
    public static void init(Activity act, String notify_url) {
        getInstance().initImpl(act,notify_url,null);
    }



    /**
     * The billing connection is started before _init is set, and the activity is then handed to
     * the platform, whose notify callback needs it to delete saved extras; a null platform leaves
     * the existing one in place.
     */
    public void initImpl(Activity act, String notify_url, PlatformInterf platform) {
        InAppPay.getInstance().initIapHelper(act,notify_url);
        _init = true;
        if(platform!=null){
            this.platform_ref_ = platform;
        }
        this.platform_ref_.setActivity(act);
    }

    /**
     * Before init this returns with no callback at all. The handler is given to the platform for
     * delivery results and also passed down, where InAppPay keeps its own copy for billing-flow
     * errors.
     */
    public static void pay(Activity activity, String skusID,String extraData, MyApi.PayResultHandler result_handler) {
        if(!_init){
            return;
        }
        MyGooglePlayV2.instance_.platform_ref_.setPayResultHandler(result_handler);
        MyGooglePlayV2.getInstance().payInApp(activity, skusID, extraData, result_handler);
    }

    public void payInApp(Activity activity,String skusID,String extraData, MyApi.PayResultHandler result_handler) {
            final Activity act = activity;
            final String sku = skusID;
            final String extra = extraData;
            // Runs on the UI thread and resets the attempt counter, so the retries that
            // InAppPay.pay itself triggers (SKU reload, reconnect) count from this user request.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    InAppPay.getInstance().accessCount = 0;
                    InAppPay.getInstance().pay(act, sku,extra, result_handler);
                }
            });

    }

    /**
     * Only forwarded for logging; purchase results arrive through purchasesUpdatedListener, not
     * through activity results.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        if(!_init){
            return;
        }
        InAppPay.getInstance().onActivityResultImpl(requestCode, resultCode, data);
    }

    public static void onDestory(Activity act){
        if(!_init){
            return;
        }
        InAppPay.getInstance().destory(act);
    }

    /**
     * Default platform: orders live in the tmp map, are mirrored to the file record, and are noted
     * in the key-value payTable.
     */
    public static PlatformInterf platform_ref_ = new PlatformInterf() {
        public static final String TAG = "SdkInvoker";
        // This map is the queue itself; readCopyOfAll returns this same object, not a separate
        // copy.
        Map<String ,String> tmp = new HashMap<>();

        @Override
        protected void loadRecord() {
            // Rebuilds the queue from the file record through put, so each entry is also written
            // back to the file and marked "1" in payTable again.
            Map<String ,String> mappp = LogFileRecord.readAllFileRecordMap();
            Iterator <Map.Entry<String, String>> itt = mappp.entrySet().iterator();
            while(itt.hasNext()){
                Map.Entry<String, String> entry = itt.next();
                put(entry.getKey(),entry.getValue());
            }
        }

        @Override
        public boolean put(String key, String value) {
            Log.i(TAG, "put("+key+","+value+")");
            // The memory map and the file record are updated together, so a queued order survives
            // a restart; payTable lists it ("order,sku") for getUnVerifiedOrder until the game's
            // VerifiedOrder marks it.
            tmp.put(key,value);
            LogFileRecord.saveFileRecord(key,value);
            payTable(key, "1");

            return true;
        }
        @Override
        public Map<String ,String> readCopyOfAll(){
            Log.i(TAG, "readAll()");
            return tmp;
        }

        @Override
        public void remove(String key) {
            Log.i(TAG, "remove("+key+")");
            tmp.remove(key);
            LogFileRecord.deleteFileRecord(key);
        }

        // Only the first "_" becomes a comma, e.g. order "A1_gem100" is stored as "A1,gem100" with
        // state "1". It needs InAppPay.activity, so initIapHelper must already have run.
        private void payTable(String orderid, String state) {
            KeyValueDB db = KeyValueDB.getInstance(InAppPay.getInstance().activity);
            db.useTable("payTable");
            db.store(orderid.replaceFirst("_", ","), state);
        }

        @Override
        public void httpPost(String orderid,final String url,final String msg, final HttpCallback callback){
            // One thread per post; the callback runs on that worker thread, not the UI thread. The
            // 3000 is passed unchanged to HttpsHandler.post.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The response is treated as delivered only when it contains "success", and
                    // then code 200 is passed on. Any other outcome passes 500, and the order stays
                    // queued for the next startQueue().
                    String data = HttpsHandler.post(url, msg, 3000);
                    Log.i(TAG, "httpPost:data:" + data);
                    if (data != null && data.contains("success")) {
                        callback.succer(200);
                        return;
                    }
                    callback.succer(500);
                }
            }).start();
        }

        public String notify_url(boolean error){
            // The same URL is returned whatever the retry flag is; setGoogleNotifyUrl replaces it.
            return notifyUrl != null ? notifyUrl : "https://pay.example/google.pay";
        };
    };

    static boolean _init = false;
    /**
     * Singleton that owns the BillingClient, the connection flag, the cached SKU details and the
     * parameters of the last pay call.
     */
    public static class InAppPay{
        static final String TAG = "SdkInvoker";



        private InAppPay()
        {

        }

        private static InAppPay instance;

        public static InAppPay getInstance()
        {
            if (instance == null)
            {
                instance = new InAppPay();
            }
            return instance;
        }

        /**
         * Set true when billing setup or a purchase update succeeds, false on disconnect; pay uses
         * it to choose between launching the flow and reconnecting.
         */
        private boolean iap_is_ok = false;
        private int accessCount = 0;
        /**
         * Deduplicated SKUs for the last details query; pay may add an unknown SKU here before
         * asking for a reload.
         */
        List<String> skuList = new ArrayList<>();
        /**
         * Becomes true after the first successful details query; only that first success runs the
         * query callback.
         */
        boolean initSkuSuccess = false;
        public void initIapHelper(Activity act, final String notify_url) {
            Log.i(TAG, "initIapHelper 1");
            // The activity is kept for shared-preferences access, payTable and UI-thread calls.
            // The connection result arrives asynchronously in billingClientStateListener.
            activity = act;

            BillingClient.Builder builder = BillingClient.newBuilder(act);
            builder.setListener(purchasesUpdatedListener);
            // The builder requires pending purchases to be enabled; pending ones are later skipped
            // because only PURCHASED state is consumed.
            builder.enablePendingPurchases();
            billingClient = builder.build();

            billingClient.startConnection(billingClientStateListener);
        }

        /**
         * Does nothing until the connection is up. skuList is rebuilt only from googleProductList
         * with duplicates removed; if that leaves it empty, no query is sent and the callback
         * never runs.
         */
        public void initQuerySkuData(PayCallback callback) {
            Log.i(TAG, "initQuerySkuData:"+skuDetailsMap.size());
            if(!iap_is_ok){
                return;
            }
            skuList.clear();

            for(int i = 0; i < googleProductList.size(); i++){
                String item = googleProductList.get(i);
                if(!skuList.contains(item)){
                    skuList.add(item);
                }
            }


            if(skuList.size() == 0){
                return;
            }
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            Log.i(TAG, "查询后台sku信息");
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,List<SkuDetails> skuDetails) {
                    // A failed query or a null list changes nothing; successful results are merged
                    // into skuDetailsMap by SKU id, so older entries stay.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                        for (SkuDetails skuDetail : skuDetails) {
                            String sku = skuDetail.getSku();
                            skuDetailsMap.put(sku, skuDetail);
                            Log.i(TAG, "初始化sku:" + sku);
                        }
                        if(!initSkuSuccess && callback != null){
                            callback.operate(null);
                        }
                        initSkuSuccess = true;
                    }
                }
            });
        }

        public void consumeOrder(Purchase purchase)
        {
            consumeOrder(purchase,false);
        }
        /**
         * Consumes each SKU of the purchase separately; submit true makes a successful consume
         * start delivery right away.
         */
        public void consumeOrder(Purchase purchase,boolean submit)
        {

            for(String sku:purchase.getSkus()){
                consumeOrder(purchase,sku,submit);
            }
        }

        public void consumeOrder(final Purchase purchase,final String sku,final boolean submit) {
            Log.i(TAG, "consumeOrder purchase:"+purchase.getOriginalJson());
            // Without a saved extra the purchase is left unconsumed, so Google Play keeps
            // reporting it as owned and queryPurchases sees it again.
            final String extra = SharedPreferencesUtil.find(activity,PAY_GOOGLERECORD ,sku);
            Log.i(TAG, "1consumeOrder 1");
            if(extra == null){
                Log.i(TAG,sku + " extra信息已经丢失");
                return;
            }
            Log.i(TAG, "1consumeOrder 2:"+purchase.isAcknowledged() +" - "+purchase.getPurchaseState());
            // Pending and other states are skipped; only completed purchases are consumed.
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                Log.i(TAG, "本地确认订单："+purchase.getOriginalJson());
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                if(purchase.isAcknowledged()){
                    consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                }
                Log.i(TAG, "1consumeOrder3");
                // Consumption is asynchronous. The order is queued only after Google Play confirms
                // it, so a failed consume leaves the purchase owned and nothing queued for it.
                InAppPay.getInstance().billingClient.consumeAsync(consumeParams,
                        new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String outToken){
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // 消费成功， Provision the in-app purchase to the user.
                                    Log.i(TAG, sku + "消费成功!");
                                    putOrderIntoQueue(purchase);
                                    if(submit){
                                        // With submit false (the queryPurchases path) the caller
                                        // starts the queue itself, so no post is made here.
                                        MyGooglePlayV2.platform_ref_.startQueue();
                                    }
                                }
                                else{
                                    Log.i(TAG, sku + billingResult.getDebugMessage());
                                }
                            }
                        });
            }
        }

        public void putOrderIntoQueue(Purchase purchase){
            for(String sku:purchase.getSkus()){
                putOrderIntoQueue(purchase,sku);
            }
        }

        /**
         * A missing extra means the order id and payload cannot be built; the SKU is recorded in
         * failedPaySku and nothing is queued.
         */
        public void putOrderIntoQueue(Purchase purchase,String sku){
            String extra = SharedPreferencesUtil.find(activity,PAY_GOOGLERECORD ,sku);
            if(extra == null){
                failedPaySku.add(sku);
                Log.i(TAG, "sku:"+sku+"透传信息丢失，需要修复");
            }
            else {
                platform_ref_.putOrder(purchase, extra);
            }
        }

        /**
         * Synchronous query of owned in-app purchases; each completed one is consumed, and the
         * result is true if at least one was found, e.g. one PURCHASED and one PENDING gives true.
         */
        public boolean queryPurchases() {
            Log.i(TAG, "queryPurchases...");
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> purchases = result.getPurchasesList();
            Log.i(TAG, "queryPurchases..size ." + purchases.size());
            boolean needClear = false;
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = purchases.get(i);
                Log.i(TAG, "query purchase:" + purchase.getOriginalJson());
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Log.i(TAG, "本地需要确认的订单："+purchase.getOriginalJson());
                    consumeOrder(purchase);
                    needClear = true;
                }
            }
            return needClear;
        }




        public Activity activity;
        MyApi.PayResultHandler result_handler;
        /**
         * Only logs the extra; the billing flow is launched in pay.
         */
        private void launchPurchaseFlow(Activity activity, String purchaseid, String extraData) {
            try {
                Log.d(TAG, "extraData"+extraData);
            } catch(Exception ex) {

            }
        }
        /**
         * Logs only; billing results are delivered through purchasesUpdatedListener.
         */
        public void onActivityResultImpl(int requestCode, int resultCode, Intent data) {
            Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
        }
        /**
         * The connection is closed and the client dropped only if it is ready; otherwise the
         * client is kept.
         */
        public void destory(Activity act) {
            if (billingClient != null && billingClient.isReady()) {
                billingClient.endConnection();
                billingClient = null;
            }
        }

        public  BillingClient billingClient;
        /**
         * Holds {sku, extra} from the last pay call so the reconnect path in
         * billingClientStateListener can repeat it.
         */
        public String[] payParams;
        /**
         * Receives the result of launchBillingFlow and of any purchase updates Google Play
         * reports.
         */
        public   PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Log.i(TAG, "billingResult debugMessage:" + billingResult.getDebugMessage());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    iap_is_ok = true;
                    for (Purchase purchase: purchases) {
                        Log.d(TAG, "Setup finished.");
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            Log.i(TAG, "Problemsetting up in-app billing: " + purchase.getOrderId());
                            continue;
                        }
                        // submit true matters because startQueue below starts before these
                        // asynchronous consumes finish; each consume starts the queue again once
                        // its order is stored.
                        consumeOrder(purchase,true);
                    }
                    MyGooglePlayV2.platform_ref_.startQueue();
                    Log.i(TAG, "update 开始队列投递");
                }
                else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

                    if(result_handler!=null){
                        result_handler.error("user cancelling the purchase flow1");
                        Log.i(TAG, "user cancelling the purchase flow");
                    }

                } else {
                    if(result_handler!=null){
                        result_handler.error("user cancelling the purchase flow2");
                    }
                    Log.i(TAG, "pay error 0:" + billingResult.getResponseCode() +" "+billingResult.getDebugMessage());
                }


            }
        };

        /**
         * Runs after both the first connection and the reconnect that pay starts.
         */
        public   BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i(TAG, "onBillingSetupFinished ");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    iap_is_ok = true;
                    Log.i(TAG, "google pay 开始初始化流程");
                    // No callback here, so loading details at setup never starts a purchase.
                    initQuerySkuData(null);
                    boolean needClear = queryPurchases();
                    // Orders left from earlier runs or from the consumes just above are delivered
                    // here; consumes still in progress are posted later through submit or the next
                    // startQueue.
                    if( MyGooglePlayV2.platform_ref_.readCopyOfAll().size() > 0){
                        Log.i(TAG, "开始投递队列");
                        MyGooglePlayV2.platform_ref_.startQueue();
                    }
                    // Set only by pay when the client was not ready. If owned purchases were
                    // found, the handler is told of success; otherwise the saved pay call runs
                    // again on the UI thread and counts as a further attempt.
                    if(isReconnect){
                        isReconnect = false;
                        if(needClear){
                            if(result_handler!=null){
                                result_handler.suceed("");
                            }
                        }
                        else {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    InAppPay.getInstance().pay(activity, payParams[0],payParams[1], result_handler);
                                }
                            });
                        }

                    }

                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next pay sees the flag false and reconnects instead of launching.
                iap_is_ok = false;
            }
        };

        ConsumeResponseListener mConsumeFinishedListener;

        /**
         * SKUs whose purchase could not be queued because the saved extra was missing.
         */
        public List<String> failedPaySku = new ArrayList<>();
        Map<String,SkuDetails> skuDetailsMap = new HashMap<>();
        /**
         * Marks that the current setup was started by pay, so the setup listener resumes that
         * payment.
         */
        boolean isReconnect = false;
        /**
         * Example of the attempt limit: a user call sets the count to 1, a reload or reconnect
         * retry to 2, and one more retry to 3, which is rejected with an error.
         */
        public void pay(final Activity activity, final String skusID, String extraData, MyApi.PayResultHandler result_handler) {
            Log.i(TAG, " google pay: sku:"+skusID +" extra:"+extraData);

            // at most two attempts per payInApp call
            accessCount++;
            if(accessCount > 2){
                result_handler.error("fail accessCount："+accessCount );
                return;
            }
            isReconnect = false;
            payParams = new String[]{skusID,extraData};

            // Kept for the purchase listener and the reconnect path; the platform holds its own
            // copy for delivery results.
            this.result_handler = result_handler;

            try {
                SkuDetails mSkuDetails = skuDetailsMap.get(skusID);
                // An unknown SKU is reported as an error at once, even if a reload follows and
                // then calls pay again.
                if (mSkuDetails == null){
                    Log.i(TAG, " google pay: skusID:"+skusID +" not found");
                    result_handler.error("skusID:"+skusID +" not found" );
                    boolean can_retry = true;
                    // Once details have loaded and the SKU was part of the query, a reload cannot
                    // help, so no retry is made.
                    if(initSkuSuccess && skuList.contains(skusID)){
                        can_retry = false;
                    }
                    if(can_retry){
                        if(!skuList.contains(skusID)){
                            skuList.add(skusID);
                        }
                        initQuerySkuData(new PayCallback() {
                            @Override
                            public void operate(Object[] objects) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        InAppPay.getInstance().pay(activity, skusID,extraData, result_handler);
                                    }
                                });
                            }
                        });
                    }
                    return;
                }
                if(iap_is_ok){
                    // An extra already saved for this SKU is kept here, so a queued order that
                    // still needs it is not overwritten before delivery.
                    String extra = SharedPreferencesUtil.find(activity, PAY_GOOGLERECORD, mSkuDetails.getSku());
                    if (extra == null) {
                        SharedPreferencesUtil.save(activity, PAY_GOOGLERECORD, mSkuDetails.getSku(), extraData);
                    }
                    // Consumes any owned leftover first, since Google Play does not let an item
                    // that is still owned be bought again.
                    queryPurchases();
                    // A new purchase is launched only when no order is waiting; otherwise the
                    // waiting orders are delivered instead and no flow is shown.
                    if(MyGooglePlayV2.platform_ref_.readCopyOfAll().size() == 0){
                        Log.i(TAG, "google拉起支付");
                        // On the launch path the new extra always replaces the saved one.
                        SharedPreferencesUtil.save(activity,PAY_GOOGLERECORD ,mSkuDetails.getSku(),extraData);
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(mSkuDetails)
                                .build();
                        // Only the launch status comes back here; the purchase result arrives in
                        // purchasesUpdatedListener.
                        BillingResult payResponseCode = billingClient.launchBillingFlow(activity, flowParams);
                        Log.i(TAG, "launchBillingFlow result:"+payResponseCode.getResponseCode()+" :"+payResponseCode.getResponseCode());
                    }
                    else {
                        MyGooglePlayV2.platform_ref_.startQueue();
                    }
                }
                else{
                    Log.i(TAG, "google pay start reconnect ");
                    // The setup listener sees isReconnect and resumes with payParams.
                    isReconnect = true;
                    billingClient.startConnection(billingClientStateListener);
                }
            } catch (Exception e) {

                // Exceptions are only printed; the handler gets no callback in that case.
                e.printStackTrace();
            }
        }
    }
    /**
     * Subclasses supply storage (put, remove, readCopyOfAll, loadRecord) and transport (httpPost,
     * notify_url); order ids, messages and delivery rules are fixed here.
     */
    public static abstract class PlatformInterf{
        private Activity activity = null;
        private MyApi.PayResultHandler result_handler = null;

        /**
         * Private, but reachable from the enclosing class, which is how MyGooglePlayV2 sets the
         * handler and the activity.
         */
        private void setPayResultHandler(MyApi.PayResultHandler handler){
            this.result_handler = handler;
        }
        private void setActivity(Activity act){
            this.activity = act;
        }
        private Activity getActivity(){
            return  this.activity;
        }
        protected abstract String  notify_url(boolean retry );

        protected abstract void httpPost(String orderid,String url,String msg, HttpCallback callback);
        protected abstract boolean put(String orderid,String value);
        protected abstract void remove(String orderid);
        protected abstract Map<String ,String> readCopyOfAll();
        protected abstract void loadRecord();
        /**
         * Serializes putOrder, notifyOrderAsync and startQueue; httpPost returns before the
         * response, so the callback itself runs outside this lock.
         */
        Object _lock = new Object();
        // order id is the part of extra before the first '_' joined with the sku
        public String composeOrderId(String extra,String sku) {
            // Example: extra "A1_x" and sku "gem100" give "A1_gem100"; an extra with no "_" is
            // used whole, and a null extra gives "".
            if (extra ==null) return "";
            String extraStr=extra.split("_")[0];
            String orderid = extraStr+"_"+sku;
            return orderid;
        }
        /**
         * The extra is added to the purchase JSON as developerPayload, which is then
         * Base64-encoded and URL-encoded into data, and the signature is URL-encoded into sign. A
         * JSON error is thrown on to putOrder's catch.
         */
        public String composeMessage(Purchase purchase,String extra)throws Exception{
            if (purchase ==null) return "";
            try {
                StringBuffer sb = new StringBuffer();
                JSONObject jObject = new JSONObject(purchase.getOriginalJson());
                jObject.put("developerPayload", extra);
                sb.append("data=" + URLEncoder.encode(gp.sea.utils.Base64.encode(jObject.toString().getBytes()), "utf-8"));
                sb.append("&sign=" + URLEncoder.encode(purchase.getSignature(), "utf-8"));
                String msg = sb.toString();
                return msg;
            }
            catch (java.io.UnsupportedEncodingException e1){
                e1.printStackTrace();
            }
            return null;
        }

        public void putOrder(Purchase purchase,String extra){
            for(String sku:purchase.getSkus()){
                putOrder(purchase,sku,extra);
            }
        }
        /**
         * Put under the lock so delivery threads never see a half-written queue; the same order id
         * replaces the earlier message.
         */
        public void putOrder(Purchase purchase,String sku,String extra) {


            synchronized (_lock){
                Log.i("SdkInvoker", "putOrder:: "+extra);
                if (purchase ==null) return ;
                try {
                    String orderid = composeOrderId(extra,sku);
                    String msg = composeMessage(purchase,extra);
                    put(orderid,msg);
                }
                catch (Exception e1){
                    e1.printStackTrace();
                }
            }

        }

        /**
         * Delivers one stored order on a new thread, looking its message up under the lock.
         */
        public void notifyOrderAsync(final String orderid){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (_lock) {
                        Map<String,String> allOrder = null;
                        allOrder = readCopyOfAll();
                        String msg = allOrder.get(orderid);
                        notifyOrder(orderid, msg);
                    }
                }
            }).start();
        }

        /**
         * Posts every stored order, one after another, without waiting for responses; each
         * response callback decides whether that order is removed.
         */
        public void startQueue()
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (_lock) {
                        Map<String,String> allOrder = null;
                        allOrder = readCopyOfAll();
                        Iterator <Map.Entry<String, String>> iterator = allOrder.entrySet().iterator();
                        while(iterator.hasNext()){
                            Map.Entry<String, String> entry = iterator.next();
                            notifyOrder(entry.getKey(),entry.getValue());
                        }
                    }
                }
            }).start();
        }
        /**
         * Uses the handler most recently set by MyGooglePlayV2.pay.
         */
        private void notifyOrder(String orderid,String msg){
            notifyOrder(orderid, msg, result_handler);
        }
        private void notifyOrder(final String orderid,String msg, MyApi.PayResultHandler result_handler){

            // The sku is the piece after the first "_", e.g. "A1_gem100" gives "gem100"; an id
            // with no "_" is reported as an error and not posted.
            String[] tmps=orderid.split("_");
            if (tmps.length<2){
                if (result_handler != null) result_handler.error("orderid format error:" + tmps);
                return ;
            }
            final String skuId=tmps[1];
            // Takes the text between "data=" and "&sign=", which is the layout composeMessage
            // builds.
            String tmp=msg.split("&sign=")[0];
            String encodedData=tmp.split("data=")[1];
            // the normal notify url is used only if the payload decodes to valid JSON
            boolean retry = true;
            try {
                String decode= URLDecoder.decode(encodedData,"UTF-8");
                Log.d("SdkInvoker","2Base64:  "+decode);
                byte [] decodedBase64 = gp.sea.utils.Base64.decode(decode);
                Log.d("SdkInvoker","3Base64:  "+new String(decodedBase64));
                JSONObject jsonJobj=new JSONObject(new String(gp.sea.utils.Base64.decode(decode)));
                Log.d("SdkInvoker","JSON:  "+jsonJobj.toString());
                retry = false;
            } catch (Base64DecoderException e) {
                e.printStackTrace();
            } catch (java.io.UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

            // A 200 removes the order and its saved extra and reports success; 500 to 509 report
            // an error and keep the order for the next startQueue; any other code is ignored.
            httpPost(orderid,notify_url(retry),msg, new HttpCallback() {

                @Override
                public void succer(int ret) {
                    Log.i("SdkInvoker", "httpPost:ret:" + ret);
                    switch(ret){
                        case 200: {
                            remove(orderid);
                            Log.i("SdkInvoker", "remove orderid:" + orderid +" sku:"+skuId);
                            SharedPreferencesUtil.delete(activity,PAY_GOOGLERECORD ,skuId);
                            if (result_handler != null) result_handler.suceed(""+ret);
                            break;
                        }
                        case 500:
                        case 501:
                        case 502:
                        case 503:
                        case 504:
                        case 505:
                        case 506:
                        case 507:
                        case 508:
                        case 509:
                            if (result_handler != null) result_handler.error(""+ret);
                            break;
                        default:
                            break;

                    }

                }
            });


        }
    }
    /**
     * Read by the default notify_url; when null, a built-in address is used instead.
     */
    public static String notifyUrl;
    public static boolean usePatch;
    /**
     * Set by getInstance; static pay reads it directly.
     */
    public static MyGooglePlayV2 instance_ = null;
    static Handler handler  = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
}
