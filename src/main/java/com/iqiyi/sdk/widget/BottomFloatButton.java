package com.iqiyi.sdk.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixderia.iqiyi.R;

/**
 * The "drop here to hide" target at the bottom centre of the screen. It is added to the window
 * invisible, shows while the ball is dragged and turns active while the ball is over it.
 * x_1..x_2 and y_1..y_2 are its bounds, y counted from below the status bar.
 */
public class BottomFloatButton {
    private static final int SIZE_DP = 64;
    private static final int MARGIN_DP = 30;

    public int x_1, x_2, y_1, y_2;
    private final Context context;
    private final WindowManager windowManager;
    private final ImageView button;
    private boolean added;

    public BottomFloatButton(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        button = new ImageView(context);
        button.setImageResource(R.drawable.widget_float_hide_target);
        button.setVisibility(View.INVISIBLE);
    }

    public void addToWindow() {
        if (added) {
            return;
        }
        int size = SmallFloatMenu.dip2px(context, SIZE_DP);
        int margin = SmallFloatMenu.dip2px(context, MARGIN_DP);
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();
        int statusBarId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBar = statusBarId == 0 ? 0 : context.getResources().getDimensionPixelSize(statusBarId);
        x_1 = (width - size) / 2;
        x_2 = x_1 + size;
        y_2 = height - statusBar - margin;
        y_1 = y_2 - size;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = size;
        params.height = size;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.y = margin;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        button.setVisibility(View.INVISIBLE);
        windowManager.addView(button, params);
        added = true;
    }

    public void removeFromWindow() {
        if (added) {
            windowManager.removeViewImmediate(button);
            added = false;
        }
    }

    public void show() {
        button.setVisibility(View.VISIBLE);
    }

    public void dissmis() {
        closeAnimation();
        button.setVisibility(View.INVISIBLE);
    }

    /** The ball is over the target: grow it and show the active icon. */
    public void setAnimation() {
        button.setImageResource(R.drawable.widget_float_hide_target_active);
        button.animate().scaleX(1.2f).scaleY(1.2f).setDuration(150).start();
    }

    public void closeAnimation() {
        button.setImageResource(R.drawable.widget_float_hide_target);
        button.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
    }
}
