package com.iqiyi.sdk.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * WeChat authorisation response handed to the plug-in through weChatOauthResp. writeToParcel and
 * the Parcel constructor use the same order: errCode, errStr, code.
 */
public class BaseResponse implements Parcelable {
    public int errCode;
    public String errStr;
    /** 授权码 */
    public String code;

    public BaseResponse() {
    }

    protected BaseResponse(Parcel in) {
        errCode = in.readInt();
        errStr = in.readString();
        code = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errCode);
        dest.writeString(errStr);
        dest.writeString(code);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BaseResponse> CREATOR = new Creator<BaseResponse>() {
        public BaseResponse createFromParcel(Parcel in) {
            return new BaseResponse(in);
        }

        public BaseResponse[] newArray(int size) {
            return new BaseResponse[size];
        }
    };
}
