/*
 * Stand-in for the weather sites that the app reads (https://www.jma.go.jp,
 * https://www.data.jma.go.jp and https://tokyo-ame.jwa.or.jp), which can't be reached here.
 * An HTTP server on 127.0.0.1 serves a folder of site files as <folder>/<host>/<path> (404 for
 * what isn't there), and the process that hosts the app routes every https URL to it, so the
 * app's own URLs stay as they are. The start serves stubs/sample-site unless -Dsite.dir names
 * another folder; the tests serve folders they make.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;

public final class SiteServer {
    private static final String PORT_PROPERTY = "stubs.site.port";
    private static HttpServer server;
    private static volatile Path root;

    private SiteServer() {}

    /** Serves the folder from now on; the first call starts the server and the https routing. */
    public static synchronized void serve(Path folder) throws IOException {
        root = folder.toAbsolutePath().normalize();
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // The routing reads the port from a system property, so that a server started by another
        // class loader (another Robolectric sandbox) takes over the one JVM-wide factory.
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
                    return new URL("http", "127.0.0.1", port, "/" + url.getHost() + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier class loader: it reads the same property
        }
    }
}
