// Stand-in for the game engine's script bridge org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge: there is no script
// engine, so evalString logs the script and keeps it in memory.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {

    private static final String TAG = "Cocos2dxJsBridge";
    private static final List<String> sScripts = new ArrayList<>();

    public static synchronized int evalString(String value) {
        Log.d(TAG, "evalString: " + value);
        sScripts.add(value);
        return 1;
    }

    /** The scripts evaluated so far, oldest first. */
    public static synchronized List<String> getEvaluatedScripts() {
        return new ArrayList<>(sScripts);
    }
}
