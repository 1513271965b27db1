/*
 * Runs a fresh JDK HttpServer on a loopback port for each test, started in startServer and stopped
 * in stopServer, and drives Connection against it. The tests cover parameter encoding for GET and
 * POST, string bodies sent as JSON, JSON answers that span lines, and a cancel followed by reuse
 * of the same instance.
 */
package br.com.nordenia.androidframework.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Connection against a local echo server: the method, query, content type and body come back on
 * two lines; /slow sends one line, then waits before the next (a cancel takes effect there).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one; url is
        // built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String path = exchange.getRequestURI().getPath();
            // /object and /array answer fixed JSON with a line break inside each, which the JSON
            // tests must still parse.
            String answer = path.equals("/object") ? "{\"a\":\n[1, 2]}" : path.equals("/array") ? "[1,\n2]"
                    : exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + "\n"
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body;
            // A length of 0 makes the server send the body chunked, so /slow can write its second
            // part after a pause.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (path.equals("/slow")) {
                    Thread.sleep(1500);
                    out.write("\nlate".getBytes(StandardCharsets.UTF_8));
                }
            } catch (InterruptedException | IOException ignore) {
                // the client went away
            }
        });
        // A thread pool lets /echo be served in the cancel test while /slow is still sleeping on
        // another thread.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static Map<String, String> params() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        // The second value holds a space, &, =, + and a non-ASCII letter so every escape shows:
        // GET gives the space as %20, POST form encoding gives it as +, and ç becomes its UTF-8
        // bytes %C3%A7 in both.
        params.put("b", "x y&c=ç+");
        return params;
    }

    @Test
    public void getPutsParametersInTheQueryAndPostInTheBody() throws Exception {
        Connection connection = new Connection();
        // The asserted answers hold no line break between the echo's two lines. A GET sends no
        // Content-Type header, so getFirst yields null and prints as "null".
        assertEquals("GET a=1&b=x%20y%26c%3D%C3%A7%2Bnull ", connection.request(url + "/echo", 1000, 1000, params(), false));
        assertEquals("POST null" + "application/x-www-form-urlencoded a=1&b=x+y%26c%3D%C3%A7%2B",
                connection.request(url + "/echo", null, null, params(), true));
        assertEquals("GET nullnull ", connection.request(url + "/echo"));
    }

    @Test
    public void jsonPostAndJsonAnswers() throws Exception {
        Connection connection = new Connection();
        assertEquals("POST nullapplication/json; charset=UTF-8 {\"k\":\"ç\"}",
                connection.request(url + "/echo", null, null, "{\"k\":\"ç\"}"));
        assertEquals(2, connection.requestJsonObject(url + "/object").getJSONArray("a").getInt(1));
        assertEquals(2, connection.requestJsonArray(url + "/array", null, null, null, false).length());
    }

    @Test
    public void cancelDropsTheAnswerAndTheInstanceIsReusable() throws Exception {
        Connection connection = new Connection();
        // Cancels after 500 ms, while /slow has sent its first line and is sleeping 1500 ms before
        // the rest.
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
                // cancel at once
            }
            connection.cancel();
        }).start();

        String result = null;
        try {
            result = connection.request(url + "/slow");
        } catch (IOException canceled) {
            // the closed connection may surface as an error
        }
        // Whether request returned or threw, no answer may be handed back.
        assertNull(result);
        assertEquals("GET nullnull ", connection.request(url + "/echo"));
    }
}
