/*
 * Builds, saves, runs and exports ad hoc queries over the result sets of several datasources.
 * handleAction merges a stored customquery_m row with request values and keeps the datasource ids
 * the session may use. It loads each datasource page with action=5 into a CapturingResponse, reads
 * back the CoreSQL and Fields request attributes, then dispatches on the action number.
 * buildQueryJson packs the form into a JSON definition, and buildSelectSql turns that into one
 * SELECT over subqueries aliased datasource1 to datasourceN. renderResults, saveQuery and
 * renderQueryBuilder then run, store or edit it. Field references in the JSON are indexes into the
 * combined field list, so its order must stay stable.
 */
package app.query;

import app.session.SessionSettings;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.RowValues;

import app.web2.CapturingResponse;
import app.web2.DatePeriodList;
import app.web2.DateRange;
import app.web2.AppHelper;
import app.web2.WebUtils;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Mapped to two URL patterns; the form written by renderQueryBuilder posts back to the file name
 * of the current request URI, so either pattern leads here again.
 */
@WebServlet(name = "DataQueryBaseM", urlPatterns = {"/DataQueryBaseM","/DataQueryBaseM.jsp"})
public class DataQueryServlet2 extends DataQueryServlet {

    // Returns an empty string whatever it is given; none of its arguments are read.
    public String renderPlaceholder(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings session) {
        return "";
    }

    // Every branch returns Description, the stored or posted query label, while page output goes
    // into builder. With no datasource ids the method returns before writing anything. Lombok's
    // SneakyThrows lets checked exceptions from the database wrapper pass up without a throws
    // clause.
    @Override
    @SneakyThrows
    public String handleAction(HttpServletRequest request, HttpServletResponse response, StringBuilder builder, DbConnector dbConnector, SessionSettings session, int dataSourceId,
            String modulePath, String pageTitle, String scriptName,
            String sourceTable) {        
        // scriptName is spliced into element ids and JavaScript function names in the generated
        // form, so a posted value is cut down to letters, digits and underscores; for example
        // "my-form 2" becomes "myform2".
        if (WebUtils.isNotBlank(WebUtils.getRequestValue(request, "scriptname"))) {
            //use the script name passed with the request
            scriptName = WebUtils.getRequestValue(request, "scriptname").replaceAll("[^A-Za-z0-9_]", "");
        }
        // Defaults used when neither the stored query nor the request supplies a value; action2
        // staying 0 selects the builder form in the switch below.
        int queryId=0;
        int queryType=0;
        String Description="";
        String xmldata="";
        int action2=0;
        // arr1 collects the page path of each permitted datasource, parallel to Ids and in the
        // order the datasources are numbered.
        String DSIDS="",arr1="";
        // The numeric action code comes from the hidden input named action, which the form's
        // buttons set to 1, 2 or 3 before submitting; when absent the builder form is shown.
        if(WebUtils.isNotNullString(WebUtils.getRequestValue(request, "action")))action2=(WebUtils.getAbsIntParam(request, "action"));
        if(WebUtils.isNotNullString(WebUtils.getRequestValue(request, "DSIDS")))DSIDS=(WebUtils.getRawParam(request, "DSIDS"));
        // A positive qid1 means a saved query is being opened, run or saved again.
        if(WebUtils.isNotNullString(WebUtils.getRequestValue(request, "qid1")))queryId=(WebUtils.getAbsIntParam(request, "qid1"));
        if(queryId>0) {
            // The stored row is matched on both the session user's id and the query id, so rows of
            // other users are not found here.
            ResultSetWrapper dataRs=dbConnector.query("select * from `customquery_m` where `UID`=" + session.getUserId() + " and `ID`=" + queryId);
            dataRs.next();
            // A loaded row's DSIDS replaces any DSIDS taken from the request, while xmldata, Type
            // and Description read afterwards from the request override the stored ones. An edited
            // but unsaved form therefore runs with its posted definition but with the saved
            // datasource list.
            DSIDS=( dataRs.getString("DSIDS"));
            xmldata=(dataRs.getString( "Query"));
            queryType=(dataRs.getInt("Type"));
            Description=(dataRs.getString( "Description"));
            dataRs.refreshRows();
        }
        if(WebUtils.isNotNullString(WebUtils.getRequestValue(request, "xmldata")))xmldata=WebUtils.getRequestValue(request, "xmldata");
        if(WebUtils.isNotNullString(WebUtils.getRequestValue(request, "Type")))queryType=(WebUtils.getAbsIntParam(request, "Type"));
        if(WebUtils.isNotNullString(WebUtils.getRequestValue(request, "Description")))Description=(WebUtils.getRawParam(request, "Description"));

        // With no datasource ids there are no fields to query or show, so only the description
        // goes back to the caller.
        if(DSIDS.isEmpty()) {
            return Description;
        }
        //separate local and remote datasources
        String[] DSIDS2 =DSIDS.split(",");
        // Ids with a leading zero name rows of the shareddatabase table in the application's own
        // database; all others name rows of cquery_datasource in the admin database.
        String internalDatasources="";
        String externalDatasources="";
        // Entries that are not all digits are dropped. For DSIDS "012,7,x,03" the internal list
        // becomes "012,03" and the external list "7"; the leading zero stays in the text that goes
        // into the IN list.
        for (int i = 0; i < DSIDS2.length; i++) {
            if(!DSIDS2[i].matches("\\d+"))continue;
            if(DSIDS2[i].startsWith("0"))internalDatasources +=DSIDS2[i]+",";
            else externalDatasources +=DSIDS2[i]+",";
        }
        // removeTrailing strips the comma the loop leaves after the last entry, so each list can
        // go straight into an IN clause.
        internalDatasources = WebUtils.removeTrailing(internalDatasources, ',');
        externalDatasources = WebUtils.removeTrailing(externalDatasources, ',');

        // Ids, arr1 and datsourcecontent are filled in the same pass and datsourceid counts the
        // sources kept, so the Nth entry of each belongs to datasourceN. Internal sources are
        // always numbered before external ones because they are read first.
        String Ids="";
        int datsourceid=0;
        String datsourcecontent="";
        if(!internalDatasources.isEmpty()){
            // When session.isAccessAllowed(44) is false, internal ids are left out entirely and
            // numbering starts with the first external source.
            if(session.isAccessAllowed(44)){
                String dbquery="SELECT * FROM `shareddatabase` where  `ID` in ("+internalDatasources+") ";
                // A shared row must belong to the session's location or to location 0, and its
                // UserIDS must be null or hold the user id as one whole entry.
                dbquery+=(" and (`LocationID`="+session.getLocationId()+" OR `LocationID`=0)");
                // Wrapping UserIDS in commas makes the LIKE match whole entries only: with UserIDS
                // "3,15" the text ",3,15," matches user 15 but not user 5. An empty, non-null
                // UserIDS matches no user.
                dbquery+=" and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%,"+ session.getUserId() +",%' )";
                ResultSetWrapper rs2=dbConnector.query(dbquery);
                while(rs2.next()){
                    datsourceid++;
                    // The zero prefix is put back so the page-load loop below can still tell this
                    // source is internal and pick its separator.
                    Ids +="0"+rs2.getString("ID") + ",";
                    // Internal sources all go through the same page with the shared database id in
                    // the query string, which is why their path already carries a '?'.
                    arr1 += "CustomModule_Records_Query?SDID=" + rs2.getString("ID") + ",";
                    datsourcecontent +="<h3 class='name'>datasource"+datsourceid+": "+rs2.getString("Description")+"</h3>";
                }
            }
        }
        if(!externalDatasources.isEmpty()){
            // The access list is passed through replaceAllIn with ':' and ',' so that anyInCsv can
            // compare it with the module ids in MID. A source whose MID shares no entry with it is
            // skipped and takes no number.
            String accessList=session.getAccessList();
            accessList=WebUtils.replaceAllIn(":",",",accessList);
            // Rows come back in ascending ID order, so external sources are numbered by id and not
            // by their order in DSIDS. The table lives in the database named by
            // session.adminDbName.
            ResultSetWrapper rs3 = dbConnector.query("SELECT * FROM `"+ session.adminDbName +"`.`cquery_datasource` where `ID` in ("+ externalDatasources +")   order by `ID` ASC  ");
            while (rs3.next()) {
                if (WebUtils.anyInCsv(rs3.getString("MID"), accessList)) {
                    datsourceid++;
                    Ids += rs3.getString("ID") + ",";
                    arr1 += rs3.getString("ModulePath") + ",";
                    // stripSpanTag is applied to the admin description before it becomes the
                    // datasource heading.
                    String Description2 = session.stripSpanTag(rs3.getString("Description"));
                    datsourcecontent +="<h3 class='name'>datasource"+datsourceid+": "+Description2+"</h3>";
                }
            }//while
            rs3.refreshRows();
            // This runs over the whole accumulated heading text, internal entries included,
            // turning each backslash-quote pair into a plain quote.
            datsourcecontent=datsourcecontent.replaceAll("\\\\'", "'");
        }//if external
        // After trimming, Ids2 and arr2 are parallel: arr2[i] is the page path and Ids2[i] the id
        // of datasource i+1. If no source passed the checks, both strings are empty and split
        // returns one empty element, so the loop below still runs once.
        Ids= WebUtils.removeTrailing(Ids, ',');
        arr1= WebUtils.removeTrailing(arr1, ',');
        String[] Ids2=Ids.split(",");
        String[] arr2=arr1.split(",");

        // afields becomes the combined field list: all fields of datasource1, then those of
        // datasource2, and so on. Every field number posted by the form or kept in the JSON is an
        // index into this list. With 3 fields in datasource1 and 2 in datasource2, index 3 is the
        // first field of datasource2.
        List<RowValues> afields = new ArrayList<RowValues>();
        // CoreSQLs[i] holds the SQL of datasource i+1 and becomes the subquery aliased
        // datasource(i+1) in buildSelectSql.
        String[] CoreSQLs = new String[arr2.length];
        for (int i = 0; i < arr2.length; i++) {
            // Each page is loaded on this same request with action=5, with a CapturingResponse
            // wrapped around the real response. The loaded page is expected to leave its SQL and
            // field list in the CoreSQL and Fields request attributes. The separator is '&' for
            // internal paths, which already carry SDID, and '?' for module paths.
            WebUtils.doPageLoadForm( request, new CapturingResponse(response),dbConnector, "/" + arr2[i] + (Ids2[i].startsWith("0")?"&":"?") + "action=5");
            // The attributes are read right after each load because the next load sets them again.
            CoreSQLs[i] = (String) request.getAttribute("CoreSQL");
            List<RowValues> bfields = (List<RowValues>) request.getAttribute("Fields");
            int bsize = bfields.size();
            for (int j = 0; j < bsize; j++) {
                RowValues sourceField = bfields.get(j);
                // The field objects taken from the attribute are changed in place: fourth becomes
                // the datasource alias. buildSelectSql uses it as the table qualifier, and the
                // builder shows it in the data source column and option labels.
                sourceField.fourth = "datasource" + (i + 1);
                afields.add(sourceField);
            }
        }
//query view field tables
        List<RowValues> selectedFields = new ArrayList<RowValues>();
        // buildSelectSql fills selectedFields with the chosen plain fields in select order, and
        // orderByFields with one entry per custom field holding its name twice and its type code.
        ArrayList<RowValues> orderByFields = new ArrayList<RowValues>();
//SQL THAT WE CONSTRUCT
        String querysql="";

        // Codes 1 to 3 come from the form buttons; 4 runs the given definition; 5 and 6 only
        // publish SQL and fields as request attributes; any other value shows the builder form.
        switch (action2) {
            case 1://run query
                // Run builds the definition from the posted form arrays, not from xmldata, so
                // unsaved edits are what runs. With no selected or custom field, buildSelectSql
                // returns an empty string and nothing is executed.
                String queryXml = this.buildQueryJson(request, builder, dbConnector, session, scriptName);
                if (!queryXml.isEmpty()) {
                    querysql = buildSelectSql(request, builder, dbConnector, session, queryXml, afields, orderByFields, selectedFields, CoreSQLs);
                }
                try {
                    if (!querysql.isEmpty()) {
                        renderResults(request, builder, dbConnector, session, scriptName, querysql, afields, orderByFields);
                    }
                } catch (SQLException se) {
                    // A database error from running the statement becomes a footer message
                    // appended to the output instead of leaving the method.
                    session.setFooterBuffer("Query Exception:" + se.getMessage());
                    AppHelper.appendMessages(builder, session);
                }
                return Description;
            case 2:
                // save
                String queryXml2= buildQueryJson(request,builder, dbConnector, session, scriptName);
                saveQuery(request, builder, dbConnector, session, scriptName, Ids, queryId, queryType, Description, queryXml2);
                return Description;
            case 3:
                // show sql code
                String queryXml3= buildQueryJson( request, builder,dbConnector, session, scriptName);
                // Show Query Code hands the JSON built from the posted form to renderQueryCode.
                renderQueryCode(request,builder,dbConnector, session, scriptName,queryXml3);
                return Description;
            case 4:
                // execute the given query
                String querysql4 = buildSelectSql(request, builder, dbConnector, session, xmldata, afields, orderByFields, selectedFields, CoreSQLs);
                if (!querysql4.isEmpty()) {
                    renderResults(request, builder, dbConnector, session, scriptName, querysql4, afields,  orderByFields);
                }
                return Description;
            case 5:
                // Case 5 publishes the built SQL and the full combined field list under the same
                // attribute names the page-load loop above reads, so loading this servlet with
                // action=5 answers in the shape that loop expects. No HTML is written.
                querysql = buildSelectSql(request,builder, dbConnector, session, xmldata, afields, orderByFields, selectedFields, CoreSQLs);
                request.setAttribute("CoreSQL", querysql);
                request.setAttribute("Fields", afields);
                return Description;
            case 6:
                // Case 6 publishes only the fields that appear in the select list: the chosen
                // plain fields in select order followed by the custom fields.
                querysql = buildSelectSql(request,builder, dbConnector, session, xmldata, afields,orderByFields, selectedFields, CoreSQLs);
                selectedFields.addAll(orderByFields);
                request.setAttribute("Fields", selectedFields);
                request.setAttribute("CoreSQL", querysql);
                return Description;
            default:
                // The builder form gets the filtered Ids, the datasource headings and the combined
                // field list, so its field options use the same indexes buildSelectSql will look
                // up.
                renderQueryBuilder( request, builder, dbConnector, session, scriptName, Ids, modulePath, pageTitle, queryId, queryType, Description, xmldata, afields, datsourcecontent);
        }
        return Description;
    }

