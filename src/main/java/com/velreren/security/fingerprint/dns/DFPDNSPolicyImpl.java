/*
 * Resolves IP addresses for one host only, the one returned by RequestDFP.getSignUrl(), and
 * returns null for every other host name. For that host, when FingerPintHelper.isUseBackUpIp() is
 * true, it first tries a randomly chosen backup IP from FingerPrintUtils; otherwise, or if that
 * fails, it asks a DnsResolver built in the constructor against a server picked at random from a
 * JSON list. Resolver failures are logged and give null.
 */
package com.velreren.security.fingerprint.dns;

import android.content.Context;

import com.velreren.net.adapter.IDnsPolicy;
import com.velreren.net.adapter.tool.DnsResolver;
import com.velreren.security.fingerprint.FpApplication;
import com.velreren.security.fingerprint.action.RequestDFP;
import com.velreren.security.fingerprint.utils.FingerPintHelper;
import com.velreren.security.fingerprint.utils.FingerPrintUtils;
import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class DFPDNSPolicyImpl implements IDnsPolicy {
    public static final String TAG = "DFPDNSPolicyImpl ";

    private DnsResolver mResolver;

    /**
     * The server list can be replaced through the fingerprint.httpdns.servers system property, and
     * one entry is picked at random per instance. If the list is not valid JSON, the resolver is
     * built with a null server.
     */
    public DFPDNSPolicyImpl(Context context) {
        /*通过httpdns获取IP和域名*/
        String serverList = System.getProperty("fingerprint.httpdns.servers", "[\"203.0.113.1\",\"203.0.113.2\",\"203.0.113.3\",\"203.0.113.4\",\"203.0.113.5\"]");


        try {
            JSONArray jsonArray = new JSONArray(serverList);
            Random random = new Random();
            mResolver = new DnsResolver(jsonArray.get(random.nextInt(jsonArray.length())).toString(), "httpdns.example");
        } catch (JSONException e) {
            FpDebugLog.log(TAG, e);
            mResolver = new DnsResolver(null, "httpdns.example");
        }
    }

    @Override
    public List<InetAddress> getIpAddressListByHostName(String hostname) {
        if (!RequestDFP.getSignUrl().equals(hostname)) {
            return null;
        }

        List<InetAddress> mInetAddressList = null;

        /*先判断是否需要使用IP来访问，如果是，直接获取IP，不使用httpdns获取IP了*/
        if (FingerPintHelper.isUseBackUpIp()) {
            int lenght = FingerPrintUtils.getCloudIpNum(FpApplication.sApplication);

            if (lenght > 0) {
                Random r = new Random();
                // nextInt(lenght) gives an index from 0 to lenght - 1; with three backup IPs the
                // index is 0, 1 or 2.
                int index = r.nextInt(lenght);

                String host = FingerPrintUtils.getCloudIp(FpApplication.sApplication, index);

                try {
                    InetAddress inetAddress = InetAddress.getByName(host);

                    mInetAddressList = new ArrayList<>();
                    mInetAddressList.add(inetAddress);

                    return mInetAddressList;
                } catch (UnknownHostException e) {
                    // A backup host that cannot be turned into an address is logged, and the
                    // normal resolver below is tried instead.
                    FpDebugLog.log(TAG, e);
                }
            }
        }

        try {
            // Any exception from the resolver is caught and logged, leaving the list null.
            mInetAddressList = mResolver.getDomainIpList(hostname);
        } catch (Exception e) {
            FpDebugLog.log(TAG, e.getMessage());
        }

        return mInetAddressList;
    }
}
