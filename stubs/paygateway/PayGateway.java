/*
 * Answers Paystack-style initialize and verify calls and Flutterwave-style hosted-pay and verify
 * calls from a local HttpServer, keeping each started reference in memory as unpaid.
 */
package paygateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside card payment gateways the storefront calls (the PaystackUrl and RavepayUrl
 * properties point at it): an HTTP server on this machine that answers the initialize/hosted-pay and
 * verify calls StorefrontRouter makes. It only keeps the references it was asked to start; every one
 * stays unpaid. Nothing over HTTP can pay one: only {@link #markPaid} (a test's own call) does.
 * Run it with `java paygateway.PayGateway PORT` for a try.
 */
public class PayGateway {

    private final HttpServer server;
    /** reference -> the transaction as started (amount, currency, paid). */
    private final Map<String, JSONObject> transactions = new HashMap<>();

    public PayGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/transaction/initialize", ex -> {
            JSONObject in = body(ex);
            String ref = in.optString("reference");
            // Any Authorization header is accepted here, whatever key it carries, whereas Paystack
            // rejects a request with an invalid secret key.
            boolean ok = !ref.isEmpty() && ex.getRequestHeaders().getFirst("Authorization") != null;
            if (ok) start(ref, (long) Double.parseDouble(in.optString("amount", "0")), in.optString("currency"));
            reply(ex, ok ? new JSONObject().put("status", true).put("message", "Authorization URL created")
                    .put("data", new JSONObject().put("reference", ref).put("authorization_url", url() + "/pay/" + ref))
                    : new JSONObject().put("status", false).put("message", "Invalid key or reference"));
        });
        // The verify route asks for no Authorization header here, unlike Paystack, which requires
        // the secret key on every call.
        server.createContext("/transaction/verify/", ex -> {
            String ref = ex.getRequestURI().getPath().substring("/transaction/verify/".length());
            JSONObject t = find(ref);
            reply(ex, t == null ? new JSONObject().put("status", false).put("message", "Transaction reference not found")
                    : new JSONObject().put("status", true).put("message", "Verification successful").put("data", new JSONObject()
                    .put("reference", ref).put("amount", t.getLong("amount")).put("currency", t.getString("currency"))
                    .put("status", t.getBoolean("paid") ? "success" : "abandoned")
                    .put("gateway_response", t.getBoolean("paid") ? "Successful" : "The transaction was not completed")));
        });
        server.createContext("/flwv3-pug/getpaidx/api/v2/hosted/pay", ex -> {
            JSONObject in = body(ex);
            String ref = in.optString("txref");
            // Any non-empty PBFPubKey is accepted here, unlike Flutterwave, which checks the
            // public key.
            boolean ok = !ref.isEmpty() && !in.optString("PBFPubKey").isEmpty();
            if (ok) start(ref, (long) Double.parseDouble(in.optString("amount", "0")), in.optString("currency"));
            reply(ex, ok ? new JSONObject().put("status", "success").put("message", "Hosted Link")
                    .put("data", new JSONObject().put("link", url() + "/pay/" + ref))
                    : new JSONObject().put("status", "error").put("message", "Invalid key or reference"));
        });
        server.createContext("/flwv3-pug/getpaidx/api/v2/verify", ex -> {
            String ref = body(ex).optString("txref");
            JSONObject t = find(ref);
            reply(ex, t == null ? new JSONObject().put("status", "error").put("message", "No transaction found")
                    : new JSONObject().put("status", "success").put("data", new JSONObject()
                    .put("txref", ref).put("flwref", "FLW-" + ref).put("amount", t.getLong("amount")).put("currency", t.getString("currency"))
                    .put("status", t.getBoolean("paid") ? "successful" : "pending")
                    .put("chargecode", t.getBoolean("paid") ? "00" : "02")
                    .put("chargemessage", t.getBoolean("paid") ? "Approved" : "Pending payment")));
        });
        server.start();
    }

    /** The base URL both gateway properties take. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Marks a started reference paid; false when the gateway was never asked to start it. */
    public boolean markPaid(String reference) {
        JSONObject t = find(reference);
        if (t != null) t.put("paid", true);
        return t != null;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void start(String ref, long amount, String currency) {
        transactions.putIfAbsent(ref, new JSONObject().put("amount", amount).put("currency", currency).put("paid", false));
    }

    private synchronized JSONObject find(String ref) {
        return transactions.get(ref);
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return s.isBlank() ? new JSONObject() : new JSONObject(s);
    }

    private static void reply(HttpExchange ex, JSONObject answer) throws IOException {
        byte[] b = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    public static void main(String[] args) throws IOException {
        PayGateway gateway = new PayGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8098);
        System.out.println("Payment gateway stand-in: PaystackUrl=RavepayUrl=" + gateway.url());
    }
}
