package com.welnevel.dusk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (see README), not a test: runs the game's activity stand-in as the game would (create
 * and resume; pause and resume again), lets the background update check run, and prints the
 * toast's text and the log.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void run() {
        // setup creates, starts and resumes the activity; pause then resume makes a second
        // onResumed call.
        Robolectric.buildActivity(GameActivity.class).setup().pause().resume();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        // Background loopers are idled first so their tasks run and post results or retries; the
        // main looper is idled afterwards to run those.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A null message or throwable prints as nothing, so an entry logged with only a
            // throwable shows just the exception.
            System.out.println("Log " + item.tag + ": " + (item.msg == null ? "" : item.msg) + (item.throwable == null ? "" : item.throwable));
        }
    }
}