   @Override
    public String getServletInfo() {
        // Fixed description string reported to the servlet container.
        return "DataQueryBase";
    }

    // Turns the parallel arrays posted by the builder form into a JSON definition with keys f
    // (chosen fields), fc (custom fields), j (join pairs), c (conditions), o (sort) and g (group).
    // Entries of one group are matched by position, so F[i] goes with FF[i], and CF[i] with CL[i],
    // CO[i], CV[i], CVF[i] and CFV[i]. The arrays of a group therefore need the same length.
    // Values are kept as the posted strings.
    @Override
    public String buildQueryJson( HttpServletRequest request,StringBuilder builder, DbConnector dbConnector, SessionSettings session, String scriptName) {
        String[] F =null;
        // Each array is taken only when getParamValues gives a non-null result; otherwise it stays
        // null and its group becomes an empty JSON array.
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "F[]"))) F = WebUtils.getParamValues(request, "F[]");
        String[] FF =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "FF[]"))) FF = WebUtils.getParamValues(request, "FF[]");
        String[] FCN =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "FCN[]"))) FCN = WebUtils.getParamValues(request, "FCN[]");
        String[] FCF1 =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "FCF1[]"))) FCF1 = WebUtils.getParamValues(request, "FCF1[]");
        String[] FCF2 =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "FCF2[]"))) FCF2 = WebUtils.getParamValues(request, "FCF2[]");
        String[] FCF3 =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "FCF3[]"))) FCF3 = WebUtils.getParamValues(request, "FCF3[]");
        String[] FCO1 =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "FCO1[]"))) FCO1 = WebUtils.getParamValues(request, "FCO1[]");
        String[] FCO2 =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "FCO2[]"))) FCO2 = WebUtils.getParamValues(request, "FCO2[]");

        String[] JL =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "JL[]"))) JL = WebUtils.getParamValues(request, "JL[]");
        String[] JR =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "JR[]"))) JR = WebUtils.getParamValues(request, "JR[]");

        String[] CL =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "CL[]"))) CL = WebUtils.getParamValues(request, "CL[]");
        String[] CF =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "CF[]"))) CF = WebUtils.getParamValues(request, "CF[]");
        String[] CO =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "CO[]"))) CO = WebUtils.getParamValues(request, "CO[]");
        String[] CV =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "CV[]"))) CV = WebUtils.getParamValues(request, "CV[]");
        String[] CVF =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "CVF[]"))) CVF = WebUtils.getParamValues(request, "CVF[]");
        String[] CFV =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "CFV[]"))) CFV = WebUtils.getParamValues(request, "CFV[]");

        String[] SF =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "SF[]"))) SF = WebUtils.getParamValues(request, "SF[]");
        String[] SM =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "SM[]"))) SM = WebUtils.getParamValues(request, "SM[]");

        String[] GF =null;
        if( WebUtils.isNotNull( WebUtils.getParamValues(request, "GF[]"))) GF = WebUtils.getParamValues(request, "GF[]");

