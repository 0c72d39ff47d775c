/*
 * Shows and saves the edit form for one budget: its description, date range, dashboard flag and
 * location, plus item rows of four types (2 sales, 1 receipts, 3 payment vouchers, 0 expenses),
 * each with a category, subcategory and amount. Any rpMode other than 1 to 5 loads the budget by
 * ID and renders the form with a table per type. It also renders a script that keeps the rows and
 * the four readonly target totals in step in the browser. On submit the script packs all rows into
 * ItemsData. Mode 5 (or 4) then checks the input and, in one transaction, rewrites the budget row,
 * deletes the old items and inserts the posted ones. Every mode ends by passing the shared buffer
 * to writeOutput.
 */
package budget;

import app.session.SessionSettings;

import app.error.ConnectionException;

import app.web2.DefaultReport;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

/**
 * Edits an existing budget and its sales, receipt, payment-voucher and expense items.
 */
@WebServlet( name = "Fin_BudgetEdit", urlPatterns = { "/Fin_BudgetEdit", "/Fin_BudgetEdit.jsp" })
public class BudgetEditServlet extends  BaseServlet {

    // Handles every request to the servlet. It checks the session and access to modules 60 and 61,
    // then branches on rpMode to render the form, save the posted form or write nothing. In each
    // case the HTML gathered in buffer is passed to writeOutput with the translated title, so a
    // branch that appends nothing produces a page with an empty body.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // security status
        AppHelper.checkSession(request, response, session, db);

        // has access ?
        AppHelper.checkModuleAccess2(request, session, db, "60,61", true );

        // write page html
        String scriptName = AppHelper.getScriptName(request);
        // Shared output: the default branch writes the form into it and the save branch writes the
        // reply. It is handed to writeOutput after the switch.
        StringBuilder buffer = new StringBuilder();
        // Selects the branch. The rendered form posts 5 through its hidden fields. Values 1 to 3
        // reach an empty case. Any value that is not a listed case, such as 0, falls to default
        // and renders the form.
        int rpMode = AppHelper.getIntParam(request, "rpMode");
        String statusMessage = null;

