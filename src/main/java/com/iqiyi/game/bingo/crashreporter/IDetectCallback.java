package com.iqiyi.game.bingo.crashreporter;

import java.io.File;

/**
 * Results of polling the ANR trace file.
 */
public interface IDetectCallback {
    void onFileNotExist();

    void onFileCannotRead();

    void onANR(File detecteAnrPath, boolean isa, long time);
}
