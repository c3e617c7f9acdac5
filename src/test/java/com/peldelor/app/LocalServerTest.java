/*
 * Exercises the app's loopback server end to end. Each test starts the server on the Robolectric
 * application and stops it afterwards. The http helper adds the server's token and folds any
 * non-200 status into the returned text. The WebSocket test collects JSON frames until two
 * non-status answers arrive, then checks their order and content.
 */
package com.peldelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The loopback server on 127.0.0.1:8765: HTTP routes and the chat WebSocket. */
public class LocalServerTest extends ElmRig {

    @Before
    public void startServer() throws Exception {
        FredLocalServer.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // Stopping after every test frees the fixed port 8765 before the next test's start.
        FredLocalServer.stopServer();
    }

    /** The response body, prefixed by the status code when it is not 200. */
    static String http(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765" + path).openConnection();
        c.setRequestMethod(method);
        // The token header is added only when the server reports one; the first route test relies
        // on a request without it being refused with 401.
        if (FredLocalServer.token() != null) c.setRequestProperty("X-Fred-Token", FredLocalServer.token());
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) { o.write(json.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        // For codes of 400 and above the body is read from the error stream, because
        // getInputStream throws for them; a 404 therefore returns as "404 " followed by its JSON
        // body.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return code == 200 ? body : code + " " + body;
        }
    }

    @Test
    public void httpRoutesAnswerJson() throws Exception {
        // Opened directly rather than through http(), so no token header is sent.
        HttpURLConnection stranger = (HttpURLConnection) new URL("http://127.0.0.1:8765/api/health").openConnection();
        assertEquals(401, stranger.getResponseCode());
        assertEquals(7, new JSONObject(http("GET", "/api/health", null)).getInt("version_code"));
        JSONObject chat = new JSONObject(http("POST", "/api/chat", "{\"message\":\"connect wifi\"}"));
        assertTrue(chat.getString("reply").startsWith("I'm linked — wifi://127.0.0.1:35070"));
        assertEquals("Tell me the vehicle, then say connect or read codes.",
                new JSONObject(http("POST", "/api/chat", "{}")).getString("reply"));
        assertEquals("demo", new JSONObject(http("GET", "/api/demo", null)).getString("intent"));
        String missing = http("GET", "/api/nope", null);
        assertTrue(missing.startsWith("404 "));
        // substring(4) drops the "404 " prefix that http() adds, leaving only the JSON body.
        assertEquals("not_found", new JSONObject(missing.substring(4)).getJSONObject("error").getString("code"));
    }

    @Test
    public void webSocketSendsStatusThenCompleteAndAnErrorForBadFrames() throws Exception {
        List<JSONObject> frames = new CopyOnWriteArrayList<>();
        // Two answers are awaited: the complete frame for the demo message and the error frame for
        // "not json"; status frames don't count down.
        CountDownLatch answers = new CountDownLatch(2);
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:8765/ws/chat?token=" + FredLocalServer.token()), new WebSocket.Listener() {
                    @Override public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        try {
                            JSONObject f = new JSONObject(data.toString());
                            frames.add(f);
                            if (!"status".equals(f.getString("type"))) answers.countDown();
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                        // The listener must ask for the next message itself, or no further frames
                        // are delivered after this one.
                        w.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        ws.sendText("{\"message\":\"demo\"}", true).get();
        ws.sendText("not json", true).get();
        assertTrue(answers.await(30, TimeUnit.SECONDS));
        assertEquals("Demo — Jeep Liberty", frames.get(0).getString("text"));
        // The error frame is expected last, so the complete frame sits second to last; the status
        // frames come before both.
        JSONObject complete = frames.get(frames.size() - 2);
        assertEquals("complete", complete.getString("type"));
        assertEquals("demo", complete.getString("intent"));
        assertEquals("Vehicle locked", complete.getJSONArray("demo_steps").getString(0));
        assertEquals(4, complete.getJSONArray("tool_results").length());
        assertEquals("error", frames.get(frames.size() - 1).getString("type"));
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get();
    }
}
