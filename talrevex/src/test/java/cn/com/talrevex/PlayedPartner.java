package cn.com.talrevex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 测试里扮演外部伙伴的http服务，只监听127.0.0.1；每个路径的应答由测试给出，收到的请求都记下来
 */
public class PlayedPartner implements AutoCloseable {

    /** 伙伴收到的一次请求 */
    public static class Received {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final String body;

        Received(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            // Only the first value of a repeated header is returned, and null when the header is
            // absent.
            return values == null ? null : values.get(0);
        }
    }

    private final HttpServer server;
    private final Map<String, Function<Received, String>> replies = new ConcurrentHashMap<>();
    /**
     * The handler adds entries on the server's thread while tests read and clear the list, hence a
     * copy-on-write list. It is public so tests can clear it between cases.
     */
    public final List<Received> received = new CopyOnWriteArrayList<>();

    private PlayedPartner() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static PlayedPartner start() {
        try {
            return new PlayedPartner();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void reply(String path, Function<Received, String> reply) {
        replies.put(path, reply);
    }

    public List<Received> receivedAt(String path) {
        return received.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The body is read in full before any reply. path excludes the query string, so replies
        // are matched on the path alone.
        Received request = new Received(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        received.add(request);
        Function<Received, String> reply = replies.get(request.path);
        byte[] body = (reply == null ? "" : reply.apply(request)).getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpExchange that no body follows. A registered function that
        // returns an empty string still yields 200.
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
