/*
 * Tests AnSocial against a local HTTP server that each test starts on a free loopback port. The
 * server's handler records every request into got as method, path, raw query, content type and
 * body. It answers with the status and reply fields, which tests change between requests. send()
 * issues one request, lets the main looper run through waitFor until a callback fills an Answer,
 * and checks that the callback ran on the test's own thread. last() and decode() then read what
 * reached the wire.
 */
package lorbetor.czzs;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.internals.bo;
import com.dorrevex.social.AnSocial;
import com.dorrevex.social.AnSocialFile;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.dorrevex.utils.DeviceManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The back-end client AnSocial (wire format, callbacks, parameter faults, settings). */
public class AnSocialTest extends AppTestCase {
    private HttpServer rec;
    /**
     * The handler adds entries on the server's threads while the test thread reads them, hence a
     * concurrent list. Bodies are read as ISO-8859-1, which maps each byte to one char, so the raw
     * bytes can be recovered later.
     */
    private final List<String[]> got = new CopyOnWriteArrayList<>(); // method, path, query, content type, body
    /**
     * Written by the test thread and read by the handler's thread, so both fields are volatile.
     */
    private volatile int status = 200;
    private volatile String reply = "{\"meta\":{\"code\":200},\"response\":{\"ok\":1}}";
    private AnSocial social;

    /**
     * ok stays false unless onSuccess runs. A non-null body marks that some callback arrived.
     */
    private static class Answer {
        boolean ok;
        JSONObject body;
        Thread thread;
    }

