/*
 * Copies one packaged asset into a file on disk, streaming it through an 8 KB buffer, and reports
 * any I/O failure as false instead of throwing.
 */
package com.bramelio.plugin.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AssetExtractor {
	/**
	 * Copies the asset at assetPath to target, making its directory; returns false (and removes
	 * a partial copy) on an I/O error.
	 */
	public static boolean extract(Context context, String assetPath, File target) {
		File dir = target.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(assetPath);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Closing here, not only in finally, makes a failed final flush land in the catch, so
			// that file is deleted and false returned; setting out to null stops finally closing
			// it a second time.
			out.close();
			out = null;
			return true;
		} catch (IOException e) {
			LogUtils.error("释放资源失败:" + assetPath);
			target.delete();
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
