/*
 * Stand-in for the shop's web API, which can't be had here. It serves the two calls that
 * com.dortaro.util.ApiService makes, under /iposapi/ on a loopback port:
 *   POST token  form grant_type=password, username, password: a fresh token for a known user
 *   POST item   JSON ItemRequest with "Authorization: bearer <token>": the barcode's price, or none
 * Users and items are the ones it is given. Start it as the README says:
 *   java -cp <gson jar> stubs/webapi/WebApiStub.java PORT user:password[,...] barcode:price[,...]
 */
package webapi;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts serving as soon as it is constructed, on the loopback address, with the user and item
 * maps it is handed. Each successful token call adds a new random UUID to an in-memory set. Those
 * tokens are never expired or removed while the process runs. The item call looks for the header
 * prefix "bearer " in lowercase only. An unknown barcode, or a body without a barcode, gets status
 * 200 with success false rather than an error status.
 */
public class WebApiStub {
    private final Map<String, String> users;
    private final Map<String, Double> items;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public WebApiStub(int port, Map<String, String> users, Map<String, Double> items) throws IOException {
        this.users = users;
        this.items = items;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/iposapi/token", this::token);
        server.createContext("/iposapi/item", this::item);
        server.start();
    }

    /** The URL to store as the app's URL setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/iposapi/";
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String password = users.get(form.get("username"));
        JsonObject reply = new JsonObject();
        if (!"password".equals(form.get("grant_type")) || password == null || !password.equals(form.get("password"))) {
            reply.addProperty("error", "invalid_grant");
            send(exchange, 400, reply);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        reply.addProperty("access_token", token);
        reply.addProperty("token_type", "bearer");
        send(exchange, 200, reply);
    }

    private void item(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject reply = new JsonObject();
        if (authorization == null || !authorization.startsWith("bearer ") || !tokens.contains(authorization.substring(7))) {
            reply.addProperty("message", "Authorization has been denied for this request.");
            send(exchange, 401, reply);
            return;
        }
        JsonObject request = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        Double price = request != null && request.has("barcode") ? items.get(request.get("barcode").getAsString()) : null;
        reply.addProperty("success", price != null);
        if (price != null) {
            JsonObject itemInfo = new JsonObject();
            itemInfo.addProperty("sellingPrice", price);
            reply.add("itemInfo", itemInfo);
        }
        send(exchange, 200, reply);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> pairs(String list) {
        Map<String, String> map = new HashMap<>();
        for (String pair : list.split(",")) {
            String[] kv = pair.split(":", 2);
            map.put(kv[0], kv[1]);
        }
        return map;
    }

    public static void main(String[] args) throws IOException {
        Map<String, Double> items = new HashMap<>();
        for (Map.Entry<String, String> item : pairs(args[2]).entrySet()) {
            items.put(item.getKey(), Double.valueOf(item.getValue()));
        }
        WebApiStub stub = new WebApiStub(Integer.parseInt(args[0]), pairs(args[1]), items);
        System.out.println("Web API stand-in at " + stub.url());
    }
}
