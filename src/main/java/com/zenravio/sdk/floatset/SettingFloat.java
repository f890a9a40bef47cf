/*
 * Process-wide singleton that shows a draggable floating button in a system overlay window, with a
 * panel whose user item opens the user-centre web page. show builds the overlay once:
 * createFloatView inflates the layout and adds it to the WindowManager, and SetonListener wires
 * the listeners. It then docks the button with snapToEdge, which pins it to the left or right
 * screen edge and schedules message 1. After the delay, the handler collapses the panel and swaps
 * in the edge icon. remove cancels pending messages and detaches the view so a later show rebuilds
 * it; the view fields are only valid between createFloatView and remove.
 */
package com.zenravio.sdk.floatset;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ng4.g4lib.R;
import com.zenravio.sdk.floatset.ui.DraggableFlagView;
import com.zenravio.sdk.floatset.ui.FloatWebActivity;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.utils.LogUtil;

public class SettingFloat implements method {
    /**
     * Shared by getInstance and by the touch listener, which calls snapToEdge through it.
     */
    private static SettingFloat instance = null;
    /**
     * Window parameters of the overlay; dragging and snapToEdge rewrite x and y and reapply them
     * with updateViewLayout.
     */
    private WindowManager.LayoutParams LayoutParams;
    protected static final String logTag = SettingFloat.class.getSimpleName();
    private WindowManager WindowManage;
    private ImageView image_float;
    /**
     * what-code of the delayed collapse message; handleMessage tests for the literal 1, so the two
     * must stay equal.
     */
    private final int flagValue = 1;

    private LinearLayout Llayoutd;
    /**
     * Release point from the last ACTION_UP, using the same centring offsets as dragging;
     * snapToEdge uses lastX to pick a side and keeps lastY as the height.
     */
    private int lastX;
    private int lastY;
    /**
     * True when the button is docked on the left edge; it chooses which edge icon the handler
     * shows.
     */
    private boolean pullLeft = true;
    public RelativeLayout Rlayout;
    private LinearLayout user;
    private LinearLayout layout_more;
    private ImageView imageViewl;
    private Context context;
    private Context curentContext;
    private DraggableFlagView mDraggableFlagView;

    private static final String TAG = "SdkInvoker";

    /**
     * The application context is used for system services, inflation and toasts, so the singleton
     * does not hold the caller's activity for those.
     */
    private SettingFloat(Context curentContext) {
        this.context = curentContext.getApplicationContext();
        this.curentContext = curentContext;

    }

