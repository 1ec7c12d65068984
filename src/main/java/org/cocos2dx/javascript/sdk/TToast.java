package org.cocos2dx.javascript.sdk;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short message as a toast; used for the debug messages of the ad flow.
 */
public class TToast {

    public static void show(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String msg, int duration) {
        Toast.makeText(context.getApplicationContext(), msg, duration).show();
    }
}
