package com.bramelio.plugin.nativelib;

/** Holds the single NativeLibLoader, made when first asked for. */
final class NativeLibLoaderHolder {
	static final NativeLibLoader INSTANCE = new NativeLibLoader((byte) 0);
}
