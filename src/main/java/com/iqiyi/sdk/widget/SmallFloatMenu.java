/*
 * Shows a draggable floating ball for the current Activity as its own window, with a
 * BottomFloatButton drop target, and hides it in timed steps when idle. Most state is static and
 * shared by every instance: the ball view, the window manager, its layout params, the showing flag
 * and the last screen x. showpopwindow or showpopwindowWithPos add the windows on the UI thread,
 * building the view and its touch listener through createPopu on first use. A drag moves the ball
 * within vertical limits, and a release snaps it to the nearer side edge. A short tap opens the
 * side bar, and a release over the bottom button asks through a dialog whether to hide it for
 * good. After each show, touch or icon change, messageHandler runs a two-step timer that moves the
 * ball to a hidden icon and then to a lighter one.
 */
package com.iqiyi.sdk.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.iqiyi.sdk.platform.GamePlatform;
import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.plugin.utils.GameLog;
import com.selnorio.plugin.utils.RomUtil;
import com.selnorio.plugin.utils.ScreenAdaptationUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class SmallFloatMenu {
    private static String TAG = SmallFloatMenu.class.getSimpleName();

    private static final int MSG_HIDE_FLOAT_MENU = 0x01;
    private static final int MSG_LIGHT_HIDE_FLOAT_MENU = 0x02;
    /**
     * Holds at most one entry: getInstance clears the map before putting, so only the context that
     * last needed a new instance is cached.
     */
    public static Map<Context, SmallFloatMenu> hashMapSmallFloatMenu = new HashMap<Context, SmallFloatMenu>();
    /**
     * Same single-entry rule as the instance map; a new window manager and new layout params are
     * fetched only when the context differs from the cached key.
     */
    public static Map<Context, WindowManager> hashMapWindowManager = new HashMap<Context, WindowManager>();
    public static SmallFloatMenu mSmallFloatMenu = null;
    /**
     * Set true once the hide dialog's shrink animation ends or is cancelled; both show methods
     * return early while it is true, and the constructor resets it.
     */
    public static boolean isNoShow = false;
    /**
     * One ball view shared by all instances, created lazily in createPopu and set to null by the
     * constructor and resetAllStatus so that the next show builds a new one.
     */
    public static FloatMenuView sFloatMenuView;
    /**
     * Its x and y hold the ball's window position; showFloatMenu and updateFloatMenu write them
     * before each add or update.
     */
    public static WindowManager.LayoutParams sliderImageButtonWmParams = new WindowManager.LayoutParams();
    private static WindowManager mWindowManager;
    /**
     * True only between addView in showFloatMenu and removeViewImmediate in hideFloatMenu, so
     * repeated show or hide calls never add the view twice or remove a detached one.
     */
    private static boolean showingFloatMenu;
    /**
     * Last raw x of the finger or the chosen edge; isLeft compares it with half the display width
     * to pick the side to snap to.
     */
    private static float xInScreen;
    private static float yInScreen;
    private int currentHideStatus;// 0: 未隐藏，默认状态；1: 隐藏; 2: 浅隐藏
    public static final int STATUS_NO_HIDE = 0;
    public static final int STATUS_HIDE = 1;
    public static final int STATUS_LIGHT_HIDE = 2;
    /**
     * Last flag applied by updateFloatMenuIcon; it picks the side-bar arguments on a tap and the
     * icon variant used by both hide steps.
     */
    private int updateStatus = 0;
    /**
     * Pixel y returned by getDefaultYLocation in landscape orientations.
     */
    private int defaultYLocation = 65;
    private int defaultXLocation = 0;
    /**
     * Delay in ms for each hide step, so an idle ball changes icon after 2000 ms and again after
     * 4000 ms.
     */
    public static final int hideRabbitTime = 2000;// 小圆点消失的时间
    private float xDownInScreen;
    private float yDownInScreen;
    private float xInView;
    private float yInView;
    /**
     * Window top of the ball, clamped to the range yMoveMix to yMoveMax while dragging;
     * showpopwindow and updateLocation reuse it.
     */
    private float yLocation;
    public boolean changeAccount = false;
    public int posX = 0;// 记录隐藏前的位置
    public int posY = 0;// 记录隐藏前的位置
    /**
     * When both are 999 the default position is meant; the dialog callbacks check this to choose
     * where to put the ball back.
     */
    public int startPosX = 0;// 指定的位置
    public int startPosY = 0;// 指定的位置
    float halfDisplayHeight, displayWight;
    static Context context;
    static BottomFloatButton mBottomFloatButton;
    float mDisplayHeight, mDisplayWight;// 记录屏幕宽和高
    /**
     * Cached by getStatusBarHeight; while it stays 0 the lookup is tried again on each call.
     */
    int statusBarHeight = 0;// 状态栏高度
    private float yMoveMax;// 向下移动极限值，与屏幕高度有关
    private float yMoveMix;// 向上移动极限值，与屏幕高度有关
    /**
     * True from the first touch event until release or cancel; messageHandler drops hide steps
     * while it is set.
     */
    public boolean isTouching = false;
    private String uid;

    @SuppressLint("NewApi")
    public SmallFloatMenu(Context mcontext) {

        // Static, so each new instance replaces the context used by every static method and by
        // older instances.
        context = mcontext;
        mWindowManager = hashMapWindowManager.get(mcontext);
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) mcontext.getSystemService(Context.WINDOW_SERVICE);
            sliderImageButtonWmParams = new WindowManager.LayoutParams();
            hashMapWindowManager.clear();
            hashMapWindowManager.put(mcontext, mWindowManager);
        }
        // Runs even when the window manager came from the cache, resetting size, type and flags
        // but leaving x and y as they were.
        initWMLayoutParams(sliderImageButtonWmParams);
        mBottomFloatButton = new BottomFloatButton(mcontext);
        // A ball left by an earlier instance is detached and dropped, so the next show builds a
        // new view bound to this context.
        if (sFloatMenuView != null && context != null) {
            try {
                hideFloatMenu();
                sFloatMenuView = null;
            } catch (Exception e) {
                GameLog.log_e(TAG + " 122 " + e.toString());
            }
        }
        isNoShow = false;
    }

    @SuppressLint("NewApi")
    public static SmallFloatMenu getInstance(Context mcontext) {
        // Returns the cached instance only for the same context; any other context gets a new
        // instance that replaces the cache.
        mSmallFloatMenu = hashMapSmallFloatMenu.get(mcontext);
        if (mSmallFloatMenu == null) {
            mSmallFloatMenu = new SmallFloatMenu(mcontext);
            hashMapSmallFloatMenu.clear();
            hashMapSmallFloatMenu.put(mcontext, mSmallFloatMenu);
        }
        return mSmallFloatMenu;
    }

    /**
     * Top-left gravity makes x and y offsets from the top-left corner; not focusable and not
     * touch-modal, so key focus and touches outside the ball go to the windows behind.
     */
    private void initWMLayoutParams(WindowManager.LayoutParams layoutParams) {
        sliderImageButtonWmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        sliderImageButtonWmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.windowAnimations = android.R.anim.slide_in_left;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    /**
     * Needs sFloatMenuView to be non-null; addView can throw, so callers catch, and the flag is
     * set only after it succeeds.
     */
    private void showFloatMenu(int x, int y) {
        if (showingFloatMenu) {
            return;
        }
        sliderImageButtonWmParams.x = x;
        sliderImageButtonWmParams.y = y;
        mWindowManager.addView(sFloatMenuView, sliderImageButtonWmParams);
        showingFloatMenu = true;
    }

    /**
     * Does nothing while the ball is detached, so x and y are not even stored then.
     */
    private void updateFloatMenu(int x, int y) {
        if (!showingFloatMenu) {
            return;
        }
        sliderImageButtonWmParams.x = x;
        sliderImageButtonWmParams.y = y;
        mWindowManager.updateViewLayout(sFloatMenuView, sliderImageButtonWmParams);
    }

    /**
     * removeViewImmediate detaches the view synchronously before the flag is cleared.
     */
    private static void hideFloatMenu() {
        if (showingFloatMenu) {
            mWindowManager.removeViewImmediate(sFloatMenuView);
            showingFloatMenu = false;
        }
    }

    @SuppressLint("NewApi")
    public void showpopwindow() {
        if (isNoShow || showingFloatMenu) {
            return;
        }
        if (context != null && context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mBottomFloatButton != null) {
                        mBottomFloatButton.addToWindow();
                    }
                    if (sFloatMenuView == null) {
                        // 999 表示使用默认位置
                        startPosX = 999;
                        startPosY = 999;
                        createPopu(startPosX, startPosY);
                    } else {
                        try {
                            showFloatMenu(getSmallFloatMenuX(), (int) yLocation);
                        } catch (Exception e) {
                            e.printStackTrace();
                            GameLog.log_e(TAG + " 243 " + e.toString());
                        }
                    }
                    hideHalfFloatMenu();
                }
            });
        }
    }

    @SuppressLint("NewApi")
    public void showpopwindowWithPos(final int x, final int y) {
        startPosX = x;
        startPosY = y;
        if (isNoShow || showingFloatMenu) {
            return;
        }
        if (context != null && context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mBottomFloatButton != null) {
                        mBottomFloatButton.addToWindow();
                    }
                    mDisplayHeight = mWindowManager.getDefaultDisplay()
                            .getHeight();
                    mDisplayWight = mWindowManager.getDefaultDisplay().getWidth();
                    if ((x == -1 || x == 1) && (y >= 0 && y <= 100)) {
                        ((Activity) context)
                                .getRequestedOrientation();
                        // Example: height 1920, density 3, y 25 gives tempY 480; 48dp is 144 px,
                        // halved to 72 by integer division, so posY is 1920 - 72 - 480 = 1368.
                        int tempY = (int) (mDisplayHeight * y / 100f);
                        posY = (int) (mDisplayHeight - dip2px(context, 48f)
                                / 2 - tempY);
                        if (x == -1) {
                            posX = 0;
                            xInScreen = 0;
                        } else {
                            // xInScreen is set to the full width along with posX, so a later
                            // isLeft returns false and snaps keep the ball on the right.
                            posX = (int) mDisplayWight;
                            xInScreen = mDisplayWight;
                        }
                        yLocation = posY;
                        if (sFloatMenuView == null) {
                            createPopu(posX, posY);
                        } else {
                            try {
                                showFloatMenu(posX, posY);
                            } catch (Exception e) {
                                e.printStackTrace();
                                GameLog.log_e(TAG + " 243 " + e.toString());
                            }
                        }
                        hideHalfFloatMenu();
                    } else {
                        // Out-of-range input shows a toast and nothing is added.
                        Toast.makeText(context, " x  y is erro,init sliderBar false", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            });
        }
    }

    public static void hidePopWindow() {
        // Ball and bottom button are removed in separate try blocks so a failure on one still
        // removes the other; the view reference is kept so a later show re-adds it.
        try {
            if (showingFloatMenu) {
                hideFloatMenu();
            }
        } catch (Exception e) {
            e.printStackTrace();
            GameLog.log_e(TAG + " 264 " + e.toString());
        }
        try {
            if (mBottomFloatButton != null) {
                mBottomFloatButton.removeFromWindow();
            }
        } catch (Exception e) {
            e.printStackTrace();
            GameLog.log_e(TAG + " 272 " + e.toString());
        }
    }

    @TargetApi(16)
    private void createPopu(int x, int y) {
        currentHideStatus = STATUS_NO_HIDE;
        try {
            // halfDisplayHeight is half the screen height. Its users double it, or use it for the
            // portrait default y.
            halfDisplayHeight = mWindowManager.getDefaultDisplay().getHeight() / 2f;
            displayWight = mWindowManager.getDefaultDisplay().getWidth();
            sFloatMenuView = new FloatMenuView(context);
            if (Build.VERSION.SDK_INT >= 16) {
                sFloatMenuView.setBackground(null);
            } else {
                sFloatMenuView.setBackgroundDrawable(null);
            }
            sFloatMenuView.setPadding(0, 0, 0, 0);
            if (x == 999 && y == 999) {
                showFloatMenu(getSmallFloatMenuX(), getDefaultYLocation());
            } else {
                showFloatMenu(x, y);
            }
            // yInScreen takes the default y whenever y is the sentinel, and yLocation is later
            // seeded from it.
            if (y == 999) {
                yInScreen = getDefaultYLocation();
            } else {
                yInScreen = y;
            }
            // Bottom limit is the screen height less 50dp; for example 1920 - 150 = 1770 at
            // density 3.
            yMoveMax = (halfDisplayHeight * 2) - dip2px(context, 50);
            yMoveMix = 0.0f;

            // On devices that RomUtil and ScreenAdaptationUtil report as notched, in portrait, the
            // top limit becomes 80 px and the bottom limit moves down by the same 80.
            if (RomUtil.isOppo() && ScreenAdaptationUtil.hasNotchInOppo(context) && context instanceof Activity) {
                if (((Activity) context).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        || ((Activity) context).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                    yMoveMix = 80.0f;
                    yMoveMax += yMoveMix;
                }
            }

            yLocation = yInScreen;
        } catch (Exception e) {
            e.printStackTrace();
            GameLog.log_d(TAG + " createPopu Exception: " + e.getMessage());
        }
        // Outside the try, so the listener is attached even if part of the setup threw.
        dragAndDropFunc();
    }

    private void dragAndDropFunc() {
        sliderImageButtonWmParams.width = dip2px(context, 50);
        sliderImageButtonWmParams.height = dip2px(context, 50);
        try {
            sFloatMenuView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Clearing this makes the next updateFloatMenuIcon show the red-dot state
                    // instead of a message icon for flags 2 to 6 and 15.
                    GameConfigs.showMsgTips = false;
                    // Resetting to no-hide makes the hideHalfFloatMenu after release schedule the
                    // first hide step again.
                    currentHideStatus = STATUS_NO_HIDE;
                    isTouching = true;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The full icon comes back at once; a pending light-hide message is
                            // not removed here, but handleMessage ignores it while isTouching is
                            // true.
                            messageHandler.removeMessages(MSG_HIDE_FLOAT_MENU);
                            sFloatMenuView.setStatus(STATUS_NO_HIDE);
                            // 手指按下时记录必要数据
                            xInView = event.getX();
                            yInView = event.getY();
                            xDownInScreen = event.getRawX();
                            yDownInScreen = event.getRawY();
                            xInScreen = event.getRawX();
                            yInScreen = event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float moveRawX = event.getRawX();
                            float moveRawY = event.getRawY();
                            // Raw y is capped at the display height before any distance is
                            // computed.
                            if (moveRawY >= mWindowManager.getDefaultDisplay().getHeight()) {
                                moveRawY = mWindowManager.getDefaultDisplay().getHeight();
                            }
                            float moveDx = Math.abs(xDownInScreen - moveRawX);
                            float moveDy = Math.abs(yDownInScreen - moveRawY);
                            // Drag starts only past 20 px: a down at (100,500) and a move to
                            // (112,516) gives dx 12 and dy 16, exactly 20, so the ball stays put.
                            if (Math.sqrt(moveDx * moveDx + moveDy * moveDy) > 20) {
                                xInScreen = moveRawX;
                                yInScreen = moveRawY;

                                // Window top is the finger's raw y less its offset in the view,
                                // then clamped to the limits, and the clamped value is stored
                                // back.
                                yLocation = yInScreen - yInView;
                                if (yLocation > yMoveMix
                                        && yLocation < yMoveMax) {
                                    updateFloatMenu((int) (xInScreen - xInView),
                                            (int) yLocation);
                                } else {
                                    if (yLocation <= yMoveMix) {
                                        updateFloatMenu(
                                                (int) (xInScreen - xInView),
                                                (int) yMoveMix);
                                        yLocation = yMoveMix;
                                    } else {
                                        updateFloatMenu(
                                                (int) (xInScreen - xInView),
                                                (int) yMoveMax);
                                        yLocation = yMoveMax;
                                    }
                                }
                                mBottomFloatButton.show();
                            }
                            // The bottom button's bounds are compared with raw y less the status
                            // bar height; a finger inside starts its animation, and any other
                            // position stops it.
                            if (moveRawX >= mBottomFloatButton.x_1
                                    && moveRawX <= mBottomFloatButton.x_2
                                    && (moveRawY
                                    - getStatusBarHeight()) >= mBottomFloatButton.y_1
                                    && (moveRawY
                                    - getStatusBarHeight()) <= mBottomFloatButton.y_2) {
                                mBottomFloatButton.setAnimation();
                            } else {
                                mBottomFloatButton.closeAnimation();
                            }

                            break;
                        case MotionEvent.ACTION_UP:
                            isTouching = false;
                            // 手指离开屏幕时，若移动距离很小，则视为触发了单击事件。
                            float upRawX = event.getRawX();
                            float upRawY = event.getRawY();
                            if (upRawY >= mWindowManager.getDefaultDisplay().getHeight()) {
                                upRawY = mWindowManager.getDefaultDisplay().getHeight();
                            }
                            float upDx = Math.abs(xDownInScreen - upRawX);
                            float upDy = Math.abs(yDownInScreen - upRawY);
                            // A tap is under 30 px, so a move of dx 15 and dy 20 (25 px) both
                            // drags the ball and still counts as a click, while dx 18 and dy 24
                            // (30 px) does not.
                            if (Math.sqrt(upDx * upDx + upDy * upDy) < 30) {
                                onFloatMenuClicked();
                            } else if (upRawX >= mBottomFloatButton.x_1
                                    && upRawX <= mBottomFloatButton.x_2
                                    && (upRawY - getStatusBarHeight()) >= mBottomFloatButton.y_1
                                    && (upRawY - getStatusBarHeight()) <= mBottomFloatButton.y_2) {
                                // 取消悬浮窗显示
                                removeSmallFloatMenu(sFloatMenuView);
                            } else {
                                // Any other release snaps the ball to the nearer side edge at its
                                // clamped y.
                                updateLocation();
                            }
                            // Re-applying the current flag also restarts the hide timer through
                            // hideHalfFloatMenu.
                            updateFloatMenuIcon(updateStatus);
                            mBottomFloatButton.dissmis();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            // A cancelled touch ends like a release away from the ball and the
                            // bottom button: no click, the ball snaps and the hide timer restarts.
                            isTouching = false;
                            updateLocation();
                            updateFloatMenuIcon(updateStatus);
                            mBottomFloatButton.dissmis();
                            break;
                        default:
                            break;
                    }
                    // Every event is consumed, so the view below never sees touches on the ball.
                    return true;
                }
            });
            sliderImageButtonWmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            sliderImageButtonWmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        } catch (Exception e) {
            GameLog.log_e(TAG + " 396 " + e.toString());
        }
    }

    /**
     * Snaps x to 0 or the full width and clamps y to the drag limits without writing the clamped
     * value back to yLocation.
     */
    public void updateLocation() {
        if (!showingFloatMenu || context == null) {
            return;
        }
        if (yLocation > yMoveMix && yLocation < yMoveMax) {
            updateFloatMenu(getSmallFloatMenuX(), (int) yLocation);
        } else {
            if (yLocation <= yMoveMix) {
                updateFloatMenu(getSmallFloatMenuX(), (int) yMoveMix);
            } else {
                updateFloatMenu(getSmallFloatMenuX(), (int) yMoveMax);
            }
        }
    }

    /**
     * For width 1080, xInScreen 539 gives 1078, which is less than 1080, so the ball is on the
     * left; 540 gives the right.
     */
    private boolean isLeft() {
        boolean isLeft;
        if (xInScreen * 2 < displayWight) {
            isLeft = true;
        } else {
            isLeft = false;
        }
        return isLeft;
    }

    private int getSmallFloatMenuX() {
        int x;
        if (isLeft()) {
            x = 0;
        } else {
            x = (int) displayWight;
        }
        return x;
    }

    /***
     * 点击浮标事件
     */
    public void onFloatMenuClicked() {
        Log.e("channel", "  updateStatussss" + updateStatus);
        switch (updateStatus) {
            case 2:
            case 3:
                GamePlatform.getInstance().openSideBar(103, 1001);
                break;
            case 4:
                GamePlatform.getInstance().openSideBar(101, 1001);
                break;
            case 5:
                GamePlatform.getInstance().openSideBar(105, 1001);
                break;
            case 6:
                GamePlatform.getInstance().openSideBar(106, 1001);
                break;
            default:
                GamePlatform.getInstance().openSideBar(100, 1001);
                break;
        }
    }

    /***
     * 根据 flag 更新浮标图标
     *
     * @param flag
     */
    public void updateFloatMenuIcon(final int flag) {
        if (sFloatMenuView == null) {
            GameLog.log_e(TAG + ", updateFloatMenuIcon sFloatMenuView==null");
        } else if (context == null) {
            GameLog.log_e(TAG + ", updateFloatMenuIcon context==null");
        }
        if (sFloatMenuView == null || context == null) {
            return;
        }
        GameLog.log_d(TAG + ", updateFloatMenuIcon , flag :" + flag);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatus = flag;
                try {
                    switch (flag) {
                        case 0:
                            sFloatMenuView.setStatus(STATUS_NO_HIDE);
                            break;
                        case 2:
                            if (GameConfigs.showMsgTips) {
                                sFloatMenuView.setStatus(2);
                            } else {
                                setRedDotStatus();
                            }
                            break;
                        case 3:
                            if (GameConfigs.showMsgTips) {
                                sFloatMenuView.setStatus(3);
                            } else {
                                setRedDotStatus();
                            }
                            break;
                        case 4:
                            if (GameConfigs.showMsgTips) {
                                sFloatMenuView.setStatus(4);
                            } else {
                                setRedDotStatus();
                            }
                            break;
                        case 5:
                            if (GameConfigs.showMsgTips) {
                                sFloatMenuView.setStatus(5);
                            } else {
                                setRedDotStatus();
                            }
                            break;
                        case 6:
                            if (GameConfigs.showMsgTips) {
                                sFloatMenuView.setStatus(6);
                            } else {
                                setRedDotStatus();
                            }
                            break;
                        case 15:
                            if (GameConfigs.showMsgTips) {
                                sFloatMenuView.setStatus(15);
                            } else {
                                setRedDotStatus();
                            }
                            break;
                        case 1:
                            setRedDotStatus();
                            break;
                        default:
                            sFloatMenuView.setStatus(STATUS_NO_HIDE);
                            break;
                    }
                    // After this, only the first update following a set flag shows a message icon;
                    // later ones fall back to the red dot until resetAllStatus sets it true again.
                    GameConfigs.showMsgTips = false;
                    // Back to no-hide so the timer below starts from the first step.
                    currentHideStatus = STATUS_NO_HIDE;
                    hideHalfFloatMenu();
                } catch (Exception e) {
                    e.printStackTrace();
                    GameLog.log_e(TAG + " 497 " + e.toString());
                }
            }
        });
    }

    // 设置悬浮窗为红点即可
    private void setRedDotStatus() {
        sFloatMenuView.setStatus(STATUS_HIDE);
    }

    /**
     * Both pending messages are removed first, so at most one hide step is ever queued: no-hide
     * queues the first step, hide queues the light step, and light-hide queues nothing.
     */
    public void hideHalfFloatMenu() {
        messageHandler.removeMessages(MSG_HIDE_FLOAT_MENU);
        messageHandler.removeMessages(MSG_LIGHT_HIDE_FLOAT_MENU);
        GameLog.log_d(TAG + ",hideHalfFloatMenu, currentHideStatus :" + currentHideStatus);
        switch (currentHideStatus) {
            case STATUS_NO_HIDE:
                messageHandler.sendEmptyMessageDelayed(MSG_HIDE_FLOAT_MENU,
                        hideRabbitTime);
                break;
            case STATUS_HIDE:
                messageHandler.sendEmptyMessageDelayed(
                        MSG_LIGHT_HIDE_FLOAT_MENU, hideRabbitTime);
                break;
            case STATUS_LIGHT_HIDE:
                break;
        }
    }

    /**
     * Bound to the main looper, so setStatus runs on the UI thread whichever thread posted.
     */
    Handler messageHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages arriving during a touch are dropped, not deferred; the release path queues
            // them again.
            if (isTouching) {
                return;
            }
            if (sFloatMenuView == null || context == null) {
                return;
            }
            switch (msg.what) {
                case MSG_HIDE_FLOAT_MENU:
                    // The light step is queued before this step's icon change, so it follows 2000
                    // ms later even if setStatus throws. The icon is 7 or 8 by side when
                    // updateStatus is 0, otherwise 9 or 10.
                    messageHandler.sendEmptyMessageDelayed(
                            MSG_LIGHT_HIDE_FLOAT_MENU, hideRabbitTime);
                    try {
                        if (isLeft() && updateStatus == 0) {
                            sFloatMenuView.setStatus(7);
                        } else if (!isLeft() && updateStatus == 0) {
                            sFloatMenuView.setStatus(8);
                        } else if (isLeft()) {
                            sFloatMenuView.setStatus(9);
                        } else {
                            sFloatMenuView.setStatus(10);
                        }
                        // Marks the first step as done so hideHalfFloatMenu would next queue the
                        // light step.
                        currentHideStatus = STATUS_HIDE;
                        mBottomFloatButton.dissmis();
                    } catch (Exception e) {
                        e.printStackTrace();
                        GameLog.log_e(TAG + " 532 " + e.toString());
                    }
                    break;
                case MSG_LIGHT_HIDE_FLOAT_MENU:
                    // Same side and flag split as the first step, with icons 11 to 14.
                    if (isLeft() && updateStatus == 0) {
                        sFloatMenuView.setStatus(11);
                    } else if (!isLeft() && updateStatus == 0) {
                        sFloatMenuView.setStatus(12);
                    } else if (isLeft()) {
                        sFloatMenuView.setStatus(13);
                    } else {
                        sFloatMenuView.setStatus(14);
                    }
                    currentHideStatus = STATUS_LIGHT_HIDE;
                    break;
            }
        }
    };

    /**
     * Reads the platform's internal status bar dimension through reflection; on any failure it
     * returns 0, and the bottom-button hit test then uses the raw y as it is.
     */
    private int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            try {
                Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
                Object dimen = dimenClass.newInstance();
                Field field = dimenClass.getField("status_bar_height");
                int resId = (Integer) field.get(dimen);
                statusBarHeight = context.getResources().getDimensionPixelSize(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 50dp at density 2.625 is
        // 131.25, which becomes 131.
        return (int) (dpValue * scale + 0.5f);
    }

    @TargetApi(11)
    public void removeSmallFloatMenu(final View view) {
        GameHideFloatMenuWarningDialog dialog = new GameHideFloatMenuWarningDialog(context, uid);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                onActivityPause();// 对话框弹出时, 移除悬浮按钮
            }

        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                GameLog.log_d("onDismiss   posX:" + posX + "    posY:" + posY);
                // Dismiss runs on the UI thread, where runOnUiThread runs its action at once, so
                // the ball is re-added first and updateFloatMenu then moves it to the left edge at
                // the default y.
                if (startPosX == 999 && startPosY == 999) {
                    // 回到默认位置
                    showpopwindow();
                    xInScreen = 0f;
                    yLocation = getDefaultYLocation();
                    updateFloatMenu(defaultXLocation, getDefaultYLocation());
                } else {
                    // 回到指定位置
                    showpopwindowWithPos(startPosX, startPosY);
                    updateFloatMenu(posX, posY);
                }
                updateFloatMenuIcon(updateStatus);
                mBottomFloatButton.dissmis();
            }
        });
        dialog.setFlatMenuWarningDialogCallBack(new GameHideFloatMenuWarningDialog.FloatMenuHideWarningCallBack() {
            @Override
            public void onHideFloatMenu() {

                if (Build.VERSION.SDK_INT >= 11) {
                    // The update listener applies the animated value as the scale on both axes,
                    // shrinking the view from full size to nothing over 500 ms.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(view, "zhy", 1.0f, 0.0f).setDuration(500);
                    anim.start();
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float scale = (Float) animation.getAnimatedValue();
                            view.setScaleX(scale);
                            view.setScaleY(scale);
                        }

                    });
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // 完成后完全隐藏, 不再显示
                            isNoShow = true;
                            hidePopWindow();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // 取消就立即完全隐藏吧, 不再显示
                            isNoShow = true;
                            hidePopWindow();
                        }
                    });
                } else {
                    isNoShow = true;
                    hidePopWindow();

                }
            }

            @Override
            public void onCancel() {
                // Only moves the ball; nothing is re-added here, so this has effect only while the
                // ball is still attached.
                GameLog.log_d("Hide Cancle  posX:" + posX + "    posY:" + posY);
                if (startPosX == 999 && startPosY == 999) {
                    xInScreen = 0f;
                    yLocation = getDefaultYLocation();
                    updateFloatMenu(defaultXLocation, getDefaultYLocation());
                } else {
                    updateFloatMenu(posX, posY);
                }
                updateFloatMenuIcon(updateStatus);
                mBottomFloatButton.dissmis();
            }
        });
        dialog.show();
    }

    /**
     * Shows the ball only when logged in and changeAccount is false; clearing isTouching keeps a
     * touch cut off by a pause from blocking the hide steps that follow.
     */
    public void onActivityResume() {
        try {
            if (GamePlatform.getInstance().isLogin() && !changeAccount) {
                GameLog.log_d(TAG + " onActivityResume showPopWindow" + yLocation);
                showpopwindow();
                isTouching = false;
                hideHalfFloatMenu();
            }
        } catch (Exception e) {
            e.printStackTrace();
            GameLog.log_e(TAG + " on resume " + e.toString());
        }
    }

    /**
     * isNoShow is left unchanged, so the next resume shows the ball again unless the user chose to
     * hide it.
     */
    public void onActivityPause() {
        try {
            if (GamePlatform.getInstance().isLogin()) {
                GameLog.log_d(TAG + " onActivityPause hidePopWindow");
                hidePopWindow();

            }
        } catch (Exception e) {
            e.printStackTrace();
            GameLog.log_e(TAG + " on pause " + e.toString());
        }
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    /**
     * Landscape gives the fixed 65 px; anything else centers a 48dp ball vertically, for example
     * 960 - 72 = 888 on a 1920 px screen at density 3. It needs an Activity context.
     */
    private int getDefaultYLocation() {
        int orientation = ((Activity) context).getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            return defaultYLocation;
        } else {
            return (int) halfDisplayHeight - dip2px(context, 48f) / 2;
        }
    }

    /**
     * Removes both windows and drops the view so the next show builds a new one, and re-enables
     * message icons for the next flag update.
     */
    public void resetAllStatus() {
        hidePopWindow();
        sFloatMenuView = null;
        GameConfigs.showMsgTips = true;
    }
}
