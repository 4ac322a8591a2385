/*
 * Stand-in for the vendor's server, which can't be had here: it serves the news page
 * (mobilenews.html beside this file) at the path of Constants.newsUrl, and, as a licence
 * server, refuses every login (status 200 with no <activationCode>). Nothing makes it accept.
 *
 * Start: java stubs/VendorServer.java [port]   (from the project's root; port 8080 by default)
 * The app reaches it through the JVM's proxy settings: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class VendorServer {
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/mobilenews", exchange -> reply(exchange, Files.readAllBytes(Paths.get("stubs", "mobilenews.html"))));
    server.createContext("/mobileauth", exchange -> reply(exchange,
        "<authentication><status>refused</status></authentication>".getBytes(StandardCharsets.UTF_8)));
    server.start();
    return server;
  }

  private static void reply(HttpExchange exchange, byte[] body) throws IOException {
    exchange.getRequestBody().readAllBytes();
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Vendor stand-in listening on localhost:" + server.getAddress().getPort());
  }
}
