/*
 * Tests ClientAppConfigManager against a local HttpServer that takes scripted answers from a queue
 * and records each If-None-Match header it receives. Each test queues its answers before calling
 * start, then calls await, which pumps the Robolectric main looper until the await callback fires.
 * The tests then check the load state, the typed values, the per-platform cache and the messages
 * dispatched to the game. The answers queue, sentEtags, messages, gate and held are shared between
 * the test thread and the server's handler thread.
 */
package net.talveren.gamelib.core.clientappconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import net.talveren.gamelib.core.Config;
import net.talveren.gamelib.core.Core;
import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.MessageDispatcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientAppConfigManagerTest {

    /**
     * "hidden" and "everyone" carry a rollout. valuesFollowTypeAndRollout expects hidden (value
     * true, rollout 0) to read as false and everyone (rollout 100) to read as 7.
     */
    static final String BODY = "{\"gamelib_support_flag_enabled\":{\"value\":true},\"on\":{\"value\":true},"
            + "\"theme\":{\"value\":\"winter\"},\"gifts\":{\"value\":5},\"hidden\":{\"value\":true,\"rollout\":0},"
            + "\"everyone\":{\"value\":7,\"rollout\":100}}";

    /** Each answer: status, ETag (or null), body. */
    final ArrayDeque<String[]> answers = new ArrayDeque<>();
    /**
     * Holds one entry per request, or null when no If-None-Match was sent. It is synchronized
     * because the handler thread adds entries while the test thread reads them.
     */
    final List<String> sentEtags = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each entry is the message code and its payload, joined by a single space.
     */
    final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    /**
     * Opened only once. While held is true the handler blocks on it, which keeps a load pending.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    final ClientAppConfigManager manager = new ClientAppConfigManager();
    final Map<String, String> enabled = Collections.singletonMap("client_app_config_enabled", "true");
    /**
     * Uses the same application as the manager, so tests can seed entries per platform and inspect
     * what the manager stored or cleared.
     */
    final ClientAppConfigCache cache = new ClientAppConfigCache(RuntimeEnvironment.getApplication());
    HttpServer server;
    Core core;
    boolean held;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the Config below reads back into its base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before the gate wait, so a request counts even while it is held.
            sentEtags.add(exchange.getRequestHeaders().getFirst("If-None-Match"));
            assertNotNull(exchange.getRequestHeaders().getFirst("X-GameLib-Signature"));
            try {
                if (held) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            String[] answer = answers.poll();
            // A null ETag in the script leaves the header off, so no ETag reaches the cache.
            if (answer[1] != null) {
                exchange.getResponseHeaders().set("ETag", answer[1]);
            }
            byte[] body = answer[2].getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, which the empty-body 304 answers need; writing the
            // empty array afterwards adds nothing.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        core = new Core(RuntimeEnvironment.getApplication(), new Config("app", "secret", null,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        MessageDispatcher.getInstance().setListener((code, payload) -> messages.add(code + " " + payload));
    }

    @After
    public void tearDown() {
        // Opens the gate before stopping, so a handler still blocked on it can finish instead of
        // hanging.
        gate.countDown();
        server.stop(0);
    }

    /**
     * Queues an answer only when one is given. Calls without one expect that no request reaches
     * this server.
     */
    ClientAppConfigAwaitState load(Map<String, String> properties, String platform, String... answer) throws Exception {
        if (answer.length > 0) {
            answers.add(answer);
        }
        manager.start(properties, core, platform);
        return await(5000);
    }

    /**
     * The callback may arrive on a later looper turn, so the result is captured in a one-slot
     * array and polled.
     */
    ClientAppConfigAwaitState await(long timeoutMillis) throws Exception {
        ClientAppConfigAwaitState[] state = new ClientAppConfigAwaitState[1];
        manager.await(timeoutMillis, s -> state[0] = s);
        idleUntil(() -> state[0] != null);
        return state[0];
    }

    /**
     * Runs at most 1000 rounds. Each round advances the main looper by 10 ms and sleeps 5 ms of
     * real time so the HTTP thread can progress. After the last round it returns quietly, and the
     * caller gets null.
     */
    static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    @Test
    public void fetchStoresCachesAndNotifiesTheGame() throws Exception {
        // A first fetch sends no ETag and stores the answer's ETag in the cache for the platform.
        assertEquals(ClientAppConfigAwaitState.LOADED, load(enabled, "google", "200", "\"e1\"", BODY));

        assertTrue(manager.isReady());
        assertTrue(GLDev.isClientAppConfigSupportFlagEnabled());
        assertEquals("\"e1\"", cache.load("google").etag);
        assertEquals(Collections.singletonList(null), sentEtags);
        // The payload is the JSON that follows the code 130001 and its space.
        JSONObject payload = new JSONObject(messages.get(0).substring("130001 ".length()));
        assertEquals("google", payload.getString("platform"));
        assertFalse(payload.getBoolean("cache_hit"));
        assertEquals("winter", payload.getJSONObject("config").getJSONObject("theme").getString("value"));
    }

    @Test
    public void valuesFollowTypeAndRollout() throws Exception {
        load(enabled, "google", "200", null, BODY);

        // The typed getters return a default ("", 0, false) when the key is missing, the type does
        // not match, or rollout excludes the key.
        assertTrue(manager.boolValue("on", core));
        assertEquals("winter", manager.stringValue("theme", core));
        assertEquals(5, manager.intValue("gifts", core));
        assertEquals(7, manager.intValue("everyone", core));
        assertFalse(manager.boolValue("hidden", core));
        assertEquals("", manager.stringValue("gifts", core));
        assertEquals(0, manager.intValue("missing", core));
    }

    /**
     * Asks asynchronously with a 1000 ms timeout. Every answer is a string, and "" stands for a
     * hidden value, an empty key or a null core.
     */
    String query(String key, Core core) throws Exception {
        String[] value = new String[1];
        manager.queryClientAppConfigWithKey(key, core, 1000, v -> value[0] = v);
        idleUntil(() -> value[0] != null);
        return value[0];
    }

    @Test
    public void queryAnswersAfterTheLoad() throws Exception {
        load(enabled, "google", "200", null, BODY);

        assertEquals("winter", query("theme", core));
        assertEquals("true", query("on", core));
        assertEquals("", query("hidden", core));
        assertEquals("", query("", core));
        assertEquals("", query("theme", null));
    }

    @Test
    public void disabledOrNoPlatformNeedsNoRequest() throws Exception {
        // Seeds two platforms. The skipped start below clears both entries, not just the one for
        // the platform it was given.
        cache.save("google", new ClientAppConfigCache.Entry("\"e1\"", BODY, 1));
        cache.save("google_pc", new ClientAppConfigCache.Entry("\"e2\"", BODY, 1));

        assertEquals(ClientAppConfigAwaitState.SKIPPED, load(Collections.singletonMap("client_app_config_enabled", "TRUE"), "google"));
        assertNull(cache.load("google"));
        assertNull(cache.load("google_pc"));
        assertFalse(manager.isReady());

        // An empty platform still gives LOADED, without sending any request.
        assertEquals(ClientAppConfigAwaitState.LOADED, load(enabled, ""));
        assertTrue(sentEtags.isEmpty());
    }

    @Test
    public void notModifiedReusesTheCacheOrRetriesOnce() throws Exception {
        cache.save("google", new ClientAppConfigCache.Entry("W/\"e1-gzip\"", BODY, 1));
        assertEquals(ClientAppConfigAwaitState.LOADED, load(enabled, "google", "304", null, ""));
        assertEquals("W/\"e1\"", sentEtags.get(0));
        assertTrue(messages.get(0).contains("\"cache_hit\":true,\"from_cache\":true"));
        assertEquals(5, manager.intValue("gifts", core));

        // google_pc has no cache entry, so its 304 cannot be reused. The manager retries once
        // without an ETag, and the second 304 gives FAILED, for two null entries in sentEtags.
        answers.add(new String[] {"304", null, ""});
        assertEquals(ClientAppConfigAwaitState.FAILED, load(enabled, "google_pc", "304", null, ""));
        assertEquals(Arrays.asList("W/\"e1\"", null, null), sentEtags);
    }

    @Test
    public void badAnswersFailAndClearTheCache() throws Exception {
        // Covers a 500 status, a JSON array, an object whose entries are not objects, and an empty
        // body. Each answer must fail, clear the cache and leave the support flag off.
        for (String[] answer : new String[][] {{"500", null, BODY}, {"200", null, "[1]"}, {"200", null, "{\"a\":1}"}, {"200", null, ""}}) {
            cache.save("google", new ClientAppConfigCache.Entry("\"e1\"", BODY, 1));
            assertEquals(ClientAppConfigAwaitState.FAILED, load(enabled, "google", answer));
            assertNull(cache.load("google"));
            assertFalse(GLDev.isClientAppConfigSupportFlagEnabled());
        }
        // Points the core at port 1, so this request never reaches the local server and sentEtags
        // stays at the four entries from the loop.
        core = new Core(RuntimeEnvironment.getApplication(), new Config("app", "secret", "scrambled", "http://127.0.0.1:1"));
        assertEquals(ClientAppConfigAwaitState.FAILED, load(enabled, "google"));
        assertEquals(4, sentEtags.size());
    }

    @Test
    public void awaitTimesOutWhileLoading() throws Exception {
        // Set before start, so the request blocks in the handler. An await of 50 ms then times out
        // without cancelling the load, and a later await still sees LOADED.
        held = true;
        answers.add(new String[] {"200", null, BODY});
        manager.start(enabled, core, "google");
        assertEquals(ClientAppConfigAwaitState.TIMEOUT, await(50));
        gate.countDown();
        assertEquals(ClientAppConfigAwaitState.LOADED, await(5000));
    }
}
