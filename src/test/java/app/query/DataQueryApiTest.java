package app.query;

import app.PageHarness;
import app.db.DbConnector;
import app.session.SessionSettings;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockRequestDispatcher;

import static org.junit.jupiter.api.Assertions.*;

/** Saved queries run over a data source: a query page as the other parts write them (core SQL over the base fields Title, Sex). */
class DataQueryApiTest extends PageHarness {
    /** UPPER(Title), Sex */
    private static final String QUERY = "{\"f\":[{\"n\":\"0\",\"f\":\"3\"},{\"n\":\"1\",\"f\":\"0\"}],\"fc\":[],\"j\":[],\"c\":[],\"o\":[],\"g\":[]}";

    static class StaffSource extends DataQueryServlet {
        @Override
        public String getCoreSql(HttpServletRequest rq, StringBuilder out, DbConnector db, SessionSettings s, String core) {
            return "select `Title`,`Sex` from `staff` where `ID`=1";
        }
    }

    /** The container's include of "/StaffSource?action=5", run through the page as the harness runs pages. */
    @Override
    protected MockHttpServletRequest newRequest(String method) {
        return new MockHttpServletRequest(context, method, "/DataQueryBaseM") {
            @Override
            public RequestDispatcher getRequestDispatcher(String path) {
                return new MockRequestDispatcher(path) {
                    @Override
                    public void include(ServletRequest rq, ServletResponse rs) {
                        assertEquals("/StaffSource?action=5", path);
                        new StaffSource().renderPage(new HttpServletRequestWrapper((HttpServletRequest) rq) {
                            @Override
                            public String getParameter(String name) {
                                return name.equals("action") ? "5" : super.getParameter(name);
                            }
                        }, (HttpServletResponse) rs, db, ac);
                    }
                };
            }
        };
    }

    @BeforeEach
    void clean() {
        db.executeUpdate("delete from `customquery` where `UID`=" + UID);
        db.executeUpdate("delete from `customquery_m` where `UID`=" + UID);
        // the Staff source as the builder's data source
        db.executeUpdate("replace into `cquery_datasource` set `ID`=9901,`MID`='507',`Description`='Staff',`ModulePath`='StaffSource'");
        login("507");
    }

    /** A query saved over the Staff source; returns its id. */
    private String savedStaffQuery(String query) {
        db.executeUpdate("insert into `customquery_m` set `UID`=" + UID + ",`DSIDS`='9901',`Description`='Staff M',`Query`='" + query.replace("'", "''") + "'");
        return value("select `ID` from `customquery_m` where `UID`=" + UID);
    }

    @Test
    void savedQueryReturnsItsRows() {
        db.executeUpdate("insert into `customquery` set `UID`=" + UID + ",`Description`='Staff',`Query`='" + QUERY + "'");
        String page = render(new StaffSource(), "POST", "rpMode", "1", "action", "4",
                "qid0", value("select `ID` from `customquery` where `UID`=" + UID));
        assertTrue(page.contains("<tr><td>1</td><td>MR</td><td>M</td></tr>"), page);
        assertTrue(page.contains("Total Records: 1"), page);
        db.executeUpdate("update `customquery` set `Query`='" + QUERY.replace("\"c\":[]", "\"c\":[{\"j\":\"1\",\"f\":\"1\",\"o\":\"14\",\"v\":\"M,F\",\"vf\":\"0\"}]") + "' where `UID`=" + UID);
        page = render(new StaffSource(), "POST", "rpMode", "1", "action", "4",
                "qid0", value("select `ID` from `customquery` where `UID`=" + UID));
        assertTrue(page.contains("<tr><td>1</td><td>MR</td><td>M</td></tr>"), page);
    }

    @Test
    void multiSourceQueryRunsOverTheIncludedSource() {
        String page = render(new DataQueryServlet2(), "POST", "rpMode", "1", "action", "4",
                "qid1", savedStaffQuery(QUERY));
        assertTrue(page.contains("<td>MR</td><td>M</td>"), page);
    }

