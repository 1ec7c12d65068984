/*
 * Registers broadcast receivers declared in plugin packages at runtime and remembers which plugin
 * owns each receiver class. registerReceivers walks the loaded plugins that declare receivers and
 * records each receiver class name against its plugin in receiverPlugins. It skips any class the
 * host package itself declares. Every other receiver is instantiated through its plugin's class
 * loader and registered on the given context once per intent filter. getPluginForReceiver later
 * reads the same map to find the owning plugin.
 */
package com.iqiyi.iflex.helper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.util.ArrayMap;
import android.util.Log;

import com.iqiyi.iflex.LoadedPlugin;
import com.iqiyi.iflex.iFlex;

import java.util.Collection;
import java.util.Map;

public final class ReceiverHelper {

    /**
     * Becomes true only after at least one receiver has been registered. If every plugin receiver
     * is also declared by the host, it stays false and a later call scans all plugins again.
     */
    public static boolean registered = false; // 已经注册

    /**
     * Created lazily for the first plugin that has receivers, so it stays null when no plugin
     * declares any. It is keyed by fully qualified class name, so a class name repeated across
     * plugins maps to the last plugin seen.
     */
    private static Map<String, LoadedPlugin> receiverPlugins; // [receiverClassName:plugin]

    /**
     * 注册插件中声明的receiver
     */
    public static void registerReceivers(Context context) {
        Log.d("ReceiverHelper", "registerReceiver: isRegisted = " + registered);

        if (registered || context == null) {
            Log.e("ReceiverHelper", "registerReceiver: registered already or context null");
            return;
        }

        Collection<LoadedPlugin> pluginApks = iFlex.getLoadedPlugins();
        if (pluginApks == null) {
            Log.e("ReceiverHelper", "registerReceiver: pluginApks null");
            return;
        }
        // The host package name is used to ask the package manager whether the host declares a
        // receiver with the same class name.
        String mainPackageName = iFlex.getContext().getPackageName();
        for (LoadedPlugin plugin : pluginApks) {
            //获取插件apk中得classloader
            ClassLoader classLoader = plugin.getClassLoader();
            //获取插件apk中的package
            PackageParser.Package pkg = plugin.getPackage();
            // 过滤出有receiver的插件
            if (pkg.receivers == null || pkg.receivers.size() <= 0) {
                continue;
            }
            //有receiver，必须初始化
            if (receiverPlugins == null) {
                receiverPlugins = new ArrayMap<String, LoadedPlugin>();
            }

            // 遍历 receiver
            // 1.记录下来
            // 2.手动注册
            for (PackageParser.Activity activity : pkg.receivers) {
                String clsName = activity.getComponentName().getClassName();
                // The class is recorded before the host check, so getPluginForReceiver also
                // answers for receivers the host declares.
                receiverPlugins.put(clsName, plugin);

                ActivityInfo actInfo = null;
                try {
                    // MATCH_ALL widens the lookup beyond enabled components. NameNotFoundException
                    // only means the host does not declare the class, and it leaves actInfo null.
                    actInfo = iFlex.getContext()
                            .getPackageManager()
                            .getReceiverInfo(new ComponentName(mainPackageName, clsName),
                                    PackageManager.MATCH_ALL);
                } catch (PackageManager.NameNotFoundException e) {
                    // 宿主中没有声明该receiver
                }

                if (actInfo != null) {
                    Log.d("ReceiverHelper", "registerReceiver: Receiver has registered in host, ignore: " + actInfo.toString());
                    continue;
                }

                final Class receiverClass;
                try {
                    receiverClass = classLoader.loadClass(clsName);
                } catch (ClassNotFoundException e) {
                    // A receiver that the plugin package lists but its class loader cannot find is
                    // rethrown unchecked, which aborts the remaining registrations.
                    throw sneakyThrow(e);
                }
                // The holder lets the Runnable, which can only capture final locals, hand the
                // created instance back to this loop.
                final ReceiverHolder holder = new ReceiverHolder();
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            holder.receiver = (BroadcastReceiver) receiverClass.newInstance();
                        } catch (InstantiationException | IllegalAccessException e) {
                            Log.e("ReceiverHelper", "registerReceiver: error: failed to newInstance receiverClass: " + receiverClass.getName(), e);
                        }
                    }
                }, true);

                // Each intent filter becomes a separate registerReceiver call with the same
                // instance, so a receiver with two filters is registered twice on the context.
                for (PackageParser.ActivityIntentInfo intentInfo : activity.intents) {
                    context.registerReceiver(holder.receiver, intentInfo);
                    Log.d("ReceiverHelper", "registerReceiver: receiver : " + receiverClass.getName() + ", intentFilter :" + intentInfo);
                }

                registered = true;
            }
        }
    }

    public static LoadedPlugin getPluginForReceiver(String className) {
        if (receiverPlugins == null) {
            return null;
        }
        return receiverPlugins.get(className);
    }

    /**
     * Rethrows any Throwable without wrapping it or declaring it, because the generic cast is
     * unchecked at runtime.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable value) throws T {
        throw (T) value;
    }

    static class ReceiverHolder {
        public BroadcastReceiver receiver;
    }

}
