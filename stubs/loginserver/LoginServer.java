/*
 * Stand-in for the app's login server, which can't be had here: an HTTPS server on 127.0.0.1 at a
 * free port, with a self-signed certificate for localhost (localhost.p12 beside this file; its
 * certificate is in stubs/truststore.p12). A request on the login path gets 200 and what was
 * received, on one line: the method, the request headers and the body. Any other path gets 404.
 */
package loginserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LoginServer {

    public static final String LOGIN_PATH = "/login";

    private static final String KEYSTORE = "stubs/loginserver/localhost.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;

    public LoginServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String loginUrl() {
        return "https://localhost:" + port() + LOGIN_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean login = exchange.getRequestURI().getPath().equals(LOGIN_PATH);
        StringBuilder reply = new StringBuilder(login ? "method=" + exchange.getRequestMethod() : "not found");
        if (login) {
            for (Map.Entry<String, List<String>> header : new TreeMap<>(exchange.getRequestHeaders()).entrySet()) {
                reply.append("; header ").append(header.getKey()).append("=").append(String.join(",", header.getValue()));
            }
            reply.append("; body=").append(body);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(login ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
