/*
 * Persists a device fingerprint record (the fingerprint string, its expiry time, its ttl and the
 * time it was saved) and a device environment string, each to two places: the FpSpHelper key/value
 * store and files under the app's files directory. A successful fingerprint read copies the four
 * values into the static fields of FingerPintHelper, and the device string is copied into
 * FingerPintHelper.dim on store writes and reads. Fingerprint reads can first check expiry through
 * FingerPrintUtils.isDfpExpired and throw FingerPrintExpiredException instead of returning. The
 * fingerprint file holds the JSON built by writeFingerPrintToFile, Base64-encoded on one line,
 * which parse reads back.
 */
package com.velreren.security.fingerprint.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.velreren.security.fingerprint.entity.FingerPrintData;
import com.velreren.security.fingerprint.exception.FingerPrintExpiredException;
import com.velreren.security.fingerprint.utils.FingerPintHelper;
import com.velreren.security.fingerprint.utils.FingerPrintUtils;
import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;
import com.velreren.security.fingerprint.wrapper.sp.FpSpHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalFingerPrintCacheHelper {
    private static final String LOG_TAG = LocalFingerPrintCacheHelper.class.getSimpleName();

    /**
     * Every public method checks this for null first and then returns null or does nothing, so a
     * helper built with a null context reads and writes nothing.
     */
    private Context context;

    public LocalFingerPrintCacheHelper(Context context) {
        this.context = context;
    }

    /**
     * Reads the four keys written by writeFingerPrintToSP and returns null when no fingerprint is
     * stored. The static FingerPintHelper fields are updated only when a fingerprint is returned,
     * so a missing or expired record leaves them as they were.
     */
    public String readFingerPrintFromSP(boolean isCheckExpired) throws FingerPrintExpiredException {
        if (this.context == null) {
            return null;
        }

        String dfp = FpSpHelper.get(this.context, "DFP_DEV_FP", null);
        String exp_time = FpSpHelper.get(this.context, "DFP_FP_EXP_TIME", null);
        String ttl = FpSpHelper.get(this.context, "DFP_TTL", null);
        // The save time defaults to the string "0" rather than null, so parseLong is handed a
        // numeric string even when no time was ever stored.
        String tempLastTime = FpSpHelper.get(this.context, "DFP_LAST_GET_TIME", "0");

        long last_time = FingerPrintUtils.parseLong(tempLastTime);

        if (!FingerPrintUtils.isEmpty(dfp)) {
            boolean isExpired = false;

            // With isCheckExpired false the stored record is returned whatever its age.
            if (isCheckExpired) {
                isExpired = isDfpExpired(ttl, exp_time, last_time);

                if (isExpired) {
                    throw new FingerPrintExpiredException("FingerPrint is expired");
                }
            }

            FingerPintHelper.dfp = dfp;
            FingerPintHelper.expirtTime = exp_time;
            FingerPintHelper.ttl = ttl;
            FingerPintHelper.lastSaveTime = last_time;

            return dfp;
        }

        return null;
    }

    /**
     * The no-argument form always checks expiry.
     */
    public String readFingerPrintFromSP() throws FingerPrintExpiredException {
        return readFingerPrintFromSP(true);
    }

    /**
     * The time is stored as a decimal string under its own key and turned back into a long by
     * readFingerPrintFromSP; these four keys must stay in step with the ones read there.
     */
    public void writeFingerPrintToSP(FingerPrintData data, long time) {
        if (this.context == null || data == null) {
            return;
        }

        FpSpHelper.set(this.context, "DFP_DEV_FP", data.getFingerPrint());
        FpSpHelper.set(this.context, "DFP_FP_EXP_TIME", data.getExpireTime());
        FpSpHelper.set(this.context, "DFP_TTL", data.getTtl());
        FpSpHelper.set(this.context, "DFP_LAST_GET_TIME", String.valueOf(time));
    }

    /**
     * 从文件中读取fingerprint
     */
    public String readFingerPrintFromFile(boolean isCheckExpired) throws FingerPrintExpiredException {
        if (this.context == null) {
            return null;
        }

        FileReader reader = null;
        BufferedReader bufferedReader = null;

        try {
            /*兼容旧路径：旧文件放在files文件夹下面，现在放到files下的"finger"文件夹下面*/
            File file = new File(this.context.getFilesDir() + File.separator + "finger", "fingerprint");

            // Writes only ever go to files/finger, so it comes first; the old location directly
            // under files is read only when files/finger holds no file.
            if (!file.exists()) {
                file = new File(this.context.getFilesDir(), "fingerprint");

                if (!file.exists()) {
                    return null;
                }
            }

            reader = new FileReader(file);
            bufferedReader = new BufferedReader(reader);

            // Only the first line is read, matching the single NO_WRAP Base64 line that
            // writeFingerPrintToFile produces.
            String strBase64 = bufferedReader.readLine();

            if (FingerPrintUtils.isEmpty(strBase64)) {
                return null;
            }

            // Decodes with the platform default charset, the same one getBytes() uses when the
            // file is written.
            String jsonStr = new String(Base64.decode(strBase64, Base64.NO_WRAP));

            // A FingerPrintExpiredException from parse passes the IOException handler and reaches
            // the caller, while the finally block still closes both readers.
            return parse(jsonStr, isCheckExpired);

        } catch (IOException e) {
            // I/O failures are logged and the method falls through to return null.
            FpDebugLog.log(LOG_TAG, "Read file exception: ", e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    FpDebugLog.log(LOG_TAG, "Read fingerprint from file failed, IOException e : ", e.getMessage());
                }
            }

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    FpDebugLog.log(LOG_TAG, e.getMessage());
                }
            }
        }

        return null;
    }

    public String readFingerPrintFromFile() throws FingerPrintExpiredException {
        return readFingerPrintFromFile(true);
    }

    /**
     * 把fingerprint写入文件
     */
    public void writeFingerPrintToFile(FingerPrintData data, long time) {
        if (this.context == null || data == null) {
            return;
        }

        JSONObject jsonObject = null;
        String jsonStr;

        try {
            jsonObject = new JSONObject();
            // These keys must match the ones parse reads: dfp, exp_time, ttl and last_time, the
            // last stored as a number so optLong reads it back.
            jsonObject.put("dfp", data.getFingerPrint());
            jsonObject.put("exp_time", data.getExpireTime());
            jsonObject.put("ttl", data.getTtl());
            jsonObject.put("last_time", time);

            jsonStr = jsonObject.toString();
        } catch (JSONException e) {
            FpDebugLog.log(LOG_TAG, e.getMessage());

            // On a JSON failure the error is recorded through saveErrDateToFile and nothing is
            // written, so any earlier file stays as it was.
            FingerPrintUtils.saveErrDateToFile(this.context, data.getFingerPrint(), 3, "convert date to Json exception" + e.getMessage());

            return;
        }

        // NO_WRAP keeps the whole encoded record on one line, which the reader depends on since it
        // reads only the first line.
        String strBase64 = Base64.encodeToString(jsonStr.getBytes(), Base64.NO_WRAP);
        String parentPath = this.context.getFilesDir() + File.separator + "finger";
        // Writes go only to files/finger; the older location directly under files is read by
        // readFingerPrintFromFile but never written here.
        FingerPrintUtils.savaToFile(this.context, parentPath, "fingerprint", strBase64, false, true, data.getFingerPrint());
    }

    /**
     * 把设备信息存入大SP
     */
    public void writeDevInfoDataToBigSP(String data) {
        // Empty strings are ignored, so an empty write clears neither the stored value nor
        // FingerPintHelper.dim.
        if (this.context == null || TextUtils.isEmpty(data)) {
            return;
        }

        FingerPintHelper.dim = data;
        FpSpHelper.set(context, "DFP_DEV_ENV_INFO", data);
    }

    /**
     * 从大SP中读取设备信息DCD
     */
    public String readDevInfoDataFromBigSP() {
        if (this.context == null) {
            return null;
        }

        // Defaults to the empty string, so a missing value returns "" rather than null and also
        // sets FingerPintHelper.dim to "".
        String data = FpSpHelper.get(context, "DFP_DEV_ENV_INFO", "");
        FingerPintHelper.dim = data;

        return data;
    }

    /**
     * 把设备信息存入文件
     */
    public void writeDevInfoDataToFile(String data) {
        if (this.context == null || TextUtils.isEmpty(data)) {
            return;
        }

        String fileParent = this.context.getFilesDir() + File.separator + "finger";
        // The device string is written as given, without the Base64 wrapping used for the
        // fingerprint file.
        FingerPrintUtils.savaToFile(this.context, fileParent, "dev_env_data", data, false, false, null);
    }

    /**
     * 从本地文件中读取设备信息
     */
    public String readDevInfoDataFromFile() {
        if (this.context == null) {
            return null;
        }

        FileReader reader = null;
        BufferedReader bufferedReader = null;
        StringBuilder stringBuffer = new StringBuilder();
        String line;

        try {
            // Same lookup as readFingerPrintFromFile: files/finger first, then the old location.
            // Line breaks are dropped when the lines are joined.
            File file = new File(this.context.getFilesDir() + File.separator + "finger", "dev_env_data");

            if (!file.exists()) {
                file = new File(this.context.getFilesDir(), "dev_env_data");

                if (!file.exists()) {
                    return null;
                }
            }

            reader = new FileReader(file);
            bufferedReader = new BufferedReader(reader);

            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }

            String dcd = stringBuffer.toString();

            // An empty file is treated the same as a missing one and returns null.
            if (TextUtils.isEmpty(dcd)) {
                return null;
            }

            return dcd;

        } catch (IOException e) {
            FpDebugLog.log(LOG_TAG, e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    FpDebugLog.log(LOG_TAG, e.getMessage());
                }
            }

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    FpDebugLog.log(LOG_TAG, e.getMessage());
                }
            }
        }

        return null;
    }

    /**
     * 从本地物理文件中解析fingerprint
     */
    private String parse(String jsonStr, boolean isCheckExpired) throws FingerPrintExpiredException {
        // Empty input returns null before any JSON parsing.
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(jsonStr);

            // optString gives "" for a missing key and optLong gives 0, so a record without dfp
            // returns null and one without last_time is checked for expiry with a save time of 0.
            String dfp = jsonObject.optString("dfp");
            String exp_time = jsonObject.optString("exp_time");
            String ttl = jsonObject.optString("ttl");
            long last_time = jsonObject.optLong("last_time");

            if (!TextUtils.isEmpty(dfp)) {
                boolean isExpired = false;

                if (isCheckExpired) {
                    isExpired = isDfpExpired(ttl, exp_time, last_time);

                    if (isExpired) {
                        // Only JSONException is caught below, so this exception leaves the method
                        // and reaches the caller.
                        throw new FingerPrintExpiredException("FingerPrint is expired");
                    }
                }

                FingerPintHelper.dfp = dfp;
                FingerPintHelper.expirtTime = exp_time;
                FingerPintHelper.ttl = ttl;
                FingerPintHelper.lastSaveTime = last_time;

                return dfp;
            }

        } catch (JSONException e) {
            // Malformed JSON is logged and treated as no cached fingerprint.
            FpDebugLog.log(LOG_TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Both the store path and the file path go through this one method, so they apply the same
     * expiry rule.
     */
    private boolean isDfpExpired(String ttl, String expireAt, long savedTime) {
        return FingerPrintUtils.isDfpExpired(ttl, expireAt, savedTime);
    }

    /**
     * Gives access to the same store by any key; a missing key yields null.
     */
    public String readSharedPreference(String key) {
        if (this.context == null) {
            return null;
        }

        return FpSpHelper.get(context, key, null);
    }

    public void writeSharedPreference(String key, String value) {
        if (this.context == null) {
            return;
        }

        FpSpHelper.set(context, key, value);
    }
}
