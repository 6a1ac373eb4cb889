/*
 * Stand-in for the game's notice and log servers, which can't be had here and are not rebuilt.
 * It is compiled for the test and run class path only. It listens on the address and port of the
 * app's noticeUrl (logUrl is taken to share them). The notice endpoint answers type=0 with the
 * offline set held in one JSON file and type=1 with the online message held in another (an empty
 * body when that file is missing); the log endpoint keeps each posted content field and answers
 * 200. It prints what it answers and receives.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {

    /** The forms posted to the notice endpoint, in order. */
    public final List<Map<String, String>> polls = new CopyOnWriteArrayList<Map<String, String>>();
    /** The content fields posted to the log endpoint, in order. */
    public final List<String> logs = new CopyOnWriteArrayList<String>();
    private final HttpServer server;

    public GameServer(String noticeUrl, String logUrl, final File offline, final File online) throws IOException {
        URI notice = URI.create(noticeUrl);
        server = HttpServer.create(new InetSocketAddress(notice.getHost(), notice.getPort()), 0);
        server.createContext(notice.getPath(), exchange -> {
            Map<String, String> form = readForm(exchange);
            polls.add(form);
            File file = "0".equals(form.get("type")) ? offline : online;
            String body = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
            System.out.println("poll " + form + " answered: " + body);
            answer(exchange, body);
        });
        server.createContext(URI.create(logUrl).getPath(), exchange -> {
            String content = readForm(exchange).get("content");
            logs.add(content);
            System.out.println("log block received:\n" + content);
            answer(exchange, "");
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
