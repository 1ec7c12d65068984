package com.iqiyi.game.bingo.crashreporter;

import com.iqiyi.game.bingo.utils.AppLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the first process dump of an ANR trace file:
 * <pre>
 * ----- pid 1234 at 2024-01-31 23:59:59 -----
 * Cmd line: com.example.app
 * ...
 * "main" prio=5 tid=1 Blocked
 *   | group="main" ...
 *   at com.example.Foo.bar(Foo.java:10)
 *
 * "Thread-2" ...
 * ----- end 1234 -----
 * </pre>
 */
public class TracesParser {
    private static final String CMD_LINE = "Cmd line: ";
    private static final String MAIN_THREAD = "\"main\"";
    private static final String DUMP_END = "----- end";

    /**
     * Returns null when the file can't be read or holds no "Cmd line:"; the stack is the frame lines
     * ("at ..." / "- ...") of the main thread's block up to the next empty line, "" when there is none.
     */
    public static TracesItem parse(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String app = null;
            StringBuilder stack = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(DUMP_END)) {
                    break;
                }
                if (app == null) {
                    if (line.startsWith(CMD_LINE)) {
                        app = line.substring(CMD_LINE.length()).trim();
                    }
                } else if (stack == null) {
                    if (line.startsWith(MAIN_THREAD)) {
                        stack = new StringBuilder();
                    }
                } else {
                    String trimmed = line.trim();
                    if (trimmed.length() == 0) {
                        break;
                    }
                    if (trimmed.startsWith("at ") || trimmed.startsWith("- ")) {
                        stack.append(line).append('\n');
                    }
                }
            }
            if (app == null) {
                return null;
            }
            return new TracesItem(app, stack == null ? "" : stack.toString());
        } catch (IOException e) {
            AppLog.e("TracesParser: can't read " + path + ": " + e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
