/*
 * Builds and persists one device identifier record holding hardware identifiers, a locally derived
 * device id, an encrypted base id and a server-issued cloud id. On first access,
 * getOrCreateDeviceId builds a single shared DeviceIdInfo by trying, in order, an encrypted file
 * in the app's files directory, a system setting keyed by package name, and a shared file under
 * Download on device storage. Only if all three fail does it gather fresh values and derive new
 * ids. Each location that was passed over is recorded in saveMask and written back afterwards, on
 * a single background thread when called from the main thread. The public getters all read that
 * one cached record, and getRID also rereads live identifiers and rewrites every location when one
 * has changed.
 */
package org.velreren.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.video.legacy.QyIdGetter;
import org.velreren.video.security.AESUtil;
import org.velreren.video.security.MD5Util;
import org.velreren.video.util.DeviceUtil;
import org.velreren.video.util.FileUtil;
import org.velreren.video.util.StorageUtil;
import org.velreren.video.v2.net.NetworkProcessor;
import org.velreren.video.v2.util.ParamUtil;
import org.velreren.video.v2.util.PrefUtil;

/*
 * - deviceId
 *   obtain: MD5 is applied on the returnings of getImei, getMac and getAndroidId.
 *           A missing or illegal value is replaced by "0".
 *           A timer thread is used to obtain the cloud IQID over network.
 *   suffix: flag bits, algorithm version (0), reserved bit (0) and a check digit.
 */

/**
 * unique id for a device
 */
public class DeviceId {

    /**
     * Both info logging calls check this tag with Log.isLoggable, so full records, including raw
     * identifiers, are logged only when this tag is enabled at INFO.
     */
    private static final String TAG = "DeviceId";

    /**
     * whether to fetch the cloud IQID automatically, default true
     */
    private static boolean autoFetchCloudId = true;

    /**
     * executor used to store device info asynchronously
     */
    private final ExecutorService mExecutor;
    /**
     * The application context, taken in the constructor, is what the single statically held
     * instance keeps, rather than whatever context the first caller passed.
     */
    private final Context mContext;

    /**
     * Collects the bits of the locations that collectDeviceInfo fell through while searching, so
     * only those are rewritten. For example, a record found in system settings leaves 0x01 here,
     * and only the app cache file is written.
     */
    private int saveMask = 0;
    /**
     * One bit per storage location, tested by storeDeviceInfo; getRuntimeId ORs all three together
     * to rewrite every location.
     */
    private final static int FLAG_SAVE_APP_CACHE = 0x01;
    private final static int FLAG_SAVE_SYSTEM_SETTING = 0x02;
    private final static int FLAG_SAVE_EXTERNAL_STORAGE = 0x04;

    /**
     * These two characters follow the flag digit in the device id suffix.
     */
    private static final String ALG_VERSION = "0";
    private static final String RESERVED_BIT = "0";
    private static final String SDK_RELEASE_V = "2.2";
    /**
     * Prefixed with the package name and a dot to form the Settings.System key, giving each
     * package its own entry.
     */
    private static final String SYSTEM_SETTING_KEY = "device.idv3";
    /**
     * Relative path used both under the app's files directory and under "Download/" on device
     * storage.
     */
    private static final String IDS_FILE_NAME = ".config/ids.cfg";
    /**
     * An identifier longer than this is treated as illegal by isIllegal and replaced by
     * DEFAULT_VALUE in the derived ids.
     */
    private static final int MAX_VALIDATE_LEN = 32;

    /**
     * Placeholder for missing or illegal identifiers in joined id strings; isIllegal also rejects
     * it, so an identifier that reads as "0" never sets its flag bit.
     */
    private static final String DEFAULT_VALUE = "0";

    /**
     * Assigned only inside getOrCreateDeviceId's lock, just before sCachedDeviceInfo.
     */
    private static DeviceId sDeviceIdInstance = null;
    private static volatile DeviceIdInfo sCachedDeviceInfo = null;

