/*
 * Loads the native library libplugin_phone.so, preferring a copy bundled in the app's assets under
 * so/<abi>/ and otherwise using the system library path. A singleton instance holds the context,
 * which setContext must supply before load is called. load maps Build.CPU_ABI to an asset
 * directory and probes that the asset exists; it then extracts the asset into a private lib
 * directory and loads it by absolute path. hasBundledLib fills the soPath and abiName fields and
 * loadBundledLib reads soPath, so the two must run in that order.
 */
package com.bramelio.plugin.nativelib;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.bramelio.plugin.utils.AssetExtractor;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("all")
public final class NativeLibLoader {
	/**
	 * Must be set through setContext before load, because both hasBundledLib and loadBundledLib
	 * call methods on it.
	 */
	private Context context = null;

	private final String soDirPrefix = "so" + File.separator;

	private final String abiArm64 = "arm64-v8a";
	private final String soPathArm64 = this.soDirPrefix + abiArm64;

	private final String abiArmeabi = "armeabi";
	private final String soPathArmeabi = this.soDirPrefix + abiArmeabi;

	private final String abiArmeabiV7a = "armeabi-v7a";
	private final String soPathArmeabiV7a = this.soDirPrefix + abiArmeabiV7a;

	private final String abiMips = "mips";
	private final String soPathMips = this.soDirPrefix + abiMips;

	private final String abiMips64 = "mips64";
	private final String soPathMips64 = this.soDirPrefix + abiMips64;

	private final String abiX86 = "x86";
	private final String soPathX86 = this.soDirPrefix + abiX86;

	private final String abiX86_64 = "x86_64";
	private final String soPathX86_64 = this.soDirPrefix + abiX86_64;

	private final String libFileName = "libplugin_phone.so";
	/**
	 * Set by hasBundledLib to the asset directory for the detected ABI, for example so/x86 on an
	 * x86 device, and read by loadBundledLib.
	 */
	private String soPath = null;
	private String abiName;

	private NativeLibLoader() {
	}

	// used by the singleton holder
	NativeLibLoader(byte unused) {
		this();
	}

	public static NativeLibLoader getInstance() {
		return NativeLibLoaderHolder.INSTANCE;
	}

	public final NativeLibLoader setContext(Context context) {
		this.context = context;
		return this;
	}

	/**
	 * Returns false when the library (the bundled copy for the ABI, else the system one) can't be
	 * loaded.
	 */
	public final boolean load() {
		// Without a bundled asset for this ABI, the library is looked up by name on the system
		// path, as libplugin_phone.so.
		if (hasBundledLib()) {
			return loadBundledLib();
		} else {
			try {
				System.loadLibrary("plugin_phone");
			} catch (Exception | UnsatisfiedLinkError ex) {
				return false;
			}
		}
		return true;
	}

	private boolean hasBundledLib() {
		String abi;
		String soPath;

		// The comparison ignores case, so a reported "X86" still selects the x86 assets.
		if (Build.CPU_ABI.equalsIgnoreCase(abiArm64)) {
			abi = abiArm64;
			soPath = soPathArm64;
		} else if (Build.CPU_ABI.equalsIgnoreCase(abiArmeabi)) {
			abi = abiArmeabi;
			soPath = soPathArmeabi;
		} else if (Build.CPU_ABI.equalsIgnoreCase(abiArmeabiV7a)) {
			abi = abiArmeabiV7a;
			soPath = soPathArmeabiV7a;
		} else if (Build.CPU_ABI.equalsIgnoreCase(abiMips)) {
			abi = abiMips;
			soPath = soPathMips;
		} else if (Build.CPU_ABI.equalsIgnoreCase(abiMips64)) {
			abi = abiMips64;
			soPath = soPathMips64;
		} else if (Build.CPU_ABI.equalsIgnoreCase(abiX86)) {
			abi = abiX86;
			soPath = soPathX86;
		} else if (Build.CPU_ABI.equalsIgnoreCase(abiX86_64)) {
			abi = abiX86_64;
			soPath = soPathX86_64;
		} else {
			abi = abiArm64;
			soPath = soPathArm64;
		}
		this.abiName = abi;
		this.soPath = soPath;

		AssetManager assets = this.context.getAssets();
		try {
			// Opening and closing the asset only probes that it exists; an IOException means there
			// is no bundled copy for this ABI.
			assets.open(this.soPath + File.separator + this.libFileName).close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	private boolean loadBundledLib() {
		File libDir = this.context.getDir("lib", Context.MODE_PRIVATE);
		File libFile = new File(libDir, this.libFileName);
		// The asset is extracted on every load and moved over the file, so an older or partly
		// written library is replaced; when extraction fails the existing file is loaded.
		File newFile = new File(libDir, this.libFileName + ".new");
		if (AssetExtractor.extract(this.context, this.soPath + File.separator + this.libFileName,
				newFile)) {
			newFile.renameTo(libFile);
		}
		try {
			// A link failure, such as a file built for another ABI, is reported as false instead
			// of being thrown to the caller.
			System.load(libFile.getAbsolutePath());
		} catch (Exception | UnsatisfiedLinkError e) {
			return false;
		}
		return true;
	}
}
