/*
 * Collects a parameter provider, network fetcher, preference store and auto-fetch flag through a
 * chained Builder. build copies them into a new Config, and since the Config constructor is
 * private, Builder is the only way to create one.
 */
package org.velreren.video;

import org.velreren.video.v2.IParamProvider;
import org.velreren.video.v2.net.NetworkFetcher;
import org.velreren.video.v2.sp.ISharedPreference;

/**
 * Holds the values collected by Builder; its fields are package-private and read directly by code
 * in org.velreren.video.
 */
public class Config {
    IParamProvider paramProvider;
    NetworkFetcher networkFetcher;
    ISharedPreference preference;
    boolean fetchIqidAuto;

    private Config(Builder builder) {
        this.paramProvider = builder.paramProvider;
        this.networkFetcher = builder.networkFetcher;
        this.preference = builder.preference;
        this.fetchIqidAuto = builder.fetchIqidAuto;
    }

    /**
     * Each setter returns this Builder so calls chain; build does no checks, so any component
     * never set stays null in the resulting Config.
     */
    public static class Builder {
        private IParamProvider paramProvider;
        private NetworkFetcher networkFetcher;
        private ISharedPreference preference;
        /**
         * Defaults to true, so the Config enables automatic fetching unless fetchIqidAuto(false)
         * is called.
         */
        private boolean fetchIqidAuto = true;

        /**
         * 参数提供实现，用户可自行实现
         */
        public Builder paramProvider(IParamProvider provider) {
            this.paramProvider = provider;
            return this;
        }

        /**
         * 网络请求实现，用户可自行实现
         */
        public Builder networkFetcher(NetworkFetcher fetcher) {
            this.networkFetcher = fetcher;
            return this;
        }

        /**
         * SharePreference实现，用户可自行实现
         */
        public Builder sharePreference(ISharedPreference preference) {
            this.preference = preference;
            return this;
        }

        /**
         * 是否自动获取qiyiid 默认自动获取
         */
        public Builder fetchIqidAuto(boolean autoFetch) {
            this.fetchIqidAuto = autoFetch;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