    /**
     * Bits of the flag digit in the device id suffix; with all three set the digit is 7.
     */
    private static final int FLAG_HAS_ANDROID_ID = 0x01;
    private static final int FLAG_HAS_MAC = 0x02;
    /**
     * When true, generateDeviceId starts with the IMEI bit set and clears it only for an illegal
     * IMEI.
     */
    private static final boolean MUST_WITH_IMEI = true;
    private static final int FLAG_HAS_IMEI = 0x04;

    /**
     * Api for QiyiVideo to get device runtime sdk version
     *
     * @return current sdk version such as 2.2
     */
    public static String getSdkVersion() {
        return SDK_RELEASE_V;
    }

    /**
     * Same as {@link #getIQID(Context)}
     *
     * @param context context of client
     */
    public static String getDeviceId(Context context) {
        return getIQID(context);
    }

    /**
     * Api for client to get IQID.<br>
     * <p>
     * <b>WARN:</b> IQID will not return the real id until
     * the fetchIqid thread is finished.<br>
     * </p>
     *
     * @param context context of client
     */
    public static String getIQID(Context context) {
        DeviceIdInfo info = getOrCreateDeviceId(context);
        // While the cloud id is still empty, every call rereads preferences, so a cloud id saved
        // there after the record was built is picked up and kept in the shared record.
        if (TextUtils.isEmpty(info.cloudId)) {
            info.cloudId = PrefUtil.getCloudIQID(context);
        }
        // Can be empty until a cloud id is present in preferences.
        return info.cloudId;
    }

    /**
     * Get local generated IQID
     *
     * @param context context of client
     * @return local IQID
     */
    public static String getLocalIQID(Context context) {
        DeviceIdInfo info = getOrCreateDeviceId(context);
        // A record restored from storage keeps its stored deviceId; it is derived only in
        // gatherDeviceInfo, so it does not follow later changes in hardware identifiers.
        return info.deviceId;
    }

    /**
     * Get local generated base IQID
     *
     * @param context context
     * @return local base IQID (imei_mac_androidId, encrypted)
     */
    public static String getBaseIQID(Context context) {
        DeviceIdInfo info = getOrCreateDeviceId(context);
        return info.deviceId_base;
    }

    /**
     * Api for client to get Run-time Identify
     *
     * @param context context of client
     */
    public static String getRID(Context context) {
        // Unlike the other getters, the result is rebuilt on every call from freshly read
        // identifiers.
        DeviceIdInfo info = getOrCreateDeviceId(context);
        return sDeviceIdInstance.getRuntimeId(info);
    }

    /**
     * Fetch the cloud IQID over network
     *
     * @param context context of client
     */
    public static void fetchIqid(Context context) {
        // fetchIqidDelay's timer task ends up here on the timer thread.
        NetworkProcessor.getInstance().fetchIqid(context);
    }

    /**
     * Back compatible api with QyId in QiyiVideo
     *
     * @param context context of client
     * @deprecated use IQID instead
     */
    @Deprecated
    public static String getLegacyQyId(Context context) {
        return QyIdGetter.getQyId(context);
    }

    private DeviceId(@NonNull Context context) {
        mContext = context.getApplicationContext();
        // One worker thread, so background stores run one at a time in submission order and a
        // later store cannot overtake an earlier one.
        mExecutor = Executors.newFixedThreadPool(1);
    }

    /**
     * Api for client to init some sdk settings
     *
     * @param config config for device sdk
     * @see Config
     */
    public static void init(@NonNull Config config) {
        // Each helper is replaced only when supplied; null config fields leave the current helper
        // in place.
        if (config.networkFetcher != null) {
            NetworkProcessor.getInstance().setNetworkFetcher(config.networkFetcher);
        }
        if (config.preference != null) {
            PrefUtil.setPreferenceHelper(config.preference);
        }
        if (config.paramProvider != null) {
            ParamUtil.setParamProvider(config.paramProvider);
        }
        // Always overwritten. collectDeviceInfo reads it only once, during the first getter call,
        // so init must run before that call to change automatic fetching.
        autoFetchCloudId = config.fetchIqidAuto;
    }

