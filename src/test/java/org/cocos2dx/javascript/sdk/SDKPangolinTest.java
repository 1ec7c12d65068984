/*
 * Tests SDKPangolin's reward-video flow and event reporting under Robolectric with a plain
 * Application. Watching before an ad has loaded only starts a load. A later watch shows that ad
 * and, through Cocos2dxJavascriptJavaBridge, evaluates one GameEvent.ins.emit script with the name
 * and data as escaped string literals. The bridge's script list and GameReportHelper's event list
 * keep growing across tests, so each check compares only the entries added after a recorded size.
 */
package org.cocos2dx.javascript.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bytedance.embedapplog.GameReportHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * The plain Application keeps the app's own application class from starting, so SDKPangolin is set
 * up only by the explicit init calls here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SDKPangolinTest {

    /**
     * Returns the scripts evaluated since the list had from entries, which leaves out scripts from
     * earlier tests.
     */
    private static List<String> scriptsSince(int from) {
        List<String> all = Cocos2dxJavascriptJavaBridge.getEvaluatedScripts();
        return all.subList(from, all.size());
    }

    @Test
    public void rewardVideoEmitsGameEventAfterAdLoaded() {
        Cocos2dxActivity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        int before = Cocos2dxJavascriptJavaBridge.getEvaluatedScripts().size();
        SDKPangolin.init(RuntimeEnvironment.getApplication(), activity);

        // no ad loaded yet: nothing is shown, but a load is started
        SDKPangolin.watchRewardVideo("early", "0");
        // Idling the main looper lets the load started by the early watch complete, so the next
        // watch finds a loaded ad.
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is evaluated, so the early reward never reaches the game and is not replayed
        // later.
        assertEquals(0, scriptsSince(before).size());

        // the ad loaded by that watch is shown now, and only once
        SDKPangolin.watchRewardVideo("coin", "100");
        assertEquals(Arrays.asList("GameEvent.ins.emit(\"coin\",\"100\")"), scriptsSince(before));

        // The coin watch used up the loaded ad, so a preload plus an idle is needed before the gem
        // watch can show one.
        SDKPangolin.preloadAd();
        shadowOf(Looper.getMainLooper()).idle();
        // The data {a:1} is passed through inside quotes as a string, not as an object literal.
        SDKPangolin.watchRewardVideo("gem", "{a:1}");
        assertEquals(Arrays.asList("GameEvent.ins.emit(\"coin\",\"100\")", "GameEvent.ins.emit(\"gem\",\"{a:1}\")"),
                scriptsSince(before));
    }

    @Test
    public void rewardVideoDataWithQuoteBackslashAndNewlineStaysOneScriptString() {
        Cocos2dxActivity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        SDKPangolin.init(RuntimeEnvironment.getApplication(), activity);
        SDKPangolin.preloadAd();
        shadowOf(Looper.getMainLooper()).idle();
        int before = Cocos2dxJavascriptJavaBridge.getEvaluatedScripts().size();
        // Each special character is escaped in the script: "hi" becomes \"hi\", a backslash
        // becomes \\, and the newline becomes \n, so the data stays one string literal.
        SDKPangolin.watchRewardVideo("gem", "He said \"hi\" \\ bye\nend");
        assertEquals(Arrays.asList("GameEvent.ins.emit(\"gem\",\"He said \\\"hi\\\" \\\\ bye\\nend\")"),
                scriptsSince(before));
    }

    @Test
    public void loginAndRegisterReportEvents() {
        int before = GameReportHelper.getReportedEvents().size();
        SDKPangolin.login("player", "x");
        SDKPangolin.register("player", "y");
        List<String> events = GameReportHelper.getReportedEvents();
        // The passed arguments do not appear in the reports: login is reported with an empty
        // method and register with method wechat, both as successful.
        assertEquals(Arrays.asList("login method= is_success=true", "register method=wechat is_success=true"),
                events.subList(before, events.size()));
    }
}
