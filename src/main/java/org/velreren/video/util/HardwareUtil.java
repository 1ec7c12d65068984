/*
 * Static helpers that read device facts: total RAM, external storage size, full screen resolution,
 * CPU hardware name, supported ABIs and time zone. They also reduce the sensor list and the raw
 * /proc/cpuinfo text to MD5 strings. The methods share no state and can be called in any order.
 * Most file-reading paths log failures and fall back to a platform value or a default instead of
 * throwing.
 */
package org.velreren.video.util;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.TimeZone;

import org.velreren.video.security.MD5Util;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class HardwareUtil {

    /**
     * Returns total RAM in bytes. On API 16+ it asks ActivityManager first, reads /proc/meminfo
     * only when that value is 1 MiB or less, and returns 0 when neither source yields a number.
     */
    public static long getTotalMemory(Context context) {
        // for 4.1, use system method
        long mem = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memInfo);
            mem = memInfo.totalMem;
        }

        // Below API 16 mem is still 0, so this threshold also sends older devices to the file
        // read.
        if (mem <= 1024 * 1024) {
            // below android 4.1 or no usable value, use system info file
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader("/proc/meminfo"));
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("MemTotal")) {
                        // For a line like "MemTotal:   3882456 kB" the split gives ["MemTotal:",
                        // "3882456", "kB"]. The kB value times 1024 is 3975634944 bytes.
                        String[] part = line.split("\\s+");
                        mem = Long.valueOf(part[1]) * 1024;
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                FileUtil.closeQuietly(br);
            }
        }
        return mem;
    }

    /**
     * Joins each sensor's toString with a trailing '#' before hashing, so the same sensors listed
     * in the same order give the same hash.
     */
    public static String getSensorsMd5(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> list = sm.getSensorList(Sensor.TYPE_ALL);
        StringBuilder sb = new StringBuilder();
        for (Sensor sensor: list) {
            sb.append(sensor.toString());
            sb.append("#");
        }
        return MD5Util.toMd5(sb.toString());
    }

    public static String getCpuInfoMd5() {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            br = new BufferedReader(new FileReader("/proc/cpuinfo"));
            // Reads the whole file in 4096-char chunks. On an IOException, the hash covers only
            // the text read before the failure.
            char[] cbuf = new char[1024 * 4];
            int len;
            while ((len = br.read(cbuf)) != -1) {
                sb.append(cbuf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(br);
        }
        return MD5Util.toMd5(sb.toString());
    }

    /**
     * Returns "width*height" in pixels, e.g. "1080*1920", measured by getRealMetrics when it can
     * be reached. Before API 17 it tries that method by reflection, and any failure falls back to
     * getMetrics.
     */
    public static String getResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            try {
                Method realMetricsMethod = display.getClass().getDeclaredMethod("getRealMetrics", DisplayMetrics.class);
                realMetricsMethod.setAccessible(true);
                realMetricsMethod.invoke(display, metrics);
            } catch (Exception e) {
                display.getMetrics(metrics);
            }
        }
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    public static String getCpuHardware() {
        String hardware = "";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = br.readLine()) != null) {
                // Takes the first line containing "Hardware" and keeps the trimmed text after its
                // first colon. If no line matches or the read fails, Build.HARDWARE is used.
                if (line.contains("Hardware")) {
                    hardware = line.split(":")[1].trim();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(br);
        }
        if (TextUtils.isEmpty(hardware)) {
            hardware = Build.HARDWARE;
        }
        return hardware;
    }

    /**
     * Returns bytes of total space: the external storage directory first, then the first item from
     * StorageUtil, else 0.
     */
    public static long getTotalSdcard(Context context) {
        File sdcard = Environment.getExternalStorageDirectory();
        if (sdcard != null) {
            return sdcard.getTotalSpace();
        }
        StorageUtil.StorageItem item = StorageUtil.getFirstStorage(context);
        if (item != null) {
            return item.getTotalSize();
        }
        return 0;
    }

    /**
     * Each ABI is followed by '#', e.g. "arm64-v8a#armeabi-v7a#". Before API 21 it lists CPU_ABI,
     * then CPU_ABI2 only when that is non-empty.
     */
    public static String getCpuAbi() {
        StringBuilder cpuAbi = new StringBuilder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (String abi: Build.SUPPORTED_ABIS) {
                cpuAbi.append(abi);
                cpuAbi.append("#");
            }
        } else {
            cpuAbi.append(Build.CPU_ABI);
            cpuAbi.append("#");
            if (!TextUtils.isEmpty(Build.CPU_ABI2)) {
                cpuAbi.append(Build.CPU_ABI2);
                cpuAbi.append("#");
            }
        }
        return cpuAbi.toString();
    }

    public static String getCurrentTimeZone() {
        // Passing false asks for the short standard-time name of the default zone, even while
        // daylight time is in effect.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }
}
