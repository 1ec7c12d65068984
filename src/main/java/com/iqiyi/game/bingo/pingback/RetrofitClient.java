/*
 * Builds OkHttp with 10 s connect and read timeouts under a Retrofit instance for one base URL and
 * shares it as a singleton. Callers call getInstance, then createBaseApi, then get. get returns
 * nothing itself; it hands a JSONObject or an error to the BaseSubscriber.
 */
package com.iqiyi.game.bingo.pingback;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import org.json.JSONObject;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Retrofit client for one base URL; get sends a GET of path with the map as query parameters and
 * gives the subscriber the JSON object answered, on a background thread.
 */
public class RetrofitClient {
    private static RetrofitClient instance;

    private final String baseUrl;
    private final Retrofit retrofit;
    /**
     * Null until createBaseApi runs; get dereferences it, so calling get first throws
     * NullPointerException.
     */
    private BaseApiService apiService;

    interface BaseApiService {
        @GET("{path}")
        Observable<ResponseBody> executeGet(@Path("path") String path, @QueryMap Map<String, String> map);
    }

    private RetrofitClient(String baseUrl) {
        this.baseUrl = baseUrl;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        // Retrofit's builder rejects a base URL that does not end in '/'.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    /**
     * Keeps one client, built again when another base URL is asked for.
     */
    public static synchronized RetrofitClient getInstance(String baseUrl) {
        // The URL is compared as a string. A call with another URL builds a new client and drops
        // the old one, so a later call with the first URL builds again.
        if (instance == null || !instance.baseUrl.equals(baseUrl)) {
            instance = new RetrofitClient(baseUrl);
        }
        return instance;
    }

    public RetrofitClient createBaseApi() {
        apiService = retrofit.create(BaseApiService.class);
        return this;
    }

    public void get(String path, Map<String, String> map, BaseSubscriber<JSONObject> subscriber) {
        apiService.executeGet(path, map)
                .flatMap(new Func1<ResponseBody, Observable<JSONObject>>() {
                    @Override
                    public Observable<JSONObject> call(ResponseBody body) {
                        try {
                            // Text that does not parse becomes Observable.error, so it reaches the
                            // subscriber's onError like a network failure.
                            return Observable.just(new JSONObject(body.string()));
                        } catch (Exception e) {
                            return Observable.error(e);
                        } finally {
                            // Closing here releases the response even when reading or parsing
                            // fails.
                            body.close();
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe(subscriber);
    }
}
