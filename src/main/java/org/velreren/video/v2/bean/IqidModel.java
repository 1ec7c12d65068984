/*
 * Plain holder of device identifiers and hardware traits, filled field by field by its caller and
 * serialized only in toString.
 */
package org.velreren.video.v2.bean;

import android.support.annotation.RestrictTo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device model sent to the IQID service; toString gives the request body text (a JSON object).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class IqidModel {
    public String imei;
    public String macAddress;
    public String androidId;
    public String serial;
    public String cuid;
    public String openUdid;
    public long totalMemory;
    public long totalSdcard;
    public String sensorsMd5;
    public String cpuInfoMd5;
    public String cpuHardware;
    public String cpuAbi;
    public String resolution;
    public String timeZone;

    /**
     * Keys differ from the field names, for example macAddress goes out as "mac" and totalMemory
     * as "mem". With org.json a null String field drops its key, while the long fields always
     * appear, as 0 when unset.
     */
    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put("imei", imei);
            object.put("mac", macAddress);
            object.put("android_id", androidId);
            object.put("serial", serial);
            object.put("cuid", cuid);
            object.put("openudid", openUdid);
            object.put("mem", totalMemory);
            object.put("sdcard", totalSdcard);
            object.put("sensors", sensorsMd5);
            object.put("cpu_info", cpuInfoMd5);
            object.put("cpu_hw", cpuHardware);
            object.put("cpu_abi", cpuAbi);
            object.put("resolution", resolution);
            object.put("timezone", timeZone);
        } catch (JSONException e) {
            // If a put fails, the keys added so far are still serialized.
            e.printStackTrace();
        }
        return object.toString();
    }
}