    /**
     * Double-checked lazy init under the class lock. sCachedDeviceInfo is volatile and set after
     * sDeviceIdInstance, so getRID can rely on sDeviceIdInstance once this returns.
     */
    private static DeviceIdInfo getOrCreateDeviceId(Context context) {
        if (sCachedDeviceInfo == null) {
            synchronized (DeviceId.class) {
                if (sCachedDeviceInfo == null) {
                    // Only the context of the very first call is used; contexts passed later are
                    // ignored.
                    sDeviceIdInstance = new DeviceId(context);
                    sCachedDeviceInfo = sDeviceIdInstance.collectDeviceInfo();
                }
            }
        }
        return sCachedDeviceInfo;
    }

    private String getRuntimeId(DeviceIdInfo info) {
        // fallback to cache info
        boolean needSave = false;

        String imei = DeviceUtil.getImei(mContext);
        // An empty live value falls back to the cached one; a non-empty live value that differs
        // replaces the cached one and marks the record for saving. For example, live "" with
        // cached "A" gives "A" and no save, while live "B" with cached "A" gives "B" and a save.
        if (TextUtils.isEmpty(imei)) {
            imei = TextUtils.isEmpty(info.imei) ? "" : info.imei;
        } else if (!TextUtils.equals(imei, info.imei)) {
            info.imei = imei;
            needSave = true;
        }
        String mac_addr = DeviceUtil.getMacAddress(mContext);
        if (TextUtils.isEmpty(mac_addr)) {
            mac_addr = TextUtils.isEmpty(info.mac_addr) ? "" : info.mac_addr;
        } else if (!TextUtils.equals(mac_addr, info.mac_addr)) {
            info.mac_addr = mac_addr;
            needSave = true;
        }
        String androidId = DeviceUtil.getAndroidId(mContext);
        if (TextUtils.isEmpty(androidId)) {
            androidId = TextUtils.isEmpty(info.androidId) ? "" : info.androidId;
        } else if (!TextUtils.equals(androidId, info.androidId)) {
            info.androidId = androidId;
            needSave = true;
        }
        // Same rule for the fourth identifier, which feeds the runtime id but not deviceId.
        String cuid = DeviceUtil.getBaiduCuid(mContext);
        if (TextUtils.isEmpty(cuid)) {
            cuid = TextUtils.isEmpty(info.cuid) ? "" : info.cuid;
        } else if (!TextUtils.equals(cuid, info.cuid)) {
            info.cuid = cuid;
            needSave = true;
        }

        // Any value still empty becomes "0" inside generateRuntimeId.
        String runtimeId = generateRuntimeId(imei, mac_addr, androidId, cuid);
        // A change is written to all three locations, regardless of where the record was first
        // loaded from.
        if (needSave) {
            // if runtime deviceInfo is updated, we should store new version info
            storeDeviceInfoAsync(mContext, info, FLAG_SAVE_APP_CACHE |
                    FLAG_SAVE_SYSTEM_SETTING | FLAG_SAVE_EXTERNAL_STORAGE);
        }
        return runtimeId;
    }

