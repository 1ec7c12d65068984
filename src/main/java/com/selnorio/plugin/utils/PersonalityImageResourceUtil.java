/*
 * Writes or deletes one file per call under <plug-in path>/personality, named after the drawable
 * name and format; e.g. "iqiyi_personality_logo" with PNG gives iqiyi_personality_logo.png. A
 * bitmap drawable is saved as it is, and any other drawable is first drawn into a new bitmap.
 * Write failures are logged, not thrown.
 */
package com.selnorio.plugin.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Writes the game's personality images next to the plug-in, where the plug-in picks them up. An
 * image the game does not provide is removed, so the plug-in falls back to its own.
 */
public class PersonalityImageResourceUtil {

	private static File getImageFile(String name, Bitmap.CompressFormat format) {
		return new File(GamePluginManager.getPluginPath() + "/personality/" + name + "."
				+ format.name().toLowerCase(Locale.US));
	}

	public static void drawableToFile(Drawable drawable, String name, Bitmap.CompressFormat format) {
		File file = getImageFile(name, format);
		if (drawable == null) {
			file.delete();
			return;
		}
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Drawables with no intrinsic size report -1, and createBitmap rejects sizes below 1,
			// so each side is kept at 1 pixel or more.
			int w = Math.max(1, drawable.getIntrinsicWidth());
			int h = Math.max(1, drawable.getIntrinsicHeight());
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, w, h);
			drawable.draw(canvas);
		}
		// Creates the personality directory before the file is opened.
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 100 is ignored for lossless PNG.
			bitmap.compress(format, 100, out);
			out.flush();
		} catch (IOException e) {
			GameLog.log_e("PersonalityImageResourceUtil drawableToFile " + name + " " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