    @Test
    void aCustomFieldNameWithABacktickNamesItsColumn() {
        String page = render(new DataQueryServlet2(), "POST", "rpMode", "1", "action", "4",
                "qid1", savedStaffQuery(QUERY),
                "xmldata", QUERY.replace("\"fc\":[]", "\"fc\":[{\"n\":\"Tom`s\",\"f1\":\"0\",\"f2\":\"1\",\"f3\":\"\",\"o1\":\"4\",\"o2\":\"\"}]"));
        assertTrue(page.contains("<th class=\"\"  st=\"0\">Tom`s</th>") && page.contains("<td>MrM</td>"), page);
    }

    @Test
    void aConditionAndASortLeftOnSelectAreLoadedBackIntoTheBuilder() {
        String saved = QUERY.replace("\"c\":[]", "\"c\":[{\"j\":\"1\",\"f\":\"\",\"o\":\"1\",\"v\":\"O'Neil & Sons\",\"vf\":\"0\",\"fv\":\"\"}]")
                .replace("\"o\":[]", "\"o\":[{\"f\":\"\",\"s\":\"1\"}]");
        String page = render(new DataQueryServlet2(), "GET", "qid1", savedStaffQuery(saved));
        assertTrue(page.contains("addcondition2('1','','1','O\\u0027Neil & Sons','0','')"), page);
        assertTrue(page.contains("addsortby2('','1')"), page);
    }

    @Test
    void aSummedCustomFieldNameWithAnAmpersandIsShownInItsTotal() {
        String page = render(new DataQueryServlet2(), "POST", "rpMode", "1", "action", "4",
                "qid1", savedStaffQuery(QUERY),
                "xmldata", QUERY.replace("\"fc\":[]", "\"fc\":[{\"n\":\"Margin & Tax\",\"f1\":\"0\",\"f2\":\"1\",\"f3\":\"\",\"o1\":\"0\",\"o2\":\"\"}]"));
        assertTrue(page.contains(">Margin &amp; Tax</th>") && page.contains("Sum (Margin &amp; Tax): 0.00"), page);
    }

    @Test
    void aSecondSaveOfANewJoinedQueryUpdatesTheRowTheFirstSaveMade() {
        // the builder as Query_AddM hands it on: DataQueryBaseM?DSIDS=9901
        MockHttpServletRequest get = request("GET", "DSIDS", "9901");
        get.setQueryString("DSIDS=9901");
        String builder = render(new DataQueryServlet2(), get);
        java.util.regex.Matcher field = java.util.regex.Pattern.compile("<input type=\"hidden\" name=\"qid1\" id=\"(\\w+)\" value=\"0\" />").matcher(builder);
        assertTrue(field.find(), builder);
        String scriptName = builder.split("name=\"scriptname\"  value=\"")[1].split("\"")[0];
        // Save posts the form to its action DataQueryBaseM; the page's script then fills the field it names
        String qid1 = "0";
        for (int save = 0; save < 2; save++) {
            String saved = render(new DataQueryServlet2(), "POST", "rpMode", "4", "action", "2", "qid1", qid1, "DSIDS", "9901",
                    "scriptname", scriptName, "Type", "0", "Description", "O'Neil & Sons staff", "F[]", "0", "FF[]", "0");
            assertTrue(saved.contains("Query Saved"), saved);
            java.util.regex.Matcher set = java.util.regex.Pattern.compile("\\$\\('#" + field.group(1) + "'\\)\\.val\\((\\d+)\\)").matcher(saved);
            if (set.find()) qid1 = set.group(1);
        }
        assertEquals("1", value("select count(*) from `customquery_m` where `UID`=" + UID));
        assertEquals("O'Neil & Sons staff", value("select `Description` from `customquery_m` where `UID`=" + UID));
    }
}