    /**
     * The context matters only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized SettingFloat getInstance(Context c) {
        if (instance == null) {
            instance = new SettingFloat(c);
        }
        return instance;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the instance, so
     * the delayed collapse runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the delayed collapse posted by snapToEdge. When NPCSdkManager.b is
            // true, the icon is left unchanged here, as in SetonListener and onTouch.
            if (msg.what == 1) {
                if (!NPCSdkManager.b) {
                    image_float.setImageResource(pullLeft ? R.drawable.npc_sdk_pull_left : R.drawable.npc_sdk_pull_right);
                }
                Llayoutd.setVisibility(View.GONE);
                // Rlayout is null after remove, so no window update is attempted on a detached
                // view.
                if (null != WindowManage && null != Rlayout)
                    WindowManage.updateViewLayout(Rlayout, LayoutParams);
            }
        }
    };

    private void createFloatView() {
        // Builds the window once; while Rlayout is non-null, repeated show calls reuse it.
        if (null == Rlayout) {
            LayoutParams = new WindowManager.LayoutParams();
            WindowManage = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            LogUtil.debug(logTag, "mWindowManager--->" + WindowManage);

            // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays, and older
            // releases use TYPE_SYSTEM_ALERT. Either one needs the app to hold the
            // draw-over-other-apps permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                LayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            LayoutParams.format = 1;
            // FLAG_NOT_FOCUSABLE keeps key input going to the app window underneath.
            LayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // Left and top gravity make x and y absolute offsets from the top-left corner, which
            // the drag and snap arithmetic relies on.
            LayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            LayoutParams.x = 0;
            LayoutParams.y = 0;
            LayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            LayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Inflated with no parent because the overlay window added next becomes its container.
            RelativeLayout layout = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.npc_sdk_float_layout, null);
            WindowManage.addView(layout, LayoutParams);
            Rlayout = layout;
            SetonListener();
        }

    }

    boolean isClose =false;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This runs after the touch listener's ACTION_UP has hidden the panel and snapped the
            // button. A tap therefore leaves the panel visible until the collapse message 3000 ms
            // later.
            if (view.getId() == image_float.getId()) {
                Llayoutd.setVisibility(View.VISIBLE);
            } else if (view.getId() == imageViewl.getId()) {
            } else if (view.getId() == user.getId()) {
                if(isClose){
                    Toast.makeText(context,"暂未开启此服务",Toast.LENGTH_LONG).show();
                }else {
                    // The overlay is removed before the web page opens, and show must be called
                    // again to bring it back.
                    remove();
                    String url = CAConstants.url(CAConstants.URL_userCenter) + "?" + NPCSdkManager.getInstance().getUserCenterParams();
                    LogUtil.info(TAG,"用户中心:"+url);
                    FloatWebActivity.intentActivity(context, "用户中心", url);
                }
            } else if (view.getId() == layout_more.getId()) {
                Toast.makeText(context,"暂未开启此服务",Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Must run after Rlayout has been inflated and added. It finds the child views and measures
     * the layout so getMeasuredWidth and getMeasuredHeight are available for the drag offsets.
     */
    private void SetonListener() {
        image_float = (ImageView) Rlayout.findViewById(R.id.huo_sdk_iv_float);
        Llayoutd = (LinearLayout) Rlayout.findViewById(R.id.huo_sdk_item_lay);
        imageViewl = (ImageView) Rlayout.findViewById(R.id.huo_sdk_float_item_id);
        user = (LinearLayout) Rlayout.findViewById(R.id.huo_sdk_float_item_user_lay);
        layout_more = (LinearLayout) Rlayout.findViewById(R.id.float_item_more_lay);

        // makeMeasureSpec(0, 0) means size 0 with mode UNSPECIFIED, letting each view report its
        // natural size.
        Rlayout.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
        // 设置默认属性
        Llayoutd.setVisibility(View.VISIBLE);
        if (!NPCSdkManager.b) {
            image_float.setImageResource(R.drawable.npc_sdk_fload);
        }
        // Every touch event, not only moves, centres the window under the finger and 25 px higher;
        // e.g. a touch at raw (500, 800) on a 100x100 button puts the window at (450, 725).
        image_float.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!NPCSdkManager.b) {
                    image_float.setImageResource(R.drawable.npc_sdk_fload);
                }
                LayoutParams.alpha = 10;
                LayoutParams.x = (int) event.getRawX() - image_float.getMeasuredWidth() / 2;
                LayoutParams.y = (int) event.getRawY() - image_float.getMeasuredHeight() / 2 - 25;
                // 可拖拽
                WindowManage.updateViewLayout(Rlayout, LayoutParams);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        lastX = (int) event.getRawX() - image_float.getMeasuredWidth() / 2;
                        lastY = (int) event.getRawY() - image_float.getMeasuredHeight() / 2 - 25;
                        Llayoutd.setVisibility(View.GONE);
                        // Docks the button and schedules the collapse for 3000 ms later.
                        instance.snapToEdge(3000);
                        break;
                    default:
                        break;
                }
                // Returning false passes the event on to the view's own handling, so the click
                // listener still fires on release.
                return false;
            }
        });
        image_float.setOnClickListener(onClickListener);
        imageViewl.setOnClickListener(onClickListener);
        user.setOnClickListener(onClickListener);
        layout_more.setOnClickListener(onClickListener);
        // lastX and lastY are 0 on the first show, so the button starts docked at the top-left.
        snapToEdge(3000);
    }

    /**
     * 贴边
     */
    private void snapToEdge(int duration) {
        // Docks horizontally only: x becomes 0 or the screen width depending on which half lastX
        // falls in, and y keeps lastY. For example, on a 1080-px-wide screen, lastX 600 exceeds
        // 540, so x is 1080 and pullLeft is false.
        int screenWidth = WindowManage.getDefaultDisplay().getWidth();
        LayoutParams.x = 0;
        LayoutParams.y = lastY;
        Llayoutd.setVisibility(View.GONE);
        pullLeft = true;
        if (lastX > screenWidth / 2) {
            LayoutParams.x = screenWidth;
            pullLeft = false;
        }
        WindowManage.updateViewLayout(Rlayout, LayoutParams);
        // Cancels any earlier pending collapse, so only the latest snap's timer fires.
        handler.removeMessages(flagValue);
        Message messaging = handler.obtainMessage(flagValue);
        handler.sendMessageDelayed(messaging, duration);
    }

    @Override
    public void show() {
        if (null != instance) {
            createFloatView();
            // SetonListener already posted a 3000 ms collapse; this call cancels it and posts one
            // with no delay, so a fresh show collapses the panel at once.
            snapToEdge(0);
        }
    }


    @Override
    public void remove() {
        // Pending collapse messages are cancelled first, so handleMessage cannot touch views that
        // are being detached.
        handler.removeCallbacksAndMessages(null);

        if (null != Rlayout) {
            Rlayout.removeAllViews();
            if (null == WindowManage) {
                WindowManage = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }
            WindowManage.removeView(Rlayout);

            // Clearing Rlayout lets the next show rebuild the window from scratch.
            Rlayout = null;
        }
    }


}
