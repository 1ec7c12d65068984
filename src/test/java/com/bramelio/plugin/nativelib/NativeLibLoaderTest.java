/*
 * Runs the shared NativeLibLoader singleton under Robolectric. It checks that load copies the
 * bundled armeabi-v7a library from assets into the app's private "lib" directory, that it
 * overwrites an older copy, and that it reports false when the ABI rules out every library.
 */
package com.bramelio.plugin.nativelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeLibLoaderTest {
	@Test
	public void extractsBundledLibraryAndLoadsIt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();

		assertTrue(NativeLibLoader.getInstance().setContext(context).load());

		// The extracted file has this fixed name and is checked byte for byte against the asset.
		File lib = new File(context.getDir("lib", 0), "libplugin_phone.so");
		assertArrayEquals(readAsset(context, "so/armeabi-v7a/libplugin_phone.so"),
				Files.readAllBytes(lib.toPath()));
		// /proc/self/maps lists the files mapped into this process, so finding the path proves the
		// library was loaded and not merely copied.
		String maps = new String(Files.readAllBytes(Paths.get("/proc/self/maps")), StandardCharsets.UTF_8);
		assertTrue(maps.contains(lib.getAbsolutePath()));
	}

	@Test
	public void replacesAnOlderExtractedLibrary() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File lib = new File(context.getDir("lib", 0), "libplugin_phone.so");
		// Stale bytes are placed first, so load must replace an existing file rather than keep it.
		Files.write(lib.toPath(), "older".getBytes(StandardCharsets.UTF_8));

		assertTrue(NativeLibLoader.getInstance().setContext(context).load());

		assertArrayEquals(readAsset(context, "so/armeabi-v7a/libplugin_phone.so"),
				Files.readAllBytes(lib.toPath()));
	}

	@Test
	public void answersFalseWhenNoLibraryCanBeLoaded() {
		String abi = Build.CPU_ABI;
		// Build.CPU_ABI is a static field, so it is set by reflection and restored in finally to
		// give later tests the real value.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
		try {
			assertFalse(NativeLibLoader.getInstance().setContext(RuntimeEnvironment.getApplication()).load());
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
		}
	}

	/**
	 * Reads the whole asset for byte comparison with the extracted file.
	 */
	private static byte[] readAsset(Context context, String path) throws Exception {
		InputStream in = context.getAssets().open(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
