/*
 * UTF-8 text helpers for whole files and streams. getFileContent opens the file, passes the stream
 * to readText, and closes it through closeQuietly; writeToFile replaces a file's contents and also
 * closes through closeQuietly. Read failures become "" and write failures are only printed, so
 * only readText lets an IOException reach its caller.
 */
package org.velreren.video.util;

import android.support.annotation.RestrictTo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FileUtil {

    /**
     * Whole file as UTF-8 text, or "" when it is missing or unreadable.
     */
    public static String getFileContent(File file) {
        // A directory or a missing path gives "" before any stream is opened.
        if (file == null || !file.isFile()) {
            return "";
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return readText(in);
        } catch (IOException e) {
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Reads the rest of the stream as UTF-8 text; the stream stays open.
     */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        // Decoding once, after all bytes are gathered, keeps a multi-byte character intact even
        // when it straddles two 4096-byte reads.
        return out.toString("UTF-8");
    }

    /**
     * Replaces the file with the UTF-8 text, creating missing parent directories.
     */
    public static void writeToFile(File file, String content) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            // Opening without append truncates an existing file before the new bytes go in.
            out = new FileOutputStream(file);
            out.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Also reached when the stream failed to open, which is why closeQuietly must accept
            // null.
            closeQuietly(out);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }
}
