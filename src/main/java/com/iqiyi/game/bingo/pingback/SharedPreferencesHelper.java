/*
 * Wraps Android SharedPreferences. getInstance caches one helper per file name in a static map,
 * and each helper reuses one Editor whose puts commit synchronously. The typed get and put methods
 * ignore null or empty keys. A second group of methods, which take a context and an id, open a
 * preferences file named after that id to record a last-visit date, a count or a shown flag.
 */
package com.iqiyi.game.bingo.pingback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.HashMap;
import java.util.Map;

public class SharedPreferencesHelper {

    public static final String PREFERENCE_NAME = "SETTING";
    public static final String IDVERIFY = "IDVERIFY";//实名认证
    public static final String PHONE_VERIFY = "PHONE_VERIFY";
    public static final String SIGN = "SIGN";

    public static final String UUID = "UUID";
    public static final String OPEN_UDID = "OPEN_UDID";
    public static final String RANDOM = "RANDOM";

    private static SharedPreferencesHelperContainer spHelperContainer;
    private SharedPreferences sp;
    /**
     * Created once in the constructor and shared by every put and by clear.
     */
    private SharedPreferences.Editor editor;

    /**
     * The cache is keyed only by name. The first context creates the helper, and a null context
     * then throws inside the constructor; after that, the context argument is ignored.
     */
    public static SharedPreferencesHelper getInstance(Context context, String preferencesName) {
        if (!SharedPreferencesHelperContainer.spHelperMap.containsKey(preferencesName)) {
            SharedPreferencesHelperContainer.spHelperMap.put(preferencesName, new SharedPreferencesHelper(
                    context, preferencesName));
        }
        return SharedPreferencesHelperContainer.spHelperMap.get(preferencesName);
    }

    public void clear() {
        // Removes every key in this file, not just one date entry, and commits synchronously.
        editor.clear().commit();
    }

    public static class SharedPreferencesHelperContainer {
        public static Map<String, SharedPreferencesHelper> spHelperMap = new HashMap<String, SharedPreferencesHelper>();
    }

    public SharedPreferencesHelper(Context context, String preferenceName) {
        this.sp = context.getSharedPreferences(preferenceName,
                Activity.MODE_PRIVATE);
        this.editor = sp.edit();
    }

    public String getStringValue(String key) {
        // An invalid key and a missing key both return null.
        if (key == null || key.equals(""))
            return null;
        return sp.getString(key, null);
    }

    public void putStringValue(String key, String value) {
        if (key == null || key.equals(""))
            return;
        editor.putString(key, value);
        // commit writes synchronously on the calling thread; the boolean it returns is not
        // checked.
        editor.commit();
    }

    public void putIntValue(String key, int value) {
        if (key == null || key.equals(""))
            return;
        editor.putInt(key, value);
        editor.commit();
    }

    public int getIntValue(String key) {
        // A missing key, an invalid key and a stored 0 all return 0 and cannot be told apart.
        if (key == null || key.equals(""))
            return 0;
        return sp.getInt(key, 0);
    }

    public void putLongValue(String key, long value) {
        if (key == null || key.equals(""))
            return;
        editor.putLong(key, value);
        editor.commit();
    }

    public long getLongValue(String key) {
        if (key == null || key.equals(""))
            return 0;
        return sp.getLong(key, 0);
    }

    public void putBooleanValue(String key, boolean value) {
        if (TextUtils.isEmpty(key)) return;
        editor.putBoolean(key, value).commit();
    }

    public boolean getBooleanValue(String key) {
        if (TextUtils.isEmpty(key)) return false;
        return sp.getBoolean(key, false);
    }


    /**
     * 是否为另外一天
     */
    public boolean isAnotherDay(Context mContext, String uid) {
        // Reads the year, month and day that saveTimeAndUID wrote into the file named uid and
        // compares them with today, field by field.
        Time mTimeToDay = new Time();
        mTimeToDay.setToNow();
        int mYearToDay = mTimeToDay.year;//获取的是当前时间
        int mMonthToDay = mTimeToDay.month + 1;//月份比实际少一个月  所以需要+1
        int mDateToDay = mTimeToDay.monthDay;//日历的天
        SharedPreferences mContextSharedPreferences = mContext.getSharedPreferences(uid, Activity.MODE_PRIVATE);
        int mYearOhterDay = mContextSharedPreferences.getInt("year", 0);
        int mMonthOhterDay = mContextSharedPreferences.getInt("month", 0);
        int mDateOhterDay = mContextSharedPreferences.getInt("date", 0);
        //当查询指定的key时，如果该key对应的value为空则返回默认值，该值为第二个参数(这里为0),有值为0则视为第一次登入
        if (mYearOhterDay == 0 | mMonthOhterDay == 0 | mDateOhterDay == 0) {
            return true;
        } else if (mYearOhterDay < mYearToDay) {
            return true;
        } else if (mMonthOhterDay < mMonthToDay) {
            return true;
        } else if (mDateOhterDay < mDateToDay) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 保存本次登入的时间
     */
    public void saveTimeAndUID(Context mContext, String uid) {
        // Writes today with a 1-based month in one commit, in the form isAnotherDay reads, so
        // isAnotherDay returns false for the rest of that day.
        Time mTimeToDay = new Time();
        mTimeToDay.setToNow();
        int mYearToDay = mTimeToDay.year;//获取的是当前时间
        int mMonthToDay = mTimeToDay.month + 1;//月份比实际少一个月  所以需要+1
        int mDateToDay = mTimeToDay.monthDay;//日历的天
        SharedPreferences mContextSharedPreferences = mContext.getSharedPreferences(uid, Activity.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mContextSharedPreferences.edit();
        mEditor.putInt("year", mYearToDay);
        mEditor.putInt("month", mMonthToDay);
        mEditor.putInt("date", mDateToDay);
        mEditor.commit();
    }

    /**
     * Stores the count under "ActiveTimes" in the file named uid; getShowTimes returns 0 until a
     * count has been saved.
     */
    public void saveShowTimes(Context mContext, String uid, int time) {
        SharedPreferences mContextSharedPreferences = mContext.getSharedPreferences(uid, Activity.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mContextSharedPreferences.edit();
        mEditor.putInt("ActiveTimes", time);
        mEditor.commit();
    }

    public int getShowTimes(Context mContext, String uid) {
        SharedPreferences mContextSharedPreferences = mContext.getSharedPreferences(uid, Activity.MODE_PRIVATE);
        return mContextSharedPreferences.getInt("ActiveTimes", 0);
    }

    /**
     * Uses activity_id both as the file name and as the key; a null context or an empty id writes
     * nothing.
     */
    public static void saveActivityShowRecord(Context context, String activity_id) {
        if (context == null) return;
        if (TextUtils.isEmpty(activity_id)) return;
        SharedPreferences sharedPre = context.getSharedPreferences(activity_id, Activity.MODE_PRIVATE);
        SharedPreferences.Editor sprEdit = sharedPre.edit();
        sprEdit.putBoolean(activity_id, true);
        sprEdit.commit();
    }

    public static boolean getActivityShowRecord(Context context, String activity_id) {
        if (context == null) return false;
        if (TextUtils.isEmpty(activity_id)) return false;
        boolean isShow = false;
        SharedPreferences sharedPre = context.getSharedPreferences(activity_id, Activity.MODE_PRIVATE);
        // getBoolean throws ClassCastException when the key holds a value that is not a boolean;
        // that case is reported as false.
        try {
            isShow = sharedPre.getBoolean(activity_id, false);
        } catch (Exception e) {
            isShow = false;
        }
        return isShow;
    }
}
