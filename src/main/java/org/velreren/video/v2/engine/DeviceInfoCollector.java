/*
 * Builds one IqidModel by calling a device or hardware helper for each field in turn. Nothing is
 * cached here, so each call asks the helpers again.
 */
package org.velreren.video.v2.engine;

import android.content.Context;
import android.support.annotation.RestrictTo;

import org.velreren.video.util.DeviceUtil;
import org.velreren.video.util.HardwareUtil;
import org.velreren.video.v2.bean.IqidModel;
import org.velreren.video.v2.util.ParamUtil;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DeviceInfoCollector {

    /**
     * Collects the current identifiers and hardware traits of the device.
     */
    public static IqidModel gatherModel(Context context) {
        // No call is guarded here, so an exception from any helper propagates and no model is
        // returned.
        IqidModel model = new IqidModel();
        model.imei = DeviceUtil.getImei(context);
        model.macAddress = DeviceUtil.getMacAddress(context);
        model.androidId = DeviceUtil.getAndroidId(context);
        model.serial = DeviceUtil.getBuildSerial(context);
        model.cuid = DeviceUtil.getBaiduCuid(context);
        model.openUdid = ParamUtil.getOpenUdid(context);
        model.totalMemory = HardwareUtil.getTotalMemory(context);
        model.totalSdcard = HardwareUtil.getTotalSdcard(context);
        model.sensorsMd5 = HardwareUtil.getSensorsMd5(context);
        // The CPU and time-zone helpers take no Context, unlike the others.
        model.cpuInfoMd5 = HardwareUtil.getCpuInfoMd5();
        model.cpuHardware = HardwareUtil.getCpuHardware();
        model.cpuAbi = HardwareUtil.getCpuAbi();
        model.resolution = HardwareUtil.getResolution(context);
        model.timeZone = HardwareUtil.getCurrentTimeZone();
        return model;
    }
}
