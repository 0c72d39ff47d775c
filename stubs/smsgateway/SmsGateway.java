package smsgateway;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside SMS gateway (the SMSAPIURL setting, e.g.
 * http://127.0.0.1:PORT/sms?mobile=[MOBILE]&sender=[SENDER]&message=[MESSAGE]): an HTTP server on
 * this machine that takes each GET on /sms as one message and keeps it; a request without a
 * mobile number is refused (400). Run it with `java smsgateway.SmsGateway PORT` for a try.
 */
public class SmsGateway {

    private final HttpServer server;
    private final List<Map<String, String>> received = new ArrayList<>();

    public SmsGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sms", exchange -> {
            Map<String, String> params = new LinkedHashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int i = pair.indexOf('=');
                    if (i > 0) {
                        params.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            boolean ok = params.get("mobile") != null && !params.get("mobile").isBlank();
            if (ok) {
                synchronized (received) {
                    received.add(params);
                }
                System.out.println("SMS gateway: to " + params.get("mobile") + " from " + params.get("sender") + ": " + params.get("message"));
            }
            byte[] body = (ok ? "OK" : "ERROR: no mobile number").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 400, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The gateway URL with the placeholders SMSAPIURL takes. */
    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sms?mobile=[MOBILE]&sender=[SENDER]&message=[MESSAGE]";
    }

    /** The messages taken so far, each as its parameters (mobile, sender, message). */
    public List<Map<String, String>> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SmsGateway gateway = new SmsGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("SMS gateway stand-in: SMSAPIURL=" + gateway.apiUrl());
    }
}
