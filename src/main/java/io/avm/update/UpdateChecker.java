/*
 * Sets AppHost.instance before showBanner, because the queued tasks read that shared host.
 */
package io.avm.update;

import android.app.Activity;

public final class UpdateChecker {
    public static void start(Activity activity) {
        AppHost.instance = new AppHost(activity);
        UpdateClient.showBanner(activity);
    }
}
