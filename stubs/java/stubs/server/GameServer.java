/*
 * Stand-in for the game's servers (store, jacket, social, login, tracking), which are not in the tree:
 * a small HTTP server on this machine. The tests and the program's start run reach it through the
 * server setting, the system property "ggee.server" that RegionManager puts in place of scheme, host
 * and port. Each area's endpoints are a Service beside this class, registered in the constructor;
 * their data files lie in stubs/resources/stubs/data.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GameServer {

    /** One area's endpoints. */
    public interface Service {
        void register(GameServer server);
    }

    /** Answers the requests under one path prefix. */
    public interface Route {
        void handle(Request request) throws IOException;
    }

    /** A request as received, with its reply. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        public final byte[] body;
        private final HttpExchange exchange;
        private boolean answered;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey(), h.getValue().get(0));
            }
            body = readAll(exchange.getRequestBody());
            parse(exchange.getRequestURI().getRawQuery());
            String type = headers.get("Content-Type");
            if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String query) {
            if (query == null) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty() || eq == 0) {
                    continue;
                }
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                } catch (IllegalArgumentException | IOException e) {
                    params.put(key, value);
                }
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        /** The value of the first cookie of that name in the Cookie header, or null. */
        public String cookie(String name) {
            String header = headers.get("Cookie");
            if (header != null) {
                for (String c : header.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) {
                        return kv[1];
                    }
                }
            }
            return null;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The path segments after the given prefix. */
        public String[] rest(String prefix) {
            String r = path.substring(Math.min(prefix.length(), path.length()));
            return r.isEmpty() ? new String[0] : r.replaceAll("^/+", "").split("/");
        }

        public void setHeader(String name, String value) {
            exchange.getResponseHeaders().set(name, value);
        }

        public void reply(int status, String contentType, byte[] data) throws IOException {
            answered = true;
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            boolean empty = data == null || data.length == 0 || status == 304 || "HEAD".equals(method);
            exchange.sendResponseHeaders(status, empty ? -1 : data.length);
            if (!empty) {
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
            }
            exchange.close();
        }

        public void reply(int status, String contentType, String text) throws IOException {
            reply(status, contentType + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public void json(String json) throws IOException {
            reply(200, "application/json", json);
        }

        public void xml(String xml) throws IOException {
            reply(200, "text/xml", xml);
        }

        public void html(String html) throws IOException {
            reply(200, "text/html", html);
        }
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new TreeMap<String, Route>(Collections.reverseOrder());
    private final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        // each area's endpoints; the social API, the user API and the store know users by the ticket login's sessions
        TicketService ticket = new TicketService();
        new SocialService(ticket).register(this);
        ticket.register(this);
        new KakaoService().register(this);
        new UserService(ticket).register(this);
        new StoreService(ticket).register(this);
        new PushService().register(this);
        new TwitterService().register(this);
        new JacketService().register(this);
        new TrackingService().register(this);
    }

    /** The port of the last server started: code that keeps a server URL in a static field keeps reaching it. */
    private static int lastPort;

    /** Starts a server on a free port (the last one's when it is free) and points the server setting at it. */
    public static GameServer start() throws IOException {
        GameServer s;
        try {
            s = new GameServer(lastPort);
        } catch (IOException e) {
            s = new GameServer(0);
        }
        lastPort = s.server.getAddress().getPort();
        s.server.start();
        System.setProperty("ggee.server", s.getUrl());
        return s;
    }

    public void stop() {
        server.stop(0);
        if (getUrl().equals(System.getProperty("ggee.server"))) {
            System.clearProperty("ggee.server");
        }
    }

    /** Scheme, host and port of this server, e.g. http://127.0.0.1:40123 */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers every path that starts with the prefix (the longest prefix wins). */
    public void route(String prefix, Route route) {
        routes.put(prefix, route);
    }

    /** The requests received so far, oldest first. */
    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<Request>(received);
        }
    }

    /** The requests received whose path contains the text. */
    public List<Request> received(String pathPart) {
        List<Request> list = new ArrayList<Request>();
        for (Request r : received()) {
            if (r.path.contains(pathPart)) {
                list.add(r);
            }
        }
        return list;
    }

    /** A data file of stubs/resources/stubs/data. */
    public static String data(String name) {
        return new String(bytes(name), StandardCharsets.UTF_8);
    }

    /** A data file of stubs/resources/stubs/data, as bytes. */
    public static byte[] bytes(String name) {
        try (InputStream in = GameServer.class.getResourceAsStream("/stubs/data/" + name)) {
            if (in == null) {
                throw new IllegalArgumentException("no data file " + name);
            }
            return readAll(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        received.add(request);
        try {
            for (Map.Entry<String, Route> e : routes.entrySet()) {
                if (request.path.startsWith(e.getKey())) {
                    e.getValue().handle(request);
                    break;
                }
            }
            if (!request.answered) {
                request.reply(404, "text/plain", "not found: " + request.path);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            if (!request.answered) {
                request.reply(500, "text/plain", String.valueOf(e));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
