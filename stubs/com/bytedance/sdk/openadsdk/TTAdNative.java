// Stand-in for the ad request interface com.bytedance.sdk.openadsdk.TTAdNative: builds a reward video ad from the
// slot and hands it back later on the main thread, as a network load would (no network).
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TTAdNative {

    public static final int ERROR_CODE_ID_EMPTY = 40004;
    public static final int ERROR_NOT_INIT = 40000;

    TTAdNative() {
    }

    public void loadRewardVideoAd(final AdSlot adSlot, final RewardVideoAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TTAdSdk.getConfig() == null) {
                    listener.onError(ERROR_NOT_INIT, "sdk not init");
                } else if (TextUtils.isEmpty(adSlot.getCodeId())) {
                    listener.onError(ERROR_CODE_ID_EMPTY, "code id is empty");
                } else {
                    listener.onRewardVideoAdLoad(new TTRewardVideoAd(adSlot));
                    listener.onRewardVideoCached();
                }
            }
        });
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }
}
