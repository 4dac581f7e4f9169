package melody.ragas.ilayaraja.songs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Executors;

/** The tests' HTTP server on 127.0.0.1; paths it doesn't serve answer 404. */
class Web implements AutoCloseable {
    final HttpServer server;

    Web() throws IOException {
        // Port 0 lets the system pick a free port; url reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String serve(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return url(path);
    }

    String serve(String path, String type, byte[] body) {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Status 200 with the body's exact length, which the client sees as the
            // Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** n bytes, more than 2 MiB of them giving a PROGRESS broadcast. */
    static byte[] body(int n, int fill) {
        byte[] body = new byte[n];
        Arrays.fill(body, (byte) fill);
        return body;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