// Creating a JSONObject object
        JSONObject obj = new JSONObject();

        JSONArray arr_f=new  JSONArray();
        // Every field row posts an F[] value, empty when its checkbox is off, so empty entries are
        // skipped while FF[i] is still read at the same position. Browsers send form fields in
        // document order, so the row order on screen, which moveColumn can change, becomes the
        // column order of the query.
        if(F!=null && F.length>0){
            for(int i=0;i<F.length;i++){
                if(F[i].isEmpty())continue;
                JSONObject item = new JSONObject();
                // n is the index of the field in the combined field list and f the function code
                // chosen for it; for example {"n":"4","f":"9"} asks for the sum of field 4.
                item.put("n",F[i]);
                item.put("f",FF[i]);
                arr_f.add(item);
            }
        }
        obj.put("f",arr_f);

        // Custom field rows are not filtered, so a row with an empty name is still stored.
        JSONArray arr_fc=new  JSONArray();
        if(FCN!=null && FCN.length>0){
            for(int i=0;i<FCN.length;i++){
                JSONObject item = new JSONObject();
                item.put("n",FCN[i]);
                item.put("f1",FCF1[i]);
                item.put("f2",FCF2[i]);
                item.put("f3",FCF3[i]);
                item.put("o1",FCO1[i]);
                item.put("o2",FCO2[i]);
                arr_fc.add(item);
            }
        }
        obj.put("fc",arr_fc);

        JSONArray arr_j=new  JSONArray();
        if(JL!=null && JL.length>0){
            for(int i=0;i<JL.length;i++){
                // A join row whose left select was left on the blank option is dropped; its right
                // side is not checked.
                if(JL[i].isEmpty())continue;
                JSONObject item = new JSONObject();
                item.put("l",JL[i]);
                item.put("r",JR[i]);
                arr_j.add(item);
            }
        }
        obj.put("j",arr_j);

        JSONArray arr_c=new  JSONArray();
        // Conditions are driven by CF[], while the connective, operator, value, date mode and
        // compared field come from the arrays at the same position.
        if(CF!=null && CF.length>0){
            for(int i=0;i<CF.length;i++){
                JSONObject item = new JSONObject();
                item.put("j",CL[i]);
                item.put("f",CF[i]);
                item.put("o",CO[i]);
                item.put("v",CV[i]);
                item.put("vf",CVF[i]);
                item.put("fv",CFV[i]);
                arr_c.add(item);
            }
        }
        obj.put("c",arr_c);

        JSONArray arr_o=new  JSONArray();
        if(SF!=null && SF.length>0){
            for(int i=0;i<SF.length;i++){
                JSONObject item = new JSONObject();
                item.put("f",SF[i]);
                item.put("s",SM[i]);
                arr_o.add(item);
            }
        }
        obj.put("o",arr_o);

        JSONArray arr_g=new  JSONArray();
        if(GF!=null && GF.length>0){
            for(int i=0;i<GF.length;i++){
                JSONObject item = new JSONObject();
                item.put("f",GF[i]);
                arr_g.add(item);
            }
        }
        obj.put("g",arr_g);

        // The result is always a JSON object carrying all six keys, so it is never an empty
        // string.
        return  obj.toJSONString() ;

    }

    // Turns a JSON definition into one SELECT statement over the captured datasource SQL, or
    // returns an empty string when the definition selects no column. Clauses are built in a fixed
    // order: select list from f then fc, FROM with one subquery per CoreSQLs entry, join and
    // condition terms after 'where 1', then GROUP BY and ORDER BY. Each field number is looked up
    // in afields, so that list must be built as it was when the definition was made.
    @SneakyThrows
    public String buildSelectSql( HttpServletRequest request, StringBuilder builder,DbConnector dbConnector, SessionSettings session, String xmldata, List<RowValues> afields, List<RowValues> orderByFields, List<RowValues> selectedFields, String[] CoreSQLs) {
        // Date ranges are loaded from the database at most once per call, on the first condition
        // that needs one.
        DateRange dr=null;
//first columns
        String head = "select ";
        int mode;
        String nm;
        String tbname = "";
        String tbcon = "";
        String strq = "";
        String nfs = "";
        Object functionValue = null;
        JSONParser parser = new JSONParser();
        // The text is parsed with json-simple; a parse error is a checked exception, and
        // SneakyThrows lets it leave the method unchecked.
        JSONObject object = (JSONObject) parser.parse(xmldata);
        JSONArray arr1=null;
        if(object!=null) arr1 = (JSONArray) object.get("f");
        if (arr1 != null) {
            Iterator  iterate=arr1.iterator();
            while (iterate.hasNext()) {
                JSONObject item= (JSONObject)iterate.next();
                // The index in n selects the field; its first value is the column name and fourth
                // the datasource alias set in handleAction.
                RowValues selectedField = afields.get(WebUtils.parseIntStripped(item.get("n") + ""));
                selectedFields.add(selectedField);
                nm = "`" + selectedField.first + "`";
                tbname = "`" + selectedField.fourth + "`.";
                functionValue = item.get("f");
                long FF=WebUtils.parseIntStripped(functionValue + "");

                // The function code wraps the qualified column and keeps the column name as alias.
                // For afields[3] with first "Amount" and fourth "datasource2", code 9 gives
                // SUM(`datasource2`.`Amount`)  as `Amount`, and code 0 gives the plain qualified
                // column. An unknown code yields only the unqualified quoted name.
                switch ((int) FF) {
                    case 0:
                        nfs = tbname + nm + " as " + nm;
                        break;
                    case 1:
                        nfs ="LENGTH("+tbname + nm+")"+ "  as " + nm;
                        break;
                    case 2:
                        nfs="LOWER("+tbname + nm+")"+ "  as " + nm;
                        break;
                    case 3:
                        nfs="UPPER("+tbname + nm+")"+ "  as " + nm;
                        break;
                    case 4:
                        nfs="ABS("+tbname + nm+")"+ "  as " + nm;
                        break;
                    case 5:
                        nfs="CEIL("+tbname + nm+")"+ "  as " + nm;
                        break;
                    case 6:
                        nfs="FLOOR("+tbname + nm+")"+ "  as " + nm;
                        break;
                    case 7:
                        nfs="ROUND("+tbname + nm+")"+ "  as " + nm;
                        break;
                    case 8:
                        nfs="count("+tbname + nm+")"+ "  as " + nm;
                        break;
                    case 9:
                        nfs="SUM("+tbname + nm+")"+ "  as " + nm;
                        break;
                    case 10:
                        nfs="AVG("+tbname + nm+")"+ "  as " + nm;
                        break;
                    case 11:
                        nfs="MAX("+tbname + nm +")"+ "  as " + nm;
                        break;
                    case 12:
                        nfs="MIN("+tbname + nm +")"+ "  as " + nm;
                        break;
                    case 13:
                        nfs="STDDEV_POP("+tbname + nm +")"+ "  as " + nm;
                        break;
                    case 14:
                        nfs="STDDEV_SAMP("+tbname + nm +")"+ "  as " + nm;
                        break;
                    default:
                        nfs = nm;
                        break;
                }
                strq+=nfs+",";
            }
        }

        JSONArray arr1_custom=null;
        if(object!=null) arr1_custom = (JSONArray) object.get("fc");
//second custom fields part
        if (arr1_custom != null) {
            // Each custom field combines two required source fields with o1 and, when f3 is not
            // empty, a third with o2.
            Iterator  iterate=arr1_custom.iterator();
            while (iterate.hasNext()) {
                tbname = "";
                JSONObject item= (JSONObject)iterate.next();
                // n is the name typed in the custom field row; it becomes the column alias and the
                // header label.
                String n = item.get("n").toString();
                RowValues rw1 = afields.get(WebUtils.parseIntStripped(item.get("f1") + ""));
                RowValues rw2 = afields.get(WebUtils.parseIntStripped(item.get("f2") + ""));
                String f1b = ("`" + rw1.fourth + "`." + "`" + rw1.first + "`");
                String f2b = ("`" + rw2.fourth + "`." + "`" + rw2.first + "`");
                String f3b = "";
                // f3 is used as an index only when it is not an empty string; an empty f3 means a
                // two-field expression.
                if (!item.get("f3").toString().isEmpty()) {
                    RowValues rw3 = afields.get(WebUtils.parseIntStripped(item.get("f3") + ""));
                    f3b = ("`" + rw3.fourth + "`." + "`" + rw3.first + "`");
                }
                String typ="";
                String codea = "";
                int o1 = WebUtils.parseIntStripped(item.get("o1") + "");
                // o1 0 to 3 give + - * /, 4 concatenates the two values, and any other code, 5 for
                // join with space included, concatenates them with a space between.
                switch (o1) {
                    case 0:
                        codea = f1b + "+ " + f2b;
                        break;
                    case 1:
                        codea = f1b + "- " + f2b;
                        break;
                    case 2:
                        codea = f1b + "* " + f2b;
                        break;
                    case 3:
                        codea = f1b + "/ " + f2b;
                        break;
                    case 4:
                        codea = "concat(" + f1b + "," + f2b + ")";
                        break;
                    default:
                        codea = "concat(" + f1b + "," + "' '," + f2b + ")";
                        break;
                }
                String codeb = codea;
                int o2 = -1;
                // The first expression is bracketed before the third field is added so it is
                // evaluated first. For f1 Qty, f2 Price, o1 2, f3 Tax and o2 0 the result is
                // (`datasource1`.`Qty`* `datasource1`.`Price`) + `datasource1`.`Tax`.
                if (!f3b.isEmpty()) {
                    o2 = WebUtils.parseIntStripped(item.get("o2") + "");
                    switch (o2) {
                        case 0:
                            codeb = "(" + codea + ") + " + f3b;
                            break;
                        case 1:
                            codeb = "(" + codea + ") - " + f3b;
                            break;
                        case 2:
                            codeb = "(" + codea + ") * " + f3b;
                            break;
                        case 3:
                            codeb = "(" + codea + ") / " + f3b;
                            break;
                        case 4:
                            codeb = "concat(" + codea + "," + f3b + ")";
                            break;
                        default:
                            codeb = "concat(" + codea + "," + "' '," + f3b + ")";
                            break;
                    }
                }
                // Backticks in the typed name are doubled so the alias stays one quoted
                // identifier.
                String bcode =  codeb + " as `" + n.replace("`", "``") + "`";
                strq += bcode + ",";
                //not aggregatebale if its from concat or join.
                switch (o2) {
                    case 4:
                    case 5:
                        typ="T";
                        break;
                    default:
                        switch (o1) {
                            //arithmetic operators
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                typ="NS";
                                break;
                            default:
                                typ="T";
                                break;
                        }
                }
                // The custom name is stored as both name and label so renderResults can find the
                // column by its alias and show that name as its header.
                orderByFields.add( new RowValues(n, n,typ));
            }
        }

        // No chosen or custom column means no statement; callers check for the empty string before
        // running anything.
        if (strq.isEmpty()) {
            return "";
        }
        strq = head + WebUtils.removeTrailing(strq, ',');
//first FROM part
        strq += " from ";
        // Subqueries are joined by commas, so without join conditions every row of one datasource
        // pairs with every row of another. The alias datasourceN matches the fourth value given to
        // each field in handleAction.
        for (int i = 0; i < CoreSQLs.length; i++) {
            strq += " (" + CoreSQLs[i] + ") as `datasource"+(i+1)+"`";
            if (i < (CoreSQLs.length - 1)) {
                strq += ",";
            }
        }
        // 'where 1' lets every join and condition below start with its own connective.
        strq += " where 1";

        JSONArray arr2=null;
        if(object!=null) arr2 = (JSONArray) object.get("j");
//third joins part where and
        if (arr2 != null) {
            // Each join pair adds an equality between two qualified fields, always joined with
            // AND.
            Iterator  iterate=arr2.iterator();
            while (iterate.hasNext()) {
                JSONObject item= (JSONObject)iterate.next();
                String f1 = "`" + afields.get(WebUtils.parseIntStripped(item.get("l") + "")).first + "`";
                String tb1 = "`" + afields.get(WebUtils.parseIntStripped(item.get("l") + "")).fourth + "`.";
                String f2 = "`" + afields.get(WebUtils.parseIntStripped(item.get("r") + "")).first + "`";
                String tb2 = "`" + afields.get(WebUtils.parseIntStripped(item.get("r") + "")).fourth + "`.";
                strq += " and " + tb1 + f1 + "=" + tb2 + f2;
            }
        }

        JSONArray arr4=null;
        if(object!=null) arr4 = (JSONArray) object.get("c");
//fourth data retrieval conditions
        if (arr4 != null) {
            Iterator  iterate=arr4.iterator();
            // Indexed by the operator code of the CO[] select, 1 to 17. Code 13 has no symbol
            // because length is handled apart, and codes 7 to 12 map to LIKE or NOT LIKE with
            // wildcards added to the value below.
            String[] cos_arr = {"", "=", "!=", ">", ">=", "<", "<=", " like ", " not like ", " like ", " not like "
                    , " like ", " not like ","", " in ", " not in ", " between ", " not between "};
            while (iterate.hasNext()) {
                JSONObject item= (JSONObject)iterate.next();
                String part0_temp = "";
                // CL[] posts 1 for AND and 2 for OR; any other code adds no connective.
                switch (WebUtils.parseIntStripped(item.get("j") + "")) {
                    case 1:
                        part0_temp += " and ";
                        break;
                    case 2:
                        part0_temp += " or ";
                        break;
                }
                String f1 = "`" + afields.get(WebUtils.parseIntStripped(item.get("f") + "")).first + "`";
                String tb1 = "`" + afields.get(WebUtils.parseIntStripped(item.get("f") + "")).fourth + "`.";
                int op1 = WebUtils.parseIntStripped(item.get("o") + "");
                Object V = item.get("fv");
                // A condition compares against a literal or a date mode when fv is missing or
                // empty, and against another field otherwise. The form's change handlers clear one
                // when the other is set.
                if (V == null || V.toString().isEmpty()) {//not querying against field
                    // The literal is escaped before any wildcards, brackets or quotes are added
                    // around it.
                    String value = WebUtils.escapeSqlString(item.get("v") + "");
                    mode = WebUtils.parseIntStripped(item.get("vf") + "");
                    // The value is shaped by operator: 7 or 8 with abc give %abc%, 9 or 10 give
                    // abc%, 11 or 12 give %abc, and 14 or 15 with a,b give ('a','b').
                    switch (op1) {
                        //starts with, like
                        case 9:
                            value = "" + value + "%";
                            break;
                        case 7://contains and not contains, like
                        case 8:
                            value = "%" + value + "%";
                            break;
                        case 10:// does not start with
                            value = "" + value + "%";
                            break;
                        case 11://ends with
                        case 12://not ends with
                            value = "%" + value;
                            break;
                        case 14://among
                        case 15:// not among
                            value = "('" + value.replace(",", "','") + "')";
                            break;
                    }
                    // vf, the date mode from CVF[], decides how the value is used. 0 uses it
                    // literally, and 1 compares with today's UTC date. 2 to 5 and 14 to 17 replace
                    // the operator with BETWEEN over a loaded date range. 6 to 13 compare with a
                    // point that many hours, days, months or years before or after today's UTC
                    // date.
                    switch (mode) {
                        case 0:
                            switch (op1) {
                                case 13:
                                    // Length equals compares LENGTH of the field with the value
                                    // given as a quoted literal.
                                    part0_temp += " LENGTH(" + tb1 + f1 + ") = '" + value + "'";
                                    break;
                                case 14:
                                case 15:
                                    // The value already carries its brackets and quotes from the
                                    // shaping step, so it goes unquoted after IN or NOT IN.
                                    part0_temp += " " + tb1 + f1 + " " + cos_arr[op1] + value;
                                    break;
                                case 16:
                                case 17:
                                    // The bounds are the first two comma-separated parts: "10,20"
                                    // gives BETWEEN '10' and '20', and anything after a second
                                    // comma is ignored.
                                    if (value.contains(",")) {
                                        String V1 = value.split(",")[0];
                                        String V2 = value.split(",")[1];
                                        part0_temp += " " + tb1 + f1 + " " + cos_arr[op1] + "'" + V1 + "' and '" + V2 + "'";
                                    }
                                    break;
                                default:
                                    // Other operators quote the shaped value, so op 3 with 100
                                    // gives `datasource1`.`Qty` >'100'.
                                    part0_temp += " " + tb1 + f1 + " " + cos_arr[op1] + "'" + value + "'";
                                    break;
                            }
                            break;
                        case 1://today
                            part0_temp += " " + tb1 + f1 + " " + cos_arr[op1] + " UTC_DATE() ";
                            break;
                        case 2:
                            // The DateRange is loaded on first use and reused by later conditions
                            // in the same call.
                            if (dr == null) {dr=DatePeriodList.loadDateRanges(dbConnector);       }
                            part0_temp += " " + tb1 + f1 +  " between '"+dr.thisWeekStart+"' and '"+dr.thisWeekEnd+"'";
                            break;
                        case 3:
                            if (dr == null) {dr=DatePeriodList.loadDateRanges(dbConnector);       }
                            part0_temp += " " + tb1 + f1 + " between '"+dr.thisMonthStart+"' and '"+dr.thisMonthEnd+"'";
                            break;
                        case 4:
                            if (dr == null) {dr=DatePeriodList.loadDateRanges(dbConnector);       }
                            part0_temp += " " + tb1 + f1 + " between '"+dr.thisQuarterStart+"' and '"+dr.thisQuarterEnd+"'";
                            break;
                        case 5:
                            if (dr == null) {dr=DatePeriodList.loadDateRanges(dbConnector);       }
                            part0_temp += " " + tb1 + f1 +  " between '"+dr.thisYearStart+"' and '"+dr.thisYearEnd+"'";
                            break;
                        case 6:
                            // With op 4 and value 3 this gives >=DATE_SUB(UTC_DATE(), INTERVAL '3'
                            // HOUR); UTC_DATE has no time part, so hours count back from the start
                            // of the current UTC day.
                            part0_temp += " " + tb1 + f1 + " " + cos_arr[op1] + "DATE_SUB(UTC_DATE(), INTERVAL '" + value + "' HOUR)";
                            break;
                        case 7:
                            part0_temp += " " + tb1 + f1 + " " + cos_arr[op1] + "DATE_SUB(UTC_DATE(), INTERVAL '" + value + "' DAY)";
                            break;
                        case 8:
                            part0_temp += " " + tb1 + f1 + " " + cos_arr[op1] + "DATE_SUB(UTC_DATE(), INTERVAL '" + value + "' MONTH)";
                            break;
                        case 9:
                            part0_temp += " " + tb1 + f1 + " " + cos_arr[op1] + "DATE_SUB(UTC_DATE(), INTERVAL '" + value + "' YEAR)";
                            break;
                        case 10:
                            part0_temp += " " + tb1 + f1 + " " + cos_arr[op1] + "DATE_ADD(UTC_DATE(), INTERVAL '" + value + "' HOUR)";
                            break;
                        case 11:
                            part0_temp += " " + tb1 + f1 + " " + cos_arr[op1] + "DATE_ADD(UTC_DATE(), INTERVAL '" + value + "' DAY)";
                            break;
                        case 12:
                            part0_temp += " " + tb1 + f1 + " " + cos_arr[op1] + "DATE_ADD(UTC_DATE(), INTERVAL '" + value + "' MONTH)";
                            break;
                        case 13:
                            part0_temp += " " + tb1 + f1 + " " + cos_arr[op1] + "DATE_ADD(UTC_DATE(), INTERVAL '" + value + "' YEAR)";
                            break;
                        case 14:
                            if (dr == null) {dr=DatePeriodList.loadDateRanges(dbConnector);       }
                            part0_temp += " " + tb1 + f1 + " between '"+dr.lastWeekStart+"' and '"+dr.lastWeekEnd+"'";
                            break;
                        case 15:
                            if (dr == null) {dr=DatePeriodList.loadDateRanges(dbConnector);       }
                            part0_temp += " " + tb1 + f1 + " between '"+dr.lastMonthStart+"' and '"+dr.lastMonthEnd+"'";
                            break;
                        case 16:
                            if (dr == null) {dr=DatePeriodList.loadDateRanges(dbConnector);       }
                            part0_temp += " " + tb1 + f1 + " between '"+dr.lastQuarterStart+"' and '"+dr.lastQuarterEnd+"'";
                            break;
                        case 17:
                            if (dr == null) {dr=DatePeriodList.loadDateRanges(dbConnector);       }
                            part0_temp += " " + tb1 + f1 + " between '"+dr.lastYearStart+"' and '"+dr.lastYearEnd+"'";
                            break;
                    }
                } else { //querying against field
                    // Field-to-field comparisons use only the operator symbol, so the LIKE codes
                    // compare with the other field's value without wildcards.
                    String f2 = "`" + afields.get(WebUtils.parseIntStripped(V + "")).first + "`";
                    String tb2 = "`" + afields.get(WebUtils.parseIntStripped(V + "")).fourth + "`.";
                    part0_temp += tb1 + f1 + " " + cos_arr[op1] + " " + tb2 + f2 + "";
                }
                strq += part0_temp;
            }
        }
        // 5th group by part
        String part1 = "";
        // Group and sort entries refer to plain fields by index; the form's select options offer
        // only the combined field list, not custom fields.
        JSONArray arr5=null;
        if(object!=null) arr5 = (JSONArray) object.get("g");
        if (arr5 != null) {
            Iterator  iterate=arr5.iterator();
            while (iterate.hasNext()) {
                JSONObject item= (JSONObject)iterate.next();
                nm = " `" + afields.get(WebUtils.parseIntStripped(item.get("f") + "")).first + "` ";
                tbcon = "`" + afields.get(WebUtils.parseIntStripped(item.get("f") + "")).fourth + "`.";
                part1 += tbcon + nm + ",";
            }
        }
        if (!part1.isEmpty()) {
            strq += " GROUP by " + WebUtils.removeTrailing(part1, ',');
        }
        //6th order by part
        part1 = "";
        JSONArray arr6=null;
        if(object!=null) arr6 = (JSONArray) object.get("o");
        if (arr6 != null) {
            Iterator  iterate=arr6.iterator();
            while (iterate.hasNext()) {
                JSONObject item= (JSONObject)iterate.next();
                nm = " `" + afields.get(WebUtils.parseIntStripped(item.get("f") + "")).first + "` ";
                tbcon = "`" + afields.get(WebUtils.parseIntStripped(item.get("f") + "")).fourth + "`.";
                mode = WebUtils.parseIntStripped(item.get("s") + "");
                // s 1 adds ASC and 2 adds DESC; any other code leaves the database's default
                // direction.
                switch (mode) {
                    case 1:
                        nm += " ASC ";
                        break;
                    case 2:
                        nm += " DESC ";
                        break;
                }
                part1 += tbcon + nm + ",";
            }
        }
        if (!part1.isEmpty()) {
            strq += " order by " + WebUtils.removeTrailing(part1, ',');
        }
        return strq;
    }

    // Runs the statement and writes its rows to builder: rpMode 1 gives an HTML table, 8 gives CSV
    // lines, and 4, the value the builder form declares, is treated as 1. Each result column is
    // matched to a field by name, giving its label (second) and type code (third). These decide
    // header attributes, value formatting and which columns get a sum.
    public void renderResults(HttpServletRequest request, StringBuilder builder, DbConnector dbConnector, SessionSettings session, String scriptName, String querysql, List<RowValues> afields, List<RowValues> orderByFields) throws SQLException {
        int rpMode=  WebUtils.getIntParam(request,"rpMode");
        if(rpMode==4)rpMode=1;
        if (querysql.isEmpty()) {
            session.setFooterBuffer("Query Code Is Invalid"); AppHelper.appendMessages(builder, session);
        }
        ResultSetWrapper rs1 = dbConnector.query(querysql);
        // Custom fields are appended to afields so indexOfField can find their aliases like plain
        // columns; the caller's list is changed by this.
        afields.addAll(orderByFields);

        if (rpMode == 1) {
            WebUtils.appendString(builder,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\"  width=\"100%\"  >"
                    + "<thead><tr><th class=\"notaggregateable\" st=\"1\">S/N</th>");
        }
        // running sums of the NS columns
        ResultSetMetaData cmd = rs1.getMetaData();
        // One running total per result column; only NS columns add to it.
        int coln = cmd.getColumnCount() ;
        double[] sumz = new double[coln];
        int i2;
        RowValues result;
        String nm, chm;
        for (i2 = 1; i2 <= coln; i2++) {
            sumz[i2 - 1] = 0.0;
            nm = cmd.getColumnName(i2);
            result = afields.get(indexOfField(nm,afields));
            chm = result.second;
            String dt = result.third;
            if (rpMode == 1) {
                // st carries a sort type per type code: B, C and T give 0, N gives 1, NF and NS
                // give 2, D gives 3 and DT gives 4. NS headers also get the aggregateable class
                // and DT headers aggdate.
                WebUtils.appendString(builder,"<th class=\"" + ((dt.equalsIgnoreCase("DT")) ? " aggdate " : "")
                        + ((dt.equalsIgnoreCase("NS")) ? " aggregateable " : "") + "\" "
                        + " st=\"" + ((dt.equalsIgnoreCase("B")) ? "0" : "") + ((dt.equalsIgnoreCase("C")) ? "0" : "") + ((dt.equalsIgnoreCase("T")) ? "0" : "") + ((dt.equalsIgnoreCase("D")) ? "3" : "")
                        + ((dt.equalsIgnoreCase("DT")) ? "4" : "") + ((dt.equalsIgnoreCase("N")) ? "1" : "") + ((dt.equalsIgnoreCase("NF")) ? "2" : "") + ((dt.equalsIgnoreCase("NS")) ? "2" : "")
                        + "\"" + ">" + WebUtils.escapeHtml(chm) + "</th>");
            }
            if (rpMode == 8) {
                // In CSV mode each label passes through csvField and is followed by a comma, the
                // last one included.
                WebUtils.appendString(builder,WebUtils.csvField(chm) + ",");
            }
        }
        if (rpMode == 1) {
            WebUtils.appendString(builder,"</tr></thead><tbody>");
        }
        if (rpMode == 8) {
            WebUtils.appendString(builder,"\n");
        }
        RowValues result2;
        String nm2, chm2;
        int rowCount = 0;
        // The serial number column counts rows as they are read, starting at 1.
        while (rs1.next()) {
            rowCount++;
            if (rpMode == 1) {
                WebUtils.appendString(builder,"<tr>");
                WebUtils.appendString(builder,"<td>" + (rowCount) + "</td>");
            }
            for (i2 = 1; i2 <= coln; i2++) {
                nm = cmd.getColumnName(i2);
                result = afields.get(indexOfField(nm,afields));
                chm = result.third;
                nm2 = rs1.getString(i2);
                // Boolean columns show a check icon for 1 and a cross for anything else in the
                // table. This markup is written without HTML escaping, while every other value
                // goes through escapeHtml.
                if (chm.equalsIgnoreCase("B") && rpMode == 1) {
                    if (rs1.getInt(i2) == 1) {
                        nm2 = "<i class=\"taskicon green fa fa-check \" alt=\"" + nm2 + "\"/>";
                    } else {
                        nm2 = "<i class=\"taskicon red fa fa-times-circle \" alt=\"" + nm2 + "\" />";
                    }
                }
                // Dates and date-times are shown in the session's time zone and date format; NF
                // and NS values are formatted to two decimals.
                if (chm.equalsIgnoreCase("D")) {
                    nm2 = WebUtils.formatDateWithZone(session.timeZoneOffset, session.getDateFormat(),nm2,"");
                }
                if (chm.equalsIgnoreCase("DT")) {
                    nm2 = WebUtils.formatDatePatternValue(session.timeZoneOffset,  session.getDateFormat(),  nm2);
                }
                if (chm.equalsIgnoreCase("NF")) {
                    nm2 = WebUtils.formatDecimalString(nm2,2);
                }
                if (chm.equalsIgnoreCase("NS")) {
                    nm2 = WebUtils.formatDecimalString(nm2,2);
                }
                if (rpMode == 1) {
                    WebUtils.appendString(builder,"<td>" + (chm.equalsIgnoreCase("B") ? nm2 : WebUtils.escapeHtml(nm2)) + "</td>");
                }
                if (rpMode == 8) {
                    WebUtils.appendString(builder,WebUtils.csvField(nm2) + ",");
                }
                if (chm.equalsIgnoreCase("NS")) {
                    // The running sum uses the rounded value from the result set, not the
                    // formatted text.
                    sumz[i2 - 1] += rs1.getRoundedDouble(i2);
                }
            }
            if (rpMode == 1) {
                WebUtils.appendString(builder,"</tr>");
            }
            if (rpMode == 8) {
                WebUtils.appendString(builder,"\n");
            }
        }
        if (rpMode == 1) {
            WebUtils.appendString(builder,"</tbody></table></div>");
        }
        // The record count heading is written whenever rows exist, in CSV mode as well; the CSV
        // line with the count is added only outside headless mode.
        if (rowCount > 0) {
            WebUtils.appendString(builder,"<h3  class=\"redcolor view_totals\">Total Records: " + WebUtils.formatMoney(rowCount) + "</h3>");
            if (rpMode == 8 && !session.headlessMode) {
                WebUtils.appendString(builder,"Total Records:, " + rowCount + "\n");
            }
        }
        // Sums follow, one per NS column: a heading in table mode, or a CSV line outside headless
        // mode.
        for (i2 = 1; i2 <= coln; i2++) {
            nm = cmd.getColumnName(i2);
            result2 = afields.get(indexOfField(nm,afields));
            chm2 = result2.second;
            if (result2.third.equalsIgnoreCase("NS")) {
                if (rpMode == 1) {
                    WebUtils.appendString(builder,"<h3  class=\"redcolor view_totals\">Sum (" + WebUtils.escapeHtml(chm2)
                            + "): " + WebUtils.formatNumber(sumz[i2 - 1], 2) + "</h3>");
                }
                if (rpMode == 8 && !session.headlessMode) {
                    WebUtils.appendString(builder,"Sum (" + chm2 + "): ," + sumz[i2 - 1] + "\n");
                }
            }
        }
    }

    // Stores a definition in customquery_m and returns the saved row's id, or queryId unchanged
    // when xmldata is empty. A positive queryId updates type, description and query text of that
    // row. Otherwise a new row is inserted for the session user with the given datasource ids, and
    // its generated id is taken.
    public int saveQuery( HttpServletRequest request,StringBuilder builder, DbConnector dbConnector, SessionSettings session, String scriptName, String Ids, int queryId, int Type, String Description, String xmldata) {
        if (xmldata.isEmpty()) {
            session.setFooterBuffer("Query Code Is Invalid"); AppHelper.appendMessages(builder, session); return queryId;
        }
        if (queryId > 0) {
            // update
            dbConnector.executeUpdate("update `customquery_m` set"
                    + "`Type` =" + Type + "," + "`Description` ='" + WebUtils.escapeSqlString(Description) + "' "
                    + ",`Query` ='" + WebUtils.escapeSqlString(xmldata) + "'"
                    + " where ID=" + queryId);
        } else {// insert
            // DSIDS is written only on insert, from the filtered Ids that handleAction passes in.
            String sql="insert into `customquery_m` set"
                    + "`ID` =NULL, " + "`UID` =" + session.getUserId() + ", "+ "`DSIDS` ='"+Ids+"'" + "" + ", "
                    + "`Type` =" + Type + "," + "`Description` ='" + WebUtils.escapeSqlString(Description) + "' "
                    + ",`Query` ='" + WebUtils.escapeSqlString(xmldata) + "'";
            dbConnector.executeUpdate(sql);
            // getLastInsertId is read right after the insert on the same connector to learn the
            // new row's id.
            queryId= dbConnector.getLastInsertId();
        }

        // The script writes the id into the hidden inputs scriptName plus qid1 and qid11, so the
        // next Save on the same page updates this row instead of inserting another.
        String script="<script>";
        script+=" $('#" + scriptName + "qid1').val(" + queryId + ");";
        script+="$('#" + scriptName + "qid11').val(" + queryId + ");";
        script+="</script>";
        session.setHeaderBuffer("Query Saved " + script);
        AppHelper.appendMessages(builder, session);
        return queryId;
    }

    // Writes the builder form into builder and, when xmldata holds a definition, script calls that
    // rebuild its rows. Field choices are select options whose value is the index into afields and
    // whose dt attribute is the field's type code, so posted values match the indexes
    // buildSelectSql looks up. Row templates are placed inside single-quoted JavaScript strings,
    // which is why their markup uses only double quotes.
    @SneakyThrows
    public void renderQueryBuilder( HttpServletRequest request,StringBuilder builder, DbConnector dbConnector, SessionSettings session, String scriptName, String Ids, String modulePath, String pageTitle, int queryId, int Type, String Description, String xmldata, List<RowValues> afields, String datsourcecontent) {
        AppHelper.appendMessages(builder, session);
        JSONParser parser = new JSONParser();
        JSONObject object = null;
        // An empty definition leaves object null, and every replay loop below is skipped.
        if(!xmldata.isEmpty())object = (JSONObject) parser.parse(xmldata);
    int size= afields.size() ;
    //field option select combobox
    String allFields="";
    for (int i = 0; i < size; i++) {
         // Option labels read datasourceN.label; the dt attribute lets a condition row switch its
         // value input by type.
         allFields +="<option value=\"" + i + "\" dt=\"" + afields.get(i).third + "\">" + afields.get(i).fourth +  "." + afields.get(i).second + "</option>";
    }//for
    // combox puts a blank first option in front so a select can be left unset.
    String combox="<option value=\"\">"+AppHelper.translate(session,"Select")+"</option>"+allFields;
//fields panel
    WebUtils.appendString(builder,"          <div class=\"box box-widget searchdivs hideonprint\" id=\"" + scriptName + "searchid\" >"
            + "<div class=\"box-header with-border\">"
            + "<h3 class=\"box-title\"> </h3>"
            + "<div class=\"box-tools pull-right\">"
            + "<button data-widget=\"collapse\" class=\"btn btn-box-tool searchcolapser\" type=\"button\">"+AppHelper.translate(session,"SHOW/HIDE  QUERY BUILDER")+"<i class=\"fa fa-minus\"></i>"
            + "</button>"
            + "</div>"
            + "</div>"
            + "<div class=\"box-body\" >"
            + "<form     method=\"post\" class=\"left datasearchform\"  action=\""+WebUtils.fileNameOf(WebUtils.getRequestUri(request))+"\"" +
            " target=\"#" + scriptName + "queryresultcontents\" rpMode=\"4\"  id=\"" + scriptName + "regeditform\" >"
            + "<input type=\"hidden\" name=\"qid1\" id=\"" + scriptName + "qid1\" value=\"" + queryId + "\" />"
            + "<input type=\"hidden\" name=\"DSIDS\" id=\"" + scriptName + "DSIDS1\" value=\"" + Ids + "\" />"
            + "<input type=\"hidden\" name=\"scriptname\"  value=\"" + scriptName + "\" />"
            + "<p>"+AppHelper.translate(session,"Report Type")+": <select name=\"Type\"><option value=\"0\" " + ((Type == 0) ? "selected" : "") + ">"+AppHelper.translate(session,"General View")+"</option><option value=\"1\" " + ((Type == 1) ? "selected" : "") + ">"+AppHelper.translate(session,"Dash Board Gadget")+"</option></select></p>"
            + "<p>"+AppHelper.translate(session,"Report Description")+": <" + "input name=\"Description\" class=\"valid\" errmsg=\"Enter a Description for this Query\" size=\"40\" maxlength=\"100\" value=\"" + WebUtils.escapeHtml(Description) + "\"/></p>"
            + datsourcecontent
            + "<h5 class=\"name underline\">Fields To Display: (check the fields you want)</h5>"
            + ("<table id=\"" + scriptName + "fieldtable\" class=\"table table-condensed table-striped\">")
            + "<thead><tr>"
            + "<th></th>"
            + "<th>"+AppHelper.translate(session,"Data Source")+"</th>"
            + "<th>"+AppHelper.translate(session,"Field Name")+"</th>"
            + "<th>"+AppHelper.translate(session,"Optional Function")+"</th></tr>"
            + "</thead>"
            + "<tbody>");
    JSONArray arr_f = null;
    if(object!=null)arr_f = (JSONArray) object.get("f");
    int optionSelected=0;
        // A field row is checked and its hidden F[] select set to the field index when the
        // definition lists that index. The comparison is on strings, matching the string values
        // buildQueryJson stores.
        for (int i = 0; i < size; i++) {
        String  ischked = "";
        String  selected = "";
        int optionPosition= 0;
        if(arr_f!=null) {
                Iterator iterate = arr_f.iterator();
                while (iterate.hasNext()) {
                    JSONObject item = (JSONObject) iterate.next();
                    if (item.get("n").equals(i+""))  {
                        ischked = "checked";
                        selected = "selected";
                        // The stored function code, when present, preselects an option in the
                        // function select built by functionOptions.
                        if(item.containsKey("f"))optionPosition= WebUtils.parseIntStripped(item.get("f").toString());
                    }
                }
        }

        // The checkbox copies its value into the hidden F[] select or clears it, so every row
        // posts an F[] entry and buildQueryJson skips the empty ones. The row class p plus index
        // is how moveColumn finds the row.
        String stra = "<tr class=\"p" + i + "\">"
                + "<td><input onchange=\"if(this.checked) $(this).next().val(this.value); else $(this).next().val(''); \" cbig=\"1\" type=\"checkbox\"  value=\"" + i + "\" " + ischked + "/>"
                + "<select name=\"F[]\" style=\"display:none;\"><option value=\"\">"+AppHelper.translate(session,"NO")+"</option><option  value=\"" +i+ "\" " + selected + ">"+AppHelper.translate(session,"YES")+"</option></td>"
                + "<td title1=\"Drag me UP or DOWN to change my position\" >" + afields.get(i).fourth + "</td>"
                + "<td title1=\"Drag me UP or DOWN to change my position\" >" + afields.get(i).second + "</td>"
                +"<td>"+ functionOptions(optionPosition,session)+ "</td>"
                + "</tr>";
            WebUtils.appendString(builder,stra);
    }//for
    // Template for one custom field row; its cell order is the order addcustomfield2 fills by
    // child index.
    String customF="<tr><td><input name=\"FCN[]\" type=\"text\"  style=\"width:100px;margin:0;padding:0;\"/></td> " +
            "<td><select name=\"FCF1[]\" style=\"width:100px;margin:0;padding:0;border:0;\" >"+combox+"</select></td>" +
            "<td><select name=\"FCO1[]\"  style=\"width:50px;margin:0;padding:0;border:0;\" >" +
            "<option value=\"\"></option>" +
            "<option value=\"0\">+</option>" +
            "<option value=\"1\">-</option>" +
            "<option value=\"2\">*</option>" +
            "<option value=\"3\">/</option>" +
            "<option value=\"4\">"+AppHelper.translate(session,"Join")+"</option>"+
            "<option value=\"5\">"+AppHelper.translate(session,"Join With Space")+"</option>"+
            "</select> </td>" +
            "<td><select name=\"FCF2[]\" style=\"width:100px;margin:0;padding:0;border:0;\" >"+combox+"</select></td>" +
            "<td><select name=\"FCO2[]\"  style=\"width:50px;margin:0;padding:0;border:0;\" >" +
            "<option value=\"\"></option>" +
            "<option value=\"0\">+</option>" +
            "<option value=\"1\">-</option>" +
            "<option value=\"2\">*</option>" +
            "<option value=\"3\">/</option>" +
            "<option value=\"4\">"+AppHelper.translate(session,"Join")+"</option>"+
            "<option value=\"5\">"+AppHelper.translate(session,"Join With Space")+"</option>"+
            "</select></td> " +
            "<td><select name=\"FCF3[]\" style=\"width:100px;margin:0;padding:0;border:0;\" >"+combox+"</select></td>" +
            "<td><a onclick=\"$(this).parent().parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></td>" +
            "</tr>";

        // Plain text value input; editing it clears the value-field select through cvchange.
        String customF2="<input name=\"CV[]\" style=\"width:80px;margin:0;padding:0;\" onchange=\""+scriptName+"cvchange(this)\" />";
        // value selector used for boolean fields
        String customF2Bool="<select name=\"CV[]\" style=\"width:50px;margin:0;padding:0;border:0;\" onchange=\""+scriptName+"cvchange(this)\"><option value=\"\"></option>"+
                "<option value=\"1\">"+AppHelper.translate(session,"YES/ENABLED")+"</option>"+
                "<option value=\"0\">"+AppHelper.translate(session,"NO/DISABLED")+"</option>"+
                "</select>";

        // Template for one condition row. Its cells hold the connective, field, operator, value
        // input with a hidden date mode select beside it, value-field select and remove link, in
        // the child order used by addcondition2.
        String condition="<tr><td><select name=\"CL[]\" style=\"width:50px;margin:0;padding:0;border:0;\"><option value=\"1\">"+AppHelper.translate(session,"AND")+"</option><option value=\"2\">"+AppHelper.translate(session,"OR")+"</option></select></td> " +
                "<td><select name=\"CF[]\" style=\"width:100px;margin:0;padding:0;border:0;\" onchange=\""+scriptName+"checkdatatype(this)\">"+combox+"</select></td>" +
                "<td><select  style=\"width:50px;margin:0;padding:0;border:0;\" name=\"CO[]\">" +
                "<option value=\"1\">"+AppHelper.translate(session,"Equal to")+"</option>" +
                "<option value=\"2\">"+AppHelper.translate(session,"Not Equal to")+"</option>" +
                "<option value=\"3\">"+AppHelper.translate(session,"Greater Than")+"</option>" +
                "<option value=\"4\">"+AppHelper.translate(session,"Greater Than or Equal to")+"</option>" +
                "<option value=\"5\">"+AppHelper.translate(session,"Less Than")+"</option>" +
                "<option value=\"6\">"+AppHelper.translate(session,"Less Than or Equal to")+"</option>" +
                "<option value=\"7\">"+AppHelper.translate(session,"Contains")+"</option>" +
                "<option value=\"8\">"+AppHelper.translate(session,"Does Not Contain")+"</option>" +
                "<option value=\"9\">"+AppHelper.translate(session,"Starts With")+"</option>" +
                "<option value=\"10\">"+AppHelper.translate(session,"Does Not Start With")+"</option>" +
                "<option value=\"11\">"+AppHelper.translate(session,"Ends With")+"</option>" +
                "<option value=\"12\">"+AppHelper.translate(session,"Does Not End With")+"</option>" +
                "<option value=\"13\">"+AppHelper.translate(session,"Length Equals To")+"</option>" +
                "<option value=\"14\">"+AppHelper.translate(session,"Among")+"</option>" +
                "<option value=\"15\">"+AppHelper.translate(session,"Not Among")+"</option>" +
                "<option value=\"16\">"+AppHelper.translate(session,"Between")+"</option>" +
                "<option value=\"17\">"+AppHelper.translate(session,"Not Between")+"</option>" +
                "</select> </td>" +
                "<td>"+customF2+ "" +
                "<select name=\"CVF[]\" style=\"width:100px;margin:0;padding:0;border:0;display:none;\">" +
                "<option value=\"0\"></option>" +
                "<option value=\"1\">"+AppHelper.translate(session,"TODAY")+"</option>" +
                "<option value=\"2\">"+AppHelper.translate(session,"THIS WEEK")+"</option>" +
                "<option value=\"3\">"+AppHelper.translate(session,"THIS MONTH")+"</option>" +
                "<option value=\"4\">"+AppHelper.translate(session,"THIS QUARTER")+"</option>" +
                "<option value=\"5\">"+AppHelper.translate(session,"THIS YEAR")+"</option>" +
                "<option value=\"14\">"+AppHelper.translate(session,"LAST WEEK")+"</option>" +
                "<option value=\"15\">"+AppHelper.translate(session,"LAST MONTH")+"</option>" +
                "<option value=\"16\">"+AppHelper.translate(session,"LAST QUARTER")+"</option>" +
                "<option value=\"17\">"+AppHelper.translate(session,"LAST YEAR")+"</option>" +
                "<option value=\"6\">"+AppHelper.translate(session,"HOUR(S) AGO")+"</option>" +
                "<option value=\"7\">"+AppHelper.translate(session,"DAY(S) AGO")+"</option>" +
                "<option value=\"8\">"+AppHelper.translate(session,"MONTH(S) AGO")+"</option>" +
                "<option value=\"9\">"+AppHelper.translate(session,"YEAR(S) AGO")+"</option>" +
                "<option value=\"10\">"+AppHelper.translate(session,"HOUR(S) AHEAD")+"</option>" +
                "<option value=\"11\">"+AppHelper.translate(session,"DAY(S) AHEAD")+"</option>" +
                "<option value=\"12\">"+AppHelper.translate(session,"MONTH(S) AHEAD")+"</option>" +
                "<option value=\"13\">"+AppHelper.translate(session,"YEAR(S) AHEAD")+"</option>" +
                "</select>" +
                "</td> " +
                "<td><select name=\"CFV[]\" style=\"width:100px;margin:0;padding:0;border:0;\" onchange=\"" + scriptName + "cfvchange(this)\">" +
                "<option value=\"\"></option>" +
                allFields +
                "</select></td>" +
                "<td><a onclick=\"$(this).parent().parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></td>" +
                "</tr>";
        // Join, sort and group templates are paragraphs whose first and second selects are set by
        // position in addjoinby2, addsortby2 and addgroupby2.
        String group_orderFields="<p><select name=\"JL[]\">"+combox+"</select> = <select name=\"JR[]\">"+combox+"</select>" +
                "  <a onclick=\"$(this).parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></p>";
        String order_by_group="<p><select name=\"SF[]\">"+combox+"</select> <select name=\"SM[]\"><option value=\"1\">"+AppHelper.translate(session,"Ascending Order") +"</option><option value=\"2\">"+AppHelper.translate(session,"Descending Order") +"</option></select>" +
                " <a onclick=\"$(this).parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></p>";
        String group_by_group ="<p><select name=\"GF[]\">"+combox+"</select>" +
                "  <a onclick=\"$(this).parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></p>";
    // Closes the field table and adds empty containers that the add functions fill. Defines the
    // client functions: those ending in 2 create a row and then set its selects to stored values,
    // and moveColumn reorders field rows.
    WebUtils.appendString(builder,"</tbody></table>"
            + "<h5 class=\"name underline\">"+AppHelper.translate(session,"Custom Fields") +": <a onclick=\"" + scriptName + "addcustomfield(); return false;\" class=\"noaclickevent\"> + Add Custom Field</a></h5>"
            + "<table class=\"table table-condensed table-striped\"><thead>"
            + "<tr>"
            + "<th>"+AppHelper.translate(session,"Field Name")+"</th>"
            + "<th>"+AppHelper.translate(session,"Source Field 1")+"</th>"
            + "<th>" +AppHelper.translate(session,"Operator")+ "</th>"
            + "<th>"+AppHelper.translate(session,"Source Field 2")+"</th>"
            + "<th>" +AppHelper.translate(session,"Operator")+ "</th>"
            + "<th>"+AppHelper.translate(session,"Source Field 3")+"</th>"
            + "<th></th>"
            + "</tr>"
            + "</thead>"
            + "<tbody id=\"" + scriptName + "customfielddiv\">"
            + "</tbody>"
            + "</table>"
            + "<h5 class=\"name underline\">"+AppHelper.translate(session,"Datasource Join Condition") +": <a onclick=\"" + scriptName + "addjoinby(); return false;\" class=\"noaclickevent\" > + Add Join Fields</a></h5>"
            + "<div id=\"" + scriptName + "joinbydiv\">"
            + "</div>"
            + "<h5 class=\"name underline\">"+AppHelper.translate(session,"Data Retrieval Conditions") +": <a onclick=\"" + scriptName + "addcondition(); return false;\" class=\"noaclickevent\"> + Add Condition</a></h5>"
            + "<table class=\"table table-condensed table-striped\"><thead>"
            + "<tr>"
            + "<th>"+AppHelper.translate(session,"Logic")+"</th>"
            + "<th>"+AppHelper.translate(session,"Field")+"</th>"
            + "<th>" +AppHelper.translate(session,"Operator")+ "</th>"
            + "<th>"+AppHelper.translate(session,"Value")+"</th>"
            + "<th>"+AppHelper.translate(session,"Value-Field")+"</th>"
            + "<th></th>"
            + "</tr>"
            + "</thead>"
            + "<tbody id=\"" + scriptName + "conditiondiv\">"
            + "</tbody>"
            + "</table>"
            + "<h5 class=\"name underline\">"+AppHelper.translate(session,"Fields To Group By") +": <a onclick=\"" + scriptName + "addgroupby(); return false;\" class=\"noaclickevent\" > + Add Field</a></h5>"
            + "<div id=\"" + scriptName + "groupbydiv\">"
            + "</div>"
            + "<h5 class=\"name underline\">"+AppHelper.translate(session,"Fields To Sort By") +": <a onclick=\"" + scriptName + "addsortby(); return false;\" class=\"noaclickevent\" > + Add Field</a></h5>"
            + "<div id=\"" + scriptName + "sortbydiv\">"
            + "</div>"

            + "<script>"
            +" function "+scriptName+"cfvchange(caller){$(caller).parent().prev().children().eq(0).val('');$(caller).parent().prev().children().eq(1).val('0');}\n"
            + "function "+scriptName+"cvchange(caller){$(caller).parent().next().children().val('')}\n"
            + "function " + scriptName + "addcustomfield(){ var ret=$('" + (customF) + "');$('#" + scriptName + "customfielddiv').append(ret);  return ret;  }\n"
            + "function " + scriptName + "addcondition(){ var ret=$('" + (condition) + "');$('#" + scriptName + "conditiondiv').append(ret);  return ret;  }\n"
            + "function " + scriptName + "addjoinby(){var ret=$('" + (group_orderFields) + "'); $('#" + scriptName + "joinbydiv').append(ret);  return ret;   }\n"
            + "function " + scriptName + "addsortby(){var ret=$('" + (order_by_group) + "'); $('#" + scriptName + "sortbydiv').append(ret);  return ret;   }\n"
            + "function " + scriptName + "addgroupby(){var ret=$('" + (group_by_group) + "'); $('#" + scriptName + "groupbydiv').append(ret);  return ret;   }\n"
            + "function " + scriptName + "checkdatatype(caller) {"
            + " var dt=getcomboattr(caller,'dt'); "
            + "var comb=$(caller);"
            + "var valuin=comb.parent().next().next().children().eq(0);"
            + "var dval=valuin.val();"
            + "if (dt=='B') valuin.replaceWith('" + (customF2Bool) + "');"
            + "else valuin.replaceWith('" + (customF2) + "'); "
            + "valuin=comb.parent().next().next().children().eq(0);"
            + "valuin.val(dval);"
            + "if(dt=='D'|| dt=='DT') comb.parent().next().next().children().eq(1).show(); "
            + "else comb.parent().next().next().children().eq(1).hide();"
            + "}\n"

            + "function " + scriptName + "addsortby2(sf,sm){"
            + "var ret=" + scriptName + "addsortby(); "
            + "ret.children().eq(0).val(sf);"
            + "ret.children().eq(1).val(sm);"
            + "}\n"

            + "function " + scriptName + "addjoinby2(jl,jr){"
            + "var ret=" + scriptName + "addjoinby(); "
            + "ret.children().eq(0).val(jl);"
            + "ret.children().eq(1).val(jr);"
            + "}\n"

            + "function " + scriptName + "addgroupby2(gf){"
            + "var ret=" + scriptName + "addgroupby(); "
            + "ret.children().eq(0).val(gf);"
            + "}\n"

            + "function " + scriptName + "addcondition2(j,f,o,v,vf,fv){"
            + "var ret=" + scriptName + "addcondition(); "
            + "ret.children().eq(0).children().eq(0).val(j);"
            + "ret.children().eq(1).children().eq(0).val(f);"
            + "ret.children().eq(2).children().eq(0).val(o);"
            + "ret.children().eq(3).children().eq(0).val(v);"
            + "if(vf>0) ret.children().eq(3).children().eq(1).show().val(vf);"
            + "ret.children().eq(4).children().eq(0).val(fv);"
            + "}\n"

            + "function " + scriptName + "addcustomfield2(n,f1,o1,f2,o2,f3){"
            + "var ret=" + scriptName + "addcustomfield(); "
            + "ret.children().eq(0).children().eq(0).val(n);"
            + "ret.children().eq(1).children().eq(0).val(f1);"
            + "ret.children().eq(2).children().eq(0).val(o1);"
            + "ret.children().eq(3).children().eq(0).val(f2);"
            + "ret.children().eq(4).children().eq(0).val(o2);"
            + "ret.children().eq(5).children().eq(0).val(f3);"
            + "}\n"

            // moves a field row to the given position
            + "function "+scriptName+"moveColumn (rown, to) {"
            + "var row = $( '#"+scriptName+"fieldtable tbody tr.p'+rown).eq(0);"
            + "var rowIndex = row.index();"
            + "if(rowIndex==to) return;"
            + "var row2 = $( '#"+scriptName+"fieldtable tbody tr').eq(to);"
                            + "if(row==row2) return;"
            + "if(to>rowIndex) row2.after(row);"
            +"else row2.before(row);"
            +"}        "
            // load existing selections

            + "$(document).ready(function(){ ");

    // Inside the ready handler, each stored custom field, condition, group, sort and join entry
    // becomes one call to its filling helper. Every value passes through escapeJsString because it
    // sits inside a single-quoted argument.
    JSONArray arr_fc=null;
    if(object!=null)arr_fc = (JSONArray) object.get("fc");
    if(arr_fc!=null) {
            Iterator iterate = arr_fc.iterator();
            while (iterate.hasNext()) {
                JSONObject item = (JSONObject) iterate.next();
                String stra = "" + scriptName + "addcustomfield2('" + WebUtils.escapeJsString(item.get("n") + "") + "','" + WebUtils.escapeJsString(item.get("f1") + "") + "','" + WebUtils.escapeJsString(item.get("o1") + "") + "','" + WebUtils.escapeJsString(item.get("f2") + "") + "','" + WebUtils.escapeJsString(item.get("o2") + "") + "','" + WebUtils.escapeJsString(item.get("f3") + "") + "')\n";
                WebUtils.appendString(builder,stra);
            }//while
        }
    JSONArray arr_c=null;
    if(object!=null)arr_c = (JSONArray) object.get("c");
    if(arr_c!=null) {
                Iterator iterate = arr_c.iterator();
                while (iterate.hasNext()) {
                    JSONObject item = (JSONObject) iterate.next();
                    // Condition replay passes vf as text; the helper shows the date mode select
                    // only when it is greater than zero.
                    String stra = "" + scriptName + "addcondition2('" + WebUtils.escapeJsString(item.get("j") + "") + "','" + WebUtils.escapeJsString(item.get("f") + "") + "','" + WebUtils.escapeJsString(item.get("o") + "") + "','" + WebUtils.escapeJsString(item.get("v") + "") + "','" + WebUtils.escapeJsString(item.get("vf") + "") + "','" + WebUtils.escapeJsString(item.get("fv") + "") + "')\n";
                    WebUtils.appendString(builder,stra);
                }//while
            }

    JSONArray arr_g=null;
    if(object!=null)arr_g = (JSONArray) object.get("g");
    if(arr_g!=null) {
                Iterator iterate = arr_g.iterator();
                while (iterate.hasNext()) {
                    JSONObject item = (JSONObject) iterate.next();
                    String stra = "" + scriptName + "addgroupby2('" + WebUtils.escapeJsString(item.get("f") + "") + "')\n";
                    WebUtils.appendString(builder,stra);
                }//while
            }

    JSONArray arr_o=null;
    if(object!=null)arr_o = (JSONArray) object.get("o");
    if(arr_o!=null) {
                    Iterator iterate = arr_o.iterator();
                    while (iterate.hasNext()) {
                        JSONObject item = (JSONObject) iterate.next();
                        String stra = "" + scriptName + "addsortby2('" + WebUtils.escapeJsString(item.get("f") + "") + "','" + WebUtils.escapeJsString(item.get("s") + "") + "')\n";
                        WebUtils.appendString(builder,stra);
                    }//while
                }

    JSONArray arr_j=null;
    if(object!=null)arr_j = (JSONArray) object.get("j");
    if(arr_j!=null) {
                    Iterator iterate = arr_j.iterator();
                    while (iterate.hasNext()) {
                        JSONObject item = (JSONObject) iterate.next();
                        String stra = "" + scriptName + "addjoinby2('" + WebUtils.escapeJsString(item.get("l") + "") + "','" + WebUtils.escapeJsString(item.get("r") + "") + "')\n";
                        WebUtils.appendString(builder,stra);
                    }//while
                }

//load the column orders
    if(arr_f!=null) {
                    // Stored chosen fields are moved to the top in their saved order: with n
                    // values 5 then 2, row p5 goes to position 0 and row p2 to position 1,
                    // restoring the column order.
                    int intz=-1;
                    Iterator iterate = arr_f.iterator();
                    while (iterate.hasNext()) {
                        JSONObject item = (JSONObject) iterate.next();
                        intz+=1;
                        String stra = "" + scriptName + "moveColumn('" + WebUtils.escapeJsString(item.get("n") + "") + "', " + intz + ");\n";
                        WebUtils.appendString(builder,stra);
                    }
                }

    //autosubmit if runnow
    WebUtils.appendString(builder,""
                    + ((WebUtils.isNotNullString(WebUtils.getRequestValue(request, "runnow")))?"setTimeout(function(){$('#" + scriptName + "runbutton').click(); $('#" + scriptName + "runbutton').parents('.searchdivs').find('button.searchcolapser').click(); $$('" + scriptName + "queryresultcontents').scrollIntoView(false);}, 500 );":"")
                    + "});"
                    + "</script>"
            + "<div   >"
            + "<input type=\"hidden\" name=\"action\" id=\"" + scriptName + "action\" value=\"0\" />"
            + "<button type=\"submit\" name=\"action2\" onclick=\"$('#" + scriptName + "action').val('1');$(this.form).attr('rpModeAlt','8').attr('_linw','1')\" class=\"btn btn-primary mr10\"  title=\"Download/Save Content\">CSV <i class=\"fa fa-download\"></i></button>"
            + "<input type=\"submit\" name=\"action2\" onclick=\"$('#" + scriptName + "action').val('1')\"  class=\"btn btn-primary mr10\" value=\"Run\" id=\"" + scriptName + "runbutton\"/>"
            + "<input type=\"submit\" name=\"action2\"  onclick=\"$('#" + scriptName + "action').val('2')\" class=\"btn btn-primary mr10\" value=\"Save\" />"
            + "<input type=\"submit\" name=\"action2\"  onclick=\"$('#" + scriptName + "action').val('3')\" class=\"btn btn-primary\" value=\"Show Query Code\" />"
            + "</div>"
            + "</form>"
            + "</div>"
            + "</div>"
            + "<hr/>"
            + "     <div id=\"" + scriptName + "queryresultcontents\" class=\"datatarget\" ></div>");

    }
}
