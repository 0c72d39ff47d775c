package app;

import app.db.DbConnector;
import app.error.ConfigException;
import app.error.ExtendedProperties;
import app.error.StateException;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletResponse;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/**
 * Does what BaseServlet.handleRequest does after its licence/subscription checks: a logged-in
 * user's SessionSettings over the test database, an open DbConnector, then postProcess and
 * renderPage with the form's parameters, the page captured by CapturingResponse.
 */
public abstract class PageHarness {
    public static final int UID = 1;
    /** The password as typed; the login page posts sha1(it), the change page posts it as is. */
    public static final String PASSWORD = "Secret#2024";
    public static final String UA = "Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0 Safari/537.36";

    /** Servlets the container registers under their @WebServlet name, for pages that hand on to another page by name. */
    protected final List<Class<?>> registered = new ArrayList<>();
    protected MockServletContext context = new MockServletContext() {
        @Override
        public Map<String, ? extends ServletRegistration> getServletRegistrations() {
            return registered.stream().collect(Collectors.toMap(c -> c.getAnnotation(WebServlet.class).name(), c -> (ServletRegistration) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[]{ServletRegistration.class}, (proxy, method, args) -> method.getName().equals("getClassName") ? c.getName() : null)));
        }
    };
    protected MockHttpSession session = new MockHttpSession(context);
    protected SessionSettings ac;
    protected DbConnector db;
    /** The response under the last rendered page (status, headers). */
    protected MockHttpServletResponse response;

    public static ExtendedProperties testProperties() {
        ExtendedProperties p = new ExtendedProperties();
        p.setProperty("DBHost", "127.0.0.1");
        p.setProperty("DBPort", System.getProperty("db.port", "3306"));
        p.setProperty("DBName", "erprev_test");
        p.setProperty("DBAdmin", "erprev_test");
        return p;
    }

    @BeforeEach
    public void openDatabase() {
        ac = new SessionSettings();
        ac.appProperties = testProperties();
        db = AppHelper.openConnection(ac);
        Fixture.load(db, UID, PASSWORD);
    }

    @AfterEach
    public void closeDatabase() {
        db.closeConnection();
    }

    /** A second user like the fixture's (same staff and password), with access to the given module ids. */
    protected void addUser(int uid, String... moduleIds) {
        Fixture.load(db, uid, PASSWORD);
        db.executeUpdate("update `users` set `Access`='0:" + String.join(":", moduleIds) + ":' where `UID`=" + uid);
    }

    /** Sets up {@link #ac} as the fixture user's after a login with access to the given module ids. */
    protected void login(String... moduleIds) {
        db.executeUpdate("update `users` set `Access`='0:" + String.join(":", moduleIds) + ":' where `UID`=" + UID);
        MockHttpServletRequest rq = request("GET");
        prepare(rq, new MockHttpServletResponse());
        AppHelper.loadUserAccount(db, ac, UID);
        AppHelper.loadCompanyData(db, ac);
        ac.csrfTokenName = "_tok12_";
        ac.csrfTokenValue = "k" + System.nanoTime();
        db.executeUpdate("delete from `session` where `UID`=" + UID);
        db.executeUpdate("insert into `session` set `SessionID`='" + session.getId() + "',`LID`=" + ac.getLocationId()
                + ",`UID`=" + UID + ",`IP`='127.0.0.1',`BrowserID`='" + AppHelper.buildClientKey(rq, ac)
                + "',`Browser`='" + ac.deviceInfo + "',`LastUpdated`=UTC_TIMESTAMP()");
    }

    /** A request in this test's session; params are name, value pairs; carries the CSRF field once logged in. */
    protected MockHttpServletRequest request(String method, String... params) {
        MockHttpServletRequest rq = newRequest(method);
        rq.setSession(session);
        rq.setRemoteAddr("127.0.0.1");
        rq.addHeader("User-Agent", UA);
        for (int i = 0; i + 1 < params.length; i += 2) {
            rq.addParameter(params[i], params[i + 1]);
        }
        if (ac.getUserId() > 0) {
            rq.addParameter(ac.csrfTokenName, ac.csrfTokenValue);
        }
        return rq;
    }

    /** The bare request {@link #request} fills; a test may hand back one that overrides container calls. */
    protected MockHttpServletRequest newRequest(String method) {
        return new MockHttpServletRequest(context, method, "/page.jsp");
    }

    /** The steps of handleRequest that come after its checks and before postProcess. */
    private void prepare(MockHttpServletRequest rq, HttpServletResponse rs) {
        rq.setAttribute("SessionID", session.getId());
        ac.httpSessionId = session.getId();
        if (ac.webappPath.isEmpty()) {
            ac.webappPath = AppHelper.resolvePath(context, "");
        }
        if (ac.deviceInfo.isEmpty()) {
            ac.deviceInfo = AppHelper.parseUserAgent(rq);
            ac.parseDeviceInfo();
            ac.ipAddress = rq.getRemoteAddr();
        }
        AppHelper.setScriptName(rq, rs, db, ac);
        AppHelper.applyDebugMode(rq, db, ac);
    }

    /** Runs the servlet's postProcess and renderPage and returns the page it wrote. */
    protected String render(BaseServlet servlet, MockHttpServletRequest rq) {
        response = new MockHttpServletResponse();
        CapturingResponse rs = new CapturingResponse(response);
        prepare(rq, rs);
        try {
            servlet.postProcess(rq, rs, db, ac);
            servlet.renderPage(rq, rs, db, ac);
        } catch (Exception e) {
            // handleRequest ends a finished page (StateException, ConfigException) quietly
            if (e instanceof RuntimeException r) {
                throw r;
            } else if (!(e instanceof StateException || e instanceof ConfigException)) {
                throw new IllegalStateException(e);
            }
        }
        return rs.getContent();
    }

    protected String render(BaseServlet servlet, String method, String... params) {
        return render(servlet, request(method, params));
    }

    /** Loads {@link #ac}'s company settings as they are with companypref's columns {@code set}, then puts the table back with {@code reset}. */
    protected void loadCompanySettings(String set, String reset) {
        db.executeUpdate("update `companypref` set " + set + " where `ConfigID`=1");
        try {
            var pref = db.query("select * from `companypref` where `ConfigID`=1");
            pref.first();
            ac.loadSystemSettings(pref);
        } finally {
            db.executeUpdate("update `companypref` set " + reset + " where `ConfigID`=1");
        }
    }

    /** The first column of the first row, or null. */
    protected String value(String sql) {
        var rs = db.query(sql);
        return rs.next() ? rs.getString(1) : null;
    }
}
