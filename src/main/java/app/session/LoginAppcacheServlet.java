/*
 * Builds the HTML5 application cache manifest for the login page. It writes a header, comment
 * lines and the list of URLs the browser stores for offline use. In each conditional block the
 * same test, isWeb together with the usecdn4static property, chooses between public CDN URLs and
 * copies served locally under /res. Version query strings from the session settings (queryVersion,
 * versionString) are added to some entries. Because of that, the manifest text changes whenever
 * those values change, and that change is what makes browsers download the listed files again.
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
 * Appcache html manifest
 */
@WebServlet(name = "Login_appcache", urlPatterns = {"/login.appcache"})
public class LoginAppcacheServlet extends BaseServlet {

    // Writes the whole manifest in one printLine call. Each entry must end in \n because the
    // format is one URL per line, and a missing \n would merge two entries into a single bad URL.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest rq, HttpServletResponse rs, DbConnector db, SessionSettings cT) {
        // Browsers accept a file as an application cache manifest only when it is served as
        // text/cache-manifest. Served as any other type, it is ignored.
        rs.setContentType("text/cache-manifest; charset=UTF-8");
        // This must run before getWriter below, because the servlet API fixes the writer's
        // encoding when the writer is first obtained.
        rs.setCharacterEncoding("UTF-8");
        // The manifest itself must not come from an HTTP cache. Browsers refresh the stored files
        // only when the manifest text they fetch differs from the last one, so a cached manifest
        // would keep old files in use.
        setNoCacheHeaders(rs);
        // The first line must be exactly CACHE MANIFEST, and lines starting with # are comments,
        // so editing the # v4 line alone makes clients treat the manifest as changed. Entries
        // starting with // are protocol-relative and load over the page's own scheme. With the CDN
        // flag on, fonts come from the hosted font stylesheet plus four icon font files. With it
        // off, the local branch names the icon fonts and every Source Sans Pro woff and woff2 file
        // explicitly, because only URLs named here are stored.
        printLine(rs.getWriter(), "CACHE MANIFEST\n"
                + "# v4 - 2019-12-30\n"
                + "# This is a comment.\n"
                + "/\n"
                + "/blankpage.html\n"
                + ((isWeb && cT.appProperties.getBoolean("usecdn4static")) ? "//cdnjs.cloudflare.com/ajax/libs/twitter-bootstrap/3.4.1/css/bootstrap.min.css\n" : "/res/css/bootstrap3.3.7.min.css\n")
                + "/res/css/style_3.0.css" + cT.queryVersion + "\n"
                + ((isWeb && cT.appProperties.getBoolean("usecdn4static")) ? "//cdnjs.cloudflare.com/ajax/libs/jquery/3.4.1/jquery.min.js\n" : "/res/js/jquery-3.2.1.min.js\n")
                + "/res/js/fprint_3_3_3.js\n"
                + "/res/js/login.js" + cT.queryVersion + "\n"
                + ((isWeb && cT.appProperties.getBoolean("usecdn4static")) ? "//cdnjs.cloudflare.com/ajax/libs/crypto-js/3.1.9-1/crypto-js.min.js\n" : "/res/js/crypto-js.3.1.9-1.min.js\n")
                + "/res/css/skins_3.0.css\n"
                + "/res/css/invoicevisual.css?v=" + cT.versionString + "\n"
                + "/res/xslt/InvoiceSalesItemsPopVisual.xsl\n"
                + "/res/css/invoice_new.css\n"
                + "/res/css/print_line_pos.css\n"
                + "/res/css/printinvoice.css\n"
                + "/res/js/invoice.js?sn=1\n"
                + "/res/js/invoice_mobile.js?sn=3\n"
                + "/res/js/JsBarcode.code128.min.js\n"
                + "/res/js/BarcodeReader_Decoder.js\n"
                + "/res/js/jsQR.js\n"
                + "res/js/qrcode.min.js\n"
                + "/res/js/fastclick.min.js\n"
                + "/res/js/utils_c.js" + cT.queryVersion + "\n"
                + "/res/js/tablefilter.js?id=2\n"
                + ((isWeb && cT.appProperties.getBoolean("usecdn4static")) ? "//cdnjs.cloudflare.com/ajax/libs/babel-polyfill/7.4.4/polyfill.min.js\n"
                        + "//cdnjs.cloudflare.com/ajax/libs/IndexedDBShim/4.1.0/indexeddbshim.min.js\n"
                        : "/res/js/babelpolyfill7.0.0.min.js\n/res/js/indexeddbshim3.10.0.min.js\n")
                + "/res/js/fetch_caches_dex_polyfill.js\n"
                + ((isWeb && cT.appProperties.getBoolean("usecdn4static")) ? "//cdnjs.cloudflare.com/ajax/libs/dexie/2.0.4/dexie.min.js\n" : "/res/js/dexie2.0.4.min.js\n")
                + ((isWeb && cT.appProperties.getBoolean("usecdn4static")) ? "//cdnjs.cloudflare.com/ajax/libs/twitter-bootstrap/3.4.1/js/bootstrap.min.js\n" : "/res/js/bootstrap3.3.7.min.js\n")
                + ((isWeb && cT.appProperties.getBoolean("usecdn4static")) ? "//cdnjs.cloudflare.com/ajax/libs/font-awesome/4.7.0/css/font-awesome.min.css\n" : "/res/css/font-awesome4.7.0.min.css\n")
                + ((isWeb && cT.appProperties.getBoolean("usecdn4static")) ? "//cdnjs.cloudflare.com/ajax/libs/select2/4.0.7/css/select2.min.css\n"
                        + "//cdnjs.cloudflare.com/ajax/libs/bootstrap-datetimepicker/4.17.47/css/bootstrap-datetimepicker.min.css\n"
                        : "/res/css/select2.min.css\n/res/css/bootstrap-datetimepicker.min.css\n")
                + ((isWeb && cT.appProperties.getBoolean("usecdn4static")) ? "//fonts.googleapis.com/css?family=Source+Sans+Pro:300,400,600,700,300italic,400italic,600italic\n"
                        + "//cdnjs.cloudflare.com/ajax/libs/summernote/0.8.12/summernote.css\n" : "/res/css/source-sans-pro-v11.css\n/res/css/summernote.min.css\n")
                + ((isWeb && cT.appProperties.getBoolean("usecdn4static")) ? "//cdnjs.cloudflare.com/ajax/libs/moment.js/2.24.0/moment.min.js\n"
                        + "//cdnjs.cloudflare.com/ajax/libs/select2/4.0.7/js/select2.min.js\n"
                        + "//cdnjs.cloudflare.com/ajax/libs/summernote/0.8.12/summernote.min.js\n"
                        + "//cdnjs.cloudflare.com/ajax/libs/bootstrap-datetimepicker/4.17.47/js/bootstrap-datetimepicker.min.js\n"
                        : "/res/js/moment_2.17.1.min.js\n/res/js/select2.full.min.js\n/res/js/summernote.min.js\n/res/js/bootstrap-datetimepicker.min.js\n")
                + ((isWeb && cT.appProperties.getBoolean("usecdn4static")) ? "//cdnjs.cloudflare.com/ajax/libs/font-awesome/4.7.0/fonts/fontawesome-webfont.woff?v=4.7.0\n"
                        + "//cdnjs.cloudflare.com/ajax/libs/font-awesome/4.7.0/fonts/fontawesome-webfont.woff2?v=4.7.0\n"
                        + "//cdnjs.cloudflare.com/ajax/libs/twitter-bootstrap/3.3.7/fonts/glyphicons-halflings-regular.woff\n"
                        + "//cdnjs.cloudflare.com/ajax/libs/twitter-bootstrap/3.3.7/fonts/glyphicons-halflings-regular.woff2\n"
                        : "/res/fonts/fontawesome-webfont.woff?v=4.7.0\n"
                        + "/res/fonts/fontawesome-webfont.woff2?v=4.7.0\n"
                        + "/res/fonts/glyphicons-halflings-regular.woff\n"
                        + "/res/fonts/glyphicons-halflings-regular.woff2\n"
                        + "/res/fonts/v11/source-sans-pro-v11-latin-300italic.woff\n"
                        + "/res/fonts/v11/source-sans-pro-v11-latin-300italic.woff2\n"
                        + "/res/fonts/v11/source-sans-pro-v11-latin-300.woff\n"
                        + "/res/fonts/v11/source-sans-pro-v11-latin-300.woff2\n"
                        + "/res/fonts/v11/source-sans-pro-v11-latin-600italic.woff\n"
                        + "/res/fonts/v11/source-sans-pro-v11-latin-600italic.woff2\n"
                        + "/res/fonts/v11/source-sans-pro-v11-latin-600.woff\n"
                        + "/res/fonts/v11/source-sans-pro-v11-latin-600.woff2\n"
                        + "/res/fonts/v11/source-sans-pro-v11-latin-700italic.woff\n"
                        + "/res/fonts/v11/source-sans-pro-v11-latin-700italic.woff2\n"
                        + "/res/fonts/v11/source-sans-pro-v11-latin-700.woff\n"
                        + "/res/fonts/v11/source-sans-pro-v11-latin-700.woff2\n"
                        + "/res/fonts/v11/source-sans-pro-v11-latin-italic.woff\n"
                        + "/res/fonts/v11/source-sans-pro-v11-latin-italic.woff2\n"
                        + "/res/fonts/v11/source-sans-pro-v11-latin-regular.woff\n"
                        + "/res/fonts/v11/source-sans-pro-v11-latin-regular.woff2\n"
                )
        );
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // This is descriptive text only and does not affect the manifest output.
        return "login form";
    }

}
