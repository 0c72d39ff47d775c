/*
 * Returns an HTML fragment that draws a QR code in the browser. It holds a white div sized by the
 * w and h parameters and a script that loads qrcode.min.js and encodes the qr parameter into that
 * div.
 */
package app.web;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import static app.web2.AppHelper.*;
import lombok.SneakyThrows;

@WebServlet(name = "qrcode", urlPatterns = "/qrcodeframe.jsp")
public class QrCodeServlet extends BaseServlet {
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
    AppHelper.setHtmlContentType(response);
    StringBuilder sb = new StringBuilder();

    // The qr value is escaped before it is placed inside a single-quoted JavaScript string
    // literal.
    String QR = jsStringContent(getParam(request, "qr"));
    // w and h set both the div's CSS size in pixels and the QRCode width and height options.
    int W = getIntParam(request, "w");
    int H = getIntParam(request, "h");

    appendText(sb,
        new StringBuilder()
            .append("<div id=\"QRCODE_DIV\" style=\"background-color:#fff;width:").append(W).append("px;height:").append(H).append("px; overflow:hidden;\">")
            .append("</div>")
            .append("<script src='res/js/qrcode.min.js'></script>")
            .append("<script type=\"text/javascript\">\n")
            .append("var qrcoder = new QRCode(document.getElementById(\"QRCODE_DIV\"), {\n")
            .append("width: ").append(W).append(",\n")
            .append("height: ").append(H).append("\n")
            .append("});\n")
            .append("\tqrcoder.makeCode('").append(QR).append("');\n")
            .append("</script>").toString());

    AppHelper.writeBuilder(response.getWriter(), sb);
}

    /**
     * Keeps letters, digits, space, period, comma, hyphen and underscore as they are. Every other
     * UTF-16 unit becomes a backslash-u escape with four hex digits, so the result holds no quote,
     * backslash or angle bracket. For example, the apostrophe in a'b is written as backslash u
     * 0027. Null gives an empty string.
     */
    private static String jsStringContent(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '.' || c == ',' || c == '-' || c == '_') {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }


    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
