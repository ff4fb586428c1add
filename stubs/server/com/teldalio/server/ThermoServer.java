// Stands in for the app's server, which can't be had here. It listens on this machine only:
// each record posted to it is appended, one line each, to records.csv in its folder and printed;
// any other request is answered with the text of notice.txt in that folder, which its operator
// writes, or with nothing when there is no such file.
//
// Run: java stubs/server/com/teldalio/server/ThermoServer.java [port] [folder]
// (port 8642 and the current folder by default; the app finds it through its server_url string).
package com.teldalio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class ThermoServer {
    public static final int DEFAULT_PORT = 8642;

    private final HttpServer server;
    private final Path records;
    private final Path notice;

    public ThermoServer(int port, Path folder) throws IOException {
        records = folder.resolve("records.csv");
        notice = folder.resolve("notice.txt");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] answer = new byte[0];
        if ("POST".equals(exchange.getRequestMethod())) {
            String record = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            Files.write(records, (record + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.out.println("record: " + record);
        } else if (Files.exists(notice)) {
            answer = Files.readAllBytes(notice);
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path folder = Paths.get(args.length > 1 ? args[1] : ".").toAbsolutePath().normalize();
        new ThermoServer(port, folder).start();
        System.out.println("Listening on http://localhost:" + port + "/; records go to "
                + folder.resolve("records.csv") + ", the notice comes from " + folder.resolve("notice.txt"));
    }
}
