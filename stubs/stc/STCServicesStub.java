/*
 * REPLACEMENT for the STC services payments API, which can't be had here: a small HTTP server
 * answering GET accounts/{id}/payment-methods and GET accounts/{id}/payments from a JSON file
 * of the form {"<account id>": {"payment_methods": [...], "payments": [...]}}, in the shape of
 * model.PaymentMethod and model.stc.Payment. An account the file lacks gets an empty list; a list
 * held in the file as anything but an array answers 500.
 *
 * Run: java ... stc.STCServicesStub PORT FILE
 */
package stc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class STCServicesStub {

    private static final Pattern PATH = Pattern.compile("/accounts/([^/]+)/(payment-methods|payments)");

    private final HttpServer server;
    private final JsonNode accounts;

    public static void main(String[] args) throws IOException {
        new STCServicesStub(Integer.parseInt(args[0]), new File(args[1]));
    }

    public STCServicesStub(int port, File file) throws IOException {
        accounts = new ObjectMapper().readTree(file);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("STC services replacement listening on port " + server.getAddress().getPort());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
        int status = 404;
        String body = "";
        if ("GET".equals(exchange.getRequestMethod()) && matcher.matches()) {
            JsonNode list = accounts.path(matcher.group(1)).path(matcher.group(2).replace('-', '_'));
            // a list the file holds in any other form than an array can't be served
            status = list.isMissingNode() || list.isArray() ? 200 : 500;
            body = list.isArray() ? list.toString() : list.isMissingNode() ? "[]" : "";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status);
    }
}
