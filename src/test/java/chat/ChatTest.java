/*
 * Exercises ChatServer's open, message and close handlers directly, with sockets and handshake
 * configs built as dynamic proxies. Everything the server sends or closes is appended in order to
 * the shared wire list. The assertions read wire by index, so the order of the onOpen, onMessage
 * and onClose calls decides which entry each check sees. The second user is loaded from the
 * database into its own SessionSettings, and each test deletes that user's rows at the end.
 */
package chat;

import app.PageHarness;
import app.session.SessionSettings;
import app.web2.AppHelper;
import jakarta.websocket.CloseReason;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.RemoteEndpoint;
import jakarta.websocket.Session;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** ChatServer driven through its annotated methods, each socket a minimal jakarta.websocket.Session. */
class ChatTest extends PageHarness {
    /**
     * Each entry is either "id < text" for a message sent to a socket or "id closed: reason" for a
     * close.
     */
    private final List<String> wire = new ArrayList<>();
    /** When set, a socket's closing runs this server's close handler on the closing thread. */
    private ChatServer closing;

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
        // The proxy implements only the one interface given, and the handler tells the calls apart
        // by method name.
        return (T) Proxy.newProxyInstance(ChatTest.class.getClassLoader(), new Class<?>[]{type}, h);
    }

    /** A socket that writes what it is sent, and its closing, to {@link #wire}. */
    private Session socket(String id) {
        Map<String, Object> props = new HashMap<>();
        // Held in a one-element array so the lambda below can switch it to false.
        boolean[] open = {true};
        RemoteEndpoint.Basic remote = proxy(RemoteEndpoint.Basic.class, (p, m, a) -> {
            if (m.getName().equals("sendText")) {
                wire.add(id + " < " + a[0]);
            }
            return null;
        });
        return proxy(Session.class, (p, m, a) -> switch (m.getName()) {
            case "getId", "toString" -> id;
            case "getUserProperties" -> props;
            case "isOpen" -> open[0];
            case "getBasicRemote" -> remote;
            // Proxy routes equals and hashCode to the handler as well, so they are answered here:
            // identity equality keeps each socket distinct, and the hash follows its id.
            case "equals" -> p == a[0];
            case "hashCode" -> id.hashCode();
            case "close" -> {
                open[0] = false;
                wire.add(id + " closed: " + ((CloseReason) a[0]).getReasonPhrase());
                if (closing != null) {
                    // The server's own close call runs onClose from inside it, on the same thread.
                    closing.onClose((Session) p);
                }
                yield null;
            }
            // Any other method returns null, which works for object results but would throw
            // NullPointerException for one returning a primitive.
            default -> null;
        });
    }

    private static EndpointConfig handshake(SessionSettings user) {
        // Copied into a HashMap because the map from Map.of refuses puts.
        Map<String, Object> props = new HashMap<>(Map.of("user", user));
        return proxy(EndpointConfig.class, (p, m, a) -> m.getName().equals("getUserProperties") ? props : null);
    }

    /** User 2 of a paid web client, whose account is loaded as initClientSession loads it. */
    private SessionSettings paidClientsSecondUser() {
        // These are set on the shared ac.appProperties, so they also change the checks applied to
        // the logged-in user's later connections.
        ac.appProperties.setProperty("expired", "1");
        ac.appProperties.setProperty("IsFree", "0");
        SessionSettings other = new SessionSettings();
        other.appProperties = ac.appProperties;
        AppHelper.loadUserAccount(db, other, 2);
        AppHelper.loadCompanyData(db, other);
        return other;
    }

    @Test
    void usersOfOneClientChat() {
        addUser(2, "529");
        login("529");
        ChatServer server = new ChatServer();
        Session refused = socket("r");
        server.onOpen(refused, handshake(ac));
        // The refused socket is sent nothing; it is only closed, with code 222 and the expiry text
        // in its reason phrase.
        assertEquals(List.of("r closed: 222: Your subscription to use this online-software has expired"), wire);
        wire.clear();

        // The refused socket above opened before paidClientsSecondUser set expired and IsFree;
        // both sockets below open after.
        SessionSettings other = paidClientsSecondUser();
        Session a = socket("a");
        Session b = socket("b");
        server.onOpen(a, handshake(ac));
        server.onOpen(b, handshake(other));
        try {
            // Only a hears that uid 2 came online, and b is sent nothing when it opens.
            assertEquals(1, wire.size(), "" + wire);
            assertTrue(wire.get(0).startsWith("a < {\"type\":\"online\",\"uid\":\"2\""), wire.get(0));

            // The escaped quotes in the text reach a unchanged.
            server.onMessage(b, "{\"type\":\"sendmsg\",\"to\":\"1\",\"text\":\"hi \\\"you\\\"\"}");
            assertEquals("a < {\"type\":\"message\",\"from\":\"2\",\"text\":\"hi \\\"you\\\"\"}", wire.get(1));
            server.onMessage(a, "{\"type\":\"getuserlist\"}");
            assertTrue(wire.get(2).startsWith("a < {\"type\":\"userlist\",\"list\":[{\"uid\":\"2\""), wire.get(2));

            String status = render(new ChatStatusServlet(), "GET");
            assertTrue(status.contains("ID:a") && status.contains("ID:b") && status.contains("UID:2"), status);
        } finally {
            // b is closed first, which gives a the offline notice read as wire.get(3).
            server.onClose(b);
            server.onClose(a);
        }
        assertEquals("a < {\"type\":\"offline\",\"uid\":\"2\"}", wire.get(3));
        // Each string joins a table name with its key column, so the statements run as delete from
        // `users` where `UID`=2 and so on.
        for (String t : new String[]{"users` where `UID", "users_pw` where `UID", "users_cust` where `ID"}) {
            db.executeUpdate("delete from `" + t + "`=2");
        }
    }

    @Test
    void aSecondConnectionOfAUserClosesTheFirst() {
        addUser(2, "529");
        login("529");
        SessionSettings other = paidClientsSecondUser();
        ChatServer server = new ChatServer();
        // Lets the server's close of an earlier socket run onClose, just as a real closing socket
        // would.
        closing = server;
        Session a = socket("a");
        Session b = socket("b");
        Session c = socket("c");
        server.onOpen(a, handshake(ac));
        server.onOpen(b, handshake(other));
        wire.clear();
        try {
            server.onOpen(c, handshake(ac));
            // The user's first socket, a, is closed as soon as c opens, and the last thing sent is
            // b being told again that uid 1 is online.
            assertEquals("a closed: Multiple connections", wire.get(0), "" + wire);
            assertTrue(wire.get(wire.size() - 1).startsWith("b < {\"type\":\"online\",\"uid\":\"1\""), "" + wire);
        } finally {
            server.onClose(c);
            server.onClose(b);
            server.onClose(a);
        }
        for (String t : new String[]{"users` where `UID", "users_pw` where `UID", "users_cust` where `ID"}) {
            db.executeUpdate("delete from `" + t + "`=2");
        }
    }
}
