/*
 * Shows a draggable logo as a system overlay window and keeps it as one shared instance. The
 * constructor inflates the logo layout into this FrameLayout and prepares layout parameters
 * anchored to the bottom-right corner. showLogoWindow attaches the view to the WindowManager and
 * removeLogoWindow detaches it, with a flag that blocks a double add or a double remove. Touches
 * on the image move the window by changing those parameters, and the position reached is reused at
 * the next show.
 */
package com.galdalor.screenrecorder.ui;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galdalor.screenrecorder.R;
import com.galdalor.screenrecorder.ctrl.SGLog;

public class LogoWindow extends FrameLayout {
    private WindowManager windowManager;
    private WindowManager.LayoutParams wmParams;
    private FrameLayout frameLayout;
    private View logoView;
    /**
     * Static, so each construction replaces it for all instances; initView and createLogoView both
     * read it.
     */
    private static Context context;
    /**
     * Offsets from the right and bottom edges; each drag saves them when it ends and each show
     * applies them.
     */
    private int currentX = 50;
    private int currentY = 50;
    private ImageView logImg;
    private int logoSize;
    private long mDownTime, mUpTime;
    private float mStartX, mStartY;
    /**
     * Any message sent to this handler removes the logo window, on the thread that created the
     * LogoWindow.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            removeLogoWindow();
        }
    };

    /**
     * True while the logo is not attached. showLogoWindow proceeds only when it is true and then
     * sets it false; removeLogoWindow proceeds only when it is false.
     */
    private boolean isShowWindow = true;

    public LogoWindow(Context context) {
        this(context, null);
    }

    public LogoWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LogoWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Assigns the static field before initView, which depends on it.
        this.context = context;
        initView();
    }

    private void initView() {
        createLogoView();
        // Uses the application context's WindowManager, so the overlay is not tied to an activity.
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // API 26+ needs TYPE_APPLICATION_OVERLAY for app overlays, and older versions use
        // TYPE_PHONE. In both cases the window takes no focus, so key input still reaches the app
        // below.
        if (Build.VERSION.SDK_INT >= 26) {
            wmParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            if (Build.VERSION.SDK_INT >= 28) {
                // On API 28+ the window may also extend into the cutout area on the short edges.
                wmParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        } else {
            wmParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        wmParams.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // With right and bottom gravity, x and y measure from the right and bottom edges, not from
        // the top-left.
        wmParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        //设置悬浮窗的位置
        wmParams.x = 50;
        wmParams.y = 50;
    }


    private void createLogoView() {
        frameLayout = this;
        // The logo is a square with this size on both sides.
        logoSize = context.getResources().getDimensionPixelSize(R.dimen.libtouchmapper_logo);
        logoView = LayoutInflater.from(context).inflate(R.layout.window_logo, null);
        logImg = logoView.findViewById(R.id.window_logo);
        logoView.setLayoutParams(new FrameLayout.LayoutParams(logoSize, logoSize));
        logImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SGLog.msg("cloudLogoWindow  onClick...");
            }
        });

        logImg.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int event_action = event.getAction();
                switch (event_action) {
                    case MotionEvent.ACTION_DOWN:
                        mStartX = event.getRawX();
                        mStartY = event.getRawY();
                        mDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Because x and y count from the right and bottom edges, finger movement
                        // is subtracted. With x at 50, a move of 20 pixels to the right gives 30,
                        // which puts the window 20 pixels closer to the right edge. The start
                        // point is then reset, so each move event applies only its own change.
                        wmParams.x = (int) (wmParams.x - (event.getRawX() - mStartX));
                        wmParams.y = (int) (wmParams.y - (event.getRawY() - mStartY));
                        windowManager.updateViewLayout(frameLayout, wmParams);
                        mStartX = event.getRawX();
                        mStartY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Saves the final position so the next showLogoWindow restores it.
                        currentX = wmParams.x;
                        currentY = wmParams.y;
                        windowManager.updateViewLayout(frameLayout, wmParams);
                        mUpTime = System.currentTimeMillis();
                        // A press held longer than 200 ms is consumed, so it does not also count
                        // as a click. A shorter press returns false and the image handles it as a
                        // click.
                        if (mUpTime - mDownTime > 200) {
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                // Returning false on down and move leaves the event to the image's own handling,
                // so the rest of the gesture keeps reaching this listener.
                return false;
            }
        });

    }

    /**
     * 显示logo
     */
    public void showLogoWindow() {
        if (!isShowWindow) {
            return;
        }
        // The logo view is added again each time, so the frame holds exactly one child.
        frameLayout.removeAllViews();
        frameLayout.addView(logoView);
        wmParams.x = currentX;
        wmParams.y = currentY;
        windowManager.addView(frameLayout, wmParams);
        isShowWindow = false;
    }

    public void removeLogoWindow() {
        if (isShowWindow) {
            return;
        }
        // Removed synchronously, so the window is gone when the method returns.
        windowManager.removeViewImmediate(frameLayout);
        isShowWindow = true;
    }


    private static LogoWindow instance;

    /**
     * Creates the instance on the first call with the application context; later calls return that
     * instance and ignore the argument.
     */
    public static LogoWindow getInstance(Application context) {
        if (instance == null) {
            instance = new LogoWindow(context);
        }
        return instance;
    }

    /**
     * Only clears the shared reference so the next getInstance builds a new one; whether the
     * window is attached is left as it is.
     */
    public void shutdown() {
        instance = null;
    }

}
