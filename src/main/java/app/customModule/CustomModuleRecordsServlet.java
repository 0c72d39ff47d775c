/*
 * Serves one user-defined table whose definition, field list and per-user rights live in the
 * `shareddatabase`, `shareddatabase_fields` and `shareddatabase_users` tables, and lets users
 * view, search, add, edit and delete its records. Every request first loads the table definition,
 * limited to the caller's location and user list. It then loads the field list and branches on
 * rpMode: modes 1–3 render one record's details or a filtered, paged grid with totals, and modes
 * 4–5 run the delete, add and edit handlers. Any other mode builds either the edit form or the
 * full page with search, add and delete forms and the client script that calls back into this
 * servlet. All output goes into one buffer that is written once at the end. Form parameters are
 * named by field position, so the forms built here and the handlers that parse them depend on the
 * same FieldList order.
 */
package app.customModule;

import app.error.ConnectionException;
import app.error.XmlBuilder;

import app.web2.QueryInfo;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * The add and edit forms post as multipart/form-data so image fields can be uploaded. Under the
 * servlet multipart rules, parts larger than 2 MB are written to disk during parsing, and any
 * single file over 10 MB or any request over 50 MB is rejected by the container before this code
 * reads it.
 */
@MultipartConfig(fileSizeThreshold = 2 * 1024 * 1024, maxFileSize = 10 * 1024 * 1024, maxRequestSize = 50 * 1024 * 1024)
@WebServlet(name = "CustomModule_Records", urlPatterns = {"/CustomModule_Records", "/CustomModule_Records.jsp"})
public class CustomModuleRecordsServlet extends BaseServlet {

    // Handles every request for a custom table. Each branch appends to the shared htmlbuf and
    // nothing is written to the response until the final writeOutput call. Lombok's SneakyThrows
    // lets checked exceptions from the database helpers leave the method without a throws clause.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnector db, SessionSettings session) {

        // The session is checked before anything else, because the location ID and user ID it
        // supplies are placed directly into the definition query below.
        AppHelper.checkSession(req, resp, session, db);
        // This is a module-level gate only; each action below also checks its own permission
        // number together with the matching per-user flag.
        AppHelper.checkModuleAccess2(req, session, db, "44,55", true);//view and add permissions
        // This default name is used in element IDs, form targets and client function paths such as
        // pU.ps.<scriptName>.Details, unless a valid scriptname parameter replaces it.
        String scriptName = AppHelper.getScriptName(req);
        // The query is reused as a scratch string by several later branches, including the picker
        // lookups inside the grid loop.
        String query = "";
        // Every branch appends its markup here, and it is handed to writeOutput once at the end
        // together with the translated table description as title.
        StringBuilder htmlbuf = new StringBuilder();
        ResultSetWrapper rs;

        int rowcounter = 0;

        // Values 1–3 select read output, 4–5 select write handlers, and any other value reaches
        // the default branch, which builds the edit form or the whole page.
        int rpMode = AppHelper.getIntParam(req, "rpMode");
        //in case using remote script to call set script name here
        if (AppHelper.isNotBlank(AppHelper.getParamValue(req, "scriptname")) && AppHelper.getParamValue(req, "scriptname").matches("[\\w$]+")) {
            scriptName = AppHelper.getParamValue(req, "scriptname");
        }
        String group = "";
        
        // This label is reused as a scratch value by the edit form, the search form and the add
        // form, each of which overwrites it with the escaped label of the current field.
        String label = "";

        // TableID arrives as a string and is compared only as a quoted literal, so non-numeric
        // values reach the query instead of failing a number parse.
        String TableID = AppHelper.getParamString(req, "TableID");
        if (AppHelper.isEmptyString(TableID)) {
            // Without a table ID no definition can be looked up, so the request stops before any
            // query runs.
            throw new ConnectionException("Table ID not given");
        }
        // escapeSql keeps TableID inside its quoted literal. The location clause added next
        // accepts a definition bound to the caller's current location or one with LocationID 0,
        // which the query treats as available at every location.
        query = "SELECT * FROM `shareddatabase` where `ID`='" + escapeSql(TableID) + "'";

        //check context
        query += " and (`LocationID`=" + session.getLocationId() + " OR `LocationID`=0)";
        //check users to see if table should be accessed
        query += " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%," + session.getUserId() + ",%' )";

        // The user clause admits a definition with no user list, or one whose comma-separated
        // UserIDS contains the caller. The list is wrapped in commas so only whole IDs match:
        // "3,17,42" becomes ",3,17,42,", so user 17 matches ",17," but user 7 does not, because
        // ",7," is not a substring.
        rs = db.query(query);
        // The same message covers a missing definition and one hidden by the location or user
        // filter.
        if (!rs.next()) {
            throw new ConnectionException("Custom module not found or you are not allowed to access it");
        }

        // UseTemplate chooses how the details view renders: 1 builds an XML document for an XSL
        // stylesheet, and 0 builds a plain HTML table.
        int template = rs.getInt("UseTemplate");
        // TableName comes from the stored definition, not from the request, and is placed in
        // backticks in every record query that follows.
        String TableName = rs.getString("TableName");
        String Description = rs.getString("Description");

