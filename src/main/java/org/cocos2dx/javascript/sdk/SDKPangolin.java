/*
 * Wraps a rewarded-video ad SDK and an event-reporting helper behind static methods. init must run
 * first: it stores the context and activity, initialises the SDK once, requests permissions if
 * needed and creates the native ad loader, and later methods read those static fields. preloadAd
 * and watchRewardVideo both post a vertical ad load to the UI thread, and a loaded ad is held in
 * mttRewardVideoAd until watchRewardVideo shows and clears it. When a shown video completes, the
 * event name and data saved by the latest watchRewardVideo call are emitted to the script engine
 * on the GL thread.
 */
package org.cocos2dx.javascript.sdk;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.embedapplog.GameReportHelper;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * 介绍：穿山甲SDK
 */
public class SDKPangolin {

    private static String APP_ID = "5041214";
    private static String APP_NAME = "潮流合伙人";
    private static String AD_ID = "941210212";

    /**
     * Set once doInit has run the SDK initialisation; get refuses to return the manager until
     * then, and doInit skips any repeat initialisation.
     */
    private static boolean sInit;
    /**
     * Gates every toast in this class; while false, the listeners below only store or forward
     * state and show nothing.
     */
    private static boolean isDebug = false;
    private static Context context;
    private static Cocos2dxActivity activity;
    private static TTAdNative mTTAdNative;
    /**
     * True from the first progress callback of a download until the SDK reports idle, so the
     * in-progress toast appears once per download rather than on every progress update.
     */
    private static boolean mHasShowDownloadActive = false;
    private static int adIndex = -1;
    /**
     * Set by watchRewardVideo and read when the video completes; as shared statics, a second
     * watchRewardVideo call before completion replaces the values that get emitted.
     */
    private static String rewardVideoEventName, rewardVideoEventData;
    /**
     * The most recently loaded ad not yet shown; null until a load succeeds, and null again after
     * watchRewardVideo shows it.
     */
    private static TTRewardVideoAd mttRewardVideoAd;


    /**
     * Returns the SDK's ad manager, throwing a RuntimeException if called before doInit has set
     * sInit.
     */
    public static TTAdManager get() {
        if (!sInit) {
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return TTAdSdk.getAdManager();
    }

    /**
     * Must be called before preloadAd or watchRewardVideo, which dereference activity and
     * mTTAdNative.
     */
    public static void init(Context _context, Cocos2dxActivity _activity) {
        context = _context;
        activity = _activity;
        doInit(context);

        // get succeeds here only because doInit has just set sInit; reversing these steps would
        // throw.
        TTAdManager ttAdManager = get();
        get().requestPermissionIfNecessary(context);
        //step3:创建TTAdNative对象，用于调用广告请求接口
        mTTAdNative = ttAdManager.createAdNative(context.getApplicationContext());
    }

    /**
     * Guarded by sInit so repeated init calls initialise the SDK only once, although each call
     * still replaces context and activity.
     */
    private static void doInit(Context context) {
        if (!sInit) {
            TTAdSdk.init(context, buildConfig(context));
            sInit = true;
        }
    }

    /**
     * Builds the SDK configuration from the static app id and name; direct downloads are allowed
     * only in the two listed network states.
     */
    private static TTAdConfig buildConfig(Context context) {
        return new TTAdConfig.Builder()
                .appId(APP_ID)
                .useTextureView(false//使用TextureView控件播放视频,默认为SurfaceView,当有SurfaceView冲突的场景，可以使用TextureView
                ).appName(APP_NAME)
                .titleBarTheme(TTAdConstant.TITLE_BAR_THEME_DARK)
                .allowShowNotify(true) //是否允许sdk展示通知栏提示
                .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                .debug(isDebug) //测试阶段打开，可以通过日志排查问题，上线时去除该调用
                .directDownloadNetworkType(TTAdConstant.NETWORK_STATE_WIFI, TTAdConstant.NETWORK_STATE_3G) //允许直接下载的网络状态集合
                .supportMultiProcess(false) //是否支持多进程，true支持
                .build();
    }

    /**
     * Starts a rewarded-video request and returns at once; the result arrives through the
     * listener, which on success stores the ad in mttRewardVideoAd and attaches interaction and
     * download listeners. The slot asks for a reward of 100 units and images of 1080 by 1920.
     */
    private static void loadAd(String codeId, int orientation) {
        //step4:创建广告请求参数AdSlot,具体参数含义参考文档
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setRewardName("钻石") //奖励的名称
                .setRewardAmount(100)  //奖励的数量
                .setUserID("")//用户id,必传参数
                .setMediaExtra("media_extra") //附加参数，可选
                .setOrientation(orientation)//必填参数，期望视频的播放方向：TTAdConstant.HORIZONTAL 或 TTAdConstant.VERTICAL
                .build();
        //step5:请求广告
        System.out.println("开始请求广告");
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // A failed load only produces a debug toast; mttRewardVideoAd keeps whatever it
                // held before.
                if (isDebug) {
                    TToast.show(activity, message);
                }
            }

            //视频广告加载后，视频资源缓存到本地的回调，在此回调后，play总是播放本地的视频资源
            @Override
            public void onRewardVideoCached() {
                if (isDebug) {
                    TToast.show(activity, "rewardVideoAd video cached");
                }
            }

            //广告加载完成，保存广告并设置交互与下载监听
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                if (isDebug) {
                    TToast.show(activity, "rewardVideoAd loaded");
                }
                // Replaces any earlier unshown ad, so at most one loaded ad is held at a time.
                mttRewardVideoAd = ad;
                mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        if (isDebug) {
                            TToast.show(activity, "rewardVideoAd show");
                        }
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        if (isDebug) {
                            TToast.show(activity, "rewardVideoAd bar click");
                        }
                    }

