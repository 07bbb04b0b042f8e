/*
 * Before all tests, starts two local servers on ephemeral ports and checks HttpConnectionPoolUtil
 * against them. One is plain HTTP with /echo and a /slow endpoint that waits a second before
 * echoing, and the other is HTTPS and presents a key from a PKCS12 keystore. The echo reply lets
 * assertions read back the method, Content-Type, X-Token and body the client sent. Tests cover
 * JSON and form bodies, the status wrapper, error JSON on a refused connection and a timeout, a
 * TLS client kept under a name, and the client cache rules. Both servers stop with no delay after
 * all tests.
 */
package com.af.v4.system.common.plugins.http.core;

import static org.junit.jupiter.api.Assertions.*;

import com.af.v4.system.common.plugins.http.config.HttpClientConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.ssl.SSLContexts;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpConnectionPoolUtilTest {

    /**
     * Builder defaults give 10000 ms connect and 60000 ms response timeouts, so a one-second /slow
     * reply would not time out with this config.
     */
    private static final HttpClientConfig CONFIG = new HttpClientConfig.Builder().build();
    private static HttpServer server;
    private static HttpsServer httpsServer;
    private static String url;
    /**
     * Kept after setup so the TLS test can build trust material from the same keystore the HTTPS
     * server presents.
     */
    private static KeyStore keyStore;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back into url after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", HttpConnectionPoolUtilTest::echo);
        server.createContext("/slow", exchange -> {
            try {
                // One second is well beyond the 200 ms response timeout used in the failure test,
                // so the client gives up before the echo arrives.
                Thread.sleep(1000);
            } catch (InterruptedException ignore) {
            }
            echo(exchange);
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();

        keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(HttpConnectionPoolUtilTest.class.getResourceAsStream("/test.p12"), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are supplied, and the null trust managers and null random source fall
        // back to the JDK defaults.
        ssl.init(kmf.getKeyManagers(), null, null);
        httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        httpsServer.createContext("/echo", HttpConnectionPoolUtilTest::echo);
        httpsServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        httpsServer.stop(0);
    }

    /** Answers with the method, Content-Type, X-Token and body it received, one a line. */
    private static void echo(HttpExchange exchange) throws IOException {
        // getFirst returns null for an absent header, and string concatenation prints it as
        // "null". The tests expect that text, e.g. a form request without headers shows null as
        // its X-Token line.
        String text = exchange.getRequestMethod() + "\n" + exchange.getRequestHeaders().getFirst("Content-Type")
                + "\n" + exchange.getRequestHeaders().getFirst("X-Token") + "\n"
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count rather than the character count, because the bodies
        // contain Chinese text that takes several bytes per character.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    void requestSendsJsonBodyAndHeaders() {
        String result = HttpConnectionPoolUtil.request("{\"a\":\"中文\"}", "{\"X-Token\":\"abc\"}", CONFIG,
                new HttpPost(url + "/echo"));
        // The expected Content-Type shows the JSON entity goes out with a UTF-8 charset, and the
        // Chinese body comes back unchanged.
        assertEquals("POST\napplication/json; charset=UTF-8\nabc\n{\"a\":\"中文\"}", result);
    }

    @Test
    void standardResponseCarriesStatus() {
        // The true flag asks for the status and data wrapper. /missing has no context, so the JDK
        // server answers 404 and its own error text becomes the data.
        JSONObject result = new JSONObject(HttpConnectionPoolUtil.request(null, null, CONFIG, true,
                new HttpGet(url + "/missing")));
        assertEquals(404, result.getInt("status"));
        assertTrue(result.getString("data").contains("404"));
    }

    @Test
    void formFieldsArriveUrlEncoded() {
        String result = HttpConnectionPoolUtil.requestFormUrlEncoded("{\"name\":\"张三\",\"n\":1}", null, CONFIG,
                new HttpPost(url + "/echo"));
        assertTrue(result.startsWith("POST\napplication/x-www-form-urlencoded; charset=UTF-8\nnull\n"), result);
        // The name arrives percent-encoded from its UTF-8 bytes, and the number 1 arrives as the
        // text 1.
        assertTrue(result.contains("name=%E5%BC%A0%E4%B8%89") && result.contains("n=1"), result);
    }

    @Test
    void failuresGiveTheErrorResult() throws IOException {
        int port;
        // Binding port 0 and closing the socket at once gives a port that is very likely unused,
        // so the later connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String refused = HttpConnectionPoolUtil.request(null, null, CONFIG, new HttpGet("http://127.0.0.1:" + port));
        // The error value is the exception's toString, so the check matches part of its class name
        // or message.
        assertTrue(new JSONObject(refused).getString("error").contains("Connect"), refused);

        // Only the response timeout is shortened to 200 ms, and the connect timeout keeps its
        // 10000 ms default.
        HttpClientConfig quick = new HttpClientConfig.Builder().socketTimeout(200).build();
        String timeout = HttpConnectionPoolUtil.request("{}", null, quick, new HttpPost(url + "/slow"));
        assertTrue(new JSONObject(timeout).getString("error").contains("SocketTimeoutException"), timeout);
    }

    @Test
    void keyedTlsClientTrustsItsOwnStrategy() throws Exception {
        // Trust material is loaded from the server's own keystore, so this strategy accepts the
        // certificate the HTTPS server presents.
        TlsSocketStrategy strategy = new DefaultClientTlsStrategy(SSLContexts.custom()
                .loadTrustMaterial(keyStore, null).build());
        // The name is the cache key under which the client built with this strategy is kept.
        CloseableHttpClient client = HttpConnectionPoolUtil.getHttpClient("test-tls", strategy);
        String httpsUrl = "https://127.0.0.1:" + httpsServer.getAddress().getPort() + "/echo";
        assertEquals("GET\nnull\nnull\n",
                HttpConnectionPoolUtil.request(null, null, CONFIG, new HttpGet(httpsUrl), false, client));
        // The default client is expected to reject the same server, with an error mentioning SSL.
        String untrusted = HttpConnectionPoolUtil.request(null, null, CONFIG, new HttpGet(httpsUrl));
        assertTrue(new JSONObject(untrusted).getString("error").contains("SSL"), untrusted);
    }

    @Test
    void clientCacheRules() {
        TlsSocketStrategy strategy = new DefaultClientTlsStrategy(SSLContexts.createDefault());
        CloseableHttpClient keyed = HttpConnectionPoolUtil.getHttpClient("cache-test", strategy);
        // A second call with the same key but a different strategy must return the cached client,
        // so the first strategy registered under a key stays in use.
        assertSame(keyed, HttpConnectionPoolUtil.getHttpClient("cache-test",
                new DefaultClientTlsStrategy(SSLContexts.createSystemDefault())));
        assertNotSame(keyed, HttpConnectionPoolUtil.getHttpClient());
        // A null strategy is expected to give the shared default client, whatever the key.
        assertSame(HttpConnectionPoolUtil.getHttpClient(), HttpConnectionPoolUtil.getHttpClient("cache-test", null));
        // each pooled client runs its own evictor of expired and idle connections
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("idle-connection-evictor")));
    }
}
