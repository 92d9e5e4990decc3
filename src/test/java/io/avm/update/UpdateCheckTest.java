/*
 * Checks the timing of the update cycle by idling the background and main loopers by hand and
 * counting log entries under UpdateClient.TAG.
 */
package io.avm.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welnevel.dusk.GameActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.dusk.EntryTest;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Test
    public void failedCheckTriesBothUrlsThenRetriesAfterThePause() throws Exception {
        // Clears Entry's static flags that earlier tests in the run may have left set.
        EntryTest.resetFlags();
        Robolectric.buildActivity(GameActivity.class).setup();
        Looper background = AppHost.instance.handler.getLooper();
        shadowOf(background).idle();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UpdateClient.TAG);
        // Three entries: a failure for each URL, in order, then the retry message with marker 287.
        assertEquals(3, logs.size());
        assertTrue(logs.get(0).throwable.getMessage().contains(": " + UpdateClient.ENDPOINT_URL));
        assertTrue(logs.get(1).throwable.getMessage().contains(": " + UpdateClient.FALLBACK_URL));
        assertEquals(StringTable.get(287), logs.get(2).msg);

        // Neither looper adds an entry before the pause has passed, so the retry does not start
        // early.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(background).idle();
        assertEquals(3, ShadowLog.getLogsForTag(UpdateClient.TAG).size());

        // Advancing the clock by PAUSE_MS lets the delayed BannerTask run; it fails the same two
        // ways and logs the retry again, which makes 6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ReloadTask.PAUSE_MS));
        shadowOf(background).idle();
        assertEquals(6, ShadowLog.getLogsForTag(UpdateClient.TAG).size());
    }

    @Test
    public void showBannerWithoutActivityQueuesNothing() {
        // With a null activity, no task logs anything after the background looper is idled.
        UpdateChecker.start(null);
        shadowOf(AppHost.instance.handler.getLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag(UpdateClient.TAG).isEmpty());
    }
}