    private DeviceIdInfo collectDeviceInfo() {
        DeviceIdInfo info = null;

        // First source is the encrypted file in the app's private files directory.
        File idsFile = new File(mContext.getFilesDir(), IDS_FILE_NAME);
        if (idsFile.exists()) {
            // app local cache file
            String content = FileUtil.getFileContent(idsFile);
            // Unreadable, undecryptable or incomplete content makes createFromJson return null, so
            // the next source is tried.
            info = DeviceIdInfo.createFromJson(AESUtil.decryptData(content));
        }
        if (info == null) {
            // Reaching this point means the app file was missing or unusable, so it is marked for
            // rewriting.
            saveMask |= FLAG_SAVE_APP_CACHE;
            // system settings
            String key = mContext.getPackageName() + "." + SYSTEM_SETTING_KEY;
            // getSystemSettingValue returns null on any exception, which leads on to the storage
            // fallback.
            String content = getSystemSettingValue(key);
            info = DeviceIdInfo.createFromJson(AESUtil.decryptData(content));
        }
        if (info == null) {
            saveMask |= FLAG_SAVE_SYSTEM_SETTING;
            // fallback to getting cache info: /[StorageRoot]/Download/.config/ids.cfg
            info = getInfoFromStorage();
        }
        if (info == null) {
            // Nothing usable was found anywhere, so all three locations receive the newly gathered
            // record.
            saveMask |= FLAG_SAVE_EXTERNAL_STORAGE;
            // fallback generate deviceInfo of current client
            info = gatherDeviceInfo();
        } else {
            // fix corrupt data
            info = fixCorruptData(info);
            // The stored cloud id is replaced by the preferences value, which may be empty.
            info.cloudId = PrefUtil.getCloudIQID(mContext);
        }
        // A record taken from another package's entry in the shared file is claimed under this
        // package name before it is saved.
        info.pkgName = mContext.getPackageName();
        // store info to the locations where it was missing
        storeDeviceInfoAsync(mContext, info, saveMask);
        if (autoFetchCloudId) {
            // delay to get cloud IQID
            fetchIqidDelay(0);
        }
        return info;
    }

