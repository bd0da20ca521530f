package gameserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's web server at m.rpg-host.example, which can't be had here (stubs/hosts points
 * the name at 127.0.0.1). It answers only what the app calls, with accounts kept in memory:
 * iphone.php says "Logged In" for a username and password that it holds; register.php shows a
 * registration form and, given a username and a password, adds that account.
 */
public class GameServer {
    /** Username to password */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();

    private final HttpServer server;

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/iphone.php", exchange -> {
            Map<String, String> query = parameters(exchange);
            String password = accounts.get(query.getOrDefault("username", ""));
            reply(exchange, password != null && password.equals(query.get("password"))
                    ? "Logged In" : "Wrong username or password");
        });
        server.createContext("/register.php", exchange -> {
            Map<String, String> form = parameters(exchange);
            String username = form.getOrDefault("username", ""), password = form.getOrDefault("password", "");
            if (username.isEmpty() || password.isEmpty()) {
                reply(exchange, "<form method=\"post\" action=\"register.php\">"
                        + "Username <input name=\"username\"> Password <input type=\"password\" name=\"password\">"
                        + " <input type=\"submit\" value=\"Register\"></form>");
            } else {
                reply(exchange, accounts.putIfAbsent(username, password) == null
                        ? "Registered " + username : "That username is taken");
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The query's and a posted form's parameters */
    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        String pairs = exchange.getRequestURI().getRawQuery() + "&"
                + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> parameters = new HashMap<>();
        for (String pair : pairs.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                parameters.put(URLDecoder.decode(nameValue[0], UTF_8), URLDecoder.decode(nameValue[1], UTF_8));
            }
        }
        return parameters;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
