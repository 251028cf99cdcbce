/*
 * Stand-in for the app's content server and log server, for this machine only.
 *
 * Start: java stubs/server/StubServer.java PORT DATA_FOLDER   (the app's Config expects port 18080)
 *
 * GET serves the files of DATA_FOLDER by path; query strings are ignored. In a .json file each
 * {{now+N}} is replaced by the time N seconds from now, in the app's date format, so that the push
 * notifications are always ahead. POST /log takes the app's log: the Basic auth and the pass
 * phrase are checked, each log taken is printed, and {"result":"OK"} goes back.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    static final String LOG_USER = "connect";
    static final String LOG_PASSWORD = "connect-password";
    static final String LOG_PASS_PHRASE = "connect-log";

    /** The logs taken, in order, as their form fields less the pass phrase. */
    public static final List<Map<String, String>> takenLogs = new CopyOnWriteArrayList<>();

    /** A slow network: each file waits this long before it is sent. */
    public static volatile long delayMillis;

    private static final Pattern NOW = Pattern.compile("\\{\\{now\\+(\\d+)\\}\\}");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("StubServer listening on port " + args[0] + ", serving " + args[1]);
    }

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                if ("POST".equals(exchange.getRequestMethod()) && "/log".equals(exchange.getRequestURI().getPath())) {
                    takeLog(exchange);
                } else {
                    serveFile(exchange, data);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void serveFile(HttpExchange exchange, Path data) throws IOException {
        Path file = data.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(data.normalize()) || !Files.isRegularFile(file)) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] body = Files.readAllBytes(file);
        if (file.toString().endsWith(".json")) {
            Matcher m = NOW.matcher(new String(body, StandardCharsets.UTF_8));
            StringBuffer text = new StringBuffer();
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);
            while (m.find()) {
                m.appendReplacement(text, format.format(new Date(System.currentTimeMillis() + Long.parseLong(m.group(1)) * 1000)));
            }
            m.appendTail(text);
            body = text.toString().getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, body);
    }

    private static void takeLog(HttpExchange exchange) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((LOG_USER + ":" + LOG_PASSWORD).getBytes(StandardCharsets.UTF_8));
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "{\"result\":\"NG\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!LOG_PASS_PHRASE.equals(form.remove("pass"))) {
            send(exchange, 403, "{\"result\":\"NG\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        takenLogs.add(form);
        System.out.println("LOG " + form);
        send(exchange, 200, "{\"result\":\"OK\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