        // Cases 1, 2 and 3 fall through to one break, as do 4 and 5. Only two paths do work:
        // saving (4, 5) and rendering (default).
        switch (rpMode) {
            // Modes 1 to 3 append nothing, so writeOutput receives an empty buffer for them.
            case 1:

            case 2:

            case 3:

                break;

                // update budget
            case 4:

            // Case 4 falls into 5, so both save the budget in the same way.
            case 5:

                // Each validation failure below throws ConnectionException with a translated
                // message. The generic catch turns it into the footer text. Nothing is written to
                // the database before beginTransaction, so a failed check leaves the stored budget
                // unchanged.
                try
                {
                    // scan for token and forbid re-submission
                    AppHelper.checkCsrfToken(request, db, session);

                    // The location picker value for module 60. It is used only in the privileged
                    // branch of the UPDATE; users without privilege 60 are forced to the session's
                    // location instead.
                    String LocationID = AppHelper.locationFilterValue(request, session, db, "60");

                    // BudgetID comes from the readonly field in the form. As a string it is
                    // spliced into the ownership check, the UPDATE, the DELETE and every INSERT.
                    String BID = AppHelper.getStringParam(request, "BudgetID");
                    // Fixed at 0, so every save writes Currency 0 to the budget row.
                    int Currency = 0;
                    String Description = AppHelper.getStringParam(request, "Description");
                    // The four targets are read as doubles and then turned into strings by
                    // concatenation, so a posted total of 1500 is stored as the text 1500.0. The
                    // script maintains them as sums of the item amounts per type.
                    String TargetSales = AppHelper.getDoubleParam(request, "TargetSales") + "";
                    String TargetIncome = AppHelper.getDoubleParam(request, "TargetIncome") + "";
                    String TargetExpense = AppHelper.getDoubleParam(request, "TargetExpense") + "";
                    String TargetPVoucher = AppHelper.getDoubleParam(request, "TargetPVoucher") + "";
                    String StartDate = AppHelper.getStringParam(request, "startDate");
                    String StopDate = AppHelper.getStringParam(request, "stopDate");
                    // Flag from the toggle checkbox, whose checked and unchecked values are 1 and
                    // 0. It is stored in the ShowDashBaord column.
                    int ShowDashBaord = AppHelper.getFlagParam(request, "ShowDashBaord");
                    // The script sets Items to the row count minus one. Here it is only checked
                    // for blankness; the items themselves are rebuilt from ItemsData.
                    String Items = AppHelper.getStringParam(request, "Items");
                    // Newline-separated list built by the Validate script, four lines per row.
                    // Trimming removes leading and trailing whitespace before it is split.
                    String ItemsData = AppHelper.trimString(AppHelper.getRequestParam(request, "ItemsData"));

                    // make sure we have values
                    if (AppHelper.isBlank(BID)) {
                        // The message is built from three translated words, for example "Budget
                        // Number not provided".
                        throw new ConnectionException(AppHelper.translate(session, "Budget") + " " + AppHelper.translate(session, "Number")
                                + " " + AppHelper.translate(session, "not provided"));
                    }

                    // users without privilege may only edit budgets of the session's location
                    if (!session.hasPrivilege(60)) {
                        // Ownership check: a user without privilege 60 may only save a budget
                        // whose LocationID equals the session location. Otherwise the save stops
                        // with "Record not found", the same rule the form branch applies when it
                        // loads the budget.
                        ResultSetWrapper owned = db.query("SELECT `ID` FROM `company_budget` where `ID`='" + BID
                                + "' and `LocationID`='" + session.getLocationId() + "'");
                        // The row test is taken before refreshRows is called on the wrapper, and
                        // only the boolean is kept afterwards.
                        boolean found = owned.next();
                        owned.refreshRows();
                        if (!found) {
                            throw new ConnectionException(AppHelper.translate(session, "Record") + "  " + AppHelper.translate(session, "not found"));
                        }
                    }

                    // must supply description
                    if (AppHelper.isBlank(Description)) {
                        // A blank description stops the save, matching the Validate script, which
                        // also refuses an empty description.
                        throw new ConnectionException(AppHelper.translate(session, "Description") + " "
                                + AppHelper.translate(session, "not provided"));
                    }

                    // make sure budget item contains atleast one item
                    if (AppHelper.isBlank(Items)) {
                        // A blank Items value stops the save; the script sets Items on every
                        // submit it lets through.
                        throw new ConnectionException(AppHelper.translate(session, "Budget") + " " + AppHelper.translate(session, "contains")
                                + " " + AppHelper.translate(session, "no item"));
                    }

                    // populate data: each item is four lines (type, category, subcategory, amount)
                    String[] comps = AppHelper.splitBy("\n", ItemsData);

                    // setup output arrays here
                    int lenComps = AppHelper.arrayLength(comps);
                    // One slot per group of four lines, using integer division. For example, 8
                    // lines (two rows) give arrays of length 2, filled at s=0 and s=4.
                    String[] Sides = new String[lenComps / 4];
                    int[] CatIDs = new int[lenComps / 4];
                    int[] SubCatIDs = new int[lenComps / 4];
                    double[] Amounts = new double[lenComps / 4];

                    // i starts at -1 and is incremented before use, so the group starting at line
                    // s lands in slot s/4. The lines of a group are type, category id, subcategory
                    // id and amount, in the order the Validate script writes them.
                    for (int s = 0, i = -1; s < lenComps; s += 4) {
                        i++;
                        // Sides keeps the type code as text (0, 1, 2 or 3, from the Type select)
                        // and is stored in the item's Type column.
                        Sides[i] = AppHelper.escapeSqlString(comps[s]);
                        CatIDs[i] = AppHelper.parseIntStripped(AppHelper.escapeSqlString(comps[s + 1]));
                        SubCatIDs[i] = AppHelper.parseIntStripped(AppHelper.escapeSqlString(comps[s + 2]));
                        // The script sends the amount through filter() before posting, so the
                        // value parsed here is the plain number taken from the table cell.
                        Amounts[i] = AppHelper.parseDoubleSafe(AppHelper.escapeSqlString(comps[s + 3]));
                    }

                    // The transaction starts only after all checks and parsing. It covers the
                    // budget UPDATE, the item DELETE and INSERTs, and recordFormSubmission, so
                    // they commit together.
                    db.beginTransaction();

                    // update
                    String query = "update  `company_budget` set" + "`Description`= '" + Description + "', "
                            + "`Currency`= '" + Currency + "', " + "`ShowDashBaord`= '" + ShowDashBaord + "', "
                            + "`StartDate`= '" + StartDate + "'," + "`StopDate`= '" + StopDate + "', "
                            + "`TargetSales`= '" + TargetSales + "'," + "`TargetIncome`= '" + TargetIncome + "',"
                            + "`TargetPVoucher`= '" + TargetPVoucher + "'," + "`TargetExpense`= '" + TargetExpense + "', ";

                    // With privilege 60 the budget is moved to the chosen location and Type is set
                    // to 1, or Type is set to 0 and LocationID to 0 when no location is chosen.
                    // Without the privilege, LocationID is set to the session's location and Type
                    // is left as stored.
                    if (session.hasPrivilege(60)) {
                        if (AppHelper.isNotBlank(LocationID)) {
                            // bound to the chosen location
                            query += "`Type`=1, `LocationID`=" + LocationID + ",";
                        } else {
                            // no location chosen
                            query += " `Type`=0, `LocationID`=0,";
                        }
                    } else {
                        // restricted to the session's location
                        query += " `LocationID`='" + session.getLocationId() + "' ,";
                    }
                    // Each branch leaves a trailing comma after its last assignment. Trimming it
                    // keeps the SET list valid before the WHERE clause, so "`LocationID`=0,"
                    // becomes "`LocationID`=0 where `ID`=...".
                    query = AppHelper.trimChar(query, ',') + " where `ID`='" + BID + "' ";

                    // Updates the single budget row selected by BID.
                    db.executeUpdate(query);

                    // delete any previous items for that budget id
                    db.executeUpdate("delete from `company_budgetitem` where `BID`='" + BID + "'");

                    // insert the budget items now
                    int len = AppHelper.arrayLength(Sides);
                    // Items are replaced, not merged: after the DELETE above, each parsed row is
                    // inserted once. ID is given as null and Amount as the double's text, for
                    // example 250.0.
                    for (int i = 0; i < len; i++) {
                        db.executeUpdate("INSERT INTO `company_budgetitem` (" + "`ID` ," + "`BID` ," + "`Type` ,"
                                + "`Amount` ," + "`CategoryID` ," + "`SubCategoryID` " + ")VALUES ("
                                + "null , '" + BID + "', '" + Sides[i] + "', '" + Amounts[i] + "', "
                                + "'" + CatIDs[i] + "', '" + SubCatIDs[i] + "'" + ")");
                    }

                    // record submission and commit
                    AppHelper.recordFormSubmission(request, db, session);

                    // commitSafely reports failure by returning false. The collected errors are
                    // then thrown and end up as the footer message through the generic catch. The
                    // log entry and the success header below are reached only after a successful
                    // commit.
                    if (!db.commitSafely()) {
                        throw new ConnectionException(db.getLastErrors());
                    }

                    // The activity entry is written only after a successful commit and records the
                    // budget ID.
                    AppHelper.logActivity(request, session, db, AppHelper.translateWord(session, "Updated") + " " + AppHelper.translateWord(session, "Budget") + " "
                            + AppHelper.translateWord(session, "with") + " ID:" + BID);

                    // A successful save is reported in the header buffer, while failures go to the
                    // footer buffer.
                    session.setHeaderBuffer(AppHelper.translate(session, "Budget") + " ID: " + BID + "  "
                            + AppHelper.translate(session, "updated"));
                } catch (SQLException e) {
                    // SQL failures are logged with the last query and the name from
                    // getServletInfo. This catch sets no footer text.
                    AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
                } catch (Exception e) {
                    // Validation messages and commit errors reach the user here.
                    session.setFooterBuffer(e.getMessage());
                }

                // write reply
                AppHelper.appendReply(buffer, session, statusMessage);
                // After either outcome, the save branch writes its reply into buffer, then leaves
                // the switch.
                break;
            // Form branch: loads the budget and renders the editor. The editor consists of item
            // entry controls, the target totals, four item tables and the managing script.
            default:

                // get budget details
                String BudgetID = AppHelper.getIdParam(request, "ID");
                // The same location rule as the save branch: without privilege 60 the budget must
                // belong to the session's location, or no row is found.
                String sql = "SELECT *  FROM `company_budget` where `ID`='" + BudgetID + "'  ";

                if (!session.hasPrivilege(60)) {
                    // filter by location
                    sql += " and `LocationID`='" + session.getLocationId() + "'";
                }

                // pop stays open for the whole form build, since its ID and target columns are
                // read by the item queries and fields below.
                ResultSetWrapper pop = db.query(sql);

                // When a row is found the form is built. Otherwise only a "Record not found"
                // footer is set and buffer stays empty.
                if (pop.next()) {
                    // produce form
                    AppHelper.writeHiddenFields(buffer, session, scriptName, new String[] {"rpMode","5",
                            "onpostformreset",
                            "pU.ps." + scriptName + ".resetform","validator","pU.ps." + scriptName + ".Validate"});

                    // The readonly BudgetID field carries the loaded ID back on submit, where it
                    // becomes BID.
                    AppHelper.appendReadOnlyTextInput(buffer, session, "BudgetID",pop.getString("ID"), AppHelper.translate(session, "Budget") + " ID");

                    // get location field where applicable
                    AppHelper.writeLocationPicker(buffer, session, pop.getString("LocationID"),"60","");

                    // The Description input is capped at 100 characters.
                    AppHelper.appendTextInputMaxLength(buffer, session, "Description", pop.getString("Description"),
                            AppHelper.translate(session, "Description"), 100);

                    // date range
                    AppHelper.appendDateRangeWithTime(buffer, session, "", "startDate", pop.getString("StartDate"), "stopDate",
                            pop.getString("StopDate"), "", true, false);

                    // Checked when the stored ShowDashBaord is 1; posts 1 or 0.
                    AppHelper.appendToggleCheckbox(buffer, session, "ShowDashBaord", "1", "0", pop.getInt("ShowDashBaord") == 1,
                            "Show on DashBaord for all privileged " + session.getUserLabel(), null, new String[0]);

                    // store items here
                    AppHelper.appendHiddenInput(buffer, session, "Items","",new String[] {"id",scriptName+"Items"});
                    // Items and ItemsData start empty. The Validate script fills them just before
                    // the form is posted.
                    AppHelper.appendHiddenInput(buffer, session, "ItemsData","",new String[] {"id",scriptName+"ItemsData"});


                    // The left column holds the item entry controls: type, fund category and
                    // subcategory, amount, and the add button. The right column holds the budget
                    // summary.
                    AppHelper.appendString(buffer, "    <hr class=\"clear\" width=\"100%\" />" + "<div  class=\"col-sm-6\">"
                            + "      \t<h3 class=\"name underline\">" + AppHelper.translate(session, "Add a Budget Item") + "</h3>");

                    // type
                    AppHelper.appendLabeledHtml(buffer, session, AppHelper.translate(session, "Type"),
                            "<select class=\"form-control\"  id=\"" + scriptName + "Type\" "
                                    + " \">" + "<option value=\"\" >" + AppHelper.translate(session, "Select") + "</option>"

                                    + "<option value=\"2\" >" + AppHelper.translate(session, "Sales Made") + "("
                                    + AppHelper.translate(session, session.getSalesLabel()) + ")</option>"

                                    + "<option value=\"1\" >" + AppHelper.translate(session, "Payments Received") + "("
                                    + AppHelper.translate(session, "Receipts") + ")</option>"

                                    + "<option value=\"3\" >" + AppHelper.translate(session, "Payouts Made") + "("
                                    + AppHelper.translate(session, "Payment Voucher") + ")</option>"

                                    + "<option value=\"0\" >" + AppHelper.translate(session, "Funds") + " "
                                    + AppHelper.translate(session, "Spent") + " (" + AppHelper.translate(session, "Expenses") + ")</option>"

                                    + "    </select>");

                    // append category extensions
                    AppHelper.appendString(buffer, "<div id=\"" + scriptName + "categorydiv\">");
                    // The add and edit scripts read the controls with ids scriptName plus
                    // CategoryID and SubCategoryID from this area. editcartitem reloads the
                    // subcategory list for the chosen category.
                    AppHelper.writeFundPicker(buffer, session, db, scriptName, AppHelper.translate(session, "Fund"), "", "", false);
                    AppHelper.appendString(buffer, "</div>");

                    // Amount
                    AppHelper.writeAmountField(buffer, session, "Amount", 0.0d, session.getCurrency(),
                            AppHelper.translate(session, "Amount"), false, scriptName, new String[] {"id",scriptName+"Amount"});

                    // button
                    AppHelper.appendString(buffer, "<div  ><input type=\"button\" class=\"btn btn-primary pull-right\" onclick=\"pU.ps." + scriptName
                            + ".addtocart()\"   value=\"" + AppHelper.translate(session, "ADD ITEM") + "\"    />" + "</div>" + "</div>"
                            + "<div  class=\"col-sm-6\">" + "<h3 class=\"name underline\">" + AppHelper.translate(session, "Budget") + " "
                            + AppHelper.translate(session, "Summary") + "</h3>");

                    // targeting

                    AppHelper.writeAmountField(buffer, session, "TargetSales", pop.getRoundedDouble("TargetSales"),
                            session.getCurrency(), AppHelper.translate(session, "Target") + " " + AppHelper.translate(session, "Sales"), true, scriptName,
                            new String[] {"id",scriptName+"TargetSales","readonly","readonly"});

                    // The target fields are readonly. Only addtocart and deletecartitem change
                    // them, adding or subtracting item amounts, and their values are posted as the
                    // budget's targets.
                    AppHelper.writeAmountField(buffer, session, "TargetIncome", pop.getRoundedDouble("TargetIncome"),
                            session.getCurrency(), AppHelper.translate(session, "Target") + " " + AppHelper.translate(session, "Income"), true, scriptName,
                            new String[] {"id",scriptName+"TargetIncome","readonly","readonly"});

                    AppHelper.writeAmountField(buffer, session, "TargetPVoucher", pop.getRoundedDouble("TargetPVoucher"),
                            session.getCurrency(), AppHelper.translate(session, "Target") + " " + AppHelper.translate(session, "Payment-Vouchers"), true, scriptName,
                            new String[] {"id",scriptName+"TargetPVoucher","readonly","readonly"});

                    AppHelper.writeAmountField(buffer, session, "TargetExpense", pop.getRoundedDouble("TargetExpense"),
                            session.getCurrency(), AppHelper.translate(session, "Target") + " " + AppHelper.translate(session, "Expenditures"), true, scriptName,
                            new String[] {"id",scriptName+"TargetExpense","readonly","readonly"});

                    // item tables inside the scrolldiv holder
                    AppHelper.appendString(buffer, "</div>" + "    <hr class=\"clear\" width=\"100%\" />"
                            + "<div  class=\"scrolldiv\" id=\"" + scriptName + "BudgetItemsHolders\">"
                            + "    <h3 class=\"name underline\">" + AppHelper.translate(session, "TARGET") + " "
                            + AppHelper.translate(session, "SALES") + "</h3>" + "     <table  class=\"table table-condensed table-striped\"  id=\""
                            + scriptName + "SalesBudgetItems\"   >" + "     \t<tbody>" + "<tr>" + "<th>"
                            + AppHelper.translate(session, "S/N") + "</th>" + "<th>" + AppHelper.translate(session, "Category") + "</th>"
                            + "<th>" + AppHelper.translate(session, "Sub Category") + "</th>  " + "<th>"
                            + AppHelper.translate(session, "Amount") + "</th>" + "<th colspan=\"2\"></th>" + "</tr>");

                    // x alternates the odd/even row class. k is the serial number, which is also
                    // part of each row id scriptName+"item_"+k+"_"+type.
                    int x = 0;
                    int k = 0;

                    // build a set of budget items here
                    String[] classes = {"odd", "even"};

                    // Reused for the four item queries, one per type, each filtered by the loaded
                    // budget's ID.
                    ResultSetWrapper budgetItems;

                    // ====================================== SALES ======================================
                    budgetItems = db.query("SELECT " + DefaultReport.companyBudgetItemSelect() + " and `BID`='" + pop.getString("ID")
                            + "'  and  `Type`=2 ");
                    // The first row sets x to 1, so rows go even, odd, even. Every row ends with
                    // three hidden cells at indexes 6, 7 and 8 (type, category id, subcategory
                    // id). Validate and editcartitem read those cells, and they read the amount
                    // from cell 3. The "_s"+SubCategoryID class is how addtocart spots a duplicate
                    // subcategory.
                    while (budgetItems.next()) {
                        if (x == 1) {
                            x = 0;
                        } else {
                            x = 1;
                        }
                        k++;

                        // item row

                        AppHelper.appendString(buffer, "<tr class=\"item   " + classes[x] + "\" id=\"" + scriptName + "item_" + k + "_2\">"
                                + "<td>" + k + "</td>" 
                                + "<td>" + AppHelper.escapeHtml(budgetItems.getString("Category")) + "</td>"
                                + "<td>" + AppHelper.escapeHtml(budgetItems.getString("SubCategory")) + "</td>" 
                                + "<td>" + AppHelper.toSafeString(budgetItems.getRoundedDouble("Amount")) + "</td>"
                                + "<td><a onclick=\"pU.ps." + scriptName + ".editcartitem( " + k
                                + ",2)\"><i class=\"taskicon  fa fa-pencil \"  /></a></td>"
                                + "<td><a onclick=\"pU.ps." + scriptName + ".deletecartitem( " + k
                                + ",2)\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                                + "<td class=\"hide\">" + budgetItems.getString("Type") + "</td>"
                                + "<td class=\"hide\">" + budgetItems.getString("CategoryID") + "</td>"
                                + "<td class=\"hide _s" + budgetItems.getString("SubCategoryID") + "\">"
                                + budgetItems.getString("SubCategoryID") + "</td>" + "</tr>");
                    }
                    // Called once the sales rows have been written, before budgetItems is
                    // reassigned to the receipts query.
                    budgetItems.refreshRows();

                    AppHelper.appendString(buffer, "\t\t " + "\n</tbody></table>"
                            + "    <hr class=\"clear\" width=\"100%\" />"
                            + "    <h3 class=\"name underline\">" + AppHelper.translate(session, "TARGET") + " "
                            + AppHelper.translate(session, "PAYMENT-RECEIPTS") + "</h3>"
                            + "     <table  class=\"table table-condensed table-striped\"  id=\"" + scriptName
                            + "IncomeBudgetItems\"   >" + "     \t<tbody>" + "<tr>" + "<th>"
                            + AppHelper.translate(session, "S/N") + "</th>" + "<th>" + AppHelper.translate(session, "Category")
                            + "</th>" + "<th>" + AppHelper.translate(session, "Sub Category") + "</th>  " + "<th>"
                            + AppHelper.translate(session, "Amount") + "</th>" + "<th colspan=\"2\"></th>" + "</tr>");

                    // ========================== INCOMES ===========================================
                    x = 0;
                    // k restarts at 1 for each table, so serials and row ids are numbered per
                    // type. The type suffix keeps ids distinct across tables.
                    k = 0;
                    budgetItems = db.query("SELECT " + DefaultReport.companyBudgetItemSelect() + " and `BID`='" + pop.getString("ID")
                            + "'  and  `Type`=1 ");
                    // Receipt rows (Type 1) use the same cell layout as the sales rows, with type
                    // 1 in the row id and the edit and delete calls.
                    while (budgetItems.next()) {
                        if (x == 1) {
                            x = 0;
                        } else {
                            x = 1;
                        }
                        k++;

                        // item row

                        AppHelper.appendString(buffer, "<tr class=\"item   " + classes[x] + "\" id=\"" + scriptName + "item_" + k + "_1\">"
                                + "<td>" + k + "</td>" 
                                + "<td>" + AppHelper.escapeHtml(budgetItems.getString("Category")) + "</td>"
                                + "<td>" + AppHelper.escapeHtml(budgetItems.getString("SubCategory")) + "</td>" 
                                + "<td>" + AppHelper.toSafeString(budgetItems.getRoundedDouble("Amount")) + "</td>"
                                + "<td><a onclick=\"pU.ps." + scriptName + ".editcartitem( " + k
                                + ",1)\"><i class=\"taskicon  fa fa-pencil \"  /></a></td>"
                                + "<td><a onclick=\"pU.ps." + scriptName + ".deletecartitem( " + k
                                + ",1)\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                                + "<td class=\"hide\">" + budgetItems.getString("Type") + "</td>"
                                + "<td class=\"hide\">" + budgetItems.getString("CategoryID") + "</td>"
                                + "<td class=\"hide _s" + budgetItems.getString("SubCategoryID") + "\">"
                                + budgetItems.getString("SubCategoryID") + "</td>" + "</tr>");
                    }
                    budgetItems.refreshRows();

                    x = 0;
                    k = 0;
                    AppHelper.appendString(buffer, "\t\t " + "\n</tbody></table>"
                            + "    <hr class=\"clear\" width=\"100%\" />"
                            + "    <h3 class=\"name underline\">" + AppHelper.translate(session, "TARGET") + " "
                            + AppHelper.translate(session, "PAYMENT-VOUCHERS") + "</h3>"
                            + "     <table  class=\"table table-condensed table-striped\"  id=\"" + scriptName
                            + "PVoucherBudgetItems\"   >" + "     \t<tbody>" + "<tr>" + "<th>"
                            + AppHelper.translate(session, "S/N") + "</th>" + "<th>" + AppHelper.translate(session, "Category")
                            + "</th>" + "<th>" + AppHelper.translate(session, "Sub Category") + "</th>  " + "<th>"
                            + AppHelper.translate(session, "Amount") + "</th>" + "<th colspan=\"2\"></th>" + "</tr>");

                    // ======================== payment vouchers =============================================
                    x = 0;
                    // x and k were already reset just above; the table header is written in
                    // between.
                    k = 0;
                    budgetItems = db.query("SELECT " + DefaultReport.companyBudgetItemSelect() + " and `BID`='" + pop.getString("ID")
                            + "'  and  `Type`=3 ");
                    // Payment voucher rows (Type 3), with suffix 3 in the ids and script calls.
                    while (budgetItems.next()) {
                        if (x == 1) {
                            x = 0;
                        } else {
                            x = 1;
                        }
                        k++;

                        // item row

                        AppHelper.appendString(buffer, "<tr class=\"item   " + classes[x] + "\" id=\"" + scriptName + "item_" + k + "_3\">"
                                + "<td>" + k + "</td>" 
                                + "<td>" + AppHelper.escapeHtml(budgetItems.getString("Category")) + "</td>"
                                + "<td>" + AppHelper.escapeHtml(budgetItems.getString("SubCategory")) + "</td>" 
                                + "<td>" + AppHelper.toSafeString(budgetItems.getRoundedDouble("Amount")) + "</td>"
                                + "<td><a onclick=\"pU.ps." + scriptName + ".editcartitem( " + k
                                + ",3)\"><i class=\"taskicon  fa fa-pencil \"  /></a></td>"
                                + "<td><a onclick=\"pU.ps." + scriptName + ".deletecartitem( " + k
                                + ",3)\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                                + "<td class=\"hide\">" + budgetItems.getString("Type") + "</td>"
                                + "<td class=\"hide\">" + budgetItems.getString("CategoryID") + "</td>"
                                + "<td class=\"hide _s" + budgetItems.getString("SubCategoryID") + "\">"
                                + budgetItems.getString("SubCategoryID") + "</td>" + "</tr>");
                    }
                    budgetItems.refreshRows();

                    x = 0;
                    k = 0;

                    // expense items table header
                    AppHelper.appendString(buffer, "\t\t " + "\n</tbody></table>" + "<hr class=\"clear\" width=\"100%\" />   \n"
                            + "    <h3 class=\"name underline\">"+AppHelper.translate(session,"TARGET")+" "+AppHelper.translate(session,"EXPENDITURES")+"</h3>"
                            + "     <table  class=\"table table-condensed table-striped\"  id=\"" + scriptName
                            + "ExpenseBudgetItems\"  >" + "     \t<tbody>" + "<tr>" + "<th>"
                            + AppHelper.translate(session, "S/N") + "</th>" + "<th>" + AppHelper.translate(session, "Category") + "</th>"
                            + "<th>" + AppHelper.translate(session, "SubCategory") + "</th>  " + "<th>"
                            + AppHelper.translate(session, "Amount") + "</th>" + "<th colspan=\"2\"></th>" + "</tr>");

                    // ============================== expenditures =================================================
                    budgetItems = db.query("SELECT " + DefaultReport.companyBudgetItemSelect() + " and `BID`='" + pop.getString("ID")
                            + "'  and  `Type`=0 ");
                    // Expense rows (Type 0) use the same cell layout. The Type select offers 0
                    // under the "Expenses" label, and addtocart files any type other than 1, 2 or
                    // 3 in this table.
                    while (budgetItems.next()) {
                        if (x == 1) {
                            x = 0;
                        } else {
                            x = 1;
                        }
                        k++;

                        // item row
                        AppHelper.appendString(buffer, "<tr class=\"item   " + classes[x] + "\" id=\""+scriptName + "item_"+k+"_0\">" +


                                        "<td>" + k + "</td>" +
                                        "      \n" +
                                        "<td>" + AppHelper.escapeHtml(budgetItems.getString("Category")) + "</td>" +

                                        "<td>" + AppHelper.escapeHtml(budgetItems.getString("SubCategory")) + "</td>" +
                                        "      \n" +
                                        "<td>" + AppHelper.toSafeString(budgetItems.getRoundedDouble("Amount")) + "</td>" +


                                        "<td><a onclick=\"pU.ps."+scriptName+".editcartitem("+k+",0)\"><i class=\"taskicon  fa fa-pencil \"  /></a></td>"+
                                        "<td><a onclick=\"pU.ps."+scriptName+".deletecartitem("+k+",0)\"><i class=\"taskicon red fa fa-times \"  /></a></td>"+
                                        "<td class=\"hide\">" + budgetItems.getString("Type") + "</td>" +
                                        "<td class=\"hide\">" + budgetItems.getString("CategoryID") + "</td>" +
                                        "<td class=\"hide _s" + budgetItems.getString("SubCategoryID") + "\">" + budgetItems.getString("SubCategoryID") + "</td>" +
                                        "</tr>");
                    }
                    // Called once the expense rows have been written, the last use of budgetItems.
                    budgetItems.refreshRows();

                    // Closes the expense table and the BudgetItemsHolders div. Validate gathers
                    // every tr.item inside that div across all four tables. For two rows it builds
                    // "2\n5\n12\n1500\n0\n7\n30\n200", eight lines the save branch splits into two
                    // items. addtocart picks the first free serial for the type, refuses a
                    // subcategory already in that table, appends the row and adds its amount to
                    // the matching target. editcartitem copies a row into the editor and deletes
                    // it. deletecartitem subtracts the amount, removes the row and renumbers the
                    // serial cells.
                    AppHelper.appendString(buffer, "</tbody></table>" + "</div>");

                    // write validation and cart script
                    AppHelper.appendString(buffer,
                            "<script type=\"text/javascript\"> pU.ps." + scriptName + ".Validate=function()\n"
                                    + "{\n" + "\tif ($$$('" + scriptName + "Description')==\"\" ) {alert('"
                                    + AppHelper.translate(session, "Enter Description") + "');return false;}\n"

                                    + "      var items=$(\"tr.item\",$(\"#" + scriptName + "BudgetItemsHolders\"));\n" + "  \tvar len=items.length;\n"
                                    + "\tvar itemsdata=\"\";\n" + "\tvar i=1;\n" + "\t\t\n" + "\tfor(i=0;i<len;i++)\n" + "\t{\n"
                                    + "\t\tvar sitem=$(items[i]).children();\n"
                                    + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                                    + "\t\titemsdata+=\"\" + sitem[6].innerHTML+\"\\n\";//type\n"
                                    + "\t\titemsdata+=\"\" + sitem[7].innerHTML +\"\\n\";//categoryid\n"
                                    + "\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";//subcategoryid\n"
                                    + "\t    itemsdata+=\"\" + filter(sitem[3].innerHTML)+ \"\";//amount\n" + "\t} \n"
                                    + "$$('" + scriptName + "Items').value=(len-1);" + "$$('" + scriptName
                                    + "ItemsData').value=itemsdata;" + "if(itemsdata=='') {alert('"
                                    + AppHelper.translate(session, "no item is in the budget") + "'); return false;}" + " return true;" + "}\n"

                                    + " pU.ps." + scriptName + ".addtocart=function()\n" + "{\n"
                                    + "\t//confirm service selected and price entered\n" + "\tif ($$$('" + scriptName + "Type')==\"\") {alert('"
                                    + AppHelper.translate(session, "Select The Type") + "'); return;}\n" + "    var  type=$$$('" + scriptName + "Type')*1;\n"
                                    + ""
                                    + "var CategoryID=$$$('"+scriptName+"CategoryID');"+
                                    "var SubCategoryID=$$$('"+scriptName+"SubCategoryID');" +
                                    "var Category='Others';" +
                                    "var SubCategory='Others';"+
                                    "{"+
                                    "\tif (CategoryID==\"\") {alert('"+AppHelper.translate(session,"Select Category")+"'); return;}\n" +
                                    "      if (SubCategoryID==\"\") {alert('"+AppHelper.translate(session,"Select SubCategory")+"'); return;}\n" +
                                    "          Category=getcombolabel($$('"+scriptName+"CategoryID'));" +
                                    "          SubCategory=getcombolabel($$('"+scriptName+"SubCategoryID'));" +
                                    "      }"+

                                    "\tif ($$$('" + scriptName + "Amount')==\"\"  || $$$('" + scriptName + "Amount')==\"0\") {alert('"
                                    + AppHelper.translate(session, "Enter the target amount") + "'); return;}\n" + "      var holder='';\n"
                                    + "\tif(type==1) holder='"+scriptName+"IncomeBudgetItems';\n"
                                    + "\telse if(type==2) holder='"+scriptName+"SalesBudgetItems';\n"
                                    + "\telse if(type==3) holder='"+scriptName+"PVoucherBudgetItems';\n"
                                    + "      else holder='"+scriptName+"ExpenseBudgetItems';\n" + "//check if subcategory is in list already\n"
                                    + "if(  $(\"td._s\"+SubCategoryID,$(\"#\"+holder)).length>0)\n" + "{\n" + " var lis='';\n"
                                    + "if(type==1) lis=\"Payment-Receipts\";\n" + "else if(type==2) lis=\"Sales\";\n"
                                    + "else if(type==3) lis=\"Payment-Vouchers\";\n" + "else lis=\"Expenditure\";\n" + "alert('"
                                    + AppHelper.translate(session, "The specified SubCategory already exist")
                                    + " " + AppHelper.translate(session, "in the") + " '+lis+' " + AppHelper.translate(session, "budget list") + ". "
                                    + AppHelper.translate(session, "Edit it instead") + "');\n"
                                    + "$(\"td._s\"+SubCategoryID,$(\"#\"+holder)).parent().addClass('highlighted');\n" + "return false;\n" + "}\n"
                                    + "\t//get number of children in SaleItems\n"
                                    + "var len=1;\n" + "while($(\"#" + scriptName + "item_\"+len+\"_\"+type).length>0) len++;\n" + "len=len+\"\";\n" + "var len2=len;\n" + "//alert(len);\n" + "\t\n"
                                    + "\t//construct object\n"
                                    + "var cartitem='<tr class=\"item\" id=\""+scriptName+"item_'+len+'_'+type+'\">';\n" + "cartitem +='<td>'+len+'</td>';//S/N\n"
                                    + "cartitem +='<td>'+Category+'</td>';\n"
                                    + "cartitem +='<td>'+SubCategory+'</td>';\n"
                                    + "cartitem +='<td>'+formatcomma(filter($$$('"+scriptName+"Amount')))+'</td>';\n"

                                    + "cartitem +='<td><a onclick=\"pU.ps."+scriptName+".editcartitem('+len2+','+type+');return false;\"><i class=\"taskicon  fa fa-pencil \"  /></a></td>';\n"
                                    + "cartitem +='<td><a onclick=\"pU.ps."+scriptName+".deletecartitem('+len2+','+type+');return false;\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                                    + "cartitem +='<td class=\"hide\">'+type+'</td>';\n"
                                    + "cartitem +='<td class=\"hide\">'+CategoryID+'</td>';\n"
                                    + "cartitem +='<td class=\"hide _s'+SubCategoryID+'\">'+SubCategoryID+'</td>';\n" + "cartitem +='</tr>';\t\n"
                                    + "\t$(\"#\"+holder).append(cartitem);\n" + "\t    if(type==1)\t$$('" + scriptName
                                    + "TargetIncome').value= formatcomma(\n" + "  \tfilter($$('" + scriptName + "TargetIncome').value) + filter($$$('"
                                    + scriptName + "Amount'))\n" + "               );\n" + "\t   "
                                    + "else if(type==2)\t$$('" + scriptName + "TargetSales').value= formatcomma(\n" + "  \tfilter($$('" + scriptName
                                    + "TargetSales').value) + filter($$$('" + scriptName + "Amount'))\n" + "               );\n"
                                    + "\t   else if(type==3)\t$$('" + scriptName + "TargetPVoucher').value= formatcomma(\n" + "  \tfilter($$('" + scriptName
                                    + "TargetPVoucher').value) + filter($$$('" + scriptName + "Amount'))\n" + "               );\n"
                                    + "  else $$('" + scriptName + "TargetExpense').value= formatcomma(\n" + "  \tfilter($$('" + scriptName
                                    + "TargetExpense').value) + filter($$$('" + scriptName + "Amount'))\n" + "          );\n" + "\tpU.ps."
                                    + scriptName + ".resetCartform();\n" + "\tpU.ps." + scriptName + ".sortcartitem(type);\n" + "}\n" + " pU.ps." + scriptName
                                    + ".editcartitem=function(id,type)\n" + "{\n" + "\t//alert('edit called');\n" + "\t//get object\n"
                                    + "\tobj=$(\"#"+scriptName+"item_\"+id+\"_\"+type).children('td');\n" + "\t\n" + "\t//fill item editor form\n" + "\t$$('" + scriptName
                                    + "Type').value=obj[6].innerHTML;\n" + "\t$$('" + scriptName + "CategoryID').value=obj[7].innerHTML;\t\n"
                                    + "//since subcategroy control mite conatin different thing from last use\n"
                                    + "pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&selected='+obj[8].innerHTML+'&CategoryID='+obj[7].innerHTML,'"+scriptName+"SubCategoryID');\n"
                                    + "\t$$('" + scriptName + "Amount').value=filter(obj[3].innerHTML);\n"
                                    + "\t$$('" + scriptName + "Amount').scrollIntoView();\n" + "\t\n" + "\t\n"
                                    + "\t//delete item from table  and subtract value from amount\n" + "\tpU.ps." + scriptName + ".deletecartitem(id,type);\n"
                                    + "\t}\n" + " pU.ps." + scriptName + ".diff=function()\n" + "{\n" + "var diff=filter($$('" + scriptName
                                    + "TargetIncome').value) - filter($$('" + scriptName + "TargetPVoucher').value) - filter($$('" + scriptName
                                    + "TargetExpense').value);\n" + "$$('" + scriptName + "Difference').value=formatcomma(diff);\n" + "if(diff >= 0) $('#"
                                    + scriptName + "Difference').removeClass('red').addClass('green');\n" + "else $('#" + scriptName
                                    + "Difference').removeClass('green').addClass('red');\n" + "}\n" + " pU.ps." + scriptName
                                    + ".deletecartitem=function(obj,type)\n" + "{\n" + "\t\n" + "\tvar amm=$(\"#" + scriptName
                                    + "item_\"+obj+\"_\"+type).children()[3].innerHTML+\"\";\n" + "\t\n"
                                    + "  if(type==1)\t$$('" + scriptName + "TargetIncome').value= formatcomma(filter($$('" + scriptName
                                    + "TargetIncome').value) - filter(amm));\n" + "  else if(type==2)\t$$('" + scriptName
                                    + "TargetSales').value= formatcomma(filter($$('" + scriptName + "TargetSales').value) - filter(amm));\n"
                                    + "  else if(type==3)\t$$('" + scriptName + "TargetPVoucher').value= formatcomma(filter($$('" + scriptName
                                    + "TargetPVoucher').value) - filter(amm));\n" + "  else $$('" + scriptName
                                    + "TargetExpense').value=formatcomma( filter($$('" + scriptName + "TargetExpense').value) - filter(amm));\n"
                                    + "\t//delete item from table \n" + "\t$(\"#" + scriptName + "item_\"+obj+\"_\"+type).remove();\n" + "\t\n" + "\tpU.ps."
                                    + scriptName + ".sortcartitem(type);\n" + "\t\n" + "};\n" + " pU.ps." + scriptName + ".resetform=function()\n" + "{\n"
                                    + "\t//alert('called');\n" + "\t$(\" .item\",$(\"#" + scriptName + "SalesBudgetItems\")).remove();\n"
                                    + "\t$(\" .item\",$(\"#" + scriptName + "IncomeBudgetItems\")).remove();\n"
                                    + "\t$(\" .item\",$(\"#" + scriptName + "ExpenseBudgetItems\")).remove();\n"
                                    + "\t$(\" .item\",$(\"#" + scriptName + "PVoucherBudgetItems\")).remove();\n" + "\t\n" + "\t$('#" + scriptName
                                    + "TargetSales').val(\"0\");\n" + "\t$('#" + scriptName + "TargetIncome').val(\"0\");\n" + "\t$('#"
                                    + scriptName + "TargetExpense').val(\"0\");\n" + "\t$('#" + scriptName + "TargetPVoucher').val(\"0\");\n" + "\t\n"
                                    + "\tpU.ps." + scriptName + ".resetCartform();\n" + "}\n" + " pU.ps." + scriptName + ".resetCartform=function()\n" + "{\n"
                                    + "\t$$('" + scriptName + "Type').value=\"\";\n" + "\t$$('" + scriptName + "CategoryID').value=\"\";\t\n" + "\t$$('"
                                    + scriptName + "SubCategoryID').value=\"\";\t\n" + "\t$$('" + scriptName + "Amount').value=\"\";\t\n" + "}\n" + " pU.ps."
                                    + scriptName + ".sortcartitem=function(type)\n" + "{\n" + "//get number of children in SaleItems\n"
                                    + " var holder='';\n" + "if(type==1) holder='"+scriptName+"IncomeBudgetItems';\n" + "else if(type==2) holder='"+scriptName+"SalesBudgetItems';\n"
                                    + "else if(type==3) holder='"+scriptName+"PVoucherBudgetItems';\n" + "else holder='"+scriptName+"ExpenseBudgetItems';\n"

                                    + " var obj=$(\"tr.item\",$(\"#\"+holder));\n" + "\tvar len=obj.length;\n" + "\tvar i=1;$j=0;\n"
                                    + "\tfor(i=0;i<len;i++)\n" + "\t{\n" + "\t\t$(obj[i]).children()[0].innerHTML=(i+1);\n" + "\t}\n" + "}\n" + "</script>"
                                    + "\t\t\t\t\t  \n" + "\t\t\t\t\t\t\n");

                    // Called on the budget wrapper once its last column has been read, after the
                    // whole form and script are in buffer.
                    pop.refreshRows();

                    // close page
                    AppHelper.writeScriptBlock(buffer, session,scriptName);
                } else {
                    // The save branch uses the same "Record not found" wording for a budget
                    // outside the user's location.
                    session.setFooterBuffer(AppHelper.translate(session, "Record") + "  " + AppHelper.translate(session, "not found"));
                    pop.refreshRows();
                }

                // Leaves the switch; the rendered form or the empty buffer then goes to
                // writeOutput.
                break;
        }

        // display  the  window
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Edit") + " "
                + AppHelper.translate(session, "Budget"), buffer, rpMode);
    }

	// The returned name is passed to logSqlErrorNamed when a save fails with an SQLException.
	@Override
	public String getServletInfo() 
	{
		return "Fin_BudgetEdit";
	}
}
