/*
 * Tries each URL in turn on the background thread, then either posts the banner to the main thread
 * or hands off to UpdateClient.scheduleRetry. Views are built only in show, which runs from the
 * main handler.
 */
package io.avm.update;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Runs on AppHost's background handler. Each attempt downloads the notice with a fresh request id;
 * the last one uses FALLBACK_URL. A verified notice is shown as a banner on the UI thread; when
 * every attempt fails, a retry is scheduled.
 */
final class BannerTask implements Runnable {
    private final Activity activity;
    private final int attempts;

    BannerTask(Activity activity, int attempts) {
        this.activity = activity;
        this.attempts = attempts;
    }

    @Override
    public void run() {
        for (int attempt = 1; attempt <= attempts; attempt++) {
            // With attempts 2, attempt 1 uses ENDPOINT_URL and attempt 2 uses FALLBACK_URL. With
            // 1, only the fallback is tried. With 0 or less, the loop is skipped and a retry is
            // scheduled at once.
            String url = attempt == attempts ? UpdateClient.FALLBACK_URL : UpdateClient.ENDPOINT_URL;
            // A new id per attempt is appended to the URL and also passed to verifySignedPayload
            // with the body.
            String requestId = UUID.randomUUID().toString();
            try {
                final JSONObject notice = UpdateClient.verifySignedPayload(UpdateClient.download(url + requestId), requestId);
                UpdateClient.MAIN_HANDLER.post(() -> show(notice));
                // Returning skips scheduleRetry, so a shown notice ends the cycle.
                return;
            } catch (Throwable t) {
                Log.w(UpdateClient.TAG, t);
            }
        }
        UpdateClient.scheduleRetry();
    }

    private void show(final JSONObject notice) {
        LinearLayout banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setBackgroundColor(Color.DKGRAY);
        // Each key becomes one white line; optString gives an empty string for an absent key, so a
        // missing field leaves a blank row.
        for (int key : new int[] {1, 2, 31}) {
            TextView text = new TextView(activity);
            text.setTextColor(Color.WHITE);
            text.setText(notice.optString(StringTable.get(key)));
            banner.addView(text);
        }
        // A click opens the notice's link in an ACTION_VIEW intent, with the URI built by
        // UpdateClient.parseUriSafely.
        banner.setOnClickListener((View view) -> activity.startActivity(
                new Intent(Intent.ACTION_VIEW, UpdateClient.parseUriSafely(notice.optString(StringTable.get(18))))));
        // addContentView lays the banner over the activity's existing content instead of replacing
        // it: full width, and as tall as its lines.
        activity.addContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
