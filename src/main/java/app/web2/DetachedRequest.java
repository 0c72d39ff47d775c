package app.web2;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * The request's address, paths and servlet context as they were when this was made, for work that
 * runs after the request has finished (a delayed mail): the server may by then have handed the
 * finished request to another one. Make it while the request is still being served.
 */
public class DetachedRequest extends HttpServletRequestWrapper {

    private final String scheme;
    private final String serverName;
    private final int serverPort;
    private final String contextPath;
    private final String servletPath;
    private final String requestUrl;
    private final String queryString;
    private final ServletContext servletContext;

    public DetachedRequest(HttpServletRequest request) {
        super(request);
        this.scheme = request.getScheme();
        this.serverName = request.getServerName();
        this.serverPort = request.getServerPort();
        this.contextPath = request.getContextPath();
        this.servletPath = request.getServletPath();
        this.requestUrl = request.getRequestURL().toString();
        this.queryString = request.getQueryString();
        this.servletContext = request.getServletContext();
    }

    public String getScheme() {
        return this.scheme;
    }

    public String getServerName() {
        return this.serverName;
    }

    public int getServerPort() {
        return this.serverPort;
    }

    public String getContextPath() {
        return this.contextPath;
    }

    public String getServletPath() {
        return this.servletPath;
    }

    public StringBuffer getRequestURL() {
        return new StringBuffer(this.requestUrl);
    }

    public String getQueryString() {
        return this.queryString;
    }

    public ServletContext getServletContext() {
        return this.servletContext;
    }
}
