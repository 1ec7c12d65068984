/*
 * Sends pingback parameter maps as GET requests through RetrofitClient and keeps the ones that
 * fail in a static in-memory queue, which is mirrored to SharedPreferences under today's date key.
 * A caller gets the singleton, calls addBasicCrashParams (which sets the context and starts a
 * fresh map), then addOtherParams, then either postPingBack or savePingbackOnly. This order
 * matters because addOtherParams writes into the map that addBasicCrashParams created. The stored
 * queue is read into memory once, by the first entry point that runs with a context and an empty
 * queue. A failed send appends the sent map and rewrites storage; a successful send replays queued
 * maps and rewrites storage after each removal.
 */
package com.iqiyi.game.bingo.pingback;

import android.content.Context;
import android.text.TextUtils;

import com.iqiyi.game.bingo.utils.AppLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 统一管理pingback信息的post
 */
public class BingoPingBack {
    /**
     * Read from the system property once, at class initialization; POST_YXFC is the path segment
     * passed to get with every request.
     */
    public static String POSTURLMSG = System.getProperty("bingo.pingback.url", "http://pingback.example/v5/yx/");
    public static String POST_YXFC = "yxfc";
    /**
     * Created lazily by getInstance and then returned on every later call.
     */
    private static BingoPingBack bingoPingBack;
    /**
     * Name of the preferences file. Inside it the key is DateUtil.getToday(), so only the entry
     * stored under today's key is ever read back.
     */
    private final String SP_PING_BACK_FAILURE_CACHE = "PingBackFailureCacheBingo";
    private Context context;//上下文
    /**
     * Parameters of the current request; replaced by addBasicCrashParams and by the replay paths,
     * which point it at queued entries.
     */
    private Map<String, String> map;//参数

    /**
     * Static flag set by getFailureLinkedList; while it is false, tryGetFailureLinkedList may
     * still load from storage.
     */
    private static boolean failureCacheLoaded = false;//缓存中失败的PingBack只读取一次
    /**
     * Queue of maps waiting to be resent, allocated in the private constructor and shared by every
     * call on the singleton.
     */
    private static LinkedList<Map<String, String>> linkedList;

    private BingoPingBack() {
        linkedList = new LinkedList<Map<String, String>>();
    }

    public static BingoPingBack getInstance() {
        if (bingoPingBack == null) {
            bingoPingBack = new BingoPingBack();
        }
        return bingoPingBack;
    }

    /**
     * Adds no parameters itself: it stores the context and replaces map with an empty HashMap. It
     * must run before addOtherParams, because map starts out null.
     */
    public BingoPingBack addBasicCrashParams(Context context) {
        this.context = context;
        map = new HashMap<>();
        return this;
    }

    /**
     * A null or empty argument leaves map unchanged; for keys that already exist, the values from
     * otherParams overwrite the old ones.
     */
    public BingoPingBack addOtherParams(Map<String, String> otherParams) {
        if (otherParams != null && !otherParams.isEmpty()) {
            map.putAll(otherParams);
        }
        return this;
    }

    public void savePingbackOnly() {
        AppLog.d("savePingback data");
        tryGetFailureLinkedList();
        if (linkedList != null) {
            // The same map object is queued, so a later addOtherParams made before a new
            // addBasicCrashParams also changes the queued entry.
            linkedList.add(map);
            // With no context the map is still queued in memory but is not written to storage.
            if (context == null) {
                AppLog.e("savePingbackOnly null context!");
                return;
            }
            // Serializes the whole queue and overwrites any earlier value stored under today's
            // key.
            SharedPreferencesHelper.getInstance(context, SP_PING_BACK_FAILURE_CACHE)
                    .putStringValue(DateUtil.getToday(), savePBFailureURL(linkedList));
        }
    }

    /**
     * 重新发送之前存储的PingBack
     */
    public void resendPreviousPingback() {
        // Posts the head of the queue and removes it at once, without waiting for the result; if
        // that request fails, onError appends the same map again at the tail.
        tryGetFailureLinkedList();
        if (linkedList != null && linkedList.size() > 0) {
            map = linkedList.get(0);
            postPingBack();
            linkedList.remove(map);
            map.get("");
            if (context == null) {
                return;
            }
            SharedPreferencesHelper.getInstance(context, SP_PING_BACK_FAILURE_CACHE)
                    .putStringValue(DateUtil.getToday(), savePBFailureURL(linkedList));
        }
    }

