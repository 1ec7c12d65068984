package com.iqiyi.sdk.service.aidl;

/** Payment result; code is GameSDKResultCode.SUCCESSPAYMENT or ERRORPAYMENT. */
interface RemotePayListener {
    void paymentResult(int code);
}
