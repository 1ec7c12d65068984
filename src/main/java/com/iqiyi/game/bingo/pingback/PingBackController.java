package com.iqiyi.game.bingo.pingback;

import android.content.Context;

import java.util.Map;

public class PingBackController {
    private static PingBackController instance;

    public static synchronized PingBackController getInstance() {
        if (instance == null) {
            instance = new PingBackController();
        }
        return instance;
    }

    /**
     * Sends the crash parameters as a pingback; a failed one is queued by BingoPingBack.
     */
    public void crashPingback(Context context, Map<String, String> params) {
        BingoPingBack.getInstance().addBasicCrashParams(context).addOtherParams(params).postPingBack();
    }
}
