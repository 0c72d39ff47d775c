/*
 * Serves a service worker script that keeps the login page's static files in a browser cache named
 * entrycache. On install it stores / and /blankpage.html. After that, its fetch handler answers
 * GET requests whose URL looks static: it checks the cache first, falls back to the network and
 * saves what it fetched. All other requests are left to the browser's normal network handling.
 */
package app.session;

import app.db.DbConnector;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import static app.web2.AppHelper.*;
import lombok.SneakyThrows;

/**
 * Service worker script that caches static resources of the login page
 */
@WebServlet(name = "Login_sw", urlPatterns = {"/login_sw.js"})
public class LoginSwServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest rq, HttpServletResponse rs, DbConnector db, SessionSettings cT) {
        setJavascriptContentType(rs);
        setCache1Day(rs);
        // A URL counts as static if it contains /res/, /fonts/, /fonts. or /cdnjs., or if it ends
        // in .css, .js, / or /blankpage.html. The response is cloned before cache.put because a
        // response body can be read only once, and the original is returned to the page.
        printLine(rs.getWriter(),
                "console.log('service worker script loaded');"
                + "self.addEventListener('install', function(e) {\n"
                + " e.waitUntil(\n"
                + "   caches.open('entrycache').then(function(cache) {\n"
                + "return cache.addAll([\n"
                + "'/','/blankpage.html'"
                + "     ]);\n"
                + "   })\n"
                + " );\n"
                + "});\n"
                + "self.addEventListener('fetch', function(event) {\n"
                + "if(event.request.method === 'GET'){"
                + "var isstatic= event.request.url.includes('/res/') || event.request.url.includes('/fonts/') || event.request.url.includes('/fonts.') || event.request.url.includes('/cdnjs.') || event.request.url.endsWith('.css') || event.request.url.endsWith('.js') || event.request.url.endsWith('/') || event.request.url.endsWith('/blankpage.html');\n"
                + "if(isstatic) event.respondWith(\n"
                + "caches.match(event.request).then(function(response) {\n"
                + "if(response){return response;}"
                + " return fetch(event.request).then(function (response) \n"
                + "{\n"
                + "if(isstatic){\n"
                + "var cresponse=response.clone();caches.open('entrycache').then(function (cache) {cache.put(event.request,cresponse ); });"
                + "\n}\n"
                + "return response;\n"
                + "});\n"
                + "   })\n"
                + ");\n"
                + "}});\n");

    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "login_sw";
    }

}
