package com.iqiyi.game.bingo.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * Appends the whole content of the file at path to fos.
     */
    public static void writeFileWithOutputStream(FileOutputStream fos, String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            copy(fos, in);
        } finally {
            in.close();
        }
    }

    /**
     * Appends everything the stream gives (a child process's output) to fos, then closes the stream.
     */
    public static void writeLogWithFileOutputStream(FileOutputStream fos, InputStream is) throws IOException {
        try {
            copy(fos, is);
        } finally {
            is.close();
        }
    }

    private static void copy(FileOutputStream fos, InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            fos.write(buffer, 0, n);
        }
    }
}
