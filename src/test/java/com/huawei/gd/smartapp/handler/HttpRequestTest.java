/*
 * Checks the page's httpRequest call against local servers. serve starts an HTTP or HTTPS server
 * whose echo handler answers 201 with the method, token header and request body it got, or with a
 * fixed answer a test sets. The app's reply reaches the page as a call to the named complete
 * callback. That call carries a header with code and message and, when the server's body is a JSON
 * object, a body. The second argument picks the behaviour under test: "0" accepts a self-signed
 * server, "1" rejects it, and "2" is answered with 400 and a fixed message.
 */
package com.huawei.gd.smartapp.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.gd.smartapp.AppHarness;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpRequestTest extends AppHarness {
    /**
     * Set by serve and stopped after each test, so every test gets a fresh server and port.
     */
    private HttpServer server;
    /**
     * Empty means echo; any other text is sent back as the whole response body.
     */
    private String answer = "";

    @Before
    public void launchScreen() {
        launch(android.Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void theServersAnswerGoesToTheRequestsCompleteCallback() throws Exception {
        String url = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        jsSDK().httpRequest("{\"url\":\"" + url + "\",\"method\":\"post\",\"header\":{\"token\":\"t1\"},"
            + "\"body\":{\"name\":\"n1\"},\"complete\":\"done\"}", "1");
        // The method given in lower case reaches the server as POST, and the header and body
        // objects arrive as the token header and request body; the 201 Created status comes back
        // in the header part.
        assertEquals("javascript:done('{\"header\":{\"code\":201,\"message\":\"Created\"},"
            + "\"body\":{\"method\":\"POST\",\"got\":{\"name\":\"n1\"},\"token\":\"t1\"}}')", awaitJs());

        jsSDK().httpRequest("{\"url\":\"" + url + "\",\"method\":\"GET\",\"body\":{},\"complete\":\"done\"}", "1");
        // Only the start is checked, up to the echoed method.
        assertTrue(awaitJs(), lastJs().startsWith("javascript:done('{\"header\":{\"code\":201,\"message\":\"Created\"},\"body\":{\"method\":\"GET\""));
    }

    @Test
    public void onlyTheTrustAllClientAcceptsASelfSignedServer() throws Exception {
        String url = serve(selfSignedServer());
        // With "0" the self-signed certificate is accepted and the echo's 201 comes back.
        jsSDK().httpRequest("{\"url\":\"" + url + "\",\"method\":\"GET\",\"complete\":\"done\"}", "0");
        assertTrue(awaitJs(), lastJs().startsWith("javascript:done('{\"header\":{\"code\":201,"));

        jsSDK().httpRequest("{\"url\":\"" + url + "\",\"method\":\"GET\",\"complete\":\"done\"}", "1");
        // With "1" the same server is refused and the app answers 400 instead.
        assertTrue(awaitJs(), lastJs().startsWith("javascript:done('{\"header\":{\"code\":400,"));
    }

    @Test
    public void aBadTimeoutOrAFailedCallAnswers400AndABodyThatIsNoObjectIsDropped() throws Exception {
        jsSDK().httpRequest("{\"url\":\"http://127.0.0.1:1/\",\"method\":\"GET\",\"complete\":\"done\"}", "2");
        settle();
        // An unusable second argument answers 400 with a fixed message and an empty body.
        assertEquals("javascript:done('{\"header\":{\"code\":400,\"message\":\"TimeOut参数异常\"},\"body\":{}}')", lastJs());

        int closedPort;
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        jsSDK().httpRequest("{\"url\":\"http://127.0.0.1:" + closedPort + "/\",\"method\":\"GET\",\"complete\":\"failed\"}", "1");
        // Any non-empty message is accepted, since it comes from the failure itself.
        assertTrue(awaitJs(), lastJs().matches("javascript:failed\\('\\{\"header\":\\{\"code\":400,\"message\":\".+\"},\"body\":\\{}}'\\)"));

        // A JSON array is not an object, so the reply below has no body key at all.
        answer = "[1,2]";
        String url = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        jsSDK().httpRequest("{\"url\":\"" + url + "\",\"method\":\"GET\",\"complete\":\"done\"}", "0");
        assertEquals("javascript:done('{\"header\":{\"code\":201,\"message\":\"Created\"}}')", awaitJs());
    }

    /** Answers 201 with what it got, or with the answer a test set. */
    private String serve(HttpServer httpServer) {
        server = httpServer;
        server.createContext("/api", this::echo);
        server.start();
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    private void echo(HttpExchange exchange) throws IOException {
        String got = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // With no request body the echo writes got as null to keep its JSON valid; a missing token
        // header is concatenated as the text null inside quotes.
        String body = !answer.isEmpty() ? answer : "{\"method\":\"" + exchange.getRequestMethod() + "\",\"token\":\""
            + exchange.getRequestHeaders().getFirst("token") + "\",\"got\":" + (got.isEmpty() ? "null" : got) + "}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The declared length is the byte count, not the character count, so non-ASCII answers are
        // framed correctly.
        exchange.sendResponseHeaders(201, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private HttpsServer selfSignedServer() throws Exception {
        // Only a unique path is wanted: the empty file is deleted so keytool creates a fresh
        // keystore there.
        File store = File.createTempFile("self-signed", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
            .inheritIO().start();
        // Exit code 0 means keytool wrote the keystore.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; only the server's own key is
        // set up.
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        return https;
    }
}
