package org.lorvolin.dusk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welnevel.dusk.GameActivity;

import io.avm.update.StringTable;
import io.avm.update.UpdateClient;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    /** Entry's flags are static, and Robolectric keeps them across the tests of one run. */
    public static void resetFlags() throws Exception {
        // setAccessible lets reflection write these fields whatever their access; the null target
        // works because they are static.
        for (String flag : new String[] {"toastShown", "bannerStarted"}) {
            Field field = Entry.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
    }

    @Before
    public void setUp() throws Exception {
        resetFlags();
    }

    @Test
    public void toastAndUpdateCheckStartOnceOverResumes() {
        // Two resumes, so each once-only guard meets a second onResumed call.
        Robolectric.buildActivity(GameActivity.class).setup().pause().resume();
        // Idling the background loopers runs the check to its end, so its retry entry is logged.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }

        // One toast over two resumes shows that the toast is shown only once.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("MODSITE.EXAMPLE", ShadowToast.getTextOfLatestToast());
        // Each retry entry marks a finished check cycle, so a count of one means only one
        // BannerTask ran despite two resumes.
        long retries = ShadowLog.getLogsForTag(UpdateClient.TAG).stream()
                .filter(item -> StringTable.get(287).equals(item.msg)).count();
        assertEquals(1, retries);
    }
}
