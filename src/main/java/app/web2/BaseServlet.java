/*
 * Serves as the common base for the app's page servlets: GET and POST both run handleRequest,
 * which loads the session's SessionSettings, applies the HTTPS, subscription or SSL checks for web
 * or non-web mode, opens a DbConnector and then calls the postProcess and renderPage hooks that
 * subclasses override. Each exception type is turned into a redirect, an inline message or
 * silence, and activity is logged in the finally block on every path. The dispatch methods let one
 * page render another servlet's page inside the same request and response, with
 * SessionSettings.nestedDispatch set while that page renders.
 */
package app.web2;

import app.database.admin.CleanupException;
import app.db.DbConnector;
import app.error.CommandException;
import app.error.ConfigException;
import app.error.ConnectionException;
import app.error.ExtendedProperties;
import app.error.StateException;
import app.error.ValueException;
import app.session.SessionSettings;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Map;

/**
 * BaseServlet defines common function all servlets the extend same. The extending servlets can override either of the
 * Get or Post method, but both in general execute same logic
 *
 */
public class BaseServlet extends HttpServlet {
    protected ServletContext getContext() {
        ServletContext application = this.getServletContext();
        return application;
    }

    /**
     * GET and POST share one flow; neither adds behaviour of its own.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        handleRequest(request, response);
    }
 
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        handleRequest(request, response);
    }

    /**
     * This will be called by the doGet or doPost method of this class
     */
    @SneakyThrows
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) {
        DbConnector connector = null;
        // Created up front so the catch and finally blocks have a non-null settings object even
        // when a failure happens before the session user is loaded.
        SessionSettings ac = new SessionSettings();
        
        try {                              
            // Redirects plain HTTP to the same host, path and query over HTTPS, only in web mode
            // and only when AppHelper.secure is false; the ConfigException then ends the request
            // through its empty catch, leaving the redirect as the whole response.
            if (AppHelper.isWeb && !AppHelper.secure && !request.isSecure()) {
                response.setHeader("Strict-Transport-Security", "max-age=31536000");
                response.sendRedirect("https://" + request.getServerName() +(request.getRequestURI()!=null? request.getRequestURI():"")+
                  (request.getQueryString()!=null?"?" + request.getQueryString():""));
                throw new ConfigException("Https redirect");
            }
            // getSession(true) creates a session when none exists, so an ID is available here.
            HttpSession session = request.getSession(true);
            String sessionID = session.getId();
            request.setAttribute("SessionID", sessionID);//JSESSIONID.val            
            // From here ac is the session's settings object; the fields below are filled only when
            // they are empty, so values already present are kept.
            ac = AppHelper.getSessionUser(session);
            ac.httpSessionId = sessionID;
            ac.customerType = AppHelper.onlineConfig.getIntValue("ApplicationID");
            if (ac.webappPath.isEmpty()) {
                ac.webappPath = AppHelper.resolvePath(getContext(), "");
            }
            if (ac.deviceInfo.isEmpty()) {
                ac.deviceInfo = AppHelper.parseUserAgent(request);
                ac.parseDeviceInfo();
                ac.ipAddress = request.getRemoteAddr();
            }                       
            if (AppHelper.isWeb) {
                // Client session settings are loaded when none are present yet, or when the
                // request carries _recheck_sessexpire=1, which is the parameter the link in the
                // expiry message below sends.
                if (ac.appProperties == null || 
                                AppHelper.getAbsIntParam(request, "_recheck_sessexpire")==1) {                    
                    AppHelper.initClientSession(request, response, ac);
                }
                // Both flags at 0 raise CleanupException; its catch prints this message inside a
                // renewal box.
                if (ac.appProperties.getIntValue("expired") == 0 && ac.appProperties.getIntValue("IsFree")==0) {
                    throw new CleanupException(AppHelper.translate(ac, "Your subscription to use this online-software has expired.")
                       +" <br/><br/> "
                       + "<em>"
                       + "<a href='"+AppHelper.getBaseUrl(request)+"/?_recheck_sessexpire=1'>CLICK HERE TO PROCEED</a>"
                       + AppHelper.translate(ac, " If you have actually renewed your subscription")+"</em><br/>");
                }
            } else {
                            // Outside web mode the settings come from the servlet context's
                            // "config" attribute; a non-exempt plain HTTP request with forcessl
                            // set raises ValueException, whose catch answers with a redirect.
                            ac.appProperties = (ExtendedProperties) (getContext().getAttribute("config"));
                            if (!AppHelper.isSslExempt(request) && !request.isSecure() && ac.appProperties.getBoolean("forcessl")) {
                                throw new ValueException(AppHelper.translate(ac, "You can only access this server via the secured URL"));
                            }
                            AppHelper.loadAllowedModules((DbConnector) null, ac);
                        }            
            // A non-blank __ac parameter marks the request as coming from the app client.
            if (AppHelper.isNotBlank(AppHelper.getParam(request, "__ac"))) {
                ac.usesAppClient = true;
            }
            if (connector == null) {
                connector = AppHelper.openConnection(ac);
            }   
            // The script name and license are settled before debug mode is applied, and
            // postProcess runs before renderPage so a subclass can do its business processing
            // before the page is written.
            AppHelper.setScriptName(request, response, connector, ac);
            if (!AppHelper.isWeb) {
                AppHelper.checkLicense(ac, getContext());
            }            
            AppHelper.applyDebugMode(request, connector, ac);
            postProcess(request, response, connector, ac);        
            renderPage(request, response, connector, ac);        
        }catch (NullPointerException ex) {
            // Errors are logged under a name built from client ID, user ID and servlet name, for
            // example "12-7-Sales".
            AppHelper.logExceptionNamed(ex, ac, ac.getClientId()+"-"+ac.getUserId()+"-"+getServletName());
            ex.printStackTrace(System.out);
        } catch (SQLException ex) {
            AppHelper.logExceptionNamed(ex, ac, ac.getClientId()+"-"+ac.getUserId()+"-"+getServletName());
            // Only in debug mode is the failing SQL, taken from the connector's last query,
            // written to the page.
            if (ac.appDebugMode) {
                AppHelper.printString(response.getWriter(),
                                        "<code>Query-Exception: " + ex.getMessage() + "\n SQL: " + connector.getLastQuery() + "</code>");                
                ex.printStackTrace(System.out);
            }
        } catch (StateException | ConfigException ex) {
        } catch (ServletException e) {
                AppHelper.logExceptionNamed(e, ac, ac.getClientId()+"-"+ac.getUserId()+"-"+getServletName());
                if (ac.appDebugMode) {
                    e.printStackTrace(System.out);
                    AppHelper.printString(response.getWriter(), "<code>Servlet-Exception: " + e.getMessage() + "</code>");
                }
            } catch (IOException ex) {
                // IO failures are logged without the client-user-servlet name and shown on the
                // page only in debug mode.
                AppHelper.logException(ex, ac);
                if (ac.appDebugMode) {
                    AppHelper.printString(response.getWriter(), "<code>IO-Exception: " + ex.getMessage() + "</code>");                    
                }                
            }catch (ValueException ex) {
                // Without _rtca_ins the client gets a 302 to InsecureRequestErrorPage; with it, a
                // 302 to the same host over HTTPS on the configured sslport.
                if (AppHelper.isBlank(AppHelper.getRequestValue(request, "_rtca_ins"))) {
                    response.setStatus(HttpServletResponse.SC_FOUND);
                    response.setHeader("Location", "InsecureRequestErrorPage");
                } else {
                    response.setStatus(HttpServletResponse.SC_FOUND);
                    response.setHeader("Location", "https://" + request.getServerName()+":"+ac.appProperties.getProperty("sslport"));
                }
            } catch (CleanupException ex) {
                // The renewal link carries the client ID and an MD5 check value built from
                // "APP_ONLINE-", the client ID and the DateRegLong property.
                String md5 = AppHelper.md5("APP_ONLINE-" + ac.getClientId() + "-" + ac.appProperties.getProperty("DateRegLong"));
                AppHelper.printString(response.getWriter(),
                        "<div style='width:300px; margin:0 auto; border:1px solid #ccc;text-align:center;'><h5>"
                        + ac.appProperties.getProperty("OrgName")
                        + "</h5>" + "<p>" + ex.getMessage() + "</p>" + "<a href='https://renewal.example/renew?expired=1&a=5"
                        + "&c=" + ac.appProperties.getProperty("ClientID") + "&ch=" + md5 + "'>RENEW SUBSCRIPTION</a>" + "</div>");
            } catch (CommandException ex) {
                AppHelper.logException(ex, ac);
                PrintWriter writer = response.getWriter();                
                // Non-web mode shows an ApplicationError frame instead of the exception text,
                // which only web mode prints.
                if (!AppHelper.isWeb) {
                    AppHelper.printString(writer, "<iframe src=\"ApplicationError\" width=\"100%\"  style=\"border: 0px none ; text-align:center\" frameborder=\"0\" height=\"350\"  scrolling=\"auto\" >"
                                + "\t\t\t\t</iframe>");
                } else {
                    AppHelper.printString(writer, ex.getMessage());
                }
            } catch (StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException e) {
                // The stack trace is always printed, but the index error's message reaches the
                // page only in non-web mode.
                AppHelper.logExceptionNamed(e, ac, ac.getClientId()+"-"+ac.getUserId()+"-"+getServletName());
                e.printStackTrace(System.out);
                if (!AppHelper.isWeb) {
                    AppHelper.printString(response.getWriter(), "<code>" + e.getMessage() + "</code>");
                }
            } catch (ConnectionException ex) {
                // Connection failures are shown on the page but not logged.
                AppHelper.printString(response.getWriter(), "<code>" + ex.getMessage() + "</code>");
            } catch (Exception ex2) {
                // Any other exception is logged and its message always written to the page; the
                // stack trace is printed only in debug mode.
                AppHelper.logExceptionNamed(ex2, ac, ac.getClientId()+"-"+ac.getUserId()+"-"+getServletName());
                if (ac.appDebugMode) {
                    ex2.printStackTrace(System.out);
                }
                AppHelper.printString(response.getWriter(), "<code>" + ex2.getMessage() + "</code>");
            } finally {                
                // Runs on every path, including the early HTTPS redirect, when the connector is
                // still null.
                AppHelper.logActivity(request, connector, ac.getClientId()+"-"+ac.getUserId()+"-"+getServletName());                
            } 
    }
    
    /**
     * Use this on servlets that need more business processing before render page is reached.
     */
    public void postProcess(HttpServletRequest request, HttpServletResponse response, 
            DbConnector connector, SessionSettings ac) throws SQLException, ServletException, IOException, ConnectionException, StateException, ConfigException {
        //override if need for further processing is required
    }
    
    /**
     * Used by servlets to render the HTML page
     */
    public void renderPage(HttpServletRequest request, HttpServletResponse response, 
            DbConnector connector, SessionSettings ac) throws SQLException, ServletException, IOException, ConnectionException, StateException, ConfigException {
        // The default page checks the session and module access for module "0", then writes an
        // empty body under an empty title; subclasses override this to build real content.
        AppHelper.checkSession(request, response, ac, connector);
        AppHelper.checkModuleAccess(request, ac, connector, "0", true);
        String scriptName = AppHelper.getScriptName(request);
        String pageTitle = "";
        StringBuilder finalContent = new StringBuilder();
        // rpMode is read and handed to writeOutput; the switch below has only a default branch, so
        // it changes nothing here.
        int rpMode = AppHelper.getIntParam(request, "rpMode"); //Report Mode

        switch (rpMode) { //report mode
            default: {
                break;
            }
        }        
        AppHelper.writeOutput(request, response, connector, ac, AppHelper.translate(ac, pageTitle), finalContent, rpMode);
    }

    
    /**
     * Resolves the servlet class by its name and dispatches to it.
     */
    public <T extends BaseServlet> void dispatchByName(HttpServletRequest request, HttpServletResponse response,
            DbConnector connector, SessionSettings ac, String scriptName, String servletName) {
        // When the class name can't be loaded the class stays null, and dispatchToClass then falls
        // back to finding the servlet by script name.
        Class servletClass = null;
        try {
            servletClass = Class.forName(servletName);
        } catch (Exception ex) {
        }
        dispatchToClass(request, response, connector, ac, scriptName, servletClass);
    }

    /**
     * Renders the page of the given servlet class, or of the servlet registered under the script's name when no class is given.
     */
    @SneakyThrows
    public <T extends BaseServlet> void dispatchToClass(HttpServletRequest request, HttpServletResponse response,
            DbConnector connector, SessionSettings ac, String scriptName, Class<T> servletClass) {
        if (servletClass == null) {
            // Maps the script name to a registered servlet: a leading '/' is dropped and
            // everything from the first dot cut off, so "/Sales.jsp" becomes "Sales", which is
            // matched case-insensitively against the registration names; with no match,
            // BaseServlet itself is used.
            if(scriptName.charAt(0)=='/'){
                scriptName = scriptName.substring(1);
            }
            int dot = scriptName.indexOf(".");
            String extn = dot >= 0 ? scriptName.substring(dot) : "";
            String servletName = dot >= 0 ? scriptName.substring(0, dot) : scriptName;
            String className = BaseServlet.class.getName();                
            Map<String, ? extends ServletRegistration> map =request.getServletContext().getServletRegistrations();
            // look up the servlet registered under the script's base name
            for (String key_ : map.keySet()) {
                if(servletName.equalsIgnoreCase(key_)){
                    className = ((ServletRegistration) map.get(key_)).getClassName();
                    break;
                }
            }  
            servletClass = (Class<T>) Class.forName(className);
        } 
        // A new instance made through the no-argument constructor renders into the same response
        // with the caller's connector and settings; nestedDispatch is true while it renders, and a
        // ConfigException from the render ends it quietly.
        BaseServlet instance = servletClass.newInstance();
        ac.nestedDispatch =true;
        try {     	
            instance.renderPage(request, response, connector, ac);
        } catch (ConfigException ex) {
            // ignored
        }
        ac.nestedDispatch = false;
        instance = null;
    }

    public  <T extends BaseServlet> void dispatchQuietly(HttpServletRequest request, HttpServletResponse response,
             DbConnector connector, SessionSettings ac, String scriptName, Class<T> servletClass) {
        // These attributes tell the page that it runs on behalf of another; TransactionSuccess
        // starts false and is left as it stands afterwards, while the other two are reset or
        // removed at the end.
        request.setAttribute("transferedexecution", true);
        request.setAttribute("TransactionSuccess", false);
        request.setAttribute("_fromanotherModule", 1);
        try {
            // the calling page hands its values on as request attributes; the page run here reads them as parameters
            HttpServletRequest handedOn = new jakarta.servlet.http.HttpServletRequestWrapper(request) {
                @Override
                public String getParameter(String name) {
                    Object value = getAttribute(name);
                    return value != null ? value.toString() : super.getParameter(name);
                }
            };
            dispatchToClass(handedOn, response, connector, ac, scriptName, servletClass);
        } catch (Exception ex) {
            // dispatchToClass passes these on undeclared; a page that ended early is not an error
            if (!(ex instanceof ConnectionException || ex instanceof StateException || ex instanceof ConfigException)) {
                // Other exceptions are printed but not passed on, so the caller carries on after
                // the dispatch.
                ex.printStackTrace(System.out);
            }
        }
        request.setAttribute("transferedexecution", false);     
        request.removeAttribute("_fromanotherModule");
    }
    
    public <T extends BaseServlet> void dispatchQuietlyByName(HttpServletRequest request, HttpServletResponse response,
            DbConnector connector, SessionSettings ac, String scriptName, String servletName) {
        Class servletClass = null;
        try {
            // As in dispatchByName, a class that can't be loaded leaves null, and the lookup by
            // script name is used instead.
            servletClass = Class.forName(servletName);
        } catch (Exception ex) {
        }
        dispatchQuietly(request, response, connector, ac, scriptName, servletClass);
    }

    public String getServletInfo() {
        return "Base Servelet defining common utilities and page structure";
    }
}