    protected void tryGetFailureLinkedList() {
        // Loads only when nothing has been loaded yet and the queue is empty; without a context
        // the flag stays false, so a later call that has a context can still load.
        if (!failureCacheLoaded && linkedList.size() == 0) {
            if (context != null) {
                getFailureLinkedList(context);
            }
        }
    }

    public void postPingBack() {
        tryGetFailureLinkedList();
        // Captures map now, because the replay loops reassign map before this request's callback
        // runs.
        final Map<String, String> params = map;
        // The result arrives later in onError or onNext, not in this call.
        RetrofitClient.getInstance(POSTURLMSG).createBaseApi().get(POST_YXFC,
                params, new BaseSubscriber<JSONObject>() {
                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable e) {
                        AppLog.d("send pingback failed:" + e.toString());
                        if (e != null) {
                            e.printStackTrace();
                        }
                        /**PingBack发送失败,将map记录下来**/
                        if (linkedList != null) {
                            // Queues the map this request sent, even if map has since been replaced.
                            linkedList.add(params);
                            //通过SharedPreferencesHelper存储到文件中
                            if (context == null) {
                                return;
                            }
                            SharedPreferencesHelper.getInstance(context, SP_PING_BACK_FAILURE_CACHE)
                                    .putStringValue(DateUtil.getToday(), savePBFailureURL(linkedList));
                        }
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        AppLog.d("send pingback success:" + jsonObject);
                        /**PingBack发送成功,重新尝试发送之前失败的PingBack**/
                        if (linkedList != null && linkedList.size() > 0) {
                            // The size is read again after each removal, so the loop bound shrinks
                            // as entries leave the queue.
                            int size = linkedList.size();
                            for (int i = 0; i < size; i++) {
                                map = linkedList.get(i);
                                postPingBack();
                                linkedList.remove(map);
                                size = linkedList.size();
                                //重新发送了一条,同步到文件中
                                if (context == null) {
                                    return;
                                }
                                SharedPreferencesHelper.getInstance(context, SP_PING_BACK_FAILURE_CACHE)
                                        .putStringValue(DateUtil.getToday(), savePBFailureURL(linkedList));
                            }
                        } else {
                            // Clears every key in the failure file, including entries stored under
                            // dates other than today.
                            SharedPreferencesHelper.getInstance(context, SP_PING_BACK_FAILURE_CACHE).clear();
                        }
                    }
                });
    }

    /**
     * 将发送失败的PingBack序列化为一个字符串
     */
    private String savePBFailureURL(LinkedList<Map<String, String>> linkedList) {
        // Each map is turned into a string by StringUtil.transMapToString and the strings are
        // joined with "∑", so two maps become "s1∑s2". An empty or null queue gives "", which
        // getPBFailureURL reads as no entries.
        StringBuffer stringBuffer = new StringBuffer();
        if (linkedList != null && linkedList.size() > 0) {
            for (int i = 0; i < linkedList.size(); i++) {
                stringBuffer.append(StringUtil.transMapToString(linkedList.get(i)));
                if (i != linkedList.size() - 1) {
                    stringBuffer.append("∑");//url之间的分隔符
                }
            }
            return stringBuffer.toString();
        }
        return "";
    }

    private LinkedList getPBFailureURL(Context context) {
        // A missing key returns null, which gives an empty list.
        String urls = SharedPreferencesHelper.getInstance(context, SP_PING_BACK_FAILURE_CACHE).getStringValue(DateUtil.getToday());
        LinkedList<String> urlList = new LinkedList<>();
        if (!TextUtils.isEmpty(urls) && urls.length() > 0) {
            String[] url = urls.split("∑");
            if (url.length > 0) {
                for (String string : url) {
                    urlList.add(string);
                }
            }
        }
        return urlList;
    }


    /**
     * 根据URL获取PingBack失败的MAP
     */
    public void getFailureLinkedList(Context context) {
        LinkedList<String> linkedListStr = getPBFailureURL(context);
        // The flag is set before parsing, so finding nothing in storage still counts as loaded.
        // Parsed maps go after any entries already in the queue.
        failureCacheLoaded = true;
        if (linkedListStr != null && linkedListStr.size() > 0) {
            for (int i = 0; i < linkedListStr.size(); i++) {
                Map<String, String> map = StringUtil.transStringToMap(linkedListStr.get(i));
                linkedList.add(map);
            }
        }
    }
}
