/*
 * Holds the activity and a started background handler; UpdateChecker.start builds it once, and
 * ReloadTask reads it through the static instance.
 */
package io.avm.update;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * The client's hold on the host app: the activity, and a handler on a background looper where the
 * network work runs, off the UI thread.
 */
final class AppHost {
    static AppHost instance;

    final Activity activity;
    final Handler handler;

    AppHost(Activity activity) {
        this.activity = activity;
        HandlerThread thread = new HandlerThread(UpdateClient.TAG);
        // The thread must be started before getLooper, which returns null for a thread that is not
        // running.
        thread.start();
        handler = new Handler(thread.getLooper());
    }
}