    private void fetchIqidDelay(long delay) {
        // Each call creates its own Timer, whose task runs on that timer's thread after delay
        // milliseconds, so the network fetch never runs on the calling thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                DeviceId.fetchIqid(mContext);
            }
        }, delay);
    }

    private void storeDeviceInfoAsync(final Context context, final DeviceIdInfo info, int saveMask) {
        // On the main thread the writes go to mExecutor; on any other thread they run at once and
        // the caller waits for the file and settings I/O.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    storeDeviceInfo(context, info, saveMask);
                }
            });
        } else {
            storeDeviceInfo(context, info, saveMask);
        }
    }

    private void storeDeviceInfo(Context context, DeviceIdInfo info, int saveMask) {
        // The app file and the system setting receive this same encrypted JSON, and an empty
        // result from encryptData skips both.
        final String content = AESUtil.encryptData(info.toJson());
        if ((saveMask & FLAG_SAVE_APP_CACHE) != 0) {
            // app local cache file
            File file = new File(context.getFilesDir(), IDS_FILE_NAME);
            if (!TextUtils.isEmpty(content)) {
                FileUtil.writeToFile(file, content);
            }
        }
        // system settings
        if ((saveMask & FLAG_SAVE_SYSTEM_SETTING) != 0) {
            // A failing putString is caught, so the external storage step still runs.
            boolean grant = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
            if (grant && !TextUtils.isEmpty(content)) {
                try {
                    String key = context.getPackageName() + "." + SYSTEM_SETTING_KEY;
                    Settings.System.putString(context.getContentResolver(), key, content);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // external storage
        if ((saveMask & FLAG_SAVE_EXTERNAL_STORAGE) != 0) {
            // storeInfoToStorage checks the write permission again before choosing a path.
            boolean grant = ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (grant && !TextUtils.isEmpty(content)) {
                storeInfoToStorage(info);
            }
        }
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "deviceInfo: " + info.toString());
        }
    }

    private DeviceIdInfo getInfoFromStorage() {
        DeviceIdInfo info = null;
        String permission;
        // READ_EXTERNAL_STORAGE exists from API 16; on older versions the write permission is
        // checked instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        boolean grant = ContextCompat.checkSelfPermission(mContext,
                permission) == PackageManager.PERMISSION_GRANTED;
        if (grant) {
            // Looks first on the non-removable volume reported by StorageUtil, then in the primary
            // external storage directory while it is mounted.
            StorageUtil.StorageItem item = StorageUtil.getUnRemovableStorage(mContext);
            if (item != null) {
                File file = new File(item.mPath, "Download/" + IDS_FILE_NAME);
                if (file.exists()) {
                    info = getInfoFromSD(file);
                }
            }
        }
        // The second path is also tried when the first file existed but held no usable entry.
        if (info == null) {
            boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (grant && mounted) {
                File pathFile = Environment.getExternalStorageDirectory();
                if (pathFile != null && pathFile.isDirectory()) {
                    File file = new File(pathFile, "Download/" + IDS_FILE_NAME);
                    if (file.exists()) {
                        info = getInfoFromSD(file);
                    }
                }
            }
        }
        return info;
    }

    /**
     * Prefers this package's entry. Otherwise it takes list.get(0), which after the sort in
     * parseFromFile is the entry with the smallest timestamp; for example, with other-package
     * entries stamped 200 and 100, the one stamped 100 is returned.
     */
    private DeviceIdInfo getInfoFromSD(File file) {
        List<DeviceIdInfo> list = parseFromFile(file);
        if (list == null || list.isEmpty()) {
            return null;
        } else {
            String pkgName = mContext.getPackageName();
            for (DeviceIdInfo info : list) {
                if (TextUtils.equals(pkgName, info.pkgName)) {
                    return info;
                }
            }
            return list.get(0);
        }
    }

    /**
     * Writes to one location only: the non-removable volume when StorageUtil reports one,
     * otherwise the primary external storage directory when mounted.
     */
    private void storeInfoToStorage(DeviceIdInfo info) {
        boolean grant = ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (grant) {
            StorageUtil.StorageItem item = StorageUtil.getUnRemovableStorage(mContext);
            if (item != null) {
                File file = new File(item.mPath, "Download/" + IDS_FILE_NAME);
                storeInfoToSD(file, info);
                return;
            }
        }
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (grant && mounted) {
            File pathFile = Environment.getExternalStorageDirectory();
            if (pathFile != null && pathFile.isDirectory()) {
                File file = new File(pathFile, "Download/" + IDS_FILE_NAME);
                storeInfoToSD(file, info);
            }
        }
    }

    /**
     * Read-modify-write of the shared file, which holds one entry per package; concurrent writers
     * from other packages are not coordinated here.
     */
    private void storeInfoToSD(File file, DeviceIdInfo info) {
        List<DeviceIdInfo> list = parseFromFile(file);
        if (list == null) {
            list = new ArrayList<>();
        }
        boolean exist = false;
        for (DeviceIdInfo stored : list) {
            // Every entry with a matching package name is merged through update.
            if (TextUtils.equals(stored.pkgName, info.pkgName)) {
                exist = true;
                stored.update(info);
            }
        }
        if (!exist) {
            // A package not yet present is appended after the existing entries.
            list.add(info);
        }
        // Each entry stores its record's JSON as a string under "deviceInfo" beside its package
        // name, the shape parseFromFile reads back.
        JSONArray jsonArray = new JSONArray();
        for (DeviceIdInfo entry : list) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("pkgName", entry.pkgName);
                jsonObject.put("deviceInfo", entry.toJson());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String data = AESUtil.encryptData(jsonArray.toString());
        // If encryption yields an empty string, the existing file is left as it was.
        if (!TextUtils.isEmpty(data)) {
            FileUtil.writeToFile(file, data);
        }
    }

    /**
     * Returns an empty list rather than null when the content is empty or cannot be decrypted.
     */
    private static List<DeviceIdInfo> parseFromFile(File file) {
        String content = FileUtil.getFileContent(file);
        String data = AESUtil.decryptData(content);
        List<DeviceIdInfo> list = new ArrayList<>();
        if (TextUtils.isEmpty(data)) {
            return list;
        }
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "data from sdcard: " + data);
        }
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                String pkg = jsonObject.optString("pkgName");
                String info = jsonObject.optString("deviceInfo");
                DeviceIdInfo deviceInfo = DeviceIdInfo.createFromJson(info);
                if (deviceInfo == null) {
                    continue;
                }
                // Entries whose outer pkgName differs from the one inside the record are dropped,
                // so they vanish from the file on the next storeInfoToSD rewrite.
                if (TextUtils.equals(pkg, deviceInfo.pkgName) && deviceInfo.isValidated()) {
                    list.add(deviceInfo);
                }
            }
        } catch (JSONException e) {
            // On a JSON error, entries parsed before it are kept.
            e.printStackTrace();
        }
        if (list.size() > 0) {
            // Sorted by timestamp ascending through compareTo.
            Collections.sort(list);
        }
        return list;
    }

    /**
     * Fills only empty fields; deviceId and deviceId_base are not recomputed even when the
     * filled-in identifiers differ from those they were built from.
     */
    private DeviceIdInfo fixCorruptData(DeviceIdInfo info) {
        if (TextUtils.isEmpty(info.imei)) {
            info.imei = DeviceUtil.getImei(mContext);
        }
        if (TextUtils.isEmpty(info.mac_addr)) {
            info.mac_addr = DeviceUtil.getMacAddress(mContext);
        }
        if (TextUtils.isEmpty(info.androidId)) {
            info.androidId = DeviceUtil.getAndroidId(mContext);
        }
        if (TextUtils.isEmpty(info.serial)) {
            info.serial = DeviceUtil.getBuildSerial(mContext);
        }
        if (TextUtils.isEmpty(info.cuid)) {
            info.cuid = DeviceUtil.getBaiduCuid(mContext);
        }
        // A missing timestamp decodes to 0 through optLong and is replaced here.
        if (info.timeStamp <= 0) {
            info.timeStamp = System.currentTimeMillis();
        }
        return info;
    }

    private DeviceIdInfo gatherDeviceInfo() {
        DeviceIdInfo info = new DeviceIdInfo();
        String imei = DeviceUtil.getImei(mContext);
        String mac_addr = DeviceUtil.getMacAddress(mContext);
        String androidId = DeviceUtil.getAndroidId(mContext);
        String serial = DeviceUtil.getBuildSerial(mContext);
        String cuid = DeviceUtil.getBaiduCuid(mContext);
        info.imei = imei;
        info.mac_addr = mac_addr;
        info.androidId = androidId;
        info.serial = serial;
        info.cuid = cuid;
        // These two ids are derived only here, from three identifiers; serial and the fifth
        // identifier are stored but not used in them.
        info.deviceId = generateDeviceId(imei, mac_addr, androidId);
        info.deviceId_base = generateDeviceIdBase(imei, mac_addr, androidId);
        info.cloudId = PrefUtil.getCloudIQID(mContext);
        info.timeStamp = System.currentTimeMillis();
        return info;
    }

    /**
     * Joins the four values with "_" after turning each empty one into "0", then encrypts. For
     * example, "", "m", "", "c" becomes "0_m_0_c" before encryption.
     */
    private static String generateRuntimeId(String imei, String mac_addr, String androidId, String cuid) {
        String[] params = {imei, mac_addr, androidId, cuid};
        for (int i = 0; i < params.length; i++) {
            if (TextUtils.isEmpty(params[i])) {
                params[i] = DEFAULT_VALUE;
            }
        }
        String rid = params[0] + "_" + params[1] + "_" + params[2] + "_" + params[3];
        return AESUtil.encryptData(rid);
    }

    private static boolean isIllegal(String info) {
        // For example, "", "0" and a 33-character string are illegal, while a 32-character string
        // passes.
        return TextUtils.isEmpty(info) || TextUtils.equals(info, DEFAULT_VALUE) || info.length() > MAX_VALIDATE_LEN;
    }

    private static String generateDeviceId(String imei, String mac_addr, String androidId) {
        // With MUST_WITH_IMEI true, the flag starts at 7.
        int flag = FLAG_HAS_ANDROID_ID | FLAG_HAS_MAC | (MUST_WITH_IMEI ? FLAG_HAS_IMEI : 0);

        if (isIllegal(imei)) {
            imei = DEFAULT_VALUE;
            // Each illegal identifier clears its own bit. For example, an illegal IMEI with a
            // legal MAC and Android id gives 7 & ~4 = 3.
            flag = flag & ~FLAG_HAS_IMEI;
        }
        if (isIllegal(mac_addr)) {
            mac_addr = DEFAULT_VALUE;
            flag = flag & ~FLAG_HAS_MAC;
        }
        if (isIllegal(androidId)) {
            androidId = DEFAULT_VALUE;
            flag = flag & ~FLAG_HAS_ANDROID_ID;
        }
        String prefix = imei + "_" + mac_addr + "_" + androidId;
        // Replacing illegal values with "0" keeps the hashed string shape fixed, so the same
        // identifiers always yield the same prefix.
        prefix = MD5Util.toMd5(prefix);
        String crc = generateCrc(prefix);
        /*
         deviceId's definition:
            deviceId = prefix + subfix
            prefix: MD5(imei_MAC_androidId)
            subfix: hex digit of the flag bits hasImei, hasMac, hasAndroidId
                    + algorithm version + reserved bit
                    + check digit of the prefix
         */
        String subfix = MD5Util.toHexString(flag % 8) + ALG_VERSION + RESERVED_BIT + crc;
        // The flag lies in 0..7, so flag % 8 equals flag. With all three identifiers legal, the
        // suffix is the digit for 7, then "0", "0" and the check digit of the MD5 prefix.
        return prefix + subfix;
    }

    // weighted checksum (weights 2, 7, 1) of the content, returned as one hex digit
    private static String generateCrc(String content) {
        // Weights cycle 2, 7, 1, 2, 7, 1 ... over the characters, so each character's position
        // changes its contribution to sum.
        int[] weight = {2, 7, 1};
        int wIndex = 0;
        long sum = 0;
        int p;
        for (int i = 0; i < content.length(); i++) {
            // A char takes part in the sum through its UTF-16 code value.
            char c = content.charAt(i);
            p = weight[wIndex];
            wIndex++;
            if (wIndex >= weight.length) {
                wIndex = 0;
            }
            // CHECKSTYLE_SUPPRESS_NEXT: MTD
            sum += p * c;
        }

        // The result is always 0..15, a single hex digit. For example, with content "ab": 'a' is
        // 97 and 'b' is 98, so sum = 97*2 + 98*7 = 880; 880 % 16 = 0, and crcNum = 15.
        int crcNum = (int) (15 - (sum % 16));
        return MD5Util.toHexString(crcNum);
    }

    /**
     * Applies the same illegal-value replacement as generateDeviceId, but the joined string is
     * encrypted rather than hashed, so AESUtil.decryptData can recover the identifiers.
     */
    private static String generateDeviceIdBase(String imei, String mac_addr, String androidId) {
        imei =  isIllegal(imei)? DEFAULT_VALUE : imei;
        mac_addr = isIllegal(mac_addr)? DEFAULT_VALUE : mac_addr;
        androidId = isIllegal(androidId)? DEFAULT_VALUE : androidId;
        String prefix = imei + "_" + mac_addr + "_" + androidId;
        return AESUtil.encryptData(prefix);
    }

    /**
     * Any exception from the settings provider yields null, so collectDeviceInfo moves on to
     * storage.
     */
    private String getSystemSettingValue(String key) {
        try {
            return Settings.System.getString(mContext.getContentResolver(), key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The record stored in all three locations and shared through sCachedDeviceInfo; getRuntimeId,
     * fixCorruptData, getIQID and update change its fields in place.
     */
    private static class DeviceIdInfo implements Comparable<DeviceIdInfo> {
        private String imei;
        private String mac_addr;
        private String androidId;
        private String serial;
        private String cuid;
        private String deviceId;
        private String deviceId_base;
        private String cloudId;
        private String pkgName;
        /**
         * Written as "ver". createFromJson reads it with optInt, so a stored record without that
         * key comes back with 0 instead of 3.
         */
        private int version = 3;
        private long timeStamp;

        @Override
        public String toString() {
            return "[imei: " + imei + ", mac_addr: " + mac_addr + ", androidId: " +
                    androidId + ", serial: " + serial + ", cuid: " + cuid +
                    ", deviceId: " + deviceId + ", base64 deviceId: " + deviceId_base +
                    ", cloudId: " + cloudId + ", version: " + version + ", pkgName: " +
                    pkgName + ", timestamp: " + timeStamp + "]";
        }

        /**
         * org.json's put with a null value leaves the key out, and createFromJson then reads that
         * field as an empty string.
         */
        public String toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("deviceId", deviceId);
                object.put("deviceId_base", deviceId_base);
                object.put("cloudId", cloudId);
                object.put("imei", imei);
                object.put("mac_addr", mac_addr);
                object.put("androidId", androidId);
                object.put("serial", serial);
                object.put("cuid", cuid);
                object.put("ver", version);
                object.put("pkgName", pkgName);
                object.put("timestamp", timeStamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object.toString();
        }

        /**
         * The four hardware identifiers are overwritten only by non-empty values, so an older
         * stored value survives a store from a device that could not read it; every other field is
         * copied even when empty.
         */
        private DeviceIdInfo update(DeviceIdInfo info) {
            if (!TextUtils.isEmpty(info.imei)) {
                this.imei = info.imei;
            }
            if (!TextUtils.isEmpty(info.mac_addr)) {
                this.mac_addr = info.mac_addr;
            }
            if (!TextUtils.isEmpty(info.androidId)) {
                this.androidId = info.androidId;
            }
            if (!TextUtils.isEmpty(info.serial)) {
                this.serial = info.serial;
            }
            this.cuid = info.cuid;
            this.deviceId = info.deviceId;
            this.deviceId_base = info.deviceId_base;
            this.cloudId = info.cloudId;
            this.version = info.version;
            this.pkgName = info.pkgName;
            this.timeStamp = info.timeStamp;
            return this;
        }

        /**
         * Returns null for empty input, malformed JSON, or a missing pkgName, deviceId or
         * deviceId_base; other missing strings become "".
         */
        static DeviceIdInfo createFromJson(String json) {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(json);
                String deviceId = jsonObject.optString("deviceId");
                String deviceId_base = jsonObject.optString("deviceId_base");
                String cloudId = jsonObject.optString("cloudId");
                String imei = jsonObject.optString("imei");
                String mac_addr = jsonObject.optString("mac_addr");
                String androidId = jsonObject.optString("androidId");
                String serial = jsonObject.optString("serial");
                String cuid = jsonObject.optString("cuid");
                int version = jsonObject.optInt("ver");
                String pkgName = jsonObject.optString("pkgName");
                long timestamp = jsonObject.optLong("timestamp");
                if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(deviceId) ||
                        TextUtils.isEmpty(deviceId_base)) {
                    return null;
                }
                DeviceIdInfo info = new DeviceIdInfo();
                info.deviceId = deviceId;
                info.deviceId_base = deviceId_base;
                info.cloudId = cloudId;
                info.imei = imei;
                info.mac_addr = mac_addr;
                info.androidId = androidId;
                info.serial = serial;
                info.cuid = cuid;
                info.version = version;
                info.pkgName = pkgName;
                info.timeStamp = timestamp;
                return info;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Requires the same three fields as createFromJson, so any record it builds passes;
         * parseFromFile applies this check.
         */
        public boolean isValidated() {
            return !TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(deviceId) &&
                    !TextUtils.isEmpty(deviceId_base);
        }

        @Override
        public int compareTo(@NonNull DeviceIdInfo o) {
            // Orders by timestamp ascending, giving equal timestamps 0 without subtraction
            // overflow.
            return timeStamp < o.timeStamp ? -1 : (timeStamp == o.timeStamp ? 0 : 1);
        }
    }
}
