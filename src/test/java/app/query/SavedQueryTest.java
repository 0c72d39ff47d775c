/*
 * Runs the saved-query pages against the database. A query saved through DataQueryServlet is found
 * in `customquery`, then listed and deleted through QueryViewServlet. QueryAddServlet offers and
 * forwards only to the ModulePath values in `cquery_datasource`. Descriptions are checked for how
 * they are escaped on the list and on the add form.
 */
package app.query;

import app.PageHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SavedQueryTest extends PageHarness {

    @Test
    void saveListAndDeleteAQuery() {
        login("507");
        // Emptied so the lookup by description below finds a single row.
        db.executeUpdate("delete from `customquery` where `UID`=" + UID);
        // action 2 saves; F[] names one field, Name, which shows up in the stored JSON as an "n"
        // entry.
        String saved = render(new DataQueryServlet(), "POST", "rpMode", "4", "action", "2",
                "F[]", "Name", "FF[]", "0", "Description", "Names of staff", "Type", "0");
        assertTrue(saved.contains("Query Saved"), saved);
        String id = value("select `ID` from `customquery` where `UID`=" + UID + " and `Description`='Names of staff'");
        assertNotNull(id);
        assertTrue(value("select `Query` from `customquery` where `ID`=" + id).contains("\"n\":\"Name\""));

        String list = render(new QueryViewServlet(), "GET");
        assertTrue(list.contains("Names of staff"), list);
        db.executeUpdate("insert into `customquery` set `UID`=" + UID + ",`Description`='Smith & Sons <staff>',`Query`='{}'");
        list = render(new QueryViewServlet(), "GET");
        // The list escapes the description, so & and the angle brackets appear encoded once.
        assertTrue(list.contains("<td>Smith &amp; Sons &lt;staff&gt;</td>"), list);

        // A GET with del 1 deletes the query whose ID is given.
        render(new QueryViewServlet(), "GET", "del", "1", "Mode", "0", "ID", id);
        assertNull(value("select `ID` from `customquery` where `ID`=" + id));

        // a new query starts from one of the offered datasources, and only those are forwarded to
        db.executeUpdate("replace into `cquery_datasource` set `ID`=9901,`MID`='507',`Description`='Staff',`ModulePath`='StaffSource'");
        String form = render(new QueryAddServlet(), "GET");
        assertTrue(form.contains("<option value=\"StaffSource\" >"), form);
        render(new QueryAddServlet(), "POST", "ModulePath", "StaffSource");
        assertEquals("/StaffSource", response.getForwardedUrl());
        // A path that is not a ModulePath in `cquery_datasource` is not forwarded to, and the form
        // is shown again.
        String refused = render(new QueryAddServlet(), "POST", "ModulePath", "WEB-INF/web.xml");
        assertNull(response.getForwardedUrl());
        assertTrue(refused.contains("Select datasource"), refused);
    }

    @Test
    void aDatasourceNamedInAStyledSpanIsOffered() {
        login("507");
        db.executeUpdate("replace into `cquery_datasource` set `ID`=9901,`MID`='507',`Description`='<span style=\"color:green\">Staff</span>',`ModulePath`='StaffSource'");
        String form = render(new QueryAddServlet(), "GET");
        // The description is written into the option as the stored HTML, not escaped.
        assertTrue(form.contains("<option value=\"StaffSource\" ><span style=\"color:green\">Staff</span></option>"), form);
    }
}
