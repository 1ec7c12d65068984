package com.iqiyi.game.bingo.pingback;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * Today as yyyy-MM-dd, the key of the day's queued pingbacks.
     */
    public static String getToday() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
