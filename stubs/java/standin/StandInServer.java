// Stand-in for the project's own servers (analytics upload, remote config, A/B "SegXP
// exposed" tracking, receipt verifier), which can't be had: an in-process HTTP server on
// 127.0.0.1 (free port) that keeps every request and answers from answers given by the test.
// Unanswered paths: /verify -> {"code":"FAILURE"} (unpaid), /config -> 404, others -> 200 {}.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

public final class StandInServer {

    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query) + " " + body;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Object lock = new Object();
    private final Map<String, String> answers = new HashMap<>();
    private final Map<String, List<Request>> requests = new HashMap<>();
    private final Map<String, Integer> awaited = new HashMap<>();

    private StandInServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    public static StandInServer start() {
        try {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0);
            HttpServer http = HttpServer.create(address, 0);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "StandInServer");
                t.setDaemon(true);
                return t;
            });
            StandInServer standIn = new StandInServer(http, executor);
            http.createContext("/", standIn::handle);
            http.setExecutor(executor);
            http.start();
            return standIn;
        } catch (IOException e) {
            throw new IllegalStateException("Could not start stand-in server", e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void pointSettingsHere() {
        System.setProperty("beltatia.analytics.url", url("/analytics"));
        System.setProperty("beltatia.remoteconfig.url", url("/config"));
        System.setProperty("beltatia.segxp.url", url("/segxp"));
        System.setProperty("beltatia.receiptverifier.url", url("/verify"));
    }

    public void answer(String path, String json) {
        synchronized (lock) {
            answers.put(path, json);
        }
    }

    public List<Request> received(String path) {
        synchronized (lock) {
            List<Request> list = requests.get(path);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    public Request await(String path, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            while (true) {
                List<Request> list = requests.get(path);
                int next = awaited.getOrDefault(path, 0);
                if (list != null && list.size() > next) {
                    awaited.put(path, next + 1);
                    return list.get(next);
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Request request = new Request(exchange.getRequestMethod(), path,
                    query == null ? "" : query, body);
            String json;
            synchronized (lock) {
                requests.computeIfAbsent(path, k -> new ArrayList<>()).add(request);
                json = answers.get(path);
                lock.notifyAll();
            }
            if (json == null) {
                if ("/verify".equals(path)) {
                    json = "{\"code\":\"FAILURE\"}";
                } else if ("/config".equals(path)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                } else {
                    json = "{}";
                }
            }
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
