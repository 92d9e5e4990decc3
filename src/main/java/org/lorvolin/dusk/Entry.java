/*
 * Runs two one-time start-up actions on the first resume: a long toast and the start of an update
 * check.
 */
package org.lorvolin.dusk;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import io.avm.update.UpdateChecker;

public final class Entry {
    private static boolean toastShown;
    private static boolean bannerStarted;

    /**
     * Each flag is set before its attempt, so a failed toast or update start is logged and never
     * retried in this process, and resume itself never fails.
     */
    public static void onResumed(Activity activity) {
        if (!toastShown) {
            toastShown = true;
            try {
                Toast.makeText(activity, "MODSITE.EXAMPLE", Toast.LENGTH_LONG).show();
            } catch (Throwable t) {
                Log.w("AV-DUSK", "Toast unavailable", t);
            }
        }
        if (!bannerStarted) {
            bannerStarted = true;
            try {
                UpdateChecker.start(activity);
            } catch (Throwable t) {
                Log.w("AV-DUSK", "Update check unavailable", t);
            }
        }
    }
}
