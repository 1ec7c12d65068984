/*
 * Turns the sign server's JSON reply into FingerPrintData or DFPErrorData. A reply succeeds only
 * with code "0", an object under result, and non-empty dfp, expireAt and ttl in that object. Any
 * failed check gives DFPErrorData carrying the reply's message, or "Unknown error" when there is
 * none. Only a null input returns null.
 */
package com.velreren.security.fingerprint.action;

import android.text.TextUtils;

import com.velreren.security.fingerprint.entity.DFPAbstractEntity;
import com.velreren.security.fingerprint.entity.DFPErrorData;
import com.velreren.security.fingerprint.entity.FingerPrintData;
import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import org.json.JSONObject;

public class DFPRequestParser {
    private static final String DFP            = "dfp";
    private static final String TTL            = "ttl";
    private static final String EXPIRE_AT      = "expireAt";

    private static final String RESPONSE_CODE    = "code";
    private static final String RESPONSE_RESULT  = "result";
    private static final String RESPONSE_MESSAGE = "message";

    private static final String SUCCESS_CODE     = "0";

    public static DFPAbstractEntity parseData(JSONObject data) {
        FpDebugLog.log("FingerPrint", "parseData data : ", data);
        if (data == null) {
            return null;
        }
        // A missing code or any value other than "0" is an error. optString turns a numeric 0 into
        // "0", so both the number and the string pass.
        if (!data.has(RESPONSE_CODE) || !(SUCCESS_CODE.equals(data.optString(RESPONSE_CODE)))) {
            if (data.has(RESPONSE_MESSAGE)) {
                return new DFPErrorData(data.optString(RESPONSE_MESSAGE));
            } else {
                return new DFPErrorData("Unknown error");
            }
        }
        // A result that is present but is not an object, such as a string, also fails.
        if (!data.has(RESPONSE_RESULT) || data.optJSONObject(RESPONSE_RESULT) == null) {
            return data.has(RESPONSE_MESSAGE)
                    ? new DFPErrorData(data.optString(RESPONSE_MESSAGE))
                    : new DFPErrorData("Unknown error");
        }
        JSONObject resutls = data.optJSONObject(RESPONSE_RESULT);
        String dfp = resutls.optString(DFP);
        String expireAt = resutls.optString(EXPIRE_AT);
        String ttl = resutls.optString(TTL);

        // optString returns "" for a missing key, so an absent field and an empty field fail
        // alike.
        if (TextUtils.isEmpty(dfp) || TextUtils.isEmpty(expireAt) || TextUtils.isEmpty(ttl)) {
            return data.has(RESPONSE_MESSAGE)
                    ? new DFPErrorData(data.optString(RESPONSE_MESSAGE))
                    : new DFPErrorData("Unknown error");
        }
        return new FingerPrintData(dfp, expireAt, ttl);
    }
}
