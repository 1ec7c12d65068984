/*
 * Resolves one device identifier for the library, reusing a stored value when one exists and
 * deriving a new one only when none is found. The public static getter reaches a single lazily
 * built instance, whose in-memory record is shared by every call for the life of the process. The
 * lookup tries memory first, then a JSON record of all four ids kept in preferences and in an
 * external file, then single preference keys, an older preferences file and a plain id file. When
 * all of these fail, the id is taken from the IMEI, the hashed MAC address or an open UDID, in
 * that order, and the record is written back to preferences and external storage.
 */
package org.velreren.video.legacy;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.video.security.MD5Util;
import org.velreren.video.util.DeviceUtil;
import org.velreren.video.v2.util.ParamUtil;
import org.velreren.video.v2.util.PrefUtil;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class QyIdGetter {
    private static final String ID_SP_NAME = "deviceIds";

    private static final String QYID_KEY = "qyid_v1";
    private static final String ALL_KEY = "qyid_nodes";
    /**
     * Placeholder stored when a device source yields nothing; isValid treats it like an empty
     * string, so it never counts as a usable id.
     */
    private static final String DEFAULT_VALUE = "0";
    private static final String IMEI_KEY = "imei_v1";
    private static final String MACADDR_MD5_KEY = "md5_mac_v1x";
    private static final String OPENUDID_KEY = "openudid_v1";

    /**
     * Static and mutable: it selects which preferences file getFromSp and saveToSp use, so
     * flipping it after values were saved makes later reads miss them.
     */
    public static boolean IsCompatible = true;

    /**
     * In-memory copy of the ids, filled by getCachedQyId and generateQyId; because it lives on the
     * singleton, it persists across calls until the process ends.
     */
    private QyIdInfo mIdInfo = new QyIdInfo();

    private StorageHelper mStorageHelper = null;

    /**
     * Bundle of the four ids that round-trips through JSON via the constructor and toString, and
     * is stored under ALL_KEY.
     */
    private static class QyIdInfo {
        String qyid = "";
        String imei = "";
        String macAddrMd5 = "";
        String openUdid = "";

        QyIdInfo() {}

        QyIdInfo(JSONObject in) {
            qyid = in.optString("qyid");
            imei = in.optString("imei");
            macAddrMd5 = in.optString("macAddrMd5");
            openUdid = in.optString("openUdid");
        }

        /**
         * True when at least one id is usable; generateQyId treats false as the signal to force a
         * fresh read from the device.
         */
        boolean isReady() {
            return isValid(qyid) || isValid(imei) || isValid(macAddrMd5) || isValid(openUdid);
        }

        /**
         * Keeps a qyid that is already present but always overwrites the three source ids with the
         * incoming ones.
         */
        void update(QyIdInfo info) {
            if (TextUtils.isEmpty(qyid)) {
                qyid = info.qyid;
            }
            imei = info.imei;
            macAddrMd5 = info.macAddrMd5;
            openUdid = info.openUdid;
        }

        @Override
        public String toString() {
            JSONObject out = new JSONObject();
            try {
                out.put("qyid", qyid);
                out.put("imei", imei);
                out.put("macAddrMd5", macAddrMd5);
                out.put("openUdid", openUdid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return out.toString();
        }
    }

    /**
     * The instance is built when getInstance first touches this class, so class initialization
     * gives lazy, single construction.
     */
    private static class InnerHolder {
        private static QyIdGetter sInstance = new QyIdGetter();
    }

    private QyIdGetter() {

    }

    private static QyIdGetter getInstance() {
        return InnerHolder.sInstance;
    }

    public static String getQyId(@NonNull Context context) {
        return getInstance().getQyIdInternal(context);
    }

    private String getQyIdInternal(Context context) {
        String qyid = getCachedQyId(context);
        // A cached "0" is treated as missing, so it also leads to generation.
        if (TextUtils.isEmpty(qyid) || TextUtils.equals(qyid, DEFAULT_VALUE)) {
            qyid = generateQyId(context);
        }
        return qyid;
    }

    private String getCachedQyId(Context context) {
        if (isValid(mIdInfo.qyid)) {
            return mIdInfo.qyid;
        }

        // cache all the stuff if necessary
        QyIdInfo info = getCachedAllData(context);
        if (info != null) {
            // Merges the stored record into memory so its IMEI, MAC and UDID values are reused
            // later by generateQyId without another read.
            mIdInfo.update(info);
            if (isValid(mIdInfo.qyid)) {
                return mIdInfo.qyid;
            }
        }

        String qyid = getFromSp(context, QYID_KEY);
        if (isValid(qyid)) {
            mIdInfo.qyid = qyid;
            return qyid;
        }

        // Falls back to a key in the older, fixed-name preferences file, which does not depend on
        // IsCompatible.
        qyid = getFromOldSp(context, "QIYI_QIYIID");
        if (isValid(qyid)) {
            mIdInfo.qyid = qyid;
            return qyid;
        }

        qyid = getStorageHelper().getDataFromFile(context, StorageHelper.QYIDFILE);
        // Only emptiness is checked here, so a "0" from the file is accepted and written back;
        // getQyIdInternal then still sees it as missing and regenerates.
        if (!TextUtils.isEmpty(qyid)) {
            mIdInfo.qyid = qyid;
            // write back to sharepreference if necessary
            saveToSp(context, ALL_KEY, mIdInfo.toString());
            return qyid;
        }

        // invalid
        return "";
    }

    /**
     * Tries preferences first, then the external file under the same key; a record counts only if
     * it parses and carries a valid qyid, otherwise the result is null.
     */
    private QyIdInfo getCachedAllData(Context context) {
        QyIdInfo info;
        String record = getFromSp(context, ALL_KEY);
        if (record != null) {
            info = parseInfo(record);
            if (info != null && isValid(info.qyid)){
                return info;
            }
        }

        record = getStorageHelper().getDataFromFile(context, ALL_KEY);
        if (record != null) {
            info = parseInfo(record);
            if (info != null && isValid(info.qyid)){
                return info;
            }
        }
        return null;
    }

    /**
     * Returns null for empty or "0" input, for malformed JSON, or for a record whose qyid is
     * invalid.
     */
    private QyIdInfo parseInfo(String input) {
        if (isValid(input)) {
            try {
                JSONObject in = new JSONObject(input);
                QyIdInfo info = new QyIdInfo(in);
                if (isValid(info.qyid)) {
                    return info;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private String generateQyId(Context context) {
        boolean hasUpdate = false;
        // Only empty fields are read here; a field already holding "0" is left alone, so the
        // forced branch below is what retries it.
        if (TextUtils.isEmpty(mIdInfo.imei)) {
            mIdInfo.imei = getImei(context, false);
            hasUpdate = true;
        }

        if (TextUtils.isEmpty(mIdInfo.macAddrMd5)) {
            mIdInfo.macAddrMd5 = getMacAddrMd5(context, false);
            hasUpdate = true;
        }

        if (TextUtils.isEmpty(mIdInfo.openUdid)) {
            mIdInfo.openUdid = getOpenUdid(context, false);
            hasUpdate = true;
        }

        // Reached when every field is empty or "0"; the forced reads skip the stored copies and
        // query the device again.
        if (!mIdInfo.isReady()) {
            // force update
            mIdInfo.imei = getImei(context, true);
            mIdInfo.macAddrMd5 = getMacAddrMd5(context, true);
            mIdInfo.openUdid = getOpenUdid(context, true);
            hasUpdate = true;
        }

        // Priority is IMEI, then MAC hash, then UDID; for example, an IMEI of "0" with a valid MAC
        // hash gives the MAC hash as qyid, and if all three are invalid, qyid stays empty and that
        // empty value is stored.
        String qyid = "";
        // imei valid
        if (isValid(mIdInfo.imei)) {
            qyid = mIdInfo.imei;
        } else if (isValid(mIdInfo.macAddrMd5)) {
            qyid = mIdInfo.macAddrMd5;
        }else if (isValid(mIdInfo.openUdid)) {
            qyid = mIdInfo.openUdid;
        }
        mIdInfo.qyid = qyid;

        // Persists only when some field was read during this call, writing the same JSON to
        // preferences and to external storage.
        if (hasUpdate) {
            String info = mIdInfo.toString();
            saveToSp(context, ALL_KEY, info);
            getStorageHelper().saveDataToFile(context, ALL_KEY, info);
        }

        return qyid;
    }

    private String getImei(Context context, boolean forceUpdate) {
        String imei = "";
        // forceUpdate skips the stored copies; a device that returns nothing yields "0" rather
        // than an empty string.
        if (!forceUpdate) {
            imei = getCachedImei(context);
        }
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }

        imei = DeviceUtil.getImei(context);
        if (TextUtils.isEmpty(imei)) {
            // use a default value
            imei = DEFAULT_VALUE;
        }
        return imei;
    }

    private String getMacAddrMd5(Context context, boolean forceUpdate) {
        String macMd5 = "";
        if (!forceUpdate) {
            macMd5 = getCachedMacAddr(context);
        }

        if (!TextUtils.isEmpty(macMd5)) {
            return macMd5;
        }

        String macAddress = DeviceUtil.getMacAddress(context);

        // Normalises the address before hashing: "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF", so
        // forms that differ only in separators or case hash alike.
        macAddress = macAddress.replaceAll("-", "");
        macAddress = macAddress.replaceAll(":", "");
        macAddress = macAddress.replaceAll(" ", "");

        macAddress = macAddress.toUpperCase();

        if(!TextUtils.isEmpty(macAddress)){
            macMd5 = MD5Util.toMd5(macAddress);
        }

        if (TextUtils.isEmpty(macMd5)) {
            // use a default value
            macMd5 = DEFAULT_VALUE;
        }
        return macMd5;
    }

    private String getOpenUdid(Context context, boolean forceUpdate) {
        String openUdid = "";
        if (!forceUpdate) {
            openUdid = getCachedOpenUdid(context);
        }
        if (!TextUtils.isEmpty(openUdid)) {
            return openUdid;
        }

        // Unlike the IMEI and MAC paths, no "0" substitute is applied to this result.
        return ParamUtil.getOpenUdid(context);
    }

    /**
     * Looks in preferences, then in the external file; the MAC and UDID readers below follow the
     * same order.
     */
    private String getCachedImei(Context context) {
        //get imei from sp
        String imei = getFromSp(context, IMEI_KEY);
        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }

        //get imei from imeiFile
        imei = getStorageHelper().getDataFromFile(context, StorageHelper.IMEIFILE);

        if (!TextUtils.isEmpty(imei)) {
            return imei;
        }

        return "";
    }

    private String getCachedMacAddr(Context context) {
        //get macaddr from sp
        String macAddr = getFromSp(context, MACADDR_MD5_KEY);
        if (!TextUtils.isEmpty(macAddr)) {
            return macAddr;
        }

        macAddr = getStorageHelper().getDataFromFile(context, StorageHelper.MACFILE);

        if (!TextUtils.isEmpty(macAddr)) {
            return macAddr;
        }
        return "";
    }

    private String getCachedOpenUdid(Context context) {
        //get openudid from sp
        String openUdid = getFromSp(context, OPENUDID_KEY);
        if (!TextUtils.isEmpty(openUdid)) {
            return openUdid;
        }

        openUdid = getStorageHelper().getDataFromFile(context, StorageHelper.OPENUDIDFILE);

        if (!TextUtils.isEmpty(openUdid)) {
            return openUdid;
        }
        return openUdid;
    }

    /**
     * Rejects null, empty and the "0" placeholder.
     */
    private static boolean isValid(String value) {
        return !TextUtils.isEmpty(value) && !TextUtils.equals(value, DEFAULT_VALUE);
    }

    /**
     * Created on first use and reused afterwards.
     */
    private StorageHelper getStorageHelper() {
        if (mStorageHelper == null) {
            mStorageHelper = new StorageHelper();
        }
        return mStorageHelper;
    }

    private String getSpName() {
        if (IsCompatible) {
            return "base_core_file";
        }
        return ID_SP_NAME;
    }

    /**
     * Reads from a fixed preferences file name that IsCompatible does not affect.
     */
    private String getFromOldSp(Context context, String key) {
        return PrefUtil.getV1SpValue(context, "default_sharePreference", key);
    }

    private String getFromSp(Context context, String key) {
        return PrefUtil.getV1SpValue(context, getSpName(), key);
    }

    private void saveToSp(Context context, String key, String value) {
        PrefUtil.putV1SpValue(context, getSpName(), key, value);
    }
}