        // A definition row with a blank table name is reported the same way as a missing one.
        if (AppHelper.isEmptyString(TableName)) {
            throw new ConnectionException("Custom module not found or you are not allowed to access it");
        }
        // TableID is replaced with the ID stored on the row. Later queries, hidden inputs and
        // client URLs therefore carry the stored value and not the raw parameter.
        TableID = rs.getString("ID");
        //get users column privileges
        boolean A = true;
        boolean V = true;
        boolean E = true;
        boolean D = true;
        // Any failure while reading the per-user rights leaves all four flags true.
        try {
            // Per-user rights are looked up only when the table has a user list; tables open to
            // everyone keep all four flags true.
            if (AppHelper.isNotBlank(rs.getString("UserIDS"))) {
                // When the caller has no row in shareddatabase_users for this table, the flags
                // stay at their defaults of true.
                ResultSetWrapper rs1 = db.query("select *  from `shareddatabase_users` where " + " `TableID`='" + escapeSql(TableID) + "' and `UID`=" + session.getUserId());
                if (rs1.next()) {
                    // Only a stored value of exactly 1 grants a right; 0 or any other number
                    // denies it.
                    A = rs1.getInt("A") == 1;
                    E = rs1.getInt("E") == 1;
                    D = rs1.getInt("D") == 1;
                    V = rs1.getInt("V") == 1;
                }

            }
        } catch (Exception ex) {
            //keep the default privileges
        }
        //get list of fields
        ResultSetWrapper listCols = db.query("select *  from `shareddatabase_fields` where " + " `TableID`='" + escapeSql(TableID) + "' order by `FieldGroup` asc,`DisplayOrder` asc ,`DataType` asc");
        // FieldList wraps the field rows in the order of this query: group, then display order,
        // then data type. Position c, starting at 1, is how every loop below addresses a field.
        // Loops that start at 2 skip the first field, which the code treats as the ID column.
        // Request parameters such as input_c, add_input_c and edit_input_c rely on this order
        // staying the same between the moment a form is built and the moment it is submitted.
        FieldList fields = new FieldList(listCols, session);
        // Cases 1–3 share one body in which the details view and the grid are independent ifs, so
        // a request that sets both showrecord and getdata receives both outputs in that order.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                // Details need the showrecord flag, module permission 44 and the per-user view
                // flag; if any is missing, nothing is rendered for this part.
                if (AppHelper.isTrue(AppHelper.getRawParam(req, "showrecord")) && session.isAccessAllowed(44) && V) {
                    // The record ID is an int here, so it is concatenated into the record query
                    // unquoted.
                    int recordID = AppHelper.getIntValue(req, "rid");
                    // With rid 0 and getxmldata=1, the first row the database returns for "limit
                    // 1" is used instead. No ORDER BY is given, so that row is whichever one the
                    // database yields first.
                    if (recordID == 0 && (AppHelper.getIntParam(req, "getxmldata") == 1)) {
                        ResultSetWrapper rs3 = db.query(" select `ID` from `" + TableName + "` limit 1");
                        if (rs3.next()) {
                            recordID = rs3.getInt("ID");
                        }
                        rs3.refreshRows();
                    }

                    // An ID of zero or less, including an empty table under the getxmldata
                    // fallback, produces no details output and no error.
                    if (recordID > 0) {
                        XmlBuilder xmldoc = null;
                        //get details record    
                        ResultSetWrapper recordRs = db.query("SELECT * FROM `" + TableName + "` where `ID`=" + recordID);
                        // When no row has this ID, the details part stays empty and no message is
                        // set.
                        if (recordRs.next()) {
                            //read data

                            if (template == 1) {
                                // With template 1, every field becomes a node of this XML document
                                // instead of an HTML row.
                                xmldoc = new XmlBuilder();
                            }
                            // Template 0 starts a three-column table of label, value and hint,
                            // which the group heading row matches with colspan 3.
                            if (template == 0) {
                                AppHelper.appendHtml(htmlbuf, "<div  class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" ><tbody>");
                            }
                            //for each field add row
                            int ncols = fields.count();
                            String temp;
                            // tgroup holds the group of the previous field, so a heading is
                            // written only when the group changes between consecutive fields.
                            String tgroup = "";
                            // Unlike the add and edit loops, this one starts at 1, so the first
                            // field, the ID, is shown as well.
                            for (int c = 1; c <= ncols; c++) {
                                temp = "";

                                // The type codes follow the inline comments. Each case turns the
                                // stored column value into display text in temp, and the row or
                                // XML node is built from temp after the switch.
                                switch (fields.getDataType(c)) {
                                    case 0://currency
                                        // Currency uses the wrapper's rounded double and the
                                        // session's currency entity, and number or double types
                                        // reuse the same rounded value with two digits.
                                        temp = AppHelper.formatCurrency(recordRs.getRoundedDouble(fields.getName(c)), session.getCurrencyHtmlEntity());
                                        break;
                                    case 5://date
                                        temp = AppHelper.formatDate(recordRs.getString(fields.getName(c)));
                                        break;
                                    case 6://date and time
                                        // Date-and-time and time values are both formatted with
                                        // the session's time-zone offset and date format; plain
                                        // dates at case 5 use neither.
                                        temp = AppHelper.formatDate(session.timeZoneOffset, session.getDateFormat(), recordRs.getString(fields.getName(c)), "");
                                        break;
                                    case 7://time
                                        temp = AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), recordRs.getString(fields.getName(c)));
                                        break;
                                    case 8://number
                                    case 9://double
                                        // Number and double share this format, so both show two
                                        // decimals in the details view even when the number field
                                        // stores an integer.
                                        temp = AppHelper.formatAmountDigits(recordRs.getRoundedDouble(fields.getName(c)), 2);
                                        break;
                                    case 12://yes no option
                                        // Only a stored 1 shows YES; 0 or any other value shows
                                        // NO.
                                        if (recordRs.getInt(fields.getName(c)) == 1) {
                                            temp = "YES";
                                        } else {
                                            temp = "NO";
                                        }
                                        break;
                                    case 13://status
                                        // Status uses 0 for In Progress and 1 for Completed; any
                                        // other value, such as the -1 the forms submit for not
                                        // yet, shows Not Yet.
                                        switch (recordRs.getInt(fields.getName(c))) {
                                            case 0:
                                                temp = "In Progress";
                                                break;
                                            case 1:
                                                temp = "Completed";
                                                break;
                                            default:
                                                temp = "Not Yet";
                                                break;
                                        }
                                        break;
                                    case 14://image
                                        // An image column stores a file name served from
                                        // res/img/items/, and an empty name leaves the value cell
                                        // blank.
                                        temp = recordRs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            temp = "<img  class=\"img-squared DisplayImage\" src=\"res/img/items/" + AppHelper.escapeHtml(temp) + "\"  alt=\"\"  /> ";
                                        }
                                        break;
                                    case 15: {//multiple selection
                                        // The field's list values are comma-separated option
                                        // labels, and the record stores the chosen option indexes
                                        // as a comma-wrapped string. For example, with list
                                        // "Red,Green,Blue" and stored ",0,2,", trimming gives
                                        // "0,2", so indexes 0 and 2 are selected and temp becomes
                                        // "Red ,Blue". Labels are HTML-escaped only for the HTML
                                        // template.
                                        String tempitems[] = (template == 0 ? AppHelper.escapeHtml(fields.getListValues(c)) : fields.getListValues(c)).split(",");
                                        // trimChar removes the outer commas before the split, so
                                        // ",0,2," yields ["0","2"] instead of arrays with empty
                                        // first and last entries.
                                        String vals[] = AppHelper.trimChar(recordRs.getString(fields.getName(c)), ',').split(",");
                                        for (int h = 0; h < tempitems.length; h++) {
                                            // Each option index is compared as text against the
                                            // stored indexes, so an option is shown only if its
                                            // exact index string appears in the list.
                                            if (AppHelper.indexOfObject(h + "", vals)) {
                                                if (temp.isEmpty()) {
                                                    temp = tempitems[h];
                                                } else {
                                                    temp += " ," + tempitems[h];
                                                }

                                            }

                                        }
                                    }
                                    break;
                                    // Each picker case stores a foreign ID and shows it followed
                                    // by a looked-up name, which costs one extra query per picker
                                    // field.
                                    case 17://customer picker
                                        // For a customer the shown text is "ID - name (company)",
                                        // so ID 12 with company Acme reads "12 - Dr Ann Lee
                                        // (Acme)".
                                        temp = recordRs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            // CONCAT yields NULL if any argument is NULL, so
                                            // FirstName is wrapped in IFNULL. Title "Dr",
                                            // FirstName NULL and LastName "Lee" give "Dr Lee", and
                                            // with FirstName "Ann" the result is "Dr Ann Lee".
                                            ResultSetWrapper rp2 = db.query("select `CompanyName`,concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `CustomerName` from `customers` where `ID`='" + escapeSql(temp) + "'");
                                            rp2.next();
                                            temp += " - " + rp2.getString("CustomerName") + " (" + rp2.getString("CompanyName") + ")";
                                        }
                                        break;
                                    // Suppliers show "ID - company (contact name)", the reverse
                                    // order of the customer format.
                                    case 18://supplier picker
                                        temp = recordRs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            ResultSetWrapper rp2 = db.query("select `CompanyName`,`ContactName` from `suppliers` where `ID`='" + escapeSql(temp) + "'");
                                            rp2.next();
                                            temp += " - " + rp2.getString("CompanyName") + " (" + rp2.getString("ContactName") + ")";
                                        }
                                        break;

                                    // Warehouses, branches, products, raw materials and services
                                    // show only "ID - Name". Branches are read from the
                                    // off_locations table.
                                    case 19://warehouse picker
                                        temp = recordRs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            ResultSetWrapper rp2 = db.query("select `Name` from `warehouses` where `ID`='" + escapeSql(temp) + "'");
                                            rp2.next();
                                            temp += " - " + rp2.getString("Name");
                                        }
                                        break;
                                    case 20://branch picker
                                        temp = recordRs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            ResultSetWrapper rp2 = db.query("select `Name` from `off_locations` where `ID`='" + escapeSql(temp) + "'");
                                            rp2.next();
                                            temp += " - " + rp2.getString("Name");
                                        }
                                        break;
                                    // Staff names are built with the same Title, optional
                                    // FirstName and LastName concatenation used for customers.
                                    case 21://staff picker
                                        temp = recordRs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            ResultSetWrapper rp2 = db.query("select concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `Name` from `staff` where `ID`='" + escapeSql(temp) + "'");
                                            rp2.next();
                                            temp += " - " + rp2.getString("Name");
                                        }
                                        break;
                                    // A user picker stores a user UID, but the displayed name
                                    // comes from the linked staff row, joined through
                                    // users.StaffID.
                                    case 22://user picker
                                        temp = recordRs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            // If the user has no linked staff row, the join
                                            // returns nothing, so this lookup finds no name row.
                                            ResultSetWrapper rp2 = db.query("select concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `Name` from `users`,`staff` where `users`.`StaffID`=`staff`.`ID` and  `UID`='" + escapeSql(temp) + "'");
                                            rp2.next();
                                            temp += " - " + rp2.getString("Name");
                                        }
                                        break;
                                    case 23://product picker
                                        temp = recordRs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            ResultSetWrapper rp2 = db.query("select `Name` from `products` where `ID`='" + escapeSql(temp) + "'");
                                            rp2.next();
                                            temp += " - " + rp2.getString("Name");
                                        }
                                        break;
                                    case 24://raw material picker
                                        temp = recordRs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            ResultSetWrapper rp2 = db.query("select `Name` from `rawmaterials` where `ID`='" + escapeSql(temp) + "'");
                                            rp2.next();
                                            temp += " - " + rp2.getString("Name");
                                        }
                                        break;
                                    // A bank account is shown as "AccName-AccNumber-BankName",
                                    // built inside the query, after the stored ID.
                                    case 25://bank account picker
                                        temp = recordRs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            ResultSetWrapper rp2 = db.query("select concat(`AccName`,'-',`AccNumber`,'-',`BankName`)  as `Name` from `bankacc` where `ID`='" + escapeSql(temp) + "'");
                                            rp2.next();
                                            temp += " - " + rp2.getString("Name");
                                        }
                                        break;
                                    case 26://service picker
                                        temp = recordRs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            ResultSetWrapper rp2 = db.query("select `Name` from `services` where `ID`='" + escapeSql(temp) + "'");
                                            rp2.next();
                                            temp += " - " + rp2.getString("Name");
                                        }
                                        break;

                                    default://shown as text (an HTML editor's value as its markup; the XML template escapes its own)
                                        // Types without their own case, such as text, text area,
                                        // combo box, email and domain, show the stored text; combo
                                        // boxes store the chosen label itself, so no lookup is
                                        // needed.
                                        temp = template == 0 && fields.getDataType(c) != 3 ? AppHelper.escapeHtml(recordRs.getString(fields.getName(c))) : recordRs.getString(fields.getName(c));
                                        break;
                                }

                                // Template 0 writes an HTML row per field, with a heading row
                                // before it whenever the group changes.
                                if (template == 0) {
                                    // Groups are compared case-insensitively, so "Contact"
                                    // followed by "contact" does not start a new heading.
                                    if (!tgroup.equalsIgnoreCase(fields.getGroup(c))) {
                                        tgroup = fields.getGroup(c);
                                        if (!tgroup.isEmpty()) {
                                            String groupTitle = tgroup;
                                            // Only the text after the first colon is shown. A
                                            // group "01:Contact" appears as "Contact", while the
                                            // full value still drives the FieldGroup sort, so
                                            // "01:" sorts before "02:".
                                            if (tgroup.contains(":")) {
                                                groupTitle = tgroup.substring(tgroup.indexOf(":") + 1);
                                            }
                                            // An empty group updates tgroup but writes no heading,
                                            // so ungrouped fields that follow a group sit under no
                                            // title.
                                            AppHelper.appendHtml(htmlbuf, "<tr><td colspan='3'><h3><b>" + AppHelper.escapeHtml(groupTitle) + "</b></h3></td></tr>");
                                        }
                                    }
                                    // temp is inserted as already formatted and escaped by its
                                    // case, while the label and hint are escaped here.
                                    AppHelper.appendHtml(htmlbuf, "<tr><td>" + AppHelper.escapeHtml(fields.getLabel(c)) + ":</td><td>" + temp + "</td><td>" + AppHelper.escapeHtml(fields.getHint(c)) + "</td></tr>");
                                } else {
                                    // Each field becomes an element named after its column,
                                    // holding Label, Value, Hint and Group children, and the XSL
                                    // stylesheet addresses fields by those column names.
                                    xmldoc.appendTo(xmldoc.findOrCreateNode(fields.getName(c)), xmldoc.createTextElement("Label", fields.getLabel(c)));
                                    xmldoc.appendTo(xmldoc.findOrCreateNode(fields.getName(c)), xmldoc.createTextElement("Value", temp));
                                    xmldoc.appendTo(xmldoc.findOrCreateNode(fields.getName(c)), xmldoc.createTextElement("Hint", fields.getHint(c)));
                                    xmldoc.appendTo(xmldoc.findOrCreateNode(fields.getName(c)), xmldoc.createTextElement("Group", fields.getGroup(c)));
                                }

                            }//end for each column     
                            // The record result set is rewound once all fields are read, before
                            // the output is closed.
                            recordRs.resetCursor();
                            if (template == 0) {
                                AppHelper.appendHtml(htmlbuf, "</tbody></table></div>");
                            }
                            // For template 1, getxmldata=1 returns the raw serialized XML;
                            // otherwise the XML is transformed into HTML.
                            if (template == 1) {
                                if (AppHelper.getIntParam(req, "getxmldata") == 1) {
                                    AppHelper.appendHtml(htmlbuf, xmldoc.serialize());
                                } else {
                                    AppHelper.appendHtml(htmlbuf, "<div class=\"maincontentdiv\">");
                                    // The stylesheet is chosen by table name under the configured
                                    // ClientResPath, for example ClientResPath +
                                    // "/ClientRes/PrintTemplates/cm_visits.xsl" for table
                                    // cm_visits. The transform output is appended straight to the
                                    // buffer, without the appendHtml helper.
                                    htmlbuf.append(xmldoc.transformWithStylesheet(session.appProperties.getProperty("ClientResPath") + "/ClientRes/PrintTemplates/" + TableName + ".xsl"));
                                    AppHelper.appendHtml(htmlbuf, "</div>");
                                }
                            }
                        }
                    }
                }
                // The grid needs the getdata flag, module permission 44 and the per-user view
                // flag, which is the same gate as the details view.
                if (AppHelper.isTrue(AppHelper.getRawParam(req, "getdata")) && session.isAccessAllowed(44) && V) {
                    //add headers
                    AppHelper.appendHtml(htmlbuf, "<div  class=\"scrolldiv table-responsive\"><table  class=\"advtablesorter table table-condensed table-striped table-hover colsnotdeletable\" ><thead>"
                            + "    <tr>"
                            + "\t    \t<th class=\"notaggregateable hideonprint px40\" ></th>");
                    // Any exception while filtering, querying or rendering the grid ends here, and
                    // its message goes to the footer buffer; markup appended before the failure
                    // stays in htmlbuf.
                    try {
                        //check advanced search filters

                        boolean allowEdit = session.isAccessAllowed(59) && E;
                        boolean allowDelete = session.isAccessAllowed(143) && D;

                        int activeFilters = 0;
                        // The array is indexed by the submitted cond_ value, matching the option
                        // values the search form offers: 1–6 are comparisons, 7, 9 and 11 use
                        // like, 8, 10 and 12 use not like, and 13 uses between. A value outside
                        // 0–13 throws an index error, which the catch above turns into a footer
                        // message.
                        String conditionLinks[] = new String[]{"", "=", "!=", ">", ">=", "<", "<=", " like ", " not like ", " like ", " not like ", " like ", " not like ", " between "};
                        int nCols = fields.count();
                        // The WHERE clause starts as "1", so each filter can be added as " and
                        // ..." and a search with no filters still reads "where 1".
                        String addwhere = "1";
                        for (int c = 1; c <= nCols; c++) {
                            // Image fields are never filtered, which matches the search form,
                            // where case 14 renders no control.
                            if (fields.isSearchable(c) && fields.getDataType(c) != 14) {

                                String filtinput = AppHelper.getStringParam(req, "input_" + c);

                                int filtercondition = AppHelper.getIntParamValue(req, "cond_" + c);
                                // A blank input skips the field whatever condition was chosen, so
                                // the default Contains option adds nothing until a value is typed.
                                if (AppHelper.isNotBlank(filtinput)) {
                                    switch (filtercondition) {
                                        // The like cases add the wildcards here. For example,
                                        // starts with (9) and "ab" become `col` like 'ab%', and
                                        // does not end with (12) becomes `col` not like '%ab'.
                                        case 7://contains
                                            filtinput = "%" + filtinput + "%";
                                            break;
                                        case 8://does not contain                                                
                                            filtinput = "%" + filtinput + "%";
                                            break;
                                        case 9://starts with                                              
                                            filtinput = filtinput + "%";
                                            break;
                                        case 10://does not start with                                               
                                            filtinput = filtinput + "%";
                                            break;
                                        case 11://ends with                                                
                                            filtinput = "%" + filtinput;
                                            break;
                                        case 12://does not end with                                              
                                            filtinput = "%" + filtinput;
                                            break;
                                    }
                                    // Between takes a second input named input_c_2 and appends a
                                    // time to the upper bound, so a single day D gives between 'D'
                                    // and 'D 23:59:59', which covers all of that day.
                                    if (filtercondition == 13) {//between
                                        String filtinput2 = AppHelper.getStringParam(req, "input_" + c + "_2");
                                        if (AppHelper.isEmptyString(filtinput2)) {
                                            // When the second input is empty, the range ends on
                                            // the same day as it starts.
                                            filtinput2 = filtinput;
                                        }
                                        // Only between builds a two-value clause; every other
                                        // condition compares against one quoted value.
                                        addwhere += " and `" + fields.getName(c) + "`  " + conditionLinks[filtercondition] + " '" + filtinput + "' and '" + filtinput2 + " 23:59:59'";
                                    } else {
                                        addwhere += " and `" + fields.getName(c) + "`  " + conditionLinks[filtercondition] + " '" + filtinput + "'";
                                    }

                                }
                            }
                        }

                        //set order by
                        QueryInfo queryInfo = AppHelper.getQueryInfo(req, session);
                        // QueryInfo supplies a select prefix placed before "*" and a limit clause
                        // for the current page, so the grid only ever fetches one page of rows.
                        query = "SELECT " + queryInfo.getSelectPrefix() + "* FROM `" + TableName + "` where " + addwhere;
                        query += " " + queryInfo.limitClause;
                        // The paged query is kept so the page selector below can be built from the
                        // same filter after query is reused for picker lookups.
                        String dataQuery = query;
                        rs = db.query(query);

                        // Totals are handed to the helper with the same filtered, paged query used
                        // for the rows.
                        AppHelper.computeTotals(session, db, queryInfo, query);

                        // Slot c-1 accumulates field c's values across the rows of the current
                        // page only, because the rows come from the limited query.
                        double arrColTotals[] = new double[nCols];

                        //adding headers 
                        for (int c = 1; c <= nCols; c++) {
                            // Header classes drive the client table: the first column also counts
                            // rows, currency, number and double are marked aggregateable, and
                            // date-time and time are marked aggdate.
                            String aggreclass = "";
                            if (c == 1) {
                                aggreclass += " aggregatecount";
                            }
                            String classst = "0";
                            // The st attribute code depends on type: 2 for currency, 1 for number
                            // or double, 6 for date, 3 for date-time, 4 for time and 0 for all
                            // others.
                            switch (fields.getDataType(c)) {
                                case 0: {//currency
                                    classst = "2";
                                    aggreclass += " aggregateable ";
                                }
                                break;
                                case 8://number
                                case 9: {//double
                                    classst = "1";
                                    aggreclass += " aggregateable ";
                                }
                                break;
                                case 12://yes no option
                                case 13: {//status
                                    classst = "0";
                                }
                                break;
                                case 14: {//image
                                    classst = "0";
                                }
                                break;
                                case 5: {//date
                                    classst = "6";
                                }
                                break;
                                case 6: {//date and time
                                    classst = "3";
                                    aggreclass += " aggdate ";
                                }
                                break;
                                case 7: {//time
                                    classst = "4";
                                    aggreclass += " aggdate ";
                                }
                                break;
                            }
                            // A non-empty hint is shown in parentheses after the header label.
                            String tempHint = AppHelper.escapeHtml(fields.getHint(c));
                            if (!tempHint.isEmpty()) {
                                tempHint = " (" + tempHint + ")";
                            }

                            // Fields not shown in the view still get a header with the hide class,
                            // so header and body cells stay aligned by position.
                            AppHelper.appendHtml(htmlbuf, "<th st='" + classst + "' class='" + aggreclass + " " + (fields.isShownInView(c) ? "" : " hide ") + "' >" + AppHelper.escapeHtml(fields.getLabel(c)) + tempHint + "</th>");

                        }

                        AppHelper.appendHtml(htmlbuf, "     </tr></thead><tbody>");
                        // tblrows counts the rows on this page, and that count is what the "Total
                        // Records" pager line shows.
                        int tblrows = 0;
                        String temp;

                        while (rs.next()) {
                            //get record value for each field
                            tblrows++;

                            // The first result column is used as the record ID for the row class
                            // and for the Details, loadeditor and Delete calls. Those client
                            // functions are defined by the script block that the default branch
                            // writes under the same scriptName.
                            AppHelper.appendHtml(htmlbuf, "<tr class='" + rs.getInt(1) + "'>"
                                    + "<td class='hideonprint'>"
                                    + "<a onclick=\"pU.ps." + scriptName + ".Details(this," + rs.getInt(1) + ")\" "
                                    + " title=\"View Details of Record with ID:" + rs.getInt(1) + "\" "
                                    + "            ><i class=\"taskicon fa fa-info-circle\"/></a>"
                                    + (allowEdit ? "<a onclick=\"pU.ps." + scriptName + ".loadeditor(this," + rs.getInt(1) + ")\" "
                                            + " title=\"Edit record with ID:" + rs.getInt(1)
                                            + " in " + Description + "\" "
                                            + "            ><i class=\"taskicon fa fa-pencil\"/></a>" : "")
                                    + (allowDelete ? "<a onclick=\"pU.ps." + scriptName + ".Delete(this," + rs.getInt(1) + ")\" "
                                            + " title=\"Delete this record\""
                                            + "            ><i class=\"taskicon red fa fa-times \"  /></a>" : "")
                                    + "</td>");

                            //ADD DATA   
                            for (int c = 1; c <= nCols; c++) {
                                temp = "";
                                switch (fields.getDataType(c)) {
                                    case 0: {//currency
                                        temp = AppHelper.formatCurrency(rs.getRoundedDouble(fields.getName(c)), session.getCurrencyHtmlEntity());
                                        // Currency, number and double cells add their rounded
                                        // value to the column total while the cell is formatted.
                                        arrColTotals[c - 1] += rs.getRoundedDouble(fields.getName(c));
                                    }
                                    break;
                                    case 8://number
                                    case 9: {//double
                                        temp = AppHelper.formatAmountDigits(rs.getRoundedDouble(fields.getName(c)), 2);
                                        arrColTotals[c - 1] += rs.getRoundedDouble(fields.getName(c));
                                    }
                                    break;
                                    case 12: {//yes no option
                                        temp = rs.getString(fields.getName(c));
                                        // Yes/no cells show a check icon for 1 and a cross for any
                                        // other value, with alt text 1 or 0.
                                        if (rs.getInt(fields.getName(c)) == 1) {
                                            temp = "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>";
                                        } else {
                                            temp = "<i class=\"taskicon red fa fa-times-circle \"  alt=\"0\" />";
                                        }
                                    }
                                    break;
                                    case 13: {//status
                                        temp = rs.getString(fields.getName(c));
                                        // Status icons follow the details view: 0 is in progress,
                                        // 1 is completed, and anything else is not yet.
                                        switch (rs.getInt(fields.getName(c))) {
                                            case 0:
                                                temp = "<i class=\"taskicon fa fa-gears \" title=\"In Progress\"/>";
                                                break;
                                            case 1:
                                                temp = "<i class=\"taskicon green fa fa-check \" title=\"Completed\"/>";
                                                break;
                                            default:
                                                temp = "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Not Yet\"/>";
                                                break;
                                        }
                                    }
                                    break;

                                    case 5: {//date
                                        temp = AppHelper.formatDate(rs.getString(fields.getName(c)));
                                    }
                                    break;
                                    case 6: {//date and time
                                        temp = AppHelper.formatDate(session.timeZoneOffset, session.getDateFormat(), rs.getString(fields.getName(c)), "");
                                    }
                                    break;
                                    case 7: {//time
                                        temp = AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), rs.getString(fields.getName(c)));
                                    }
                                    break;
                                    case 14: {//image
                                        temp = rs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            temp = "<img  class=\"img-squared ThumbImage\" src=\"res/img/items/" + AppHelper.escapeHtml(temp) + "\"  alt=\"\"  /> ";
                                        }
                                    }
                                    break;
                                    case 15: {//multiple selection
                                        // Multiple selection works as in the details view: the
                                        // stored indexes are mapped to the field's list labels,
                                        // which are always HTML-escaped here.
                                        String tempitems[] = AppHelper.escapeHtml(fields.getListValues(c)).split(",");
                                        String vals[] = AppHelper.trimChar(rs.getString(fields.getName(c)), ',').split(",");
                                        for (int h = 0; h < tempitems.length; h++) {
                                            if (AppHelper.indexOfObject(h + "", vals)) {
                                                if (temp.isEmpty()) {
                                                    temp = tempitems[h];
                                                } else {
                                                    temp += " ," + tempitems[h];
                                                }

                                            }

                                        }
                                    }
                                    break;

                                    // Picker cells repeat the details-view lookups, one query per
                                    // picker cell per row, so a page of 50 rows with two picker
                                    // fields runs 100 extra queries.
                                    case 17: {//customer picker
                                        temp = rs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            // query is reused for each lookup, which is why
                                            // dataQuery was copied earlier.
                                            query = "select `CompanyName`,concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `CustomerName` from `customers` where `ID`='" + escapeSql(temp) + "'";
                                            ResultSetWrapper rp2 = db.query(query);
                                            rp2.next();
                                            temp += " - " + rp2.getString("CustomerName") + " (" + rp2.getString("CompanyName") + ")";
                                            // Each lookup result is refreshed right after its name
                                            // is read, before the next cell runs its own query.
                                            rp2.refreshRows();
                                        }
                                    }
                                    break;
                                    case 18: {//supplier picker
                                        temp = rs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            query = "select `CompanyName`,`ContactName` from `suppliers` where `ID`='" + escapeSql(temp) + "'";
                                            ResultSetWrapper rp2 = db.query(query);
                                            rp2.next();
                                            temp += " - " + rp2.getString("CompanyName") + " (" + rp2.getString("ContactName") + ")";
                                            rp2.refreshRows();
                                        }
                                    }
                                    break;

                                    case 19: {//warehouse picker
                                        temp = rs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            query = "select `Name` from `warehouses` where `ID`='" + escapeSql(temp) + "'";
                                            ResultSetWrapper rp2 = db.query(query);
                                            rp2.next();
                                            temp += " - " + rp2.getString("Name");
                                            rp2.refreshRows();
                                        }
                                    }
                                    break;
                                    case 20: {//branch picker
                                        temp = rs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            query = "select `Name` from `off_locations` where `ID`='" + escapeSql(temp) + "'";
                                            ResultSetWrapper rp2 = db.query(query);
                                            rp2.next();
                                            temp += " - " + rp2.getString("Name");
                                            rp2.refreshRows();
                                        }
                                    }
                                    break;
                                    case 21: {//staff picker
                                        temp = rs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            query = "select concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `Name` from `staff` where `ID`='" + escapeSql(temp) + "'";
                                            ResultSetWrapper rp2 = db.query(query);
                                            rp2.next();
                                            temp += " - " + rp2.getString("Name");
                                            rp2.refreshRows();
                                        }
                                    }
                                    break;
                                    case 22: {//user picker
                                        temp = rs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            query = "select concat(`Title`,IFNULL(concat(' ',`FirstName`),''),' ',`LastName`) as `Name` from `users`,`staff` where `users`.`StaffID`=`staff`.`ID` and  `UID`='" + escapeSql(temp) + "'";
                                            ResultSetWrapper rp2 = db.query(query);
                                            rp2.next();
                                            temp += " - " + rp2.getString("Name");
                                            rp2.refreshRows();
                                        }
                                    }
                                    break;
                                    case 23: {//product picker
                                        temp = rs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            query = "select `Name` from `products` where `ID`='" + escapeSql(temp) + "'";
                                            ResultSetWrapper rp2 = db.query(query);
                                            rp2.next();
                                            temp += " - " + rp2.getString("Name");
                                            rp2.refreshRows();
                                        }
                                    }
                                    break;
                                    case 24: {//raw material picker
                                        temp = rs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            query = "select `Name` from `rawmaterials` where `ID`='" + escapeSql(temp) + "'";
                                            ResultSetWrapper rp2 = db.query(query);
                                            rp2.next();
                                            temp += " - " + rp2.getString("Name");
                                            rp2.refreshRows();
                                        }
                                    }
                                    break;
                                    case 25: {//bank account picker
                                        temp = rs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            query = "select concat(`AccName`,'-',`AccNumber`,'-',`BankName`)  as `Name` from `bankacc` where `ID`='" + escapeSql(temp) + "'";
                                            ResultSetWrapper rp2 = db.query(query);
                                            rp2.next();
                                            temp += " - " + rp2.getString("Name");
                                            rp2.refreshRows();
                                        }
                                    }
                                    break;
                                    case 26: {//service picker
                                        temp = rs.getString(fields.getName(c));
                                        if (!temp.isEmpty()) {
                                            query = "select `Name` from `services` where `ID`='" + escapeSql(temp) + "'";
                                            ResultSetWrapper rp2 = db.query(query);
                                            rp2.next();
                                            temp += " - " + rp2.getString("Name");
                                            rp2.refreshRows();
                                        }
                                    }
                                    break;

                                    default://shown as text (an HTML editor's value as its markup)
                                    {
                                        // The HTML-editor type (3) is inserted as stored markup,
                                        // and every other text type is HTML-escaped.
                                        temp = fields.getDataType(c) == 3 ? rs.getString(fields.getName(c)) : AppHelper.escapeHtml(rs.getString(fields.getName(c)));
                                    }
                                    break;
                                }

                                //ADD CELL
                                AppHelper.appendHtml(htmlbuf, "<td class='" + (fields.isShownInView(c) ? "" : " hide ") + "'>" + temp + "</td>");
                            }
                        }
                        // The grid result set is rewound after all rows are written.
                        rs.resetCursor();
                        AppHelper.appendHtml(htmlbuf, "</tbody></table></div>");
                        // The page selector is built from dataQuery, the paged filter query, so
                        // paging keeps the same search conditions.
                        AppHelper.appendHtml(htmlbuf, AppHelper.pageSelectDefault(session, db, queryInfo, dataQuery));
                        //COMPLETE TOTALS
                        AppHelper.appendHtml(htmlbuf, AppHelper.pagerTotalsHtml(session, queryInfo, AppHelper.translateText(session, "Total") + " " + AppHelper.translateText(session, "Records"), AppHelper.formatAmount((double) tblrows)));

                        // Column totals start at the second field, so the first (ID) field never
                        // gets a Sum line.
                        for (int c = 2; c <= nCols; c++) {
                            // Only positive totals are printed. A currency column holding -50 and
                            // 20 sums to -30 and shows no Sum line, and an all-zero column is
                            // skipped as well.
                            if (arrColTotals[c - 1] > 0) {
                                switch (fields.getDataType(c)) {

                                    case 0: {//currency
                                        AppHelper.appendHtml(htmlbuf, AppHelper.totalsHtml(session, AppHelper.translateText(session, "Sum") + " " + AppHelper.escapeHtml(fields.getLabel(c)), AppHelper.formatCurrency(arrColTotals[c - 1], session.getCurrencyHtmlEntity())));

                                    }
                                    break;
                                    case 8://number
                                    case 9: {//double
                                        AppHelper.appendHtml(htmlbuf, AppHelper.totalsHtml(session, "" + AppHelper.translateText(session, "Sum") + " " + AppHelper.escapeHtml(fields.getLabel(c)), (AppHelper.formatAmount(arrColTotals[c - 1]))));
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        session.setFooterBuffer(ex.getMessage());
                    }
                }
                break;
            // Delete, add and edit are independent ifs run in that order, so one request that sets
            // several flags runs each matching handler.
            case 4://add record
            case 5://delete and edit records
                //delete records
                if (AppHelper.isTrue(AppHelper.getRawParam(req, "deleterecord")) && AppHelper.getRawParam(req, "deleterecord").equals("1") && session.isAccessAllowed(143) && D) {

                    try {
                        // checkSubmission runs before any change; if it throws, the catch reports
                        // the message and nothing is deleted.
                        AppHelper.checkSubmission(req, db, session);

                        // The record ID stays a string and is escaped into a quoted literal, and
                        // the delete is limited to one row.
                        String recordID = AppHelper.getStringParam(req, "recordid");

                        if (recordID.isEmpty()) {
                            throw new ConnectionException("Record not provided");
                        }
                        int result = db.executeUpdate("delete from `" + TableName + "` where `ID`='" + escapeSql(recordID) + "'  limit 1 ");
                        // Only -1 counts as failure. A count of 0, when no row has that ID, still
                        // leads to the log entry and the "deleted" header.
                        if (result == -1) {
                            throw new ConnectionException("Record could not be deleteed");
                        }
                        //log snapshot
                        AppHelper.logActivity(req, session, db, AppHelper.translateMessage(session, "Deleted") + " " + AppHelper.translateMessage(session, "record") + " " + AppHelper.translateMessage(session, "with") + " ID: " + recordID + " " + AppHelper.translateMessage(session, "in") + " " + AppHelper.translateMessage(session, "Custom Module") + " " + AppHelper.translateMessage(session, "table") + ":" + Description);
                        // The header and footer buffers carry the outcome, and appendReply below
                        // turns them into the reply.
                        session.setHeaderBuffer("Specified record with ID: " + recordID + " in the specified database table has been deleted");

                    } catch (Exception ex) {
                        // A failure's message goes to the footer, and the reply is still sent.
                        session.setFooterBuffer(ex.getMessage());

                    }
                    // The reply is appended whether the delete succeeded or failed.
                    AppHelper.appendReply(htmlbuf, session, null);
                }
                //end delete
                //save newly added record    
                if (AppHelper.isTrue(AppHelper.getRawParam(req, "addrecord")) && AppHelper.getRawParam(req, "addrecord").equals("1") && session.isAccessAllowed(55) && A) {

                    try {
                        // The submission check, and then the record limit for this table, run
                        // before the insert is built; either can throw into the catch below.
                        AppHelper.checkSubmission(req, db, session);

                        //check record limits
                        AppHelper.checkRecordLimit2(db, session, "`" + TableName + "`", Description);

                        //load data
                        int ncols = fields.count();
                        // MySQL's INSERT ... SET form is used with `ID`=NULL, so auto-increment
                        // assigns the ID and every other column is added as ", `col`=value".
                        String query2 = "INSERT INTO `" + TableName + "`  "
                                + "set `ID`=NULL ";
                        // Field 1 is skipped because the ID is assigned above. Unlike the edit
                        // handler, every field is taken here, whether or not it is editable, which
                        // matches the add form.
                        for (int c = 2; c <= ncols; c++) {
                            //get raw data
                            String temp = "";
                            // add_input_c matches the names the add form gives each field at the
                            // same position.
                            String rname = "add_input_" + c;
                            String rawdata = "";
                            switch (fields.getDataType(c)) {
                                case 0://currency
                                case 9: {//double
                                    // Currency and double values are parsed and quoted as a Java
                                    // double string, so "3" is stored from '3.0' and "12.5" from
                                    // '12.5'.
                                    temp = (AppHelper.parseDoubleValue(AppHelper.getStringParam(req, rname)) + "");
                                    temp = "'" + temp + "'";
                                }
                                break;
                                // HTML-editor content is read raw, to keep its markup, and escaped
                                // for SQL; blank content stores NULL.
                                case 3: {//html editor
                                    rawdata = AppHelper.getRawParam(req, rname);
                                    temp = (AppHelper.isNotBlank(rawdata) ? "'" + escapeSql(rawdata) + "'" : " NULL");
                                }
                                break;
                                case 5://date
                                    // Date, date-time and time inputs are parsed by helpers using
                                    // the session's settings, and a null or empty result stores
                                    // NULL.
                                    temp = AppHelper.getDateParam(req, session, rname);
                                    temp = (temp == null || temp.isEmpty() ? " NULL" : "'" + temp + "'");
                                    break;
                                case 6://date and time
                                    temp = AppHelper.getDateTimeParam(req, session, rname);
                                    temp = (temp == null || temp.isEmpty() ? " NULL" : "'" + temp + "'");
                                    break;
                                case 7://time
                                    temp = AppHelper.getTimeParam(req, session, rname);
                                    temp = (temp == null || temp.isEmpty() ? " NULL" : "'" + temp + "'");
                                    break;
                                case 8://number
                                    temp = (AppHelper.parseIntValue(AppHelper.getStringParam(req, rname)) + "");
                                    temp = "'" + temp + "'";
                                    break;
                                case 14://image
                                    // An image field stores the uploaded file's name.
                                    rawdata = AppHelper.getUploadFileName(req, session, rname, false);
                                    if (rawdata.isEmpty()) {
                                        // With no upload, the column is left out of the INSERT, so
                                        // the database default applies.
                                        continue;
                                    }
                                    temp = "'" + escapeSql(rawdata) + "'";
                                    break;
                                default: {
                                    // Any other type stores the submitted string quoted, and an
                                    // empty value stores NULL.
                                    rawdata = AppHelper.getStringParam(req, rname);
                                    temp = (rawdata == null || rawdata.isEmpty() ? " NULL" : "'" + rawdata + "'");
                                }
                                break;
                            }
                            // Each column is joined with a leading comma, which follows the fixed
                            // `ID`=NULL and so never leaves a stray comma.
                            query2 += " ," + "`" + fields.getName(c) + "`=" + temp;
                        }

                        // Only -1 from executeUpdate is treated as failure.
                        int result = db.executeUpdate(query2);
                        if (result == -1) {
                            throw new ConnectionException("Could not save record");
                        }
                        // The generated ID is read right after the insert and used in the log
                        // entry and the header message.
                        int ID = db.fetchLastInsertId();
                        //log activity
                        AppHelper.logActivity(req, session, db, AppHelper.translateMessage(session, "Added") + " " + AppHelper.translateMessage(session, "record") + " " + AppHelper.translateMessage(session, "with") + " ID: " + ID + " " + AppHelper.translateMessage(session, "to") + " " + AppHelper.translateMessage(session, "Custom Module") + ":" + Description);
                        // The header message is echoed to the caller through appendReply.
                        session.setHeaderBuffer("Record with ID: " + ID + "  Added");

                    } catch (Exception ex) {
                        session.setFooterBuffer(ex.getMessage());

                    }
                    AppHelper.appendReply(htmlbuf, session, null);
                }

                //save edited record    
                if (AppHelper.isTrue(AppHelper.getRawParam(req, "editrecord")) && AppHelper.getRawParam(req, "editrecord").equals("1") && session.isAccessAllowed(59) && E) {

                    try {
                        // As with add and delete, the submission check comes before any change.
                        AppHelper.checkSubmission(req, db, session);

                        // The edit form carries the record ID in the read-only edit_input_0 input,
                        // and 0, including a missing or non-numeric value, stops the edit.
                        int recordID = AppHelper.getIntParamValue(req, "edit_input_0");

                        if (recordID == 0) {
                            throw new ConnectionException("Record ID not provided");
                        }

                        //load data
                        int ncols = fields.count();
                        // The update sets only fields that are editable, so other columns keep
                        // their stored values.
                        query = "update `" + TableName + "`  "
                                + "set  ";

                        // This loop must skip the same fields as the edit form, which also starts
                        // at 2 and renders only editable fields, so that edit_input_c refers to
                        // the same column on both sides.
                        for (int c = 2; c <= ncols; c++) {//exclude ID
                            //get raw data
                            if (fields.isEditable(c)) {
                                String temp = "";
                                String rname = "edit_input_" + c;
                                String rawdata = "";
                                switch (fields.getDataType(c)) {
                                    case 0://currency
                                    case 9: {//double
                                        temp = (AppHelper.parseDoubleValue(AppHelper.getStringParam(req, rname)) + "");
                                        temp = "'" + temp + "'";
                                    }
                                    break;
                                    case 3: {//html editor
                                        rawdata = AppHelper.getRawParam(req, rname);
                                        temp = (AppHelper.isNotBlank(rawdata) ? "'" + escapeSql(rawdata) + "'" : " NULL");
                                    }
                                    break;
                                    case 5://date
                                        temp = AppHelper.getDateParam(req, session, rname);
                                        temp = (temp == null || temp.isEmpty() ? " NULL" : "'" + temp + "'");
                                        break;
                                    case 6://date and time
                                        temp = AppHelper.getDateTimeParam(req, session, rname);
                                        temp = (temp == null || temp.isEmpty() ? " NULL" : "'" + temp + "'");
                                        break;
                                    case 7://time
                                        temp = AppHelper.getTimeParam(req, session, rname);
                                        temp = (temp == null || temp.isEmpty() ? " NULL" : "'" + temp + "'");
                                        break;
                                    case 8://number
                                        temp = (AppHelper.parseIntValue(AppHelper.getStringParam(req, rname)) + "");
                                        temp = "'" + temp + "'";
                                        break;
                                    // An edit with no new image upload skips the column, so the
                                    // current file name stays.
                                    case 14://image
                                        rawdata = AppHelper.getUploadFileName(req, session, rname, false);
                                        if (rawdata.isEmpty()) {
                                            continue;
                                        }
                                        temp = "'" + escapeSql(rawdata) + "'";
                                        break;
                                    default: {
                                        rawdata = AppHelper.getStringParam(req, rname);
                                        temp = (rawdata == null || rawdata.isEmpty() ? " NULL" : "'" + rawdata + "'");
                                    }
                                    break;
                                }

                                // Every pair ends in " ,", for example " `Name`='x' , `Qty`='3'
                                // ,", and the last comma is removed after the loop.
                                query += " `" + fields.getName(c) + "`=" + temp + " ,";
                            }
                        }
                        // Removing the trailing comma leaves a valid SET list before the WHERE
                        // clause is added.
                        query = AppHelper.removeTrailing(query, ',');

                        //save data
                        int result = db.executeUpdate(query + " where `ID`=" + recordID);
                        // The ID is an int parsed above, so it is appended unquoted to the WHERE
                        // clause.
                        if (result == -1) {
                            throw new ConnectionException("Could not save data");
                        }
                        AppHelper.logActivity(req, session, db, AppHelper.translateMessage(session, "Edited") + " " + AppHelper.translateMessage(session, "record") + " " + AppHelper.translateMessage(session, "with") + " ID: " + recordID + " " + AppHelper.translateMessage(session, "in") + " " + AppHelper.translateMessage(session, "Custom Module") + ":" + Description);
                        session.setHeaderBuffer("Record with ID: " + recordID + "  Updated");

                    } catch (Exception ex) {
                        session.setFooterBuffer(ex.getMessage());

                    }
                    // The outcome reply is sent whether the update succeeded or failed.
                    AppHelper.appendReply(htmlbuf, session, null);
                }
                break;
            // Any rpMode other than 1–5 lands here, and rpMode=0 is what the client loadeditor
            // function requests.
            default: {
                // With geteditform, only the edit form is rendered and the break below skips the
                // rest of the page; loadeditor loads this fragment into the edit div.
                if (AppHelper.isTrue(AppHelper.getRawParam(req, "geteditform"))) {
                    // The record ID comes from the ID parameter and is an int, so it is appended
                    // unquoted to the query.
                    int recordID = AppHelper.getIntValue(req, "ID");
                    //get details record    
                    ResultSetWrapper recordRs = db.query("SELECT * FROM `" + TableName + "` where `ID`=" + recordID);
                    // A missing record writes a "not found" footer instead of a form.
                    if (recordRs.next()) {
                        //read data
                        AppHelper.appendFormOpen(htmlbuf, session, scriptName, new String[]{"rpMode", "5", "enctype", "multipart/form-data"});
                        AppHelper.appendHiddenFields(htmlbuf, scriptName, session);
                        AppHelper.appendHtml(htmlbuf, "                     <input type=\"hidden\" name=\"TableID\" value=\"" + TableID + "\" />"
                                + "                      <input type=\"hidden\" name=\"editrecord\" value=\"1\" />");

                        AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, "Record ID"));
                        // The ID input is read-only, and its name edit_input_0 is what the edit
                        // handler parses as the record ID.
                        AppHelper.appendHtml(htmlbuf, "<input class=\"form-control editcontrol\" value=\"" + recordID + "\"  name=\"edit_input_0\" type=\"text\" readonly=\"readonly\"/>");

                        AppHelper.appendFormGroupEnd(htmlbuf, session);

                        //for each column add row
                        int ncols = fields.count();
                        String temp;
                        String tgroup = "", tempitems[], vals[];
                        // This loop starts at 2 and shows only editable fields, mirroring the edit
                        // handler so that each input name maps back to the same column.
                        for (int c = 2; c <= ncols; c++) {
                            if (fields.isEditable(c)) {

                                // The label is escaped and then translated, so the translation key
                                // is the escaped label plus any hint in parentheses.
                                label = AppHelper.escapeHtml(fields.getLabel(c));
                                int type = fields.getDataType(c);
                                String hint = AppHelper.escapeHtml(fields.getHint(c));
                                if (!hint.isEmpty()) {
                                    label += " (" + hint + ")";
                                }
                                String listVals = fields.getListValues(c);

                                // Group headings follow the same rule as the details view: they
                                // change case-insensitively and show the text after the first
                                // colon.
                                if (!tgroup.equalsIgnoreCase(fields.getGroup(c))) {
                                    tgroup = fields.getGroup(c);
                                    if (!tgroup.isEmpty()) {
                                        String groupTitle = tgroup;
                                        if (tgroup.contains(":")) {
                                            groupTitle = tgroup.substring(tgroup.indexOf(":") + 1);
                                        }
                                        AppHelper.appendHtml(htmlbuf, "<h3 class='underline'><b>" + AppHelper.escapeHtml(groupTitle) + "</b></h3>");

                                    }
                                }
                                // Each case writes an input named edit_input_c, prefilled with the
                                // stored value, whose type matches how the edit handler parses
                                // that type.
                                switch (type) {
                                    case 0://currency
                                        AppHelper.appendAmountInput(htmlbuf, session, "edit_input_" + c, recordRs.getDouble(fields.getName(c)), session.getCurrencyHtmlEntity(), AppHelper.translateText(session, label), fields.isRequired(c), scriptName);
                                        break;
                                    case 2://text area
                                        AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                                        // The stored text is escaped inside the textarea, so the
                                        // browser shows and posts back the original characters.
                                        AppHelper.appendHtml(htmlbuf, "<textarea class=\"editcontrol form-control\"  name=\"edit_input_" + c + "\" " + (fields.isRequired(c) ? "required" : "") + " >" + AppHelper.escapeHtml(recordRs.getString(fields.getName(c))) + "</textarea>");
                                        AppHelper.appendFormGroupEnd(htmlbuf, session);
                                        break;
                                    case 3://html editor
                                        AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                                        // HTML-editor content is escaped as textarea text, and the
                                        // htmleditable class marks it for the client editor; the
                                        // handler reads it back raw.
                                        AppHelper.appendHtml(htmlbuf, "<textarea class=\"form-control htmleditable\"  name=\"edit_input_" + c + "\" " + (fields.isRequired(c) ? "required" : "") + ">" + AppHelper.escapeHtml(recordRs.getString(fields.getName(c))) + "</textarea>");
                                        AppHelper.appendFormGroupEnd(htmlbuf, session);
                                        break;

                                    // Combo options are the field's list labels, so the value
                                    // posted and stored is the label text itself.
                                    case 4: {//single selection combo box  
                                        tempitems = listVals.split(",");
                                        AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                                        AppHelper.appendHtml(htmlbuf, "<select  class=\"editcontrol form-control\" name=\"edit_input_" + c + "\" " + (fields.isRequired(c) ? "required" : "") + " >");
                                        temp = recordRs.getString(fields.getName(c));
                                        for (String item : tempitems) {
                                            // The stored value is marked selected by a
                                            // case-insensitive match against each label.
                                            AppHelper.appendHtml(htmlbuf, "<option value='" + AppHelper.escapeHtml(item) + "' " + (temp.equalsIgnoreCase(item) ? "selected" : "") + ">" + AppHelper.escapeHtml(item) + "</option>");
                                        }
                                        AppHelper.appendHtml(htmlbuf, "</select>");
                                        AppHelper.appendFormGroupEnd(htmlbuf, session);

                                    }
                                    break;
                                    case 5://date
                                        AppHelper.appendDateField(htmlbuf, session, "edit_input_" + c, recordRs.getString(fields.getName(c)), AppHelper.translateText(session, label), fields.isRequired(c));
                                        break;
                                    case 6://date and time
                                        AppHelper.appendDateTimeField(htmlbuf, session, "edit_input_" + c, recordRs.getString(fields.getName(c)), "", AppHelper.translateText(session, label), fields.isRequired(c));
                                        break;
                                    case 7://time
                                        AppHelper.appendTimeField(htmlbuf, session, "edit_input_" + c, recordRs.getString(fields.getName(c)), AppHelper.translateText(session, label), fields.isRequired(c));
                                        break;
                                    case 8://number
                                        AppHelper.appendNumberField(htmlbuf, session, "edit_input_" + c, recordRs.getString(fields.getName(c)), AppHelper.translateText(session, label), fields.isRequired(c));
                                        break;
                                    case 9://double
                                        AppHelper.appendDecimalField(htmlbuf, session, "edit_input_" + c, recordRs.getString(fields.getName(c)), AppHelper.translateText(session, label), fields.isRequired(c));
                                        break;
                                    case 10:
                                        AppHelper.appendEmailField(htmlbuf, session, "edit_input_" + c, AppHelper.escapeHtml(recordRs.getString(fields.getName(c))), AppHelper.translateText(session, label), fields.isRequired(c));
                                        break;
                                    case 11:
                                        AppHelper.appendDomainField(htmlbuf, session, "edit_input_" + c, AppHelper.escapeHtml(recordRs.getString(fields.getName(c))), AppHelper.translateText(session, label), fields.isRequired(c));
                                        break;
                                    case 12: {//yes no option
                                        // Yes/no radios post 1 or 0. A stored value that is
                                        // neither leaves both unchecked.
                                        int checked = recordRs.getInt(fields.getName(c));
                                        AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                                        AppHelper.appendHtml(htmlbuf, "<input id=\"" + scriptName + "edit_input_t" + c + "\" name=\"edit_input_" + c + "\" rbig=\"1\" type=\"radio\" value=\"1\" " + (checked == 1 ? "checked" : "") + "/>Yes &nbsp&nbsp&nbsp&nbsp"
                                                + "<input id=\"" + scriptName + "edit_input_f" + c + "\"  name=\"edit_input_" + c + "\" rbig=\"1\" type=\"radio\" value=\"0\" " + (checked == 0 ? "checked" : "") + " />No ");
                                        AppHelper.appendFormGroupEnd(htmlbuf, session);
                                        break;
                                    }
                                    case 13: {//not yet, in progress and completed
                                        // Status radios post -1, 0 or 1, the values the display
                                        // treats as not yet, in progress and completed.
                                        int checked = recordRs.getInt(fields.getName(c));
                                        AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                                        AppHelper.appendHtml(htmlbuf, "<input id=\"" + scriptName + "edit_input_s1" + c + "\" name=\"edit_input_" + c + "\" rbig=\"1\" type=\"radio\" value=\"-1\" " + (checked == -1 ? "checked" : "") + " />NOT-YET &nbsp&nbsp&nbsp&nbsp"
                                                + "<input id=\"" + scriptName + "edit_input_s2" + c + "\"  name=\"edit_input_" + c + "\" rbig=\"1\" type=\"radio\" value=\"0\" " + (checked == 0 ? "checked" : "") + "/>IN-PROGRESS"
                                                + "<input id=\"" + scriptName + "edit_input_s3" + c + "\"  name=\"edit_input_" + c + "\" rbig=\"1\" type=\"radio\" value=\"1\" " + (checked == 1 ? "checked" : "") + "/>COMPLETED");
                                        AppHelper.appendFormGroupEnd(htmlbuf, session);
                                        break;
                                    }
                                    case 14: {//image
                                        // The current image is previewed from res/img/items/ when
                                        // set, and leaving the upload empty keeps it (see the edit
                                        // handler's image case).
                                        temp = recordRs.getString(fields.getName(c));
                                        AppHelper.appendImageUpload(htmlbuf, session, "edit_input_" + c, (AppHelper.isNotBlank(temp) ? "res/img/items/" + AppHelper.escapeHtml(temp) : null), AppHelper.translateText(session, label), null);
                                    }
                                    break;
                                    // A hidden input holds the comma-wrapped list of chosen
                                    // indexes, and each checkbox edits that string on the client.
                                    case 15: {//multiple selection
                                        AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                                        tempitems = listVals.split(",");
                                        temp = recordRs.getString(fields.getName(c));
                                        vals = AppHelper.trimChar(temp, ',').split(",");
                                        // An empty stored value starts as ",", so appended indexes
                                        // form the same ",0,2," layout that the display code trims
                                        // and splits.
                                        if (temp.isEmpty()) temp = ",";
                                        AppHelper.appendHtml(htmlbuf, "<input type=\"hidden\" value=\"" + AppHelper.escapeHtml(temp) + "\" name=\"edit_input_" + c + "\" id=\"edit_input_" + c + "_" + scriptName + "\" " + (fields.isRequired(c) ? "required" : "") + "/>");
                                        // Checking a box appends "h,", and unchecking replaces
                                        // ",h," with ",". For example, "," becomes ",0," after
                                        // checking 0, then ",0,2," after checking 2, and returns
                                        // to ",2," when 0 is unchecked.
                                        for (int h = 0; h < tempitems.length; h++) {
                                            AppHelper.appendHtml(htmlbuf, "<input cbig=\"1\" type=\"checkbox\" value='" + (h) + ",'" + (AppHelper.indexOfObject(h + "", vals) ? "checked" : "") + " onchange=\"if(this.checked) $$('edit_input_" + c + "_" + scriptName + "').value+=this.value; else $$('edit_input_" + c + "_" + scriptName + "').value=$$$('edit_input_" + c + "_" + scriptName + "').replace(','+this.value,','); \"" + " />"
                                                    + " <label class=\"control-label2\">" + AppHelper.escapeHtml(tempitems[h]) + "</label><br/>");
                                        }
                                        AppHelper.appendFormGroupEnd(htmlbuf, session);
                                    }
                                    break;
                                    case 17:
                                        AppHelper.appendPopupPicker(htmlbuf, session, "customerpicker", "edit_input_" + c, recordRs.getString(fields.getName(c)), AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                                        break;
                                    case 18:
                                        AppHelper.appendPopupPicker(htmlbuf, session, "supplierpicker", "edit_input_" + c, recordRs.getString(fields.getName(c)), AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                                        break;
                                    case 19:
                                        AppHelper.appendPopupPicker(htmlbuf, session, "warehousepicker", "edit_input_" + c, recordRs.getString(fields.getName(c)), AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                                        break;
                                    case 20://branch picker
                                        // Branch pickers use a plain picker input rather than a
                                        // popup picker.
                                        AppHelper.appendPickerInput(htmlbuf, session, "edit_input_" + c, recordRs.getString(fields.getName(c)), AppHelper.translateText(session, label), fields.isRequired(c), (String) null);
                                        break;
                                    case 21:
                                        AppHelper.appendPopupPicker(htmlbuf, session, "staffpicker", "edit_input_" + c, recordRs.getString(fields.getName(c)), AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                                        break;
                                    case 22:
                                        AppHelper.appendPopupPicker(htmlbuf, session, "userpicker", "edit_input_" + c, recordRs.getString(fields.getName(c)), AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                                        break;
                                    case 23:
                                        AppHelper.appendPopupPicker(htmlbuf, session, "productpicker", "edit_input_" + c, recordRs.getString(fields.getName(c)), AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                                        break;
                                    case 24:
                                        AppHelper.appendPopupPicker(htmlbuf, session, "rawmaterialpicker", "edit_input_" + c, recordRs.getString(fields.getName(c)), AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                                        break;
                                    case 25:
                                        AppHelper.appendPopupPicker(htmlbuf, session, "bankaccountpicker", "edit_input_" + c, recordRs.getString(fields.getName(c)), AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                                        break;
                                    case 26:
                                        AppHelper.appendPopupPicker(htmlbuf, session, "servicepicker", "edit_input_" + c, recordRs.getString(fields.getName(c)), AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                                        break;
                                    default://text box
                                        if (fields.isRequired(c)) {
                                            // Both text-box variants are limited to 150
                                            // characters; required fields use the helper that
                                            // marks them required.
                                            AppHelper.appendRequiredTextInputMaxLength(htmlbuf, session, "edit_input_" + c, AppHelper.escapeHtml(recordRs.getString(fields.getName(c))), AppHelper.translateText(session, label), 150);
                                        } else {
                                            AppHelper.appendTextField(htmlbuf, session, "edit_input_" + c, AppHelper.escapeHtml(recordRs.getString(fields.getName(c))), AppHelper.translateText(session, label), 150);
                                        }
                                        break;
                                }
                            }
                        }//end for each column

                        // The form tag opened by appendFormOpen is closed here with the Save
                        // button.
                        AppHelper.appendHtml(htmlbuf, "<input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Save\" />"
                                + "         </form><div>");

                    } else {
                        session.setFooterBuffer(AppHelper.translateText(session, "Record") + "  " + AppHelper.translateText(session, "not found"));
                    }
                    // listCols is refreshed only on the edit-form path, since the break below ends
                    // the request here.
                    listCols.refreshRows();
                    // Breaking here sends only the edit form, which is what loadeditor inserts
                    // into the page, without rebuilding the full page.
                    break;

                }   
                // The action links need view (44 and V), add (55 and A) and import (144 and A).
                // Each link hides every div of class scriptName+"datasourcedivs" and then shows
                // its own.
                AppHelper.appendHtml(htmlbuf, "<p class=\"hideonprint\">"
                        + (session.isAccessAllowed(44) && V ?
                       "                           <a class=\"p5 nline\"  onclick=\"$('." + scriptName + "datasourcedivs').hide(); $('#" + scriptName + "datasourceview').show(); \" title=\"View  Records\"><i class=\"taskicon fa fa-table\"/> View Records</a>" : "")
                       + (session.isAccessAllowed(55) && A ?
                       "                           <a class=\"p5 nline\"  onclick=\"$('." + scriptName + "datasourcedivs').hide(); $('#" + scriptName + "datasourceadd').show();\"><i class=\"taskicon green fa  fa-plus-square\"/> Add Records</a>" : "")
                        + (session.isAccessAllowed(144) && A ?
                       "<a class=\"p5 nline\" title=\"Import records into table: " + AppHelper.escapeHtml(Description) + "\" href=\"CustomModule_ImportData.jsp?TableID=" + TableID + "\" ><i class=\"taskicon fa fa-upload\"/> Import Records</a>" : "")
                        + "</p>");
                // The records view is visible unless action2 is true, which instead opens the add
                // form further below.
                AppHelper.appendHtml(htmlbuf, "     <div id=\"" + scriptName + "datasourceview\" class=\"" + scriptName + "datasourcedivs\" style=\"" + (!AppHelper.isTrue(AppHelper.getParamValue(req, "action2")) ? "" : "display:none") + "\" >");
                AppHelper.appendSearchBox(htmlbuf, session, scriptName);

                // The hidden getdata=1 and TableID make a submitted search run the grid branch for
                // this same table.
                AppHelper.appendHtml(htmlbuf, "                     <input type=\"hidden\" name=\"scriptname\" value=\"" + scriptName + "\" />"
                        + "                     <input type=\"hidden\" name=\"TableID\" value=\"" + TableID + "\" />"
                        + "                      <input type=\"hidden\" name=\"getdata\" value=\"1\" />"
                        + "<input type=\"hidden\" name=\"advsearch\" value=\"1\" />"
                        + "          ");

                // Text fields get this list with Contains preselected. Option values 1–12 index
                // the conditionLinks array that the grid uses to build each filter.
                String condlinks = "<option value=\"\" ></option>             <option value=\"1\" >" + AppHelper.translateText(session, "Equal to") + "</option>"
                        + "             <option value=\"2\">" + AppHelper.translateText(session, "Not Equal to") + "</option>"
                        + "             <option value=\"3\">" + AppHelper.translateText(session, "Greater Than") + "</option>"
                        + "             <option value=\"4\">" + AppHelper.translateText(session, "Greater Than or Equal to") + "</option>"
                        + "             <option value=\"5\">" + AppHelper.translateText(session, "Less Than") + "</option>"
                        + "             <option value=\"6\">" + AppHelper.translateText(session, "Less Than or Equal to") + "</option>"
                        + "             <option value=\"7\" selected >" + AppHelper.translateText(session, "Contains") + "</option>"
                        + "             <option value=\"8\">" + AppHelper.translateText(session, "Does Not Contain") + "</option>"
                        + "             <option value=\"9\">" + AppHelper.translateText(session, "Starts With") + "</option>"
                        + "             <option value=\"10\">" + AppHelper.translateText(session, "Does Not Start With") + "</option>"
                        + "             <option value=\"11\">" + AppHelper.translateText(session, "Ends With") + "</option>"
                        + "             <option value=\"12\">" + AppHelper.translateText(session, "Does Not End With") + "</option>";
                // Picker filters use the same conditions but default to Equal to.
                String condlinks2 = "<option value=\"\" ></option>             <option value=\"1\" selected >" + AppHelper.translateText(session, "Equal to") + "</option>"
                        + "             <option value=\"2\">" + AppHelper.translateText(session, "Not Equal to") + "</option>"
                        + "             <option value=\"3\">" + AppHelper.translateText(session, "Greater Than") + "</option>"
                        + "             <option value=\"4\">" + AppHelper.translateText(session, "Greater Than or Equal to") + "</option>"
                        + "             <option value=\"5\">" + AppHelper.translateText(session, "Less Than") + "</option>"
                        + "             <option value=\"6\">" + AppHelper.translateText(session, "Less Than or Equal to") + "</option>"
                        + "             <option value=\"7\">" + AppHelper.translateText(session, "Contains") + "</option>"
                        + "             <option value=\"8\">" + AppHelper.translateText(session, "Does Not Contain") + "</option>"
                        + "             <option value=\"9\">" + AppHelper.translateText(session, "Starts With") + "</option>"
                        + "             <option value=\"10\">" + AppHelper.translateText(session, "Does Not Start With") + "</option>"
                        + "             <option value=\"11\">" + AppHelper.translateText(session, "Ends With") + "</option>"
                        + "             <option value=\"12\">" + AppHelper.translateText(session, "Does Not End With") + "</option>";
                // Combo, yes/no, status and multiple-selection filters offer only "=".
                String condnum = "<option value=\"\" ></option>             <option value=\"1\" selected >=</option>";
                // Date-time and time filters offer only Between, code 13, which reads the second
                // input_c_2 value.
                String condlinksBetween = "<option value=\"\" ></option>             <option value=\"13\" selected >" + AppHelper.translateText(session, "Between") + "</option>";
                //append fields
                int nCols = fields.count();
                String listVals = "";
                // The search form starts at field 1, like the grid's filter loop, so input_c and
                // cond_c line up with that loop's field positions.
                for (int c = 1; c <= nCols; c++) {
                    if (fields.isSearchable(c)) {
                        String rname = fields.getName(c);
                        label = AppHelper.escapeHtml(fields.getLabel(c));
                        int type = fields.getDataType(c);
                        listVals = fields.getListValues(c);

                        switch (type) {
                            // A combo filter sends the chosen label, which is compared with "="
                            // against the stored label.
                            case 4: {//single selection combo box
                                AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                                String[] tempitems = listVals.split(",");
                                AppHelper.appendHtml(htmlbuf, "<div class=\" form-group editor edit_" + c + "\">");
                                AppHelper.appendHtml(htmlbuf, "<select style=\"width:50px\" name=\"cond_" + c + "\">" + condnum + "</select>"
                                        + "<select  style=\"width:100px\"  name=\"input_" + c + "\" >"
                                        + "<option value=''></option>");
                                for (String item : tempitems) {
                                    AppHelper.appendHtml(htmlbuf, "<option value='" + AppHelper.escapeHtml(item) + "'>" + AppHelper.escapeHtml(item) + "</option>");
                                }
                                AppHelper.appendHtml(htmlbuf, "</select>");
                                AppHelper.appendHtml(htmlbuf, "</div>");
                                AppHelper.appendFormGroupEnd(htmlbuf, session);
                            }
                            break;

                            // Two filter inputs form the range; the grid defaults the second bound
                            // to the first.
                            case 6://date and time
                            case 7: {//time
                                AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                                AppHelper.appendHtml(htmlbuf, "<div class=\" form-group edit_" + c + "\">");
                                AppHelper.appendHtml(htmlbuf, "<select style=\"width:100px\" name=\"cond_" + c + "\">" + condlinksBetween + "</select>");

                                AppHelper.appendFilterInput(htmlbuf, session, "input_" + c, "", "", false);
                                AppHelper.appendHtml(htmlbuf, "<span style='margin-left:10px;margin-right:10px;'>" + AppHelper.translateText(session, "and") + "</span>");
                                AppHelper.appendFilterInput(htmlbuf, session, "input_" + c + "_2", "", "", false);

                                AppHelper.appendHtml(htmlbuf, "</div>");
                                AppHelper.appendFormGroupEnd(htmlbuf, session);

                            }
                            break;

                            // Yes/no filters send 1 or 0, compared with "=".
                            case 12: {//yes no option
                                AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                                AppHelper.appendHtml(htmlbuf, "<div class=\" form-group edit_" + c + "\">");
                                AppHelper.appendHtml(htmlbuf, "<select style=\"width:50px\" name=\"cond_" + c + "\">" + condnum + "</select>"
                                        + "<select style=\"width:50px\" name=\"input_" + c + "\" >"
                                        + "<option value=''></option>"
                                        + "<option value='1'>" + AppHelper.translateText(session, "YES") + "</option>"
                                        + "<option value='0'>" + AppHelper.translateText(session, "NO") + "</option>"
                                        + "</select>");
                                AppHelper.appendHtml(htmlbuf, "</div>");
                                AppHelper.appendFormGroupEnd(htmlbuf, session);
                            }
                            break;
                            // Status filters send -1, 0 or 1, the same codes the forms store.
                            case 13: {//status
                                AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                                AppHelper.appendHtml(htmlbuf, "<div class=\" form-group edit_" + c + "\">");
                                AppHelper.appendHtml(htmlbuf, "<select style=\"width:50px\" name=\"cond_" + c + "\">" + condnum + "</select>"
                                        + "<select style=\"width:100px\"  name=\"input_" + c + "\" >"
                                        + "<option value=''></option>"
                                        + "<option value='-1'>" + AppHelper.translateText(session, "NOT-YET") + "</option>"
                                        + "<option value='0'>" + AppHelper.translateText(session, "IN-PROGRESS") + "</option>"
                                        + "<option value='1'>" + AppHelper.translateText(session, "COMPLETED") + "</option>"
                                        + "</select>");
                                AppHelper.appendHtml(htmlbuf, "</div>");
                                AppHelper.appendFormGroupEnd(htmlbuf, session);
                            }
                            break;
                            // Image fields get no search control, and the grid also skips type 14
                            // when filtering.
                            case 14://image
                                break;
                            // Each option value is the comma-wrapped index ",h,", compared with
                            // "=" against the whole stored string. Option 2 therefore matches a
                            // stored ",2," but not ",0,2,".
                            case 15: {//multiple selection
                                AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                                String[] tempitems = listVals.split(",");
                                AppHelper.appendHtml(htmlbuf, "<div class=\" form-group editor edit_" + c + "\">");
                                AppHelper.appendHtml(htmlbuf, "<select style=\"width:50px\" name=\"cond_" + c + "\">" + condnum + "</select><select  style=\"width:100px\"  name=\"input_" + c + "\" >"
                                        + "<option value=''></option>");
                                for (int h = 0; h < tempitems.length; h++) {
                                    // Only option indexes are sent; the labels are shown escaped.
                                    AppHelper.appendHtml(htmlbuf, "<option value='," + (h) + ",'>" + AppHelper.escapeHtml(tempitems[h]) + "</option>");
                                }
                                AppHelper.appendHtml(htmlbuf, "</select>");
                                AppHelper.appendHtml(htmlbuf, "</div>");
                                AppHelper.appendFormGroupEnd(htmlbuf, session);

                            }
                            break;
                            // Picker filters put the condition dropdown into the label and send
                            // the picked ID as input_c.
                            case 17:
                                AppHelper.appendPicker(htmlbuf, session, "customerpicker", "input_" + c, AppHelper.translateText(session, label)
                                        + " <select style=\"width:100px\" name=\"cond_" + c + "\">" + condlinks2 + "</select>");
                                break;
                            case 18:
                                AppHelper.appendPicker(htmlbuf, session, "supplierpicker", "input_" + c, AppHelper.translateText(session, label)
                                        + " <select style=\"width:100px\" name=\"cond_" + c + "\">" + condlinks2 + "</select>");
                                break;
                            case 19:
                                AppHelper.appendPicker(htmlbuf, session, "warehousepicker", "input_" + c, AppHelper.translateText(session, label)
                                        + " <select style=\"width:100px\" name=\"cond_" + c + "\">" + condlinks2 + "</select>");
                                break;
                            // Branches use the plain picker input here as well, not the popup
                            // picker.
                            case 20://branch picker
                                AppHelper.appendPickerInput(htmlbuf, session, "input_" + c, "", AppHelper.translateText(session, label)
                                        + " <select style=\"width:100px\" name=\"cond_" + c + "\">" + condlinks2 + "</select>", false, (String) null);
                                break;
                            case 21:
                                AppHelper.appendPicker(htmlbuf, session, "staffpicker", "input_" + c, AppHelper.translateText(session, label)
                                        + " <select style=\"width:100px\" name=\"cond_" + c + "\">" + condlinks2 + "</select>");
                                break;
                            case 22:
                                AppHelper.appendPicker(htmlbuf, session, "userpicker", "input_" + c, AppHelper.translateText(session, label)
                                        + " <select style=\"width:100px\" name=\"cond_" + c + "\">" + condlinks2 + "</select>");
                                break;
                            case 23:
                                AppHelper.appendPicker(htmlbuf, session, "productpicker", "input_" + c, AppHelper.translateText(session, label)
                                        + " <select style=\"width:100px\" name=\"cond_" + c + "\">" + condlinks2 + "</select>");
                                break;
                            case 24:
                                AppHelper.appendPicker(htmlbuf, session, "rawmaterialpicker", "input_" + c, AppHelper.translateText(session, label)
                                        + " <select style=\"width:100px\" name=\"cond_" + c + "\">" + condlinks2 + "</select>");
                                break;
                            case 25:
                                AppHelper.appendPicker(htmlbuf, session, "bankaccountpicker", "input_" + c, AppHelper.translateText(session, label)
                                        + " <select style=\"width:100px\" name=\"cond_" + c + "\">" + condlinks2 + "</select>");
                                break;
                            // Service filters use the Contains list rather than the Equal-to list
                            // that the other pickers use.
                            case 26:
                                AppHelper.appendPicker(htmlbuf, session, "servicepicker", "input_" + c, AppHelper.translateText(session, label)
                                        + " <select style=\"width:100px\" name=\"cond_" + c + "\">" + condlinks + "</select>");
                                break;

                            // Text and any other remaining type, including plain date, get a text
                            // input with the Contains-first condition list.
                            default: {//text input
                                AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                                AppHelper.appendHtml(htmlbuf, "<div class=\" form-group edit_" + c + "\">");
                                AppHelper.appendHtml(htmlbuf, "<select style=\"width:100px\" name=\"cond_" + c + "\">" + condlinks + "</select>"
                                        + "<input  name=\"input_" + c + "\" type=\"text\" />");
                                AppHelper.appendHtml(htmlbuf, "</div>");
                                AppHelper.appendFormGroupEnd(htmlbuf, session);
                            }
                            break;
                        }
                    }
                }
                //append add tasks
                AppHelper.appendSearchBoxMode(htmlbuf, session, scriptName, 0);

                // The add div is shown only when action2 is true and the caller holds the per-user
                // add flag.
                AppHelper.appendHtml(htmlbuf, "    </div>" + "    <div id=\"" + scriptName + "datasourceadd\" class=\"" + scriptName + "datasourcedivs hideonprint\" style=\"" + (AppHelper.isTrue(AppHelper.getParamValue(req, "action2")) && A ? "" : "display:none") + "\">");

                // The add form posts with rpMode 4 as multipart, and the hidden addrecord=1 sends
                // it to the add handler.
                AppHelper.appendFormOpen(htmlbuf, session, scriptName, new String[]{"rpMode", "4", "enctype", "multipart/form-data"});
                AppHelper.appendHtml(htmlbuf, "                     <input type=\"hidden\" name=\"scriptname\" value=\"" + scriptName + "\" />"
                        + "                     <input type=\"hidden\" name=\"TableID\" value=\"" + TableID + "\" />"
                        + "                      <input type=\"hidden\" name=\"addrecord\" value=\"1\" />"
                        + "         ");
                //for each column add form 
                AppHelper.appendReadOnlyTextInput(htmlbuf, session, "ID", "AUTO ASSIGNED", "ID");
                String tgroup = "";

                String rawdata = "";
                // The add form covers every field from 2, editable or not, which matches the add
                // handler's loop.
                for (int c = 2; c <= nCols; c++) {//exclude ID
                    label = AppHelper.escapeHtml(fields.getLabel(c));
                    int type = fields.getDataType(c);
                    String hint = AppHelper.escapeHtml(fields.getHint(c));
                    if (!hint.isEmpty()) {
                        label += " (" + hint + ")";
                    }
                    listVals = fields.getListValues(c);

                    // Group headings follow the same rule as in the edit form.
                    if (!tgroup.equalsIgnoreCase(fields.getGroup(c))) {
                        tgroup = fields.getGroup(c);
                        if (!tgroup.isEmpty()) {
                            String groupTitle = tgroup;
                            if (tgroup.contains(":")) {
                                groupTitle = tgroup.substring(tgroup.indexOf(":") + 1);
                            }
                            AppHelper.appendHtml(htmlbuf, "<h3 class='underline'><b>" + AppHelper.escapeHtml(groupTitle) + "</b></h3>");
                        }
                    }
                    switch (type) {
                        case 0://currency
                            // New currency values start at 0.0.
                            AppHelper.appendAmountInput(htmlbuf, session, "add_input_" + c, 0.0, session.getCurrencyHtmlEntity(), AppHelper.translateText(session, label), fields.isRequired(c), scriptName);
                            break;
                        case 2://text area
                            AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                            AppHelper.appendHtml(htmlbuf, "<textarea class=\"form-control\"  name=\"add_input_" + c + "\" " + (fields.isRequired(c) ? "required" : "") + "></textarea>");
                            AppHelper.appendFormGroupEnd(htmlbuf, session);
                            break;
                        case 3://html editor
                            AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                            AppHelper.appendHtml(htmlbuf, "<textarea class=\"form-control htmleditable\"  name=\"add_input_" + c + "\" " + (fields.isRequired(c) ? "required" : "") + "></textarea>");
                            AppHelper.appendFormGroupEnd(htmlbuf, session);
                            break;

                        case 4: {//single selection combo box
                            AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                            String[] tempitems = listVals.split(",");
                            AppHelper.appendHtml(htmlbuf, "<select class=\"form-control\"  name=\"add_input_" + c + "\" " + (fields.isRequired(c) ? "required" : "") + ">");
                            for (String item : tempitems) {
                                AppHelper.appendHtml(htmlbuf, "<option value='" + AppHelper.escapeHtml(item) + "'>" + AppHelper.escapeHtml(item) + "</option>");
                            }
                            AppHelper.appendHtml(htmlbuf, "</select>");
                            AppHelper.appendFormGroupEnd(htmlbuf, session);

                        }
                        break;
                        case 5://date
                            AppHelper.appendDateField(htmlbuf, session, "add_input_" + c, "", AppHelper.translateText(session, label), fields.isRequired(c));
                            break;
                        case 6://date and time
                            AppHelper.appendDateTimeField(htmlbuf, session, "add_input_" + c, "", "", AppHelper.translateText(session, label), fields.isRequired(c));
                            break;
                        case 7://time
                            AppHelper.appendTimeField(htmlbuf, session, "add_input_" + c, "", AppHelper.translateText(session, label), fields.isRequired(c));
                            break;
                        case 8://number
                            AppHelper.appendNumberField(htmlbuf, session, "add_input_" + c, "", AppHelper.translateText(session, label), fields.isRequired(c));
                            break;
                        case 9://double
                            AppHelper.appendDecimalField(htmlbuf, session, "add_input_" + c, "", AppHelper.translateText(session, label), fields.isRequired(c));
                            break;
                        case 10:
                            AppHelper.appendEmailField(htmlbuf, session, "add_input_" + c, "", AppHelper.translateText(session, label), fields.isRequired(c));
                            break;
                        case 11:
                            AppHelper.appendDomainField(htmlbuf, session, "add_input_" + c, "", AppHelper.translateText(session, label), fields.isRequired(c));
                            break;
                        case 12: {//yes no option
                            AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                            // New yes/no values default to No (0).
                            AppHelper.appendHtml(htmlbuf, "<input  name=\"add_input_" + c + "\" rbig=\"1\" type=\"radio\" value=\"1\"/>" + AppHelper.translateText(session, "Yes") + " &nbsp&nbsp&nbsp&nbsp <input  name=\"add_input_" + c + "\" rbig=\"1\" type=\"radio\" checked value=\"0\"/>" + AppHelper.translateText(session, "No"));
                            AppHelper.appendFormGroupEnd(htmlbuf, session);
                            break;
                        }
                        case 13: {//status
                            AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                            // Both the 0 and 1 radios carry checked. In a radio group only one
                            // stays checked, and the last one parsed wins, so COMPLETED (1) starts
                            // selected.
                            AppHelper.appendHtml(htmlbuf, "<input  name=\"add_input_" + c + "\" rbig=\"1\" type=\"radio\" value=\"-1\"/>" + AppHelper.translateText(session, "NOT-YET") + " &nbsp&nbsp&nbsp&nbsp <input  name=\"add_input_" + c + "\" rbig=\"1\" type=\"radio\" checked value=\"0\"/>" + AppHelper.translateText(session, "IN-PROGRESS") + " &nbsp&nbsp&nbsp&nbsp <input  name=\"add_input_" + c + "\" rbig=\"1\" type=\"radio\" checked value=\"1\"/>" + AppHelper.translateText(session, "COMPLETED"));
                            AppHelper.appendFormGroupEnd(htmlbuf, session);
                            break;
                        }
                        case 14: {//image
                            AppHelper.appendImageUpload(htmlbuf, session, "add_input_" + c, null, AppHelper.translateText(session, label), null);
                        }
                        break;
                        case 15: {//multiple selection
                            AppHelper.writeLabeledFormGroupStart(htmlbuf, session, AppHelper.translateText(session, label));
                            String[] tempitems = listVals.split(",");
                            // The hidden list starts as ",", so checked boxes build the same
                            // comma-wrapped index string the edit form uses.
                            AppHelper.appendHtml(htmlbuf, "<input type=\"hidden\" value=\",\" name=\"add_input_" + c + "\" id=\"add_input_" + c + "_" + scriptName + "\" " + (fields.isRequired(c) ? "required" : "") + "/>");
                            for (int h = 0; h < tempitems.length; h++) {
                                AppHelper.appendHtml(htmlbuf, "<input cbig=\"1\" type=\"checkbox\" value='" + (h) + ",'" + " onchange=\"if(this.checked) $$('add_input_" + c + "_" + scriptName + "').value+=this.value; else $$('add_input_" + c + "_" + scriptName + "').value=$$$('add_input_" + c + "_" + scriptName + "').replace(','+this.value,','); \"" + " />"
                                        + " <label class=\"control-label2\">" + AppHelper.escapeHtml(tempitems[h]) + "</label><br/>");
                            }
                            AppHelper.appendFormGroupEnd(htmlbuf, session);
                        }
                        break;
                        case 17:
                            AppHelper.appendPopupPicker(htmlbuf, session, "customerpicker", "add_input_" + c, "", AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                            break;
                        case 18:
                            AppHelper.appendPopupPicker(htmlbuf, session, "supplierpicker", "add_input_" + c, "", AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                            break;
                        case 19:
                            AppHelper.appendPopupPicker(htmlbuf, session, "warehousepicker", "add_input_" + c, "", AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                            break;
                        case 20://branch picker
                            // Branch uses the plain picker input, as in the edit and search forms.
                            AppHelper.appendPickerInput(htmlbuf, session, "add_input_" + c, "", AppHelper.translateText(session, label), fields.isRequired(c), (String) null);
                            break;
                        case 21:
                            AppHelper.appendPopupPicker(htmlbuf, session, "staffpicker", "add_input_" + c, "", AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                            break;
                        case 22:
                            AppHelper.appendPopupPicker(htmlbuf, session, "userpicker", "add_input_" + c, "", AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                            break;
                        case 23:
                            AppHelper.appendPopupPicker(htmlbuf, session, "productpicker", "add_input_" + c, "", AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                            break;
                        case 24:
                            AppHelper.appendPopupPicker(htmlbuf, session, "rawmaterialpicker", "add_input_" + c, "", AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                            break;
                        case 25:
                            AppHelper.appendPopupPicker(htmlbuf, session, "bankaccountpicker", "add_input_" + c, "", AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                            break;
                        case 26:
                            AppHelper.appendPopupPicker(htmlbuf, session, "servicepicker", "add_input_" + c, "", AppHelper.translateText(session, label), true, fields.isRequired(c), "");
                            break;
                        default://text box
                            // Text boxes are limited to 150 characters, and required fields use
                            // the required variant.
                            if (fields.isRequired(c)) {
                                AppHelper.appendRequiredTextInputMaxLength(htmlbuf, session, "add_input_" + c, "", AppHelper.translateText(session, label), 150);
                            } else {
                                AppHelper.appendTextField(htmlbuf, session, "add_input_" + c, "", AppHelper.translateText(session, label), 150);
                            }
                            break;
                    }

                }
                // The empty edit div is where loadeditor loads the edit form. The delete form
                // below carries rpMode="5" as a form attribute, and its recordid is filled in by
                // the client Delete function.
                AppHelper.appendHtml(htmlbuf, "<input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Add\" />"
                        + "         </form>"
                        + "</div></div>"
                        + "    <div id=\"" + scriptName + "datasourceedit\" class=\"" + scriptName + "datasourcedivs hideonprint\" style=\"\">"
                        + "</div>"
                        + "<div id=\"" + scriptName + "datasourcedeleterecord\" class=\"" + scriptName + "datasourcedivs\" style=\"display:none\">"
                        + "<form  id=\"" + scriptName + "datasourcedeleterecordform\"   rpMode=\"5\"  method=\"post\"  action=\"CustomModule_Records.jsp\" >"
                        + "");
                // The standard hidden fields are added before this form's own scriptname, TableID
                // and deleterecord=1.
                AppHelper.appendHiddenFields(htmlbuf, scriptName, session);
                // The script defines client functions under pU.ps.<scriptName>. Details opens the
                // showrecord view with rpMode 1. Delete asks for confirmation, removes the row
                // from the page, copies the ID into recordid and submits the delete form.
                // loadeditor clears and shows the edit div, removes the row and loads geteditform
                // with rpMode 0 and _noUI=1. These are the functions the grid row links call.
                AppHelper.appendHtml(htmlbuf, "                     <input type=\"hidden\" name=\"scriptname\" value=\"" + scriptName + "\" />"
                        + "                     <input type=\"hidden\" name=\"TableID\" value=\"" + TableID + "\" />"
                        + "                      <input type=\"hidden\" name=\"deleterecord\" value=\"1\" />"
                        + "                      \t<h3>" + AppHelper.translateText(session, "Delete specied record") + "</h3>"
                        + "<p>" + AppHelper.translateText(session, "NOTE: this action cannot be reverted") + "</p>"
                        + "<label>" + AppHelper.translateText(session, "Record") + ": <input type=\"text\" name=\"recordid\" value=\"\" id=\"" + scriptName + "deleterecordid\"  /></label>"
                        + "          "
                        + "      "
                        + "          "
                        + "<input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Delete Record\" />"
                        + "         "
                        + "</form>"
                        + "</div>"
                        + "       <script> "
                        + " pU.ps." + scriptName + ".cleardataview=function()\n"
                        + "{\n"
                        + "$('#" + scriptName + "datatarget').empty();\n"
                        + "}\n"
                        //method to show details
                        + " pU.ps." + scriptName + ".Details=function(obj,id)\n"
                        + "{\n"
                        + "   pU.load_atag_url('CustomModule_Records.jsp?rid='+id+'&TableID=" + TableID + "&showrecord=1&rpMode=1','" + AppHelper.translateText(session, "Details of Record with") + " ID:'+id+' in " + Description + "');"
                        + "}\n"
                        + " pU.ps." + scriptName + ".Delete=function(obj,id)\n"
                        + "{\n"
                        + "if(!confirm('are you sure you want to delete specified record with id: '+id)) return false;\n"
                        + "$(obj).parent().parent().remove();\n"
                        + "$$('" + scriptName + "deleterecordid').value=id;\n"
                        + "$('#" + scriptName + "datasourcedeleterecordform').submit();\n"
                        + "}\n"
                        + " pU.ps." + scriptName + ".editorfinished=function()\n"
                        + "{\n"
                        + "alert('editor finished');"
                        + "}\n"
                        //loads the edit form
                        + " pU.ps." + scriptName + ".loadeditor=function(obj,id)\n"
                        + "{\n"
                        + "$('#" + scriptName + "datasourceedit').empty();"
                        + "$('." + scriptName + "datasourcedivs').hide(); $('#" + scriptName + "datasourceedit').show();"
                        + "$(obj).parent().parent().remove();\n"
                        + "   pU.geturldata('CustomModule_Records.jsp?geteditform=1&ID='+id+'&TableID=" + TableID + "&_durl=1&rpMode=0&_noUI=1','" + scriptName + "datasourceedit');"
                        + "}\n"
                        + "</script> ");
                break;
            }
        }
        // All branches reach this single write; rpMode is passed along with the buffer and the
        // translated table description as title.
        AppHelper.writeOutput(req, resp, db, session, AppHelper.translateText(session, Description), htmlbuf, rpMode);

    }

    // Returns "" for null, then doubles backslashes before escaping single quotes. The order
    // matters: escaping quotes first would let the next step double the added backslash and end
    // the literal early. For example, it's becomes it\'s, and a\'b becomes a\\\'b.
    private static String escapeSql(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // Returns the same name used in the @WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "CustomModule_Records";
    }

}
