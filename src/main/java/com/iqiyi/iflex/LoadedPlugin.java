package com.iqiyi.iflex;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageParser;

import java.io.File;

import dalvik.system.DexClassLoader;

/**
 * One plug-in APK parsed and loaded: its package, a class loader over its code (parent: the host's
 * class loader) and a context that loads classes through it and answers the plug-in's package name.
 */
public class LoadedPlugin {
    private final PackageParser.Package mPackage;
    private final ClassLoader mClassLoader;
    private final Context mPluginContext;

    LoadedPlugin(Context hostContext, File apk) throws PackageParser.PackageParserException {
        mPackage = new PackageParser().parsePackage(apk, 0);
        File optimizedDir = hostContext.getDir("iflex_dex", Context.MODE_PRIVATE);
        mClassLoader = new DexClassLoader(apk.getAbsolutePath(), optimizedDir.getAbsolutePath(), null,
                hostContext.getClassLoader());
        mPluginContext = new ContextWrapper(hostContext) {
            @Override
            public ClassLoader getClassLoader() {
                return mClassLoader;
            }

            /** The plug-in's own package, so ActivityThread creates its providers in this context. */
            @Override
            public String getPackageName() {
                return mPackage.packageName;
            }
        };
    }

    public String getPackageName() {
        return mPackage.packageName;
    }

    public PackageParser.Package getPackage() {
        return mPackage;
    }

    public ClassLoader getClassLoader() {
        return mClassLoader;
    }

    public Context getPluginContext() {
        return mPluginContext;
    }
}
