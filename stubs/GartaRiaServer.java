// Stand-in for the GartaRia server, JDK only: on 127.0.0.1 at the given port it keeps in memory
// each event batch POSTed to /api/events, answering 200; a GET there lists them.
// Run: java stubs/GartaRiaServer.java 8080
package com.gartaria.edge.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GartaRiaServer {
    public static HttpServer start(int port, List<String> received) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/events", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] body = ("[" + String.join(",", received) + "]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new CopyOnWriteArrayList<>());
        System.out.println("GartaRia stand-in server on 127.0.0.1:" + args[0]);
    }
}
