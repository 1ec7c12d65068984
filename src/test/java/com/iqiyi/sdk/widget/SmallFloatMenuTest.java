/*
 * Covers the floating menu ball: placement, drag clamping and edge snapping, clicks routed to the
 * side bar, icon states and hide timers, the drop-to-hide dialog, and visibility on resume and
 * pause. setUp connects GamePlatform to a real GamePlatformService binder whose static api is an
 * OpenController with a signed-in user, so menu actions reach an object whose fields the tests can
 * read. Touches are dispatched straight to the static menu view, time moves by idling the main
 * looper, and positions are read from the static window layout params. tearDown resets the menu
 * and clears that wiring.
 */
package com.iqiyi.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.iqiyi.sdk.platform.GamePlatform;
import com.iqiyi.sdk.service.GamePlatformService;
import com.iqiyi.sdk.service.aidl.GamePlatformSDKService;
import com.ixderia.iqiyi.R;
import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.sdk.controller.OpenController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmallFloatMenuTest {
    private Activity activity;
    private SmallFloatMenu menu;
    /**
     * Taken from the default display and used to compute expected positions.
     */
    private int width, height;
    private OpenController platformApi;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        menu = SmallFloatMenu.getInstance(activity);
        WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
        GameConfigs.showMsgTips = true;
        // the platform as bound after init: GamePlatform talks to the service, which holds the
        // plug-in's api (the stand-in), with a signed-in user
        platformApi = new OpenController();
        ReflectionHelpers.setStaticField(GamePlatformService.class, "api", platformApi);
        ReflectionHelpers.setField(GamePlatform.getInstance(), "sdkService", GamePlatformSDKService.Stub.asInterface(
                Robolectric.setupService(GamePlatformService.class).onBind(null)));
        platformApi.iqiyiUserLogin(activity);
    }

    @After
    public void tearDown() {
        // The menu keeps its view and layout params in static fields, so resetAllStatus runs after
        // every test to keep state from leaking into the next one.
        menu.resetAllStatus();
        ReflectionHelpers.setField(GamePlatform.getInstance(), "sdkService", null);
        ReflectionHelpers.setStaticField(GamePlatformService.class, "api", null);
    }

    @Test
    public void showsAtDefaultPlaceOrGivenEdgeAndRejectsBadPosition() {
        menu.showpopwindow();
        // The default place is the left edge, vertically centred for a 48dp ball. For example,
        // with height 800 and 48dp = 48 px, y = 400 - 24 = 376.
        assertShownAt(0, height / 2 - SmallFloatMenu.dip2px(activity, 48) / 2);
        SmallFloatMenu.hidePopWindow();
        assertFalse(shown());

        // The pair (2, 50) is rejected with a toast and nothing is shown. (1, 25) puts the ball at
        // x = width with its centre a quarter of the height above the bottom: height 800 and 48 px
        // give 800 - 24 - 200 = 576.
        menu.showpopwindowWithPos(2, 50);
        assertEquals(" x  y is erro,init sliderBar false", ShadowToast.getTextOfLatestToast());
        assertFalse(shown());
        menu.showpopwindowWithPos(1, 25);
        assertShownAt(width, height - SmallFloatMenu.dip2px(activity, 48) / 2 - height / 4);
    }

    @Test
    public void dragIsClampedAndSnapsToNearestEdge() {
        menu.showpopwindow();
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        // x is the finger's travel from the down point, e.g. width 480 gives (480 - 20) - 20 =
        // 440, which is width - 40.
        touch(MotionEvent.ACTION_MOVE, width - 20, height + 200);
        // y stops 50dp above the bottom; x follows the finger
        assertShownAt(width - 40, height - SmallFloatMenu.dip2px(activity, 50));
        // Released right of the middle, the ball snaps to x = width and keeps its clamped y.
        touch(MotionEvent.ACTION_UP, width - 20, height + 200);
        assertShownAt(width, height - SmallFloatMenu.dip2px(activity, 50));

        touch(MotionEvent.ACTION_DOWN, 20, 20);
        // Released left of the middle, the ball snaps to x 0, and y -100 is clamped to 0 at the
        // top.
        touch(MotionEvent.ACTION_MOVE, width / 2 - 10, -100);
        touch(MotionEvent.ACTION_UP, width / 2 - 10, -100);
        assertShownAt(0, 0);
    }

    @Test
    public void clickOpensSideBarForCurrentStatus() {
        menu.showpopwindow();
        // The side-bar argument depends on the status: the plain icon gives 100, status 4 gives
        // 101 and status 3 gives 103, read from the api's sideBar[0].
        click();
        assertEquals(100, platformApi.sideBar[0]);
        menu.updateFloatMenuIcon(4);
        click();
        assertEquals(101, platformApi.sideBar[0]);
        menu.updateFloatMenuIcon(3);
        click();
        assertEquals(103, platformApi.sideBar[0]);
    }

    @Test
    public void updateFloatMenuIconShowsTipOnceThenRedDot() {
        menu.showpopwindow();
        assertIcon(R.drawable.widget_float_normal);
        // The first update to a status shows that number's tip image, repeating the same status
        // shows only the red dot, and 0 returns to the plain icon.
        menu.updateFloatMenuIcon(5);
        assertIcon(R.drawable.widget_float_tips_5);
        menu.updateFloatMenuIcon(5);
        assertIcon(R.drawable.widget_float_red_dot);
        menu.updateFloatMenuIcon(0);
        assertIcon(R.drawable.widget_float_normal);
    }

    @Test
    public void halfHidesThenLightHidesOnTimer() {
        menu.showpopwindow();
        // Each hideRabbitTime of idle moves one stage, half-hidden and then light, using the left
        // variants at the left edge.
        idle(SmallFloatMenu.hideRabbitTime);
        assertIcon(R.drawable.widget_float_half_left);
        idle(SmallFloatMenu.hideRabbitTime);
        assertIcon(R.drawable.widget_float_light_left);

        // at the right edge with a status: the dotted icons, and a touch restarts the stages
        SmallFloatMenu.hidePopWindow();
        menu.showpopwindowWithPos(1, 50);
        menu.updateFloatMenuIcon(1);
        idle(SmallFloatMenu.hideRabbitTime);
        assertIcon(R.drawable.widget_float_half_right_dot);
        // A touch-down restores the plain icon and holds it for as long as the finger is down,
        // even over three periods. After the touch-up, two periods plus 10 ms reach the light
        // dotted stage again.
        touch(MotionEvent.ACTION_DOWN, width - 10, 20);
        assertIcon(R.drawable.widget_float_normal);
        idle(3 * SmallFloatMenu.hideRabbitTime);
        assertIcon(R.drawable.widget_float_normal);
        touch(MotionEvent.ACTION_UP, width - 10, 20);
        idle(2 * SmallFloatMenu.hideRabbitTime + 10);
        assertIcon(R.drawable.widget_float_light_right_dot);
    }

    @Test
    public void dropOnBottomButtonAsksAndConfirmHidesForGood() {
        Dialog dialog = dropOnBottomButton();
        // android.R.id.button1 is the confirm button here and button2 the cancel one; 600 ms of
        // idling lets the dismissal finish.
        dialog.findViewById(android.R.id.button1).performClick();
        idle(600);
        assertFalse(dialog.isShowing());
        assertFalse(shown());
        menu.showpopwindow();
        // After confirming, neither showpopwindow nor onActivityResume brings the ball back.
        menu.onActivityResume();
        assertFalse(shown());
    }

    @Test
    public void dropOnBottomButtonThenCancelPutsBallBack() {
        Dialog dialog = dropOnBottomButton();
        dialog.findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Cancelling puts the ball back at the default left-edge place.
        assertShownAt(0, height / 2 - SmallFloatMenu.dip2px(activity, 48) / 2);
    }

    @Test
    public void resumeShowsOnlyWhenLoggedInAndPauseHides() {
        // With the user signed out, resume leaves the ball hidden; after signing in, resume shows
        // it and pause removes it.
        platformApi.iqiyiUserLogout(activity);
        menu.onActivityResume();
        assertFalse(shown());
        platformApi.iqiyiUserLogin(activity);
        menu.onActivityResume();
        assertTrue(shown());
        menu.onActivityPause();
        assertFalse(shown());
    }

    private Dialog dropOnBottomButton() {
        menu.showpopwindow();
        BottomFloatButton target = SmallFloatMenu.mBottomFloatButton;
        // The drop point is the centre of the bottom button's recorded x_1..x_2 and y_1..y_2
        // bounds, with y shifted down by the system status-bar height.
        int statusBar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        int x = (target.x_1 + target.x_2) / 2;
        int y = (target.y_1 + target.y_2) / 2 + statusBar;
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Idling runs the posted work that opens the warning dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof GameHideFloatMenuWarningDialog);
        assertTrue(dialog.isShowing());
        // the ball leaves the screen while the dialog asks
        assertFalse(shown());
        return dialog;
    }

    private void click() {
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        // A 2 px move between down and up is small enough for the menu to treat it as a click
        // rather than a drag.
        touch(MotionEvent.ACTION_UP, 22, 22);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The event goes straight to the static view
        // without passing through the window, and it is recycled because obtain takes events from
        // a shared pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        SmallFloatMenu.sFloatMenuView.dispatchTouchEvent(event);
        event.recycle();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static boolean shown() {
        // Shown means the view exists and has a parent, that is, it is attached to a window.
        return SmallFloatMenu.sFloatMenuView != null && SmallFloatMenu.sFloatMenuView.getParent() != null;
    }

    private static void assertShownAt(int x, int y) {
        assertTrue(shown());
        assertEquals(x, SmallFloatMenu.sliderImageButtonWmParams.x);
        assertEquals(y, SmallFloatMenu.sliderImageButtonWmParams.y);
    }

    private void assertIcon(int resId) {
        Drawable icon = SmallFloatMenu.sFloatMenuView.getDrawable();
        assertNotNull(icon);
        // Drawables loaded separately are different objects, so their constant states are compared
        // instead.
        assertEquals(activity.getDrawable(resId).getConstantState(), icon.getConstantState());
    }
}