                    @Override
                    public void onAdClose() {
                        if (isDebug) {
                            TToast.show(activity, "rewardVideoAd close");
                        }
                    }

                    //视频播放完成回调
                    @Override
                    public void onVideoComplete() {
                        // The emit happens on video completion rather than in onRewardVerify, so
                        // the game event does not depend on the verification result.
                        activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // Emits the name and data from the latest watchRewardVideo call,
                                // each quoted and escaped as a script string literal, on the GL
                                // thread where script evaluation runs.
                                Cocos2dxJavascriptJavaBridge.evalString("GameEvent.ins.emit(" + JSONObject.quote(rewardVideoEventName) + "," + JSONObject.quote(rewardVideoEventData) + ")");
                            }
                        });
                        if (isDebug) {
                            TToast.show(activity, "rewardVideoAd complete");
                        }
                    }

                    @Override
                    public void onVideoError() {
                        if (isDebug) {
                            TToast.show(activity, "rewardVideoAd error");
                        }
                    }

                    //视频播放完成后，奖励验证回调，rewardVerify：是否有效，rewardAmount：奖励数量，rewardName：奖励名称
                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                        if (isDebug) {
                            TToast.show(activity, "verify:" + rewardVerify + " amount:" + rewardAmount +
                                    " name:" + rewardName + " eventName:" + rewardVideoEventName + " eventData:" + rewardVideoEventData);
                        }
                    }

                    @Override
                    public void onSkippedVideo() {
                        if (isDebug) {
                            TToast.show(activity, "rewardVideoAd has onSkippedVideo");
                        }
                    }
                });
                mttRewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        // Resetting here lets the next download show its in-progress toast again.
                        mHasShowDownloadActive = false;
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

                        if (!mHasShowDownloadActive) {
                            mHasShowDownloadActive = true;
                            if (isDebug) {
                                TToast.show(activity, "下载中，点击下载区域暂停", Toast.LENGTH_LONG);
                            }
                        }

                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        if (isDebug) {
                            TToast.show(activity, "下载暂停，点击下载区域继续", Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        if (isDebug) {
                            TToast.show(activity, "下载失败，点击下载区域重新下载", Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        if (isDebug) {
                            TToast.show(activity, "下载完成，点击下载区域重新下载", Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                        if (isDebug) {
                            TToast.show(activity, "安装完成，点击下载区域打开", Toast.LENGTH_LONG);
                        }
                    }
                });

            }
        });
    }

    //预加载
    public static void preloadAd() {
        System.out.println("预加载广告");
        // Loads on the UI thread so that mttRewardVideoAd can be filled before the first
        // watchRewardVideo call.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAd(AD_ID, TTAdConstant.VERTICAL);
            }
        });
    }

    //观看视频
    public static void watchRewardVideo(String name, String data) {
        // Stored before the posted task runs, so the values are in place when the shown video
        // completes.
        rewardVideoEventName = name;
        rewardVideoEventData = data;
        Log.i("广告index", String.valueOf(adIndex));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The ad shown below is whichever one an earlier completed load stored, while this
                // request fetches the next one; with no earlier load finished, the call only
                // reaches the else branch.
                loadAd(AD_ID, TTAdConstant.VERTICAL);
                if (mttRewardVideoAd != null) {
                    //step6:在获取到广告后展示
                    mttRewardVideoAd.showRewardVideoAd(activity, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes");
                    // Cleared after showing so the same ad object is not shown twice; a later call
                    // needs another load to have completed.
                    mttRewardVideoAd = null;
                } else {
                    if (isDebug) {
                        TToast.show(activity, "请先加载广告");
                    }
                }
            }
        });
    }

    public static void login(String name, String data) {
        // Reports a login event with an empty method string and success set to true.
        GameReportHelper.onEventLogin("", true);
        Log.i("GameReportHelper", "login");
    }

    public static void register(String name, String data) {
        // Reports a registration event with a fixed method string and success set to true.
        GameReportHelper.onEventRegister("wechat", true);
        Log.i("GameReportHelper", "register");
    }
}
