package app.web;

import app.PageHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HomeAndToolsTest extends PageHarness {

    @Test
    void homePageListsOnlyTheModulesTheUserMayOpen() {
        db.executeUpdate("delete from `modules_sub` where `MID` in (9901,9902)");
        db.executeUpdate("delete from `modules` where `ID` in (9901,9902)");
        db.executeUpdate("replace into `modulemenu` set `ID`=99,`Label`='Test Menu',`MenuIcon`='fa fa-star'");
        db.executeUpdate("replace into `modulegroup` set `ID`=99,`Description`='Tests',`MenuID`=99,`GroupLabel`='Test Group',`GroupIcon`='fa fa-cube',`GroupDisplayOrder`=1");
        for (int id : new int[]{9901, 9902}) {
            db.executeUpdate("insert into `modules` set `ID`=" + id + ",`GID`=99,`Name`='M" + id + "',`Position`=1");
            db.executeUpdate("insert into `modules_sub` set `MID`=" + id + ",`Label`='Page " + id + "',`URL`='Page" + id
                    + ".jsp',`Target`='',`Title`='',`Icon`='fa fa-file',`AllowMultiple`=0,`DisplayOrder`=1");
        }
        login("9901");
        String page = render(new HomeServlet(), "GET");
        assertTrue(page.contains("href=\"Page9901.jsp\""), page);
        assertTrue(page.contains("Test Menu"));
        assertFalse(page.contains("Page9902.jsp"));
    }

    @Test
    void walkInCustomerNameWithAnApostropheStaysOneScriptString() {
        String before = value("select `DefaultWalkinCustomerName` from `companypref`");
        db.executeUpdate("update `companypref` set `DefaultWalkinCustomerName`='O''Neil & Sons'");
        try {
            login();
            String page = render(new HomeServlet(), "GET");
            assertTrue(page.contains("UserPreferences['DefaultWalkinCustomerName']='O\\u0027Neil & Sons';"), page);
        } finally {
            db.executeUpdate("update `companypref` set `DefaultWalkinCustomerName`='" + before + "'");
        }
    }

    @Test
    void qrCodeFrameEncodesTheGivenText() {
        login();
        String page = render(new QrCodeServlet(), "GET", "qr", "otpauth://totp/1-1?secret=ABC", "w", "200", "h", "150");
        assertTrue(page.contains("width:200px;height:150px"), page);
        assertTrue(page.contains("qrcoder.makeCode('otpauth\\u003a\\u002f\\u002ftotp\\u002f1-1\\u003fsecret\\u003dABC')"), page);
    }

    @Test
    void scriptTranslationsAreServedAsJson() {
        db.executeUpdate("delete from `lang` where `hashcode`=424242");
        db.executeUpdate("insert into `lang` set `hashcode`=424242,`en`='Press \\\"Save\\\" first',`for_js`=1");
        login();
        String json = render(new LangJsServlet(), "GET");
        assertEquals("Press \"Save\" first", new org.json.JSONObject(json).getString("424242"), json);
    }
}
