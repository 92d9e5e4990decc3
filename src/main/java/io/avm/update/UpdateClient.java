/*
 * Fetches a small signed JSON document over HTTP, checks it and hands back its verified payload,
 * and posts banner and reload work to handlers. The download path caps time and size, then
 * verifySignedPayload parses the outer JSON, checks an RSA-style signature over the embedded
 * payload bytes, and only then parses and field-checks that payload. Every checker throws on the
 * first failure and returns nothing otherwise. All failures leave through rethrow, so callers get
 * the original exception unwrapped.
 */
package io.avm.update;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

public final class UpdateClient {
    public static final String TAG = StringTable.get(3);
    public static final String ENDPOINT_URL = StringTable.get(272);
    public static final String FALLBACK_URL = StringTable.get(273);
    /**
     * Created at class load and bound to the main looper, so posted tasks run on the UI thread
     * whatever thread posts them.
     */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void showBanner(final Activity activity) {
        // A null activity is silently ignored rather than posted.
        if (activity == null) return;
        AppHost.instance.handler.post(new BannerTask(activity, 2));
    }

    public static String download(String url) {
        return downloadBounded(url);
    }

    public static void scheduleRetry() {
        Log.w(TAG, StringTable.get(287));
        MAIN_HANDLER.post(new ReloadTask());
    }

    private static String downloadBounded(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(3500);
            conn.setReadTimeout(3500);
            // Redirects are not followed, so a 3xx response fails the 200 check below.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty(StringTable.get(288), StringTable.get(289));
            conn.setRequestProperty(StringTable.get(290), StringTable.get(291));
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception(StringTable.get(292));
                }
                // A length of -1, meaning unknown, passes here; the read loop enforces the same
                // 65536-byte cap.
                if (conn.getContentLength() > 65536) {
                    throw new Exception(StringTable.get(293));
                }
                try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    // The whole body must arrive within 6 seconds overall, on top of the per-read
                    // timeouts.
                    long deadline = System.nanoTime() + 6_000_000_000L;
                    while (true) {
                        long remaining = deadline - System.nanoTime();
                        if (remaining <= 0) throw new Exception(StringTable.get(294));
                        // Shrinks the read timeout to the time left, clamped to 1..3500 ms; with
                        // 1.2 s left it becomes 1200 ms.
                        conn.setReadTimeout((int) Math.min(3500L, Math.max(1L, remaining / 1_000_000L)));
                        read = in.read(buffer);
                        // Checked again after the read, since a read can return after the deadline
                        // has passed.
                        if (System.nanoTime() > deadline) throw new Exception(StringTable.get(294));
                        if (read == -1) break;
                        // Checked before writing: with 65000 bytes held, a 4096-byte read gives
                        // 69096 and fails.
                        if (out.size() + read > 65536) throw new Exception(StringTable.get(295));
                        out.write(buffer, 0, read);
                    }
                    return out.toString(StringTable.get(296));
                }
            } finally {
                conn.disconnect();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void validateString(JSONObject payload, String key, int maxLength) {
        try {
            Object value = payload.get(key);
            // A missing key throws from get; a non-string, blank or over-long value throws here.
            if (!(value instanceof String) || ((String) value).trim().isEmpty() || ((String) value).length() > maxLength) {
                throw new Exception(StringTable.get(309));
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static JSONObject parseJsonSafely(String json) {
        try {
            int nestingDepth = 0;
            boolean inString = false;
            boolean escaped = false;
            // Pre-scans the text before JSONObject sees it, skipping string contents and escaped
            // characters so brackets or quotes inside strings are not counted.
            for (int index = 0; index < json.length(); index++) {
                char current = json.charAt(index);
                if (inString) {
                    if (escaped) {
                        escaped = false;
                    } else if (current == '\\') {
                        escaped = true;
                    } else if (current == '"') {
                        inString = false;
                    }
                    continue;
                }
                if (current == '"') {
                    inString = true;
                } else if (current == '{' || current == '[') {
                    nestingDepth++;
                    // Limits nesting to 16, so 17 consecutive opening brackets fail before any
                    // recursive parse.
                    if (nestingDepth > 16) throw new Exception(StringTable.get(310));
                } else if (current == '}' || current == ']') {
                    nestingDepth--;
                    if (nestingDepth < 0) throw new Exception(StringTable.get(311));
                } else if (current == '\'' || current == '/' || current == '#' || current == ';' || current == '=') {
                    throw new Exception(StringTable.get(312));
                }
            }
            // An unterminated string or unbalanced brackets is rejected here.
            if (inString || nestingDepth != 0) throw new Exception(StringTable.get(313));
            try {
                return new JSONObject(json);
            } catch (StackOverflowError error) {
                // Deep recursion in the parser surfaces as an ordinary exception rather than an
                // Error.
                throw new Exception(StringTable.get(314));
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static Uri parseUriSafely(String value) {
        try {
            if (value.length() > 2048) throw new Exception(StringTable.get(315));
            URI uri = new URI(value);
            String authority = uri.getRawAuthority();
            // Both scheme and raw authority must exactly match fixed values; the authority may be
            // either of two.
            if (!StringTable.get(316).equals(uri.getScheme()) || (!StringTable.get(317).equals(authority) && !StringTable.get(318).equals(authority))) {
                throw new Exception(StringTable.get(319));
            }
            return Uri.parse(uri.toASCIIString());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void validatePayload(JSONObject payload, String requestId) {
        try {
            // The payload must carry the value 1, a fixed type string and the same request id the
            // caller sent, so a signed reply for another request is refused.
            if (payload.getInt(StringTable.get(302)) != 1 || !StringTable.get(303).equals(payload.getString(StringTable.get(304)))
                    || !requestId.equals(payload.getString(StringTable.get(305)))) throw new Exception(StringTable.get(306));
            if (payload.getLong(StringTable.get(307)) <= 0) throw new Exception(StringTable.get(308));
            validateString(payload, StringTable.get(2), 190);
            validateString(payload, StringTable.get(1), 128);
            validateString(payload, StringTable.get(31), 1000);
            parseUriSafely(payload.getString(StringTable.get(18)));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static JSONObject verifySignedPayload(String responseJson, String requestId) {
        try {
            // The size cap is applied before any parsing.
            if (responseJson.length() > 65536) throw new Exception(StringTable.get(293));
            JSONObject response = parseJsonSafely(responseJson);
            byte[] payload = Base64.decode(response.getString(StringTable.get(297)), Base64.NO_WRAP);
            byte[] signature = Base64.decode(response.getString(StringTable.get(298)), Base64.NO_WRAP);
            Signature verifier = Signature.getInstance(StringTable.get(299));
            verifier.initVerify(KeyFactory.getInstance(StringTable.get(300))
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(LicenseKeys.PUBLIC_KEY, Base64.NO_WRAP))));
            verifier.update(payload);
            // The signature covers the raw decoded payload bytes, and these are only parsed as
            // JSON after it verifies.
            if (!verifier.verify(signature)) throw new Exception(StringTable.get(301));
            JSONObject verifiedPayload = parseJsonSafely(new String(payload, StandardCharsets.UTF_8));
            validatePayload(verifiedPayload, requestId);
            return verifiedPayload;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
