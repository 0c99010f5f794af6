/*
 * Stand-in for the content server (BabylonApplication.BASE_URL, https://babel.atlas.example/babel/),
 * for the tests and the start: serves the files of stubs/content over HTTPS on port 443, with the
 * key store that the build makes.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.net.ssl.SSLContext;

public class ContentServer implements Closeable {

    private final HttpsServer server;

    public ContentServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/babel/", exchange -> {
            Path file = Paths.get("stubs/content", exchange.getRequestURI().getPath().substring("/babel/".length()));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
