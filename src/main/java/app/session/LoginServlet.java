/*
 * Builds the whole login page as one HTML string and writes it to the response in a single flush.
 * renderPage, called through BaseServlet with the request's SessionSettings, emits the head parts,
 * a response area with a port 8443 notice, the login form (only off port 8443), a version footer,
 * an optional language picker and inline scripts. Request parameters Cpage, sil, debugmode and sfp
 * switch optional fields on or off. The session attribute loginrepeated decides whether a captcha
 * is shown. Headers are set before the single write at the end.
 */
package app.session;

import app.db.DbConnector;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import lombok.SneakyThrows;

/**
 * The empty pattern maps the context root, so the root, /index, /index.jsp, /login and /login.jsp
 * all render this same page.
 */
@WebServlet(name = "Login", urlPatterns = {"", "/index", "/index.jsp", "/login", "/login.jsp"})
public class LoginServlet extends BaseServlet {

    // SneakyThrows lets the IOException from response.getWriter() escape without a throws clause.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector appDb, SessionSettings sessionSettings) {

        // Nothing reaches the response until flushToWriter at the end, so the content type and
        // cache headers set just before it still take effect.
        StringBuilder out = new StringBuilder();
        // loginid, paswrd, paswrd1 and frmid are used both as element ids and names in the HTML
        // and as JavaScript globals later, so editing one of them keeps both sides in step;
        // formdata stays empty, so the hidden formdata field is always blank.
        String cpage = AppHelper.normalizeValue(AppHelper.getParamValue(request, "Cpage")), loginid = "ID", paswrd = "Password", paswrd1 = "Password1",
                frmid = "loginform", formdata = "";
        // A null Cpage becomes empty, so the hidden Cpage field later gets an empty value rather
        // than a null.
        if (cpage == null) {
            cpage = "";
        }
        AppHelper.appendPageStart(out, sessionSettings);
        // The page title is the OrgName application property.
        AppHelper.appendTitle(out, sessionSettings, sessionSettings.appProperties.getProperty("OrgName"));//loginid and paswrd are js vars
        AppHelper.appendMetaTags(out, sessionSettings);
        AppHelper.appendStyleSheet(out, sessionSettings);
        // The output of appendScript for pmtab.js is placed between the literal script open and
        // close tags written here.
        AppHelper.appendRaw(out, "<script> ");
        AppHelper.appendScript(out, "res/js/pmtab.js", true, sessionSettings.webappPath);
        AppHelper.appendRaw(out, "</script>");
        AppHelper.appendBodyStart(out, sessionSettings);
        AppHelper.appendRaw(out, "<body class=\"hold-transition login-page\">"
                + "<div class=\"login-box\">"
                + "<noscript class=\"alert alert-error \">" + AppHelper.translate(sessionSettings, "Please enable JAVASCRIPT ") + "</noscript>"
                + "<div id=\"responsetarget\" >"
                + (request.getServerPort() == 8443 ? // access through port 8443 is no longer supported
                        "<div class=\"alert alert-warning\">Please remove <span style='color:red'>:8443</span> from your accessURL. <br/><b>https://" + request.getServerName() + "<span style='color:red'>:8443</span></b> should be changed to <b>https://" + request.getServerName() + "</b>"
                        + "<br/>Urls having <span style='color:red'>:8443</span> are no longer supported"
                        + "<h3 class='center'><a href=\"https://" + request.getServerName() + "\">GO TO https://" + request.getServerName() + "</a></h3>"
                        + "</div>" : "")
                + "");
        AppHelper.appendWarningMessage(out, sessionSettings);
        AppHelper.appendRaw(out, "</div>");
        // Same port test as above: on 8443 the whole form is left out, so only the notice and
        // footer are shown. Cpage is the only request value echoed into this block, and it goes
        // through escapeAttribute.
        if (request.getServerPort() != 8443) {
            //login form body
            AppHelper.appendRaw(out, "<div class=\"login-box-body\">"
                    + "    <p class=\"login-box-msg\">" + sessionSettings.appProperties.getProperty("OrgName") + "</p>"
                    + "    <form "
                    + "id=\"" + frmid + "\""
                    + " class=\"\" method=\"post\" name=\"" + frmid + "\" onsubmit=\"return valid()\" " + AppHelper.formDisableAttrs() + ">"
                    + "<input  name=\"relogin_geoid\" id=\"relogin_geoid\" type=\"hidden\" value=\"" + sessionSettings.geoLocationId + "\" />"
                    + "<input id=\"locip\"  name=\"locip\" type=\"hidden\"  value=\"\"/>"//plugged data
                    + "<input id=\"cityregionip\"  name=\"cityregionip\" type=\"hidden\"  value=\"\"/>"//plugged data
                    + "<input id=\"ispip\"  name=\"ispip\" type=\"hidden\"  value=\"\"/>"//plugged data
                    + (AppHelper.hasValue(AppHelper.getRequestParam(request, "sil")) ? (
                    "<input id=\"ignoresession\"  name=\"IgnoreSession\" type=\"hidden\"  value=\"\"/>") : "")
                    + "<input id=\"bid\"  name=\"bid\" type=\"hidden\"  value=\"\"/>"//plugged data
                    + "<input id=\"dname\"  name=\"dname\" type=\"hidden\"  value=\"\"/>"//plugged data
                    + "<input id=\"mc\"  name=\"mc\" type=\"hidden\"  value=\"\"/>"//plugged data
                    + "<input  name=\"formdata\" type=\"hidden\"  value=\"" + formdata + "\"/>" + "<input id=\"smallscreen\" name=\"smallscreen\" type=\"hidden\"  value=\"0\"/>"
                    + "<input name=\"Cpage\" type=\"hidden\" value=\"" + AppHelper.escapeAttribute(cpage) + "\"/>"
            );
            // More hidden inputs from the helper are added inside the same form, before the
            // visible fields.
            AppHelper.appendHiddenFields(out, "", sessionSettings);
            // Only the presence of debugmode matters; the form always posts it back as 1, whatever
            // value the request carried.
            if (AppHelper.isPresentValue(AppHelper.getRequestParam(request, "debugmode"))) {
                AppHelper.appendRaw(out, "<input type=\"hidden\" name=\"debugmode\" value=\"1\" />");
            }
            // With sil present, the hidden IgnoreSession field added above under a hasValue test
            // is joined by this visible checkbox posting IgnoreSession=1.
            if (AppHelper.isPresentValue(AppHelper.getRequestParam(request, "sil"))) {
                AppHelper.appendRaw(out, "<div class=\"form-group has-feedback form-control shouldhidelogin\"><div class=\"col-xs-2 shouldhidelogin\"><input id=\"ignoresession\" name=\"IgnoreSession\" value=\"1\" cbig=\"1\" type=\"checkbox\"  /></div><label class=\"col-xs-10\">" + AppHelper.translate(sessionSettings, "Delete the signed-in session") + "</label>"
                        + "</div>");
            }
            // A visible, required Org-ID box appears only in web mode when the configured _OID is
            // empty, so its value starts blank; otherwise _OID is posted as a hidden field holding
            // the configured value.
            if (AppHelper.isWeb && sessionSettings.appProperties.getProperty("_OID").isEmpty()) {
                AppHelper.appendRaw(out, "<div class=\"form-group has-feedback\">"
                        + "<input name=\"_OID\" id=\"_OID\" value=\"" + sessionSettings.appProperties.getProperty("_OID") + "\" type=\"text\"  class=\"form-control\" placeholder=\"Org-ID\" title=\""
                        + AppHelper.translate(sessionSettings, "Enter Your Organization ID") + "\" required>"
                        + "<span class=\"glyphicon glyphicon-king form-control-feedback\"></span>"
                        + "</div>");
            } else {
                AppHelper.appendRaw(out, "<input name=\"_OID\" type=\"hidden\" id=\"_OID\"  value=\"" + sessionSettings.appProperties.getProperty("_OID") + "\"/>");
            }
            // The visible password box Password1 has no name attribute, so the browser submits
            // only the hidden named Password field; the eye icon's toggle attribute "#Password1"
            // is the selector the click handler written further down uses.
            AppHelper.appendRaw(out, "<div class=\"form-group has-feedback shouldhidelogin\">"
                    + "<input  autofocus name=\"" + loginid + "\" id=\"" + loginid + "\" type=\"text\"  class=\"form-control\" placeholder=\"" + AppHelper.translate(sessionSettings, "User-ID") + " e.g 1\" title=\"" + AppHelper.translate(sessionSettings, "Enter Your User ID") + "\" required " + AppHelper.formDisableAttrs() + ">"
                    + "<span class=\"glyphicon glyphicon-user form-control-feedback\"></span>"
                    + "</div>"
                    + "<div class=\"form-group has-feedback shouldhidelogin\">"
                    + "<input  id=\"" + paswrd1 + "\" type=\"password\" class=\"form-control\" placeholder=\"" + AppHelper.translate(sessionSettings, "Password") + " e.g admin\" title=\""
                    + AppHelper.translate(sessionSettings, "Enter Your Password") + "\"  required " + AppHelper.formDisableAttrs() + ">"
                    + "<input name=\"" + paswrd + "\" id=\"" + paswrd + "\" type=\"password\" class=\"hide\"  style=\"display:none;\">"
                    + "<span toggle=\"#" + paswrd1 + "\" class=\"glyphicon glyphicon-eye-open toggle-password form-control-feedback\" style=\"pointer-events: all;\"></span>"
                    + "</div>");

            // getSession(true) creates a session on a first visit, so the loginrepeated lookup
            // always has a session to read. The attribute is read through toString and parsed, so
            // a stored value of 3 gives 3 > 2 and shows the captcha, while 2 does not.
            HttpSession session = request.getSession(true);
            // show a captcha after more than two repeated login attempts
            if (!(session.getAttribute("loginrepeated") == null) && AppHelper.parseIntValue(session.getAttribute("loginrepeated").toString()) > 2) {
                // The captcha image comes from captcha.jsp, and the required CAPTCHA field is
                // added to the same form.
                AppHelper.appendRaw(out, "<div class=\"form-group text-center \"><img src='captcha.jsp' /></div><div class=\"form-group has-feedback\">"
                        + "          <input name=\"CAPTCHA\"   id=\"catpcha\" type=\"text\" class=\"form-control\" placeholder=\""
                        + AppHelper.translate(sessionSettings, "Enter the code displayed above") + "\" title=\""
                        + AppHelper.translate(sessionSettings, "Enter Codes Displayed by the image")
                        + "\" required " + AppHelper.formDisableAttrs() + ">"
                        + "<span class=\"glyphicon glyphicon-sunglasses form-control-feedback\"></span>"
                        + "</div>");
            }
            AppHelper.appendRaw(out, "<div class=\"row\">"
                    + "<div class=\"col-xs-8 \">");
            // The forgot-password link appears only when sfp is present; its value is URL-encoded
            // as UTF-8, so "a b&c" becomes "a+b%26c" in the link.
            if (AppHelper.isPresentValue(AppHelper.getRequestParam(request, "sfp"))) {
                AppHelper.appendRaw(out, "<a href='ResetUserOnePassword.jsp?sfp=" + URLEncoder.encode(String.valueOf(AppHelper.getRequestParam(request, "sfp")), StandardCharsets.UTF_8) + "'>"
                        + AppHelper.translate(sessionSettings, "Forgot Password?") + "</a>");
            }
            // The submit button starts with display:none, so it is not shown when the page first
            // renders.
            AppHelper.appendRaw(out, "</div><!-- /.col -->"
                    + "<div class=\"col-xs-4 shouldhidelogin\"> "
                    + "         <button id=\"submitbuton\" style=\"display:none;\" type=\"submit\" class=\"btn btn-primary btn-block btn-flat\">"
                    + AppHelper.translate(sessionSettings, "Sign-In") + "<i class='glyphicon glyphicon-log-in'></i></button>"
                    + "</div>"
                    + "<!-- /.col -->"
                    + "</div>"
                    + "    </form>"
                    + "   \n"
                    + "   \n"
                    + "</div>"
                    + "<!-- /.login-box-body -->");
        }//end of port 8443 test
        // The footer shows the app name and version.build; version 5 with build 12 prints "5.12".
        AppHelper.appendRaw(out, "<p class=\"text-center shouldhidelogin\"><b>" + sessionSettings.appName + "</b> " + sessionSettings.version + "." + sessionSettings.build + "</p>"
                + ""
        );
        // The language select calls setCookie with cookie name __lang, the chosen value and 365.
        if (AppHelper.showLanguage) {
            AppHelper.appendRaw(out, "<p class=\"text-center shouldhidelogin\">Language: <select onchange=\"setCookie('__lang',this.value,365)\"> ");
            // languageCodes and languageNames are parallel arrays read with the same index, so
            // languageNames must be at least as long as languageCodes.
            for (int x = 0; x < AppHelper.languageCodes.length; x++) {
                // The option whose code matches the session language, ignoring case, is marked
                // selected.
                AppHelper.appendRaw(out, "<option value=\"" + AppHelper.languageCodes[x] + "\" " + (sessionSettings.language.equalsIgnoreCase(AppHelper.languageCodes[x]) ? "selected" : "") + ">" + AppHelper.languageNames[x] + "</option>");
            }
            AppHelper.appendRaw(out, "</select></p>");
        }
        //end of wrapper
        AppHelper.appendRaw(out, "</div><!-- /.login-box -->");
        // Page scripts from the helper are emitted before the inline globals and handlers that
        // follow.
        AppHelper.appendPageScripts(out, sessionSettings);
        // ID, Password, Password1 and loginform expose the element ids from the top of the method
        // to scripts; fprint loads in order, while login.js loads async with queryVersion
        // appended. ApplicationID and ApplicationVersion are written without quotes, so they
        // become raw JavaScript expressions. This script element is left open and is closed at the
        // end of the next append.
        AppHelper.appendRaw(out, "<script type=\"text/javascript\" language=\"JavaScript\">var ID=\"" + loginid + "\";\n"
                + "var Password=\"" + paswrd + "\";\n"
                + "var Password1=\"" + paswrd1 + "\";"
                + "var loginform=\"" + frmid + "\";"
                + "</script>"
                + "<script src=\"res/js/fprint_3_3_3.js\"></script>"
                + "<script async src=\"res/js/login.js" + sessionSettings.queryVersion + "\"></script>"
                + "<script type=\"text/javascript\" language=\"JavaScript\">"
                + "var $isweb=" + AppHelper.isWeb + ";\n"
                + "var isLocalhost=" + AppHelper.localMode + ";\n"
                + " var ApplicationID=" + sessionSettings.customerType + ";\n"
                + " var ApplicationVersion=" + sessionSettings.version + ";\n"
                + "var usingAppClient=" + (sessionSettings.usesAppClient ? 1 : 0) + ";\n"
                + "  var pU = {};\n"
                + "");
        // service workers are skipped on Firefox versions below 67
        int useServiceWorker = 1;
        // The version is compared as a number, so Firefox 66 gets 0 and Firefox 67 keeps 1.
        if (sessionSettings.browserName.equalsIgnoreCase("Firefox") && sessionSettings.browserVersion < 67) {
            useServiceWorker = 0;
        }
        // When service workers are used, the trailing "else " chains the applicationCache iframe
        // so it is created only where serviceWorker is missing; with 0, the applicationCache test
        // runs on its own. The toggle handler swaps the eye icon and flips its target input
        // between password and text.
        AppHelper.appendRaw(out, ""
                + (useServiceWorker == 1 ? "if('serviceWorker' in navigator) {\n"
                        + "  navigator.serviceWorker\n"
                        + "           .register('/login_sw.js')\n"
                        + "           .then(function(registration) {  });\n"
                        + "}\n"
                        + "else " : "")
                + "if('applicationCache' in window) \n"
                + " {\n"
                + "    var iframe = document.createElement('iframe');\n"
                + "    iframe.style.display = 'none';\n"
                + "    iframe.src = 'appcache.html'\n"
                + "    document.body.appendChild(iframe);\n"
                + "    console.log('Iframe loaded for AppCache management');\n"
                + "  }\n"
                + "$(\".toggle-password\").click(function() {\n"
                + "\n"
                + "  $(this).toggleClass(\"glyphicon-eye-open glyphicon-eye-close\");\n"
                + "  var input = $($(this).attr(\"toggle\"));\n"
                + "  if (input.attr(\"type\") == \"password\") {\n"
                + "    input.attr(\"type\", \"text\");\n"
                + "  } else {\n"
                + "    input.attr(\"type\", \"password\");\n"
                + "  }\n"
                + "});"
                + "</script>"
        );
        // The page tail and closing tags are appended last, after all inline scripts.
        AppHelper.appendPageTail(out, sessionSettings);
        AppHelper.appendClosingTags(out, sessionSettings);

        // The content type is set before getWriter is called, since a charset set after the writer
        // is obtained has no effect.
        AppHelper.setHtmlContentType(response);
        // Cache headers are added only when the request has a non-empty query string; plain visits
        // get none from here.
        if (AppHelper.hasValue(request.getQueryString())) {
            AppHelper.setCacheHeaders(response, 5, 24, 60);
        }
        // The whole buffered page is written to the response in one call.
        AppHelper.flushToWriter(response.getWriter(), out);
        out = null;
    }

    @Override
    public String getServletInfo() {
        return "login form";
    }
}//end class
