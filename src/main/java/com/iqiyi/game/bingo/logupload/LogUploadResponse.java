package com.iqiyi.game.bingo.logupload;

/**
 * The log server's JSON answer; code "A00000" means the log was taken.
 */
public class LogUploadResponse {
    private String code;

    public String getCode() {
        return code;
    }
}
