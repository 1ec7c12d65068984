package com.iqiyi.game.bingo.crashreporter;

/**
 * The first process dump of an ANR trace file: the process name from its "Cmd line:" and the stack
 * of its "main" thread.
 */
public class TracesItem {
    private final String app;
    private final String stack;

    public TracesItem(String app, String stack) {
        this.app = app;
        this.stack = stack;
    }

    public String getApp() {
        return app;
    }

    public String getStack() {
        return stack;
    }

    @Override
    public String toString() {
        return "TracesItem{app=" + app + ", stack=" + stack + "}";
    }
}
