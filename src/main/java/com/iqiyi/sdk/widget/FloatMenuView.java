package com.iqiyi.sdk.widget;

import android.content.Context;
import android.widget.ImageView;

import com.ixderia.iqiyi.R;

/**
 * The float ball itself. Each status SmallFloatMenu sets has its own icon.
 */
public class FloatMenuView extends ImageView {
    // Index = status: 0 normal, 1 red dot, 2-6 message tips, 7-10 half hidden (left, right, left with
    // a status, right with a status), 11-14 light hidden in the same order, 15 message tip.
    private static final int[] ICONS = {
            R.drawable.widget_float_normal,
            R.drawable.widget_float_red_dot,
            R.drawable.widget_float_tips_2,
            R.drawable.widget_float_tips_3,
            R.drawable.widget_float_tips_4,
            R.drawable.widget_float_tips_5,
            R.drawable.widget_float_tips_6,
            R.drawable.widget_float_half_left,
            R.drawable.widget_float_half_right,
            R.drawable.widget_float_half_left_dot,
            R.drawable.widget_float_half_right_dot,
            R.drawable.widget_float_light_left,
            R.drawable.widget_float_light_right,
            R.drawable.widget_float_light_left_dot,
            R.drawable.widget_float_light_right_dot,
            R.drawable.widget_float_tips_15,
    };

    public FloatMenuView(Context context) {
        super(context);
        setStatus(0);
    }

    public void setStatus(int status) {
        setImageResource(ICONS[status]);
    }
}