    @Before
    public void startRecorder() throws Exception {
        // Port 0 lets the system pick a free port, which recHost() reads back.
        rec = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        rec.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                got.add(new String[]{ex.getRequestMethod(), ex.getRequestURI().getPath(),
                        ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"),
                        new String(read(ex.getRequestBody()), "ISO-8859-1")});
                byte[] b = reply.getBytes("UTF-8");
                ex.sendResponseHeaders(status, b.length);
                OutputStream o = ex.getResponseBody();
                o.write(b);
                o.close();
            }
        });
        rec.start();
        // The client's own host points at the recorder; the settings test shows it takes
        // precedence over DeviceManager's host.
        social = new AnSocial(context, "key1");
        social.setHost(recHost());
    }

    @After
    public void stopRecorder() {
        rec.stop(0);
        // Clears the global host that the settings test sets, so it does not carry into later
        // tests.
        DeviceManager.setHost(null);
    }

    private String recHost() {
        return "127.0.0.1:" + rec.getAddress().getPort();
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Splits on '&' and then on the first '='. Example: "key=key1&user_id=u+1" gives key -> key1
     * and user_id -> "u 1", since URLDecoder turns '+' into a space. A pair without '=', including
     * an empty string, throws at kv[1].
     */
    private static Map<String, String> decode(String s) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return m;
    }

    private Answer send(AnSocial a, String path, AnSocialMethod method, Map<String, Object> params) throws Exception {
        final Answer answer = new Answer();
        a.sendRequest(path, method, params, new IAnSocialCallback() {
            @Override
            public void onSuccess(JSONObject o) {
                answer.ok = true;
                answer.body = o;
                answer.thread = Thread.currentThread();
            }

            @Override
            public void onFailure(JSONObject o) {
                answer.body = o;
                answer.thread = Thread.currentThread();
            }
        });
        // waitFor runs the main looper, which is where the callback is expected to be delivered.
        waitFor(path, () -> answer.body != null);
        // Checks that the callback ran on the thread that runs the test and idles the main looper.
        assertSame(Thread.currentThread(), answer.thread);
        return answer;
    }

    /**
     * Throws if no request was recorded yet.
     */
    private String[] last() {
        return got.get(got.size() - 1);
    }

    /**
     * Takes alternating keys and values. params("a", "b", "n", 3) gives a -> "b" and n -> 3. An
     * odd count throws at kv[i + 1].
     */
    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Binds a free port and closes it, giving a port with nothing listening.
     */
    private static int closedPort() throws Exception {
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    // Rules: GET query (JSON value, non-ASCII, key), POST form, POST multipart photo, device_id only on auth/create.
    @Test
    public void requestsOnTheWire() throws Exception {
        // The values cover a space, a JSONObject sent as JSON text, and non-ASCII text in the
        // query.
        send(social, "users/get.json", AnSocialMethod.GET,
                params("user_id", "u 1", "properties", new JSONObject().put("sign", "签名"), "name", "小明"));
        String[] get = last();
        assertEquals("GET", get[0]);
        assertEquals("/v1/users/get.json", get[1]);
        Map<String, String> q = decode(get[2]);
        assertEquals("key1", q.get("key"));
        assertEquals("u 1", q.get("user_id"));
        assertEquals("小明", q.get("name"));
        assertEquals("签名", new JSONObject(q.get("properties")).getString("sign"));
        assertFalse(q.containsKey("device_id"));

        send(social, "posts/create.json", AnSocialMethod.POST, params("content", "你好 & 再见", "n", 3));
        String[] post = last();
        assertEquals("POST", post[0]);
        assertTrue(post[3].startsWith("application/x-www-form-urlencoded"));
        // Turns the recorded chars back into bytes and reads them as UTF-8 before decoding the
        // form.
        Map<String, String> form = decode(new String(post[4].getBytes("ISO-8859-1"), "UTF-8"));
        assertEquals("你好 & 再见", form.get("content"));
        assertEquals("3", form.get("n"));
        assertEquals("key1", form.get("key"));

        // The bytes include 0 and 0xff, which survive the ISO-8859-1 recording unchanged.
        byte[] file = {1, 2, 0, (byte) 0xff, 'p', 'n', 'g'};
        send(social, "photos/create.json", AnSocialMethod.POST,
                params("user_id", "u1", "photo", new AnSocialFile("pic.png", new ByteArrayInputStream(file))));
        String[] multi = last();
        assertTrue(multi[3].startsWith("multipart/form-data; boundary="));
        assertTrue(multi[4].contains("name=\"photo\"; filename=\"pic.png\""));
        assertTrue(multi[4].contains(new String(file, "ISO-8859-1")));
        assertTrue(multi[4].contains("name=\"user_id\"\r\n\r\nu1\r\n"));
        assertTrue(multi[4].contains("name=\"key\"\r\n\r\nkey1\r\n"));

        // The value the test expects to see as device_id; it must not be empty.
        String deviceId = bo.a(context, "key1").a_4();
        assertFalse(deviceId.isEmpty());
        send(social, "users/auth.json", AnSocialMethod.POST, params("username", "1"));
        assertEquals(deviceId, decode(last()[4]).get("device_id"));
        send(social, "users/create.json", AnSocialMethod.GET, params("username", "1"));
        assertEquals(deviceId, decode(last()[2]).get("device_id"));
        // The earlier posts/create form carried no device_id.
        assertFalse(decode(post[4]).containsKey("device_id"));
    }

    // Rules: onSuccess only on meta.code 200; server's body to onFailure; no answer -> onFailure without meta.
    @Test
    public void answersReachTheRightCallback() throws Exception {
        Answer a = send(social, "users/get.json", AnSocialMethod.GET, params());
        assertTrue(a.ok);
        assertEquals(1, a.body.getJSONObject("response").getInt("ok"));

        // HTTP 400 with a meta body: the server's own meta reaches onFailure.
        status = 400;
        reply = "{\"meta\":{\"code\":400,\"errorCode\":7,\"message\":\"坏\"}}";
        a = send(social, "users/get.json", AnSocialMethod.GET, params());
        assertFalse(a.ok);
        assertEquals(7, a.body.getJSONObject("meta").getInt("errorCode"));
        assertEquals("坏", a.body.getJSONObject("meta").getString("message"));

        // HTTP 200 alone is not enough: meta.code 403 still goes to onFailure.
        status = 200;
        reply = "{\"meta\":{\"code\":403}}";
        a = send(social, "users/get.json", AnSocialMethod.GET, params());
        assertFalse(a.ok);
        assertEquals(403, a.body.getJSONObject("meta").getInt("code"));

        // With nothing listening, the failure body carries only the errorCode checked below.
        social.setHost("127.0.0.1:" + closedPort());
        a = send(social, "users/get.json", AnSocialMethod.GET, params());
        assertFalse(a.ok);
        assertFalse(a.body.has("meta"));
        assertEquals(-200010, a.body.getInt("errorCode"));
    }

    // Rules: a null callback or a method other than GET/POST sends nothing.
    @Test
    public void parameterFaultsSendNothing() throws Exception {
        // With a null callback there is nothing to wait on, so settle() below gives any request
        // time to show up in got.
        social.sendRequest("users/get.json", AnSocialMethod.GET, params(), null);
        // A null method is still reported, through onFailure with the given errorCode.
        Answer a = send(social, "users/get.json", null, params());
        assertFalse(a.ok);
        assertEquals(-200004, a.body.getInt("errorCode"));
        settle();
        assertTrue(got.isEmpty());
    }

    // Rules: DeviceManager.setHost, own host wins, api secret, blank secret/host/app key throw.
    @Test
    public void settings() throws Exception {
        // A new client with no host of its own uses DeviceManager's host; one recorded request
        // proves it reached the recorder.
        DeviceManager.setHost(recHost());
        AnSocial plain = new AnSocial(context, "key1");
        assertTrue(send(plain, "users/get.json", AnSocialMethod.GET, params()).ok);
        assertEquals(1, got.size());

        // The global host now points at a dead port, yet social still succeeds through its own
        // host.
        DeviceManager.setHost("127.0.0.1:" + closedPort());
        assertTrue(send(social, "users/get.json", AnSocialMethod.GET, params()).ok);
        // api_secret is absent until set. After that it appears in the GET query and in the POST
        // form.
        assertNull(decode(last()[2]).get("api_secret"));
        social.setAPISecret("s3");
        send(social, "users/get.json", AnSocialMethod.GET, params());
        assertEquals("s3", decode(last()[2]).get("api_secret"));
        send(social, "posts/create.json", AnSocialMethod.POST, params("a", "b"));
        assertEquals("s3", decode(last()[4]).get("api_secret"));

        // Each invalid setting throws ArrownockException with the code given.
        assertThrows(-200011, () -> social.setAPISecret(" "));
        assertThrows(-200003, () -> social.setHost(""));
        assertThrows(-200000, () -> new AnSocial(context, " "));
    }

    private interface Call {
        void run() throws ArrownockException;
    }

    /**
     * fail() throws AssertionError, which the catch does not take, so a call that does not throw
     * fails the test.
     */
    private static void assertThrows(int code, Call call) {
        try {
            call.run();
            fail("no exception for " + code);
        } catch (ArrownockException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    // Rules: setTimeout bounds a request to a silent server; setSecureConnection(true) speaks https.
    @Test
    public void timeoutAndSecureConnection() throws Exception {
        // The socket accepts connections at the system level but never answers, so only the 300 ms
        // timeout ends the request, well under 2000 ms.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            social.setHost("127.0.0.1:" + silent.getLocalPort());
            social.setTimeout(300);
            long start = System.currentTimeMillis();
            Answer a = send(social, "users/get.json", AnSocialMethod.GET, params());
            assertFalse(a.ok);
            assertEquals(-200010, a.body.getInt("errorCode"));
            assertTrue(System.currentTimeMillis() - start < 2000);
        }

        social.setHost(recHost());
        // The client now uses https against a plain HTTP server, so the request fails before any
        // handler runs. That leaves got empty, because the silent socket records nothing.
        social.setSecureConnection(true);
        Answer a = send(social, "users/get.json", AnSocialMethod.GET, params());
        assertFalse(a.ok);
        assertFalse(a.body.has("meta"));
        assertTrue(got.isEmpty());
    }
}
