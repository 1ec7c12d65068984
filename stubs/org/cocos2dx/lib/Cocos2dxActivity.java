// Stand-in for the game engine's activity org.cocos2dx.lib.Cocos2dxActivity: a plain Activity without the engine's
// GL surface; runOnGLThread runs the runnable directly in place of queueing it on the GL thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
