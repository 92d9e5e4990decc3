/*
 * Runs on the main thread and gives a two-attempt BannerTask to the shared background handler,
 * delayed by PAUSE_MS.
 */
package io.avm.update;

/**
 * Runs on the main thread and queues a new check after a pause, so a check that keeps failing
 * never spins.
 */
final class ReloadTask implements Runnable {
    static final long PAUSE_MS = 60_000L;

    @Override
    public void run() {
        // Needs UpdateChecker.start to have set instance first.
        AppHost host = AppHost.instance;
        host.handler.postDelayed(new BannerTask(host.activity, 2), PAUSE_MS);
    }
}
