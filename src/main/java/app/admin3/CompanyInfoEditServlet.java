/*
 * Shows and saves the company profile held in `companyinfo`, which the code treats as a single
 * row. For any rpMode other than 1 to 5 it reads the first row and renders an edit form whose
 * submit carries rpMode 5. Modes 4 and 5 read the posted fields, build one UPDATE statement, and
 * reload the row into the session profile. When the session reports no multiple office locations,
 * the same contact details are also copied onto office location 1. Modes 1 to 3 add nothing, and
 * every mode ends in writeOutput with whatever the page holds.
 */
package app.admin3;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.sql.SQLException;

@WebServlet(name = "Admin_Sett_CinfoEdit", urlPatterns = {"/Admin_Sett_CinfoEdit", "/Admin_Sett_CinfoEdit.jsp"})
public class CompanyInfoEditServlet extends BaseServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // The session check and the module access check both run before any parameter is read; the
        // logo page uses the same module code.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "31", true);
        String frmName = AppHelper.getScriptName(request);
        StringBuilder page = new StringBuilder();
        // The mode picks the switch branch below; the rendered form posts rpMode 5, so submitting
        // it lands in the save branch.
        int opt = AppHelper.getIntParam(request, "rpMode");

        String companyname = "";
        String companyslogan = "";
        String legalrno = "";
        String services = "";
        String contactname = "";
        String address = "";
        String state_region = "";
        String working = "";
        String country = "";
        String officephone = "";
        String mobilephone = "";
        String fax = "";
        String email = "";
        String website = "";
        String disabledMode = "";

        String dbQuery = "";

        // Although default is written first, Java matches by label, so default runs only for
        // values outside 1 to 5.
        switch (opt) {
            default:
                dbQuery = "SELECT * FROM `companyinfo`  limit 1";
                if (!session.isCompanyNameLocked()) {
                    disabledMode = "";
                } else {
                    disabledMode = "disabled=\"disabled\"";
                }

                // Precondition: `companyinfo` already holds a row, because the result of next() is
                // not checked before the fields are read.
                ResultSetWrapper rs = db.query(dbQuery);
                rs.next();
                AppHelper.writeFormOpen(page, session, frmName, new String[]{"rpMode", "5"});
                // A locked name is rendered by a different helper with the id frmName +
                // "_CompanyName", and the save branch then ignores any posted CompanyName.
                if (!session.isCompanyNameLocked()) {
                    AppHelper.appendTextField(page, session, "CompanyName", rs.getString("CompanyName"),
                            AppHelper.translateText(session, session.getCompanyLabel()) + " " + AppHelper.translateText(session, "Name"), 150);
                } else {
                    AppHelper.appendTextInputWithId(page, session, "CompanyName", rs.getString("CompanyName"),
                            AppHelper.translateText(session, session.getCompanyLabel()) + " " + AppHelper.translateText(session, "Name"), frmName + "_CompanyName");
                }
                AppHelper.appendInputField(page, session, "CompanySlogan", rs.getString("CompanySlogan"),
                        AppHelper.translateText(session, session.getCompanyLabel()) + " " + AppHelper.translateText(session, "Slogan"), 150);

                AppHelper.appendInputField(page, session, "LegalRNo", rs.getString("LegalRNo"), AppHelper.translateText(session, "Legal Reg. No"), 20);
                // Services is limited in the browser to 100 characters in a two-row text area.
                AppHelper.appendTextArea(page, session, "Services", rs.getString("Services"), AppHelper.translateText(session, "Activities/Services"), null, false, new String[]{"maxlength", "100", "rows", "2"});

                AppHelper.appendInputField(page, session, "ContactName", rs.getString("ContactName"), AppHelper.translateText(session, "Contact Name"), 50);
                // Address uses the htmleditable_light text area, and on save it is read with
                // getParamText rather than readParamText like the other fields.
                AppHelper.appendTextArea(page, session, "Address", rs.getString("Address"), AppHelper.translateText(session, "Address"), "htmleditable_light", false, new String[]{"rows", "3"});
                AppHelper.appendInputField(page, session, "State_Region", rs.getString("State_Region"), AppHelper.translateText(session, "State/Region"), 20);
                // The country select is pre-selected with the stored Country value.
                AppHelper.addCountrySelectValue(page, session, rs.getString("Country"));
                AppHelper.appendInputField(page, session, "OfficePhone", rs.getString("OfficePhone"), AppHelper.translateText(session, "Office Phone"), 20);
                AppHelper.appendInputField(page, session, "MobilePhone", rs.getString("MobilePhone"), AppHelper.translateText(session, "Mobile Phone"), 20
                );
                AppHelper.appendInputField(page, session, "Email", rs.getString("Email"), AppHelper.translateText(session, "Email"), 50);
                AppHelper.appendInputField(page, session, "Website", rs.getString("Website"), AppHelper.translateText(session, "Website"), 50);

                // The footer closes the form that writeFormOpen opened with the hidden rpMode of
                // 5.
                AppHelper.appendPageFooter(page, session, frmName);
                // The result set is released only after every field has been copied into the page.
                rs.refreshRows();
                break;
            case 1:
            case 2:
            case 3:
                // Modes 1 to 3 leave the page empty, so writeOutput receives no body.
                break;
            case 5:
            case 4:
                try {
                    if (false) throw new SQLException();

                    // prepareRequest runs before any field is read.
                    AppHelper.prepareRequest(request, db, session);
                    // While the name is locked, companyname stays the empty string, and both the
                    // UPDATE and the watermark step skip it.
                    if (!session.isCompanyNameLocked()) {
                        companyname = AppHelper.readParam(request, "CompanyName");
                    }
                    companyslogan = AppHelper.readParamText(request, "CompanySlogan");

                    legalrno = AppHelper.readParamText(request, "LegalRNo");
                    services = AppHelper.readParamText(request, "Services");
                    contactname = AppHelper.readParamText(request, "ContactName");
                    address = AppHelper.getParamText(request, "Address");
                    state_region = AppHelper.readParamText(request, "State_Region");
                    country = AppHelper.readParamText(request, "Country");
                    officephone = AppHelper.readParamText(request, "OfficePhone");
                    mobilephone = AppHelper.readParamText(request, "MobilePhone");
                    fax = AppHelper.readParamText(request, "Fax");
                    email = AppHelper.readParamText(request, "Email");
                    website = AppHelper.readParamText(request, "Website");

                    // The name, Address, State_Region and Country are set only when the posted
                    // value has text, so a blank entry keeps the stored value; for example, an
                    // empty Address leaves that column untouched.
                    dbQuery = "update `companyinfo`  set";
                    working = "";
                    if (!session.isCompanyNameLocked() && AppHelper.hasText(companyname)) {
                        working += " `CompanyName`='" + companyname + "',";

                    }
                    if (AppHelper.hasText(address)) {
                        working += " `Address`='" + address + "',";
                    }
                    if (AppHelper.hasText(state_region)) {
                        working += " `State_Region`='" + state_region + "',";
                    }
                    if (AppHelper.hasText(country)) {
                        // The missing leading space is harmless because the comma before it
                        // already separates the assignments.
                        working += "`Country`= '" + country + "',";
                    }
                    // regenerate the watermark image when the company name changes
                    if (!session.isCompanyNameLocked() && !companyname.equalsIgnoreCase(session.getCompanyName())) {
                        // The watermark is written to ClientResPath + "/ClientRes/watermark.png".
                        // The comparison ignores case, so changing "abc" to "ABC" does not redraw
                        // it.
                        session.writeWatermarkImage(companyname, new File(session.appProperties.getProperty("ClientResPath") + "/ClientRes/" + "watermark.png"));
                    }
                    // These columns are always assigned, so a blank posted value clears them;
                    // Website comes last and has no trailing comma.
                    working += " `CompanySlogan`='" + companyslogan + "',";
                    working += " `LegalRNo`= '" + legalrno + "',";
                    working += " `Services`= '" + services + "',";
                    working += "`ContactName`= '" + contactname + "',";

                    working += "`OfficePhone`='" + officephone + "',";
                    working += "`MobilePhone`='" + mobilephone + "',";
                    working += "`Fax`='" + fax + "',";
                    working += "`Email`='" + email + "',";
                    working += "`Website`='" + website + "'";
                    if (AppHelper.hasText(working)) {
                        // Any trailing comma is trimmed from the assignment list so the SET clause
                        // stays valid.
                        working = AppHelper.trimTrailingChar(working, ',');
                    }
                    if (AppHelper.hasText(working)) {
                        db.executeUpdate(dbQuery + " " + working);
                    }

                    // The row is read back after the update so that the session profile reflects
                    // what was actually stored.
                    rs = db.query(" select * from  `companyinfo` limit 1");
                    rs.first();
                    session.loadClientProfile(rs);
                    // without multiple offices the main location mirrors the company contact details
                    if (session.getMultiOfficeLocation() == 0) {
                        // Built from the posted values even when they are blank. For example,
                        // address "12 Main St", state "Lagos" and country "Nigeria" become "12
                        // Main St Lagos Nigeria", and the phones are joined as "office,mobile".
                        db.executeUpdate("UPDATE `off_locations` SET `Address` = '" + address + " " + state_region + " " + country + "'"
                                + ",`PhoneNumber`='" + officephone + "," + mobilephone + "'"
                                + ",`OfficeEmail`='" + email + "'"
                                + ",`OfficeWebsite`='" + website + "'"
                                + " where `ID` =1  ");

                    }

                    // Once every update has run, the submission is recorded and the edit is logged
                    // with translated words.
                    AppHelper.recordSubmission(request, db, session);
                    AppHelper.logActivity(request, session, db, AppHelper.translateWord(session, "Edited") + " " + AppHelper.translateWord(session, session.getCompanyLabel()) + " " + AppHelper.translateWord(session, "Information"));

                    // The success text goes to the header buffer, and appendMessages below renders
                    // it.
                    session.setHeaderBuffer("" + session.getCompanyLabel() + " Info Saved");

                } catch (SQLException sqlx) {
                    // SQL failures are logged together with the last query run and this servlet's
                    // name.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), sqlx, session, getServletInfo());
                } catch (Exception ex) {
                    // Any other failure only places its message in the footer buffer, and the
                    // steps after the failing call are skipped.
                    session.setFooterBuffer(ex.getMessage());

                }
                // Runs on both success and failure, so whichever buffer was set appears on the
                // page.
                AppHelper.appendMessages(page, session, null);

                break;
        }

        // The title is built from translated words around the company label, and opt is passed
        // through with the page.
        AppHelper.writeOutput(request, response, db, session, AppHelper.translateText(session, "Edit") + " " + AppHelper.translateText(session, session.getCompanyLabel()) + " " + AppHelper.translateText(session, "Information"), page, opt, false);
    }

    @Override
    public String getServletInfo() {
        // The servlet name, also used as the label when SQL errors are logged.
        return "Admin_Sett_CinfoEdit";
    }
}
