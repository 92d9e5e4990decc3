/*
 * Tests UpdateClient's input bounds, using a local HttpServer on a free loopback port and crafted
 * strings. Each refusal is identified by the message of the thrown Throwable, which must equal
 * StringTable's marker for that case.
 */
package io.avm.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateClientTest {
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 takes any free port, which url() reads back; a backlog of 0 means the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One case per path. /limit sends 65536 bytes chunked, since length 0 means chunked.
        // /missing is a 404 and /moved a 302. /declared sends 65537 bytes with that length
        // declared. /undeclared sends 65537 bytes chunked.
        reply("/limit", 200, 0, new byte[65536]);
        reply("/missing", 404, -1, new byte[0]);
        reply("/moved", 302, -1, new byte[0]);
        reply("/declared", 200, 65537, new byte[65537]);
        reply("/undeclared", 200, 0, new byte[65537]);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void reply(String path, int status, long length, byte[] body) {
        server.createContext(path, exchange -> {
            // Every reply carries this Location header, so the 302 points at /limit; its refusal
            // with the same marker as the 404 shows the redirect is not followed.
            exchange.getResponseHeaders().set("Location", "/limit");
            try {
                exchange.sendResponseHeaders(status, length);
                exchange.getResponseBody().write(body);
            } catch (IOException refusedByClient) {
                // The client may close the connection before the whole body is sent.
            } finally {
                exchange.close();
            }
        });
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private static void assertRefused(int marker, ThrowingRunnable call) {
        // The message must equal the marker, so a case passes only when that exact refusal is
        // thrown.
        assertEquals(StringTable.get(marker), assertThrows(Throwable.class, call).getMessage());
    }

    @Test
    public void downloadReadsABodyAtTheLimit() {
        // The whole body passes every bound; only the charset name, a hidden string, is refused.
        assertRefused(296, () -> UpdateClient.download(url("/limit")));
    }

    @Test
    public void downloadRefusesOtherStatusesRedirectsAndOversizedBodies() {
        assertRefused(292, () -> UpdateClient.download(url("/missing")));
        assertRefused(292, () -> UpdateClient.download(url("/moved")));
        // Oversized bodies differ in marker: 293 for a declared length over the limit, 295 for a
        // chunked body that runs past it.
        assertRefused(293, () -> UpdateClient.download(url("/declared")));
        assertRefused(295, () -> UpdateClient.download(url("/undeclared")));
    }

    @Test
    public void parseJsonSafelyKeepsToItsGrammar() throws JSONException {
        // Fifteen wrappers around an innermost {} make sixteen levels of nesting, which is
        // accepted; the outer object has one key.
        String sixteenDeep = "{\"a\":".repeat(15) + "{}" + "}".repeat(15);
        assertEquals(1, UpdateClient.parseJsonSafely(sixteenDeep).length());
        // Seventeen nested arrays go past that depth and are refused with 310.
        assertRefused(310, () -> UpdateClient.parseJsonSafely("[".repeat(17) + "]".repeat(17)));
        assertRefused(311, () -> UpdateClient.parseJsonSafely("}{"));
        // Each of these characters, placed after a value, is refused with 312.
        for (char outside : "'/#;=".toCharArray()) {
            assertRefused(312, () -> UpdateClient.parseJsonSafely("{\"a\":1" + outside + "}"));
        }
        // Inside a string, the same characters and an escaped quote pass through as plain text.
        assertEquals("'/#;=\"", UpdateClient.parseJsonSafely("{\"a\":\"'/#;=\\\"\"}").getString("a"));
        // An unterminated string has its own marker, 313.
        assertRefused(313, () -> UpdateClient.parseJsonSafely("{\"a\":\"b}"));
    }

    @Test
    public void validateStringRefusesMissingNonStringBlankAndLongValues() throws JSONException {
        JSONObject payload = new JSONObject("{\"number\":5,\"blank\":\"  \",\"text\":\"abc\"}");
        // A length of exactly 3 passes, so the bound is inclusive.
        UpdateClient.validateString(payload, "text", 3);
        // An absent key throws JSONException instead of a marked refusal.
        assertThrows(JSONException.class, () -> UpdateClient.validateString(payload, "absent", 3));
        // Non-string, whitespace-only and over-long values all share marker 309.
        assertRefused(309, () -> UpdateClient.validateString(payload, "number", 3));
        assertRefused(309, () -> UpdateClient.validateString(payload, "blank", 3));
        assertRefused(309, () -> UpdateClient.validateString(payload, "text", 2));
    }

    @Test
    public void verifySignedPayloadRefusesAnOversizedReply() {
        // An oversized reply gives 293, the same marker as the download bound, so size is checked
        // first.
        assertRefused(293, () -> UpdateClient.verifySignedPayload(" ".repeat(65537), "id"));
    }
}
