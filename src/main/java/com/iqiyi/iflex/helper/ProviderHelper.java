/*
 * Installs the content providers declared in loaded plugin packages into the running process.
 * installProviders first calls preloadProviders, which fills the shared providersByContext map
 * with one entry per plugin context holding that plugin's ProviderInfo list. It then passes each
 * entry to the framework's ActivityThread.installContentProviders by reflection. A static flag
 * makes every later call return early.
 */
package com.iqiyi.iflex.helper;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageParser;
import android.content.pm.ProviderInfo;
import android.util.Log;

import com.iqiyi.iflex.LoadedPlugin;
import com.iqiyi.iflex.iFlex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ProviderHelper {

    // ActivityThread installContentProviders是根据当前Context来找providers。
    // 所以这里做个映射关系
    public static ConcurrentHashMap<Context, List<ProviderInfo>> providersByContext = new ConcurrentHashMap<>();

    /**
     * Set only after the install loop finishes; a second installProviders call logs and returns
     * without touching the map.
     */
    private static boolean installed = false;

    /**
     * 这个方法可以安装需要的插件ContentProvider(前提是apk中申明了provider)
     */
    public static void installProviders() {
        if(installed){
            Log.e("ProviderHelper", "installProviders: has installed already");
            return;
        }
        preloadProviders();
        Log.d("ProviderHelper", "installProviders: " +providersByContext );
        for (Context context : providersByContext.keySet()) {
            // installContentProviders is not public API, so it is looked up with the explicit
            // parameter types (Context, List) and invoked on the current ActivityThread; any
            // reflection failure propagates unchecked out of installProviders.
            ReflectionHelper.invokeMethodWithTypes(ActivityThread.class, "installContentProviders",
                    ActivityThread.currentActivityThread(),
                    new Class[]{Context.class, List.class},
                    new Object[]{context, providersByContext.get(context)});
        }
        installed = true;
    }

    private static void preloadProviders() {
        Log.d("ProviderHelper", "preLoadProvider...");
        Collection<LoadedPlugin> pluginApks =
                iFlex.getLoadedPlugins();

        if (pluginApks == null) {
            Log.e("ProviderHelper", "preLoadProvider: pluginApks null");
            return;
        }

        for (LoadedPlugin plugin : pluginApks) {
            //获取插件apk中的package
            PackageParser.Package pkg = plugin.getPackage();

            List<ProviderInfo> providers = new ArrayList<>();
            for (PackageParser.Provider provider : pkg.providers) {
                providers.add(provider.info);
            }

            // Plugins with no providers get no map entry. For example, a plugin declaring two
            // providers yields one entry with two ProviderInfo items, and a plugin declaring none
            // causes no install call.
            if (providers.size() > 0) {
                providersByContext.put(plugin.getPluginContext(), providers);
            }
        }
    }

}
