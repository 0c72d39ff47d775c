/*
 * Answers an existence check for an item name or barcode. The integer parameter e picks one of six
 * lookups: 1 to 3 match the Name column of products, services or rawmaterials, and 4 to 6 match
 * the Barcode column of the same three tables. The trimmed parameter n is escaped and placed in
 * the quoted literal of the query. When a row matches, the reply is an HTML warning span with the
 * session's label for that kind of item and the first matching ID; otherwise the body is empty.
 */
package app.web;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

/**
 * Reports whether a product, service or raw material with the given name or barcode already exists.
 */
@WebServlet(name = "checkentitynameexists", urlPatterns = {"/checkentitynameexists","/checkentitynameexists.jsp"})
public class CheckEntityNameExistsServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sess) {
        // The session check runs first, before the content type and headers are set or any query
        // is made.
        AppHelper.checkSession(request, response, sess, db, 3, false);
        // Stays empty unless a lookup finds a row, so an unmatched name or an e outside 1 to 6
        // gives an empty body.
        String itemdesc = "";

        int entity = AppHelper.getIntValue(request, "e");

        // Escaped once and reused by whichever query runs; if the parameter comes back null,
        // escapeSql passes the null on and string concatenation writes the text null into the
        // literal.
        String itemname = escapeSql(AppHelper.getTrimmedParam(request, "n"));

        ResultSetWrapper rs;

        AppHelper.setHtmlContentType(response);
        AppHelper.setNoCacheHeaders(response);


        switch (entity) {
                case 1:

                        // With limit 1 only the first matching row is read, so duplicate names
                        // still produce a single message, e.g. "ID: 17" for the first product
                        // named Widget.
                        rs = db.query("select `ID` from `products` where `Name`='" + itemname + "' limit 1");

                        if(rs.next())
                        {
                            itemdesc = "<span><i class=\"taskicon pending fa fa-exclamation-triangle\" /> A " +sess.getProductLabel()+" already exist with the specified name above. ID: " + rs.getString("ID") + "</span>";
                        }

                        // Each branch calls refreshRows on its result after the read, whether or
                        // not a row matched.
                        rs.refreshRows();

                    break;
                case 2:

                        rs = db.query("select `ID` from `services` where `Name`='" + itemname + "' limit 1");

                        if (rs.next()) {
                            itemdesc = "<span><i class=\"taskicon pending fa fa-exclamation-triangle\" /> A " +sess.getServiceLabel()+" already exist with the specified name above. ID: " + rs.getString("ID") + "</span>";
                        }

                        rs.refreshRows();

                    break;
                case 3:
                        rs = db.query("select `ID` from `rawmaterials` where `Name`='" + itemname + "' limit 1");

                        if (rs.next()) {
                            itemdesc = "<span><i class=\"taskicon pending fa fa-exclamation-triangle\" /> A " +sess.getMaterialLabel()+" already exist with the specified name above. ID: " + rs.getString("ID") + "</span>";
                        }

                        rs.refreshRows();

                    break;
                case 4:

                        // Cases 4 to 6 repeat the name lookups but compare the same n value
                        // against the Barcode column and say "barcode" in the message.
                        rs = db.query("select `ID` from `products` where `Barcode`='" + itemname + "' limit 1");

                        if(rs.next())
                        {
                            itemdesc = "<span><i class=\"taskicon pending fa fa-exclamation-triangle\" /> A " +sess.getProductLabel()+" already exist with the specified barcode above. ID: " + rs.getString("ID") + "</span>";
                        }

                        rs.refreshRows();

                    break;
                case 5:

                        rs = db.query("select `ID` from `services` where `Barcode`='" + itemname + "' limit 1");

                        if (rs.next()) {
                            itemdesc = "<span><i class=\"taskicon pending fa fa-exclamation-triangle\" /> A " +sess.getServiceLabel()+" already exist with the specified barcode above. ID: " + rs.getString("ID") + "</span>";
                        }

                        rs.refreshRows();

                    break;
                case 6:
                        rs = db.query("select `ID` from `rawmaterials` where `Barcode`='" + itemname + "' limit 1");

                        if (rs.next()) {
                            itemdesc = "<span><i class=\"taskicon pending fa fa-exclamation-triangle\" /> A " +sess.getMaterialLabel()+" already exist with the specified barcode above. ID: " + rs.getString("ID") + "</span>";
                        }

                        rs.refreshRows();

                    break;

            }

            // An empty string here means either that there was no match or that no lookup ran.
            AppHelper.writeString(response.getWriter(), itemdesc);

    }

    // Escapes backslashes and single quotes for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        // For example, the input O'Neil\x becomes O''Neil\\x; a null input is returned as null
        // instead of throwing.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "checkentitynameexists";
    }
}
