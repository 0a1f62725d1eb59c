// Stand-in for the pairing server that PairTask posts to (a server that cannot be had here): a small
// working replacement on 127.0.0.1, at an ephemeral port.
package com.cytatra.playr.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pairs a pod (uuid, localName, bleAddress) to the token of the request, and answers with the last
 * session number it holds for that pod. A pod already paired under another token is refused.
 */
public class PairingServer {
    /** The token each pod is paired to, by uuid. */
    public final Map<String, String> pairings = new ConcurrentHashMap<>();
    /** The last session number held for each pod, by uuid. */
    public final Map<String, Integer> sessionNumbers = new ConcurrentHashMap<>();
    private final HttpServer mServer;

    public PairingServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/v1/pod", this::pair);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/v1/pod";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void pair(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-XSRF-TOKEN");
        if (!"POST".equals(exchange.getRequestMethod()) || token == null || token.isEmpty()) {
            answer(exchange, 401, "server.error.unauthorized");
            return;
        }
        try {
            JSONObject pod = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String uuid = pod.getString("uuid");
            String pairedTo = pairings.putIfAbsent(uuid, token);
            if (pairedTo != null && !pairedTo.equals(token)) {
                answer(exchange, 409, "server.error.existing.subscription.in.another.region");
            } else {
                answer(exchange, 200, new JSONObject().put("sessionNumber", sessionNumbers.getOrDefault(uuid, 0)).toString());
            }
        } catch (Exception e) {
            answer(exchange, 400, "server.error.bad.request");
        }
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
