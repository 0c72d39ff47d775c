/*
 * Serves a query builder page where a user picks fields, computed fields, conditions, grouping and
 * sorting over a fixed field list, then runs, saves or shows the resulting query. renderPage
 * checks the session and module access and hands the request to handleAction, which branches on
 * the numeric action parameter. buildQueryJson packs the form's parallel parameter arrays into a
 * compact JSON query code. buildSelectSql turns that code into a MySQL-style select over the
 * getCoreSql result, aliased CORESQL, and renderResults writes the rows into the shared output
 * buffer as an HTML table or as CSV. Saved codes live in the customquery table, and
 * renderQueryBuilder loads them back into the form through generated JavaScript; every field
 * reference in a code is a position in the getFields list.
 */
package app.query;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConfigException;
import app.error.ConnectionException;
import app.error.RowValues;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DatePeriodList;
import app.web2.DateRange;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Servlet whose getCoreSql and getFields define the data being queried. Every other method reads
 * the source SQL and the field list only through these two public methods, so an override of them
 * changes the builder form, the generated SQL and the rendered results together.
 */
public class DataQueryServlet extends BaseServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response,
			DbConnector db, SessionSettings session) {
		// Session and module access are checked before any request parameter is read or any query
		// runs.
		AppHelper.checkSession(request, response, session, db);
		AppHelper.checkModuleAccess(request, session, db, "507", true);

		String scriptName = AppHelper.getScriptName(request);
		StringBuilder output = new StringBuilder();

		// rpMode is read here only to pass to writeOutput; renderResults reads the same parameter
		// again and may map it to a different value.
		int rpMode = AppHelper.getIntParam(request, "rpMode");

		String pageContents = "";
		try {
			// subclass handlers may sneaky-throw these
			if (false) throw new ConfigException("");
			if (false) throw new ConnectionException("");
			// The call passes a data source id of 0, an empty module path and title, and a null
			// source table. The returned description becomes the page contents that writeOutput
			// receives.
			pageContents = handleAction(request, response, output, db, session, 0,
					"", "", scriptName,null);
		} catch (ConfigException ce) {

		} catch (ConnectionException ce) {

		}  catch (Exception ex) {
            // The log name joins client id, user id and servlet name with dashes, for example
            // client 7, user 42 and servlet DataQuery give "7-42-DataQuery".
            AppHelper.logExceptionNamed(ex, session, session.getClientId() + "-" + session.getUserId() + "-" + getServletName());
			ex.printStackTrace(System.out);
		}

		// This runs after any of the catches as well, so whatever was appended to output before a
		// failure is still written out.
		AppHelper.writeOutput(request, response, db, session, pageContents, output,
				rpMode, false);
	}

	/**
	 * Resolves the query's id, type, description and code, then dispatches on action. Action 0 or
	 * any unknown value renders the builder, 1 rebuilds the code from the form and runs it, 2
	 * saves it, 3 shows it, and 4 runs the stored or posted code unchanged. Actions 5 and 6
	 * publish SQL and fields as request attributes instead of writing output. Values are layered:
	 * the saved row first, then request parameters override the code, type and description.
	 * Returns the description.
	 */
	public String handleAction(HttpServletRequest request, HttpServletResponse response,
			StringBuilder output, DbConnector db, SessionSettings session, int dataSourceId,
			String modulePath, String pageTitle, String scriptName, String sourceTable) {
		//ensure script names are maintained whilst working
		if(AppHelper.isNotBlank(AppHelper.getAttrString(request, "scriptname")) )
		{
			// The builder form posts its own scriptname back, so the generated element ids and
			// JavaScript function names stay the same from one post to the next.
			scriptName = AppHelper.getAttrString(request, "scriptname");
		}
		int queryId = 0;
		int queryType = 0;
		String description = "";
		String queryCode = "";
		int action = 0;

		if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "action"))) {
			// When no action is posted, action stays 0 and the switch falls to its default, which
			// renders the builder.
			action = AppHelper.getIntValue(request, "action");
		}

		if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "qid0"))) {
			queryId = AppHelper.getAbsIntParam(request, "qid0");
		}
		// Only a positive id loads a saved row; a new query keeps id 0, and the save step treats
		// that as an insert.
		if (queryId > 0) {
			// The row is matched on both the session user and the id, so a user loads only their
			// own saved queries. next() is called once and the first row's Query, Type and
			// Description are taken.
			ResultSetWrapper savedQuery = db.query("select * from `customquery` where `UID`="
					+ session.getUserId() + " and `ID`=" + queryId);
			savedQuery.next();
			queryCode = savedQuery.getString("Query");
			queryType = savedQuery.getInt("Type");
			description = savedQuery.getString("Description");
			savedQuery.refreshRows();
		}
		if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "xmldata"))) {
			// Posted code in xmldata replaces the saved code; this is the code that action 4 then
			// runs without rebuilding it from the form.
			queryCode = AppHelper.getRequestValue(request, "xmldata");
		}

		if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Type"))) {
			queryType = AppHelper.getAbsIntParam(request, "Type");
		}

		if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Description"))) {
			description = AppHelper.getTrimmedParam(request, "Description");
		}

		// buildSelectSql fills fields with the selected base fields and overlayfields with the
		// computed ones; only action 6 returns them to the caller.
		List<RowValues> fields = new ArrayList<RowValues>();
		ArrayList<RowValues> overlayfields = new ArrayList<RowValues>();
		String sqlCommand = "";
		switch (action) {
		default://render Design View
			renderQueryBuilder(request, output, db, session, scriptName, dataSourceId,
					modulePath, pageTitle, queryId, queryType, description, queryCode, sourceTable);
			break;
		case 1://run query
			// Action 1 ignores any stored code and rebuilds it from the form arrays. The SQL comes
			// back empty when neither a field nor a custom field is selected, and then nothing is
			// rendered.
			queryCode = buildQueryJson(request, output, db, session, scriptName);
			if (!queryCode.isEmpty()) {
				sqlCommand = buildSelectSql(request, output, db, session, queryCode, overlayfields, fields, sourceTable);
			}
			if (!sqlCommand.isEmpty()) {
				renderResults(request, output, db, session, scriptName, sqlCommand, overlayfields, sourceTable);
			}

			break;
		case 2://save query
			queryCode = buildQueryJson(request, output, db, session, scriptName);
			// Saves the code built from the form under the loaded queryId, so a query that was
			// loaded earlier is updated in place instead of duplicated.
			saveQuery(request, output, db, session, scriptName, dataSourceId, modulePath, queryId,
					queryType, description, queryCode);
			break;
		case 3://show query code
			queryCode = buildQueryJson(request, output, db, session, scriptName);
			renderQueryCode(request, output, db, session, scriptName, queryCode);
			break;
		case 4://run queryCode
			// Action 4 runs queryCode as resolved above, from the saved row or from xmldata,
			// without reading the builder arrays.
			sqlCommand = buildSelectSql(request, output, db, session, queryCode, overlayfields, fields, sourceTable);
			if (!sqlCommand.isEmpty()) {
				renderResults(request, output, db, session, scriptName, sqlCommand, overlayfields, sourceTable);
			}
			break;
		case 5://Return CORESQL and its fields
			// Action 5 exposes the unfiltered source SQL and the full field list, skipping the
			// builder code entirely.
			request.setAttribute("CoreSQL", getCoreSql(request, output, db, session,sourceTable));
			request.setAttribute("Fields", getFields(db, session, sourceTable));
			break;
		case 6://Return the built SQL and its fields
			sqlCommand = buildSelectSql(request, output, db, session, queryCode, overlayfields, fields, sourceTable);
			// Computed fields are appended after the selected base fields, so Fields lists the
			// columns in the same order as the select list.
			fields.addAll(overlayfields);
			request.setAttribute("Fields", fields);
			request.setAttribute("CoreSQL", sqlCommand);
			break;
		}
		// The description, which may have been trimmed from the request, is the only value
		// returned; every rendered result goes through output or request attributes.
		return description;
	}

	/**
	 * ************************************************************************************
	 * START - ENTERPRISE AGGREGATE (XML,SQL,VIEW) FUNCTIONS
	 * ****************************************************
	 */
	public String buildQueryJson(HttpServletRequest request, StringBuilder output,
			DbConnector db, SessionSettings session, String scriptName) {

		// Each builder row array is read from the request; a missing array stays null, and its
		// section of the code becomes an empty JSON array.
		String[] fields = null;
		if (AppHelper.isNotNull(AppHelper.getParamValues(request, "F[]") )) {
			fields = AppHelper.getParamValues(request, "F[]");
		}
		String[] functions = null;
		if (AppHelper.isNotNull(AppHelper.getParamValues(request, "FF[]")) ){
			functions = AppHelper.getParamValues(request, "FF[]");
		}
		String[] overlayfieldnames = null;
		if (AppHelper.isNotNull(AppHelper.getParamValues(request, "FCN[]")) ){
			overlayfieldnames = AppHelper.getParamValues(request, "FCN[]");
		}
		String[] overlayfields1 = null;
		if (AppHelper.isNotNull(AppHelper.getParamValues(request, "FCF1[]")) ){
			overlayfields1 = AppHelper.getParamValues(request, "FCF1[]");
		}
		String[] overlayfields2 = null;
		if (AppHelper.isNotNull(AppHelper.getParamValues(request, "FCF2[]")) ){
			overlayfields2 = AppHelper.getParamValues(request, "FCF2[]");
		}
		String[] overlayfields3 = null;
		if (AppHelper.isNotNull(AppHelper.getParamValues(request, "FCF3[]")) ){
			overlayfields3 = AppHelper.getParamValues(request, "FCF3[]");
		}

		String[] overlayoperators1 = null;
		if (AppHelper.isNotNull(AppHelper.getParamValues(request, "FCO1[]")) ){
			overlayoperators1 = AppHelper.getParamValues(request, "FCO1[]");
		}
		String[] overlayoperators2 = null;
		if (AppHelper.isNotNull(AppHelper.getParamValues(request, "FCO2[]")) ){
			overlayoperators2 = AppHelper.getParamValues(request, "FCO2[]");
		}

		String[] conditionjoins = null;
		if (AppHelper.isNotNull(AppHelper.getParamValues(request, "CL[]")) ){
			conditionjoins = AppHelper.getParamValues(request, "CL[]");
		}
		String[] condition1 = null;
		if (AppHelper.isNotNull(AppHelper.getParamValues(request, "CF[]")) ){
			condition1 = AppHelper.getParamValues(request, "CF[]");
		}
		String[] conditionoperators = null;
		if (AppHelper.isNotNull(AppHelper.getParamValues(request, "CO[]")) ){
			conditionoperators = AppHelper.getParamValues(request, "CO[]");
		}
		String[] conditions2 = null;
		if (AppHelper.isNotNull(AppHelper.getParamValues(request, "CV[]")) ){
			conditions2 = AppHelper.getParamValues(request, "CV[]");
		}
		String[] condition3 = null;
		if (AppHelper.isNotNull(AppHelper.getParamValues(request, "CVF[]")) ){
			condition3 = AppHelper.getParamValues(request, "CVF[]");
		}
		String[] condition4 = null;
		if (AppHelper.isNotNull(AppHelper.getParamValues(request, "CFV[]")) ){
			condition4 = AppHelper.getParamValues(request, "CFV[]");
		}

		String[] sortbys = null;
		if (AppHelper.isNotNull(AppHelper.getParamValues(request, "SF[]")) ){
			sortbys = AppHelper.getParamValues(request, "SF[]");
		}
		String[] sortmodes = null;
		if (AppHelper.isNotNull(AppHelper.getParamValues(request, "SM[]")) ){
			sortmodes = AppHelper.getParamValues(request, "SM[]");
		}
		String[] groupbys = null;
		if (AppHelper.isNotNull(AppHelper.getParamValues(request, "GF[]")) ){
			groupbys = AppHelper.getParamValues(request, "GF[]");
		}

		//Build JSON from Arrays
		JSONObject queryCode = new JSONObject();

		//Build Fields JSONArray
		JSONArray fieldsCode = new JSONArray();
		// F[] carries one entry per field row, empty when the row is unchecked, and FF[] carries
		// one function code per row, so the same index pairs a field with its function. Empty
		// entries are skipped. For example, F[] = {"", "1"} with FF[] = {"0", "9"} gives f =
		// [{"n":"1","f":"9"}].
		if (fields != null && fields.length > 0) {
			for (int i = 0, size = fields.length; i < size; i++) {
				if (fields[i].isEmpty()) {
					continue;
				}
				JSONObject innerfield = new JSONObject();
				innerfield.put("n", fields[i]);
				innerfield.put("f", functions[i]);
				fieldsCode.add(innerfield);
			}
		}
		queryCode.put("f", fieldsCode);

		//Build Custom Fields JSONArray
		JSONArray overlayfieldsCode = new JSONArray();
		// Each custom field row posts one value to each of the six arrays, so index i reads one
		// whole row. An empty f3 marks a formula of only two fields.
		if (overlayfieldnames != null && overlayfieldnames.length > 0) {
			for (int i = 0, size = overlayfieldnames.length; i < size; i++) {
				JSONObject overlayjson = new JSONObject();
				overlayjson.put("n", overlayfieldnames[i]);
				overlayjson.put("f1", overlayfields1[i]);
				overlayjson.put("f2", overlayfields2[i]);
				overlayjson.put("f3", overlayfields3[i]);
				overlayjson.put("o1", overlayoperators1[i]);
				overlayjson.put("o2", overlayoperators2[i]);
				overlayfieldsCode.add(overlayjson);
			}
		}
		queryCode.put("fc", overlayfieldsCode);

		//Build Condition JSONArray
		JSONArray conditionCode = new JSONArray();
		// Each condition row posts one value to CL, CF, CO, CV, CVF and CFV, stored as the keys j,
		// f, o, v, vf and fv. An empty fv means the row compares against the typed value rather
		// than another field.
		if (condition1 != null && condition1.length > 0) {
			for (int i = 0, size = condition1.length; i < size; i++) {
				JSONObject overlayjson = new JSONObject();
				overlayjson.put("j", conditionjoins[i]);
				overlayjson.put("f", condition1[i]);
				overlayjson.put("o", conditionoperators[i]);
				overlayjson.put("v", conditions2[i]);
				overlayjson.put("vf", condition3[i]);
				overlayjson.put("fv", condition4[i]);
				conditionCode.add(overlayjson);
			}
		}
		queryCode.put("c", conditionCode);

		//Build Sort JSONArray
		JSONArray sortbyCode = new JSONArray();
		// Sort rows pair a field index with a mode, 1 for ascending and 2 for descending, as
		// buildSelectSql reads them.
		if (sortbys != null && sortbys.length > 0) {
			for (int i = 0, size = sortbys.length; i < size; i++) {
				JSONObject overlayjson = new JSONObject();
				overlayjson.put("f", sortbys[i]);
				overlayjson.put("s", sortmodes[i]);
				sortbyCode.add(overlayjson);
			}
		}
		queryCode.put("o", sortbyCode);

		//Build Group JSONArray
		JSONArray groupbyCode = new JSONArray();
		// Group rows hold only a field index.
		if (groupbys != null && groupbys.length > 0) {
			for (int i = 0, size = groupbys.length; i < size; i++) {
				JSONObject overlayjson = new JSONObject();
				overlayjson.put("f", groupbys[i]);
				groupbyCode.add(overlayjson);
			}
		}
		queryCode.put("g", groupbyCode);

		// All five keys f, fc, c, o and g are always present, each with a possibly empty array, so
		// the returned code is never an empty string.
		return queryCode.toJSONString();
	}

	/**
	 * Turns a JSON query code into one select statement and reports what it selects: base fields
	 * go to fields in select order, computed ones to overlayfields. Every index in the code is
	 * resolved against a fresh getFields list. Returns an empty string when neither f nor fc
	 * yields a column. Otherwise the shape is the select list, from (core SQL) as `CORESQL`, where
	 * 1 plus conditions, then an optional GROUP by and order by. A malformed code makes parse
	 * throw, and SneakyThrows passes that on unchecked.
	 */
	@SneakyThrows
	public String buildSelectSql(HttpServletRequest request, StringBuilder output, DbConnector db,
			SessionSettings session, String dataQuery, List<RowValues> overlayfields,
			List<RowValues> fields, String sourceTable) {

		// The date ranges are loaded at most once per call, on the first condition that needs a
		// calendar period, and then reused for the rest.
		DateRange dates = null;
		//GET BASIC FIELDS FOR THIS SQL ERA
		List<RowValues> fullfieldslist = getFields(db, session, sourceTable);

		String selectopes = "select ";
		String selects = "";
		JSONParser selectedSqlParser = new JSONParser();
		Object selectedObject = null;
		//Parse the query code produced by the builder form
		JSONObject selectedSqlRoot = (JSONObject) selectedSqlParser.parse(dataQuery);

		//Declare selected fields as JsonArray
		JSONArray selectedFieldsArray = null;
		if (selectedSqlRoot != null) {
			selectedFieldsArray = (JSONArray) selectedSqlRoot.get("f");
		}

		if (selectedFieldsArray != null) {

			for (Iterator iterator = selectedFieldsArray.iterator(); iterator.hasNext();) {
				JSONObject innerfield = (JSONObject) iterator.next();
				// n is a position in fullfieldslist; rv.first is the column name, quoted with
				// backticks. The alias repeats that name so renderResults can look the column up
				// again. For example, n=0 with f=9 gives SUM(`Title`)  as `Title`; f=0, or any
				// code outside 1 to 14, leaves plain `Title`.
				RowValues rv = fullfieldslist
						.get(AppHelper.parseIntStripped(innerfield.get("n") + ""));
				fields.add(rv);
				String selectfield = "";

				//Select Opes
				selectfield = "`" + rv.first + "`";

				//Operated
				switch (AppHelper.parseIntStripped(innerfield.get("f") + "")) {
				//TEXT Methods
				case 1:
					selectfield = "LENGTH(" + selectfield + ")" + "  as " + selectfield;
					break;
				case 2:
					selectfield = "LOWER(" + selectfield + ")" + "  as " + selectfield;
					break;
				case 3:
					selectfield = "UPPER(" + selectfield + ")" + "  as " + selectfield;
					break;

				//numeric Methods
				case 4:
					selectfield = "ABS(" + selectfield + ")" + "  as " + selectfield;
					break;
				case 5:
					selectfield = "CEIL(" + selectfield + ")" + "  as " + selectfield;
					break;
				case 6:
					selectfield = "FLOOR(" + selectfield + ")" + "  as " + selectfield;
					break;
				case 7:
					selectfield = "ROUND(" + selectfield + ")" + "  as " + selectfield;
					break;

				//Statistical Methods
				case 8:
					selectfield = "count(" + selectfield + ")" + "  as " + selectfield;
					break;
				case 9:
					selectfield = "SUM(" + selectfield + ")" + "  as " + selectfield;
					break;
				case 10:
					selectfield = "AVG(" + selectfield + ")" + "  as " + selectfield;
					break;
				case 11:
					selectfield = "MAX(" + selectfield + ")" + "  as " + selectfield;
					break;
				case 12:
					selectfield = "MIN(" + selectfield + ")" + "  as " + selectfield;
					break;
				case 13:
					selectfield = "STDDEV_POP(" + selectfield + ")" + "  as " + selectfield;
					break;
				case 14:
					selectfield = "STDDEV_SAMP(" + selectfield + ")" + "  as " + selectfield;
					break;

				}
				selects += selectfield + ",";
			}
		}
		//Build custom fields computed from up to three source fields
		JSONArray overlayfieldsArray = null;
		if (selectedSqlRoot != null) {
			overlayfieldsArray = (JSONArray) selectedSqlRoot.get("fc");
		}
		if (overlayfieldsArray != null) {
			Iterator iteratoroverlayfieldsArray = overlayfieldsArray.iterator();
			while (iteratoroverlayfieldsArray.hasNext()) {
				String jointvalue = "";
				JSONObject innerfield = (JSONObject) iteratoroverlayfieldsArray.next();
				// A computed field joins source fields f1 and f2 with operator o1, and when f3 is
				// non-empty it joins that result with f3 using o2. For example, f1=0, o1=4, f2=1
				// gives concat(`Title`,`Sex`); adding f3=0 with o2=0 gives (concat(`Title`,`Sex`))
				// + `Title`.
				String jointname = innerfield.get("n").toString();
				String overlay1 = "`"
						+ fullfieldslist.get(AppHelper.parseIntStripped(innerfield.get("f1") + ""))
								.first + "`";
				String overlay2 = "`"
						+ fullfieldslist.get(AppHelper.parseIntStripped(innerfield.get("f2") + ""))
								.first + "`";
				String overlay3 = "";
				// An empty f3 string is the only marker for a two-field formula; any other value
				// must be a valid index.
				if (!innerfield.get("f3").toString().isEmpty()) {
					overlay3 = "`"
							+ fullfieldslist
									.get(AppHelper.parseIntStripped(innerfield.get("f3") + "")).first
							+ "`";
				}
				int operator1 = AppHelper.parseIntStripped(innerfield.get("o1") + "");
				// Codes 0 to 3 are arithmetic and 4 is a plain concat; 5 and every other value
				// fall to the default, which concatenates with a space between.
				switch (operator1) {
				case 0:
					jointvalue = overlay1 + "+ " + overlay2;
					break;
				case 1:
					jointvalue = overlay1 + "- " + overlay2;
					break;
				case 2:
					jointvalue = overlay1 + "* " + overlay2;
					break;
				case 3:
					jointvalue = overlay1 + "/ " + overlay2;
					break;
				case 4:
					jointvalue = "concat(" + overlay1 + "," + overlay2 + ")";
					break;
				default:
					jointvalue = "concat(" + overlay1 + ",' '," + overlay2 + ")";
					break;
				}
				// operator2 stays -1 when there is no third field, so the datatype check below
				// falls through to operator1.
				int operator2 = -1;
				if (!overlay3.isEmpty()) {
					operator2 = AppHelper.parseIntStripped(innerfield.get("o2") + "");
					switch (operator2) {
					case 0:
						jointvalue = "(" + jointvalue + ") + " + overlay3;
						break;
					case 1:
						jointvalue = "(" + jointvalue + ") - " + overlay3;
						break;
					case 2:
						jointvalue = "(" + jointvalue + ") * " + overlay3;
						break;
					case 3:
						jointvalue = "(" + jointvalue + ") / " + overlay3;
						break;
					case 4:
						jointvalue = "concat(" + jointvalue + "," + overlay3 + ")";
						break;
					default:
						jointvalue = "concat(" + jointvalue + ",' '," + overlay3 + ")";
						break;
					}
				}
				// Backticks in the user's name are doubled so the alias stays a single quoted
				// identifier; for example, a`b becomes `a``b`.
				jointvalue = jointvalue + " as `" + jointname.replace("`", "``") + "`";
				selects += jointvalue + ",";

				//ADD TO FIELDS LIST
				//joined values are text, arithmetic results are summable numbers
				String datatype = "T";
				// A join in the second step makes the result text. Otherwise operator1 decides:
				// codes 0 to 3 give NS, a summable number, and 4, 5 or any other code leave T. For
				// example, o1=2 with no third field gives NS, while o1=0 with o2=4 gives T.
				if (operator2 != 4 && operator2 != 5) {
					switch (operator1) {
					case 4:
					case 5:
						datatype = "T";
						break;
					case 0:
					case 1:
					case 2:
						datatype = "NS";
						break;
					case 3:
						datatype = "NS";
						break;
					}
				}

				// The name is used both as the lookup name and as the label, so renderResults can
				// match the alias column and title it.
				RowValues rv = new RowValues(jointname, jointname, datatype);
				overlayfields.add(rv);
			}
		}

		// Nothing to select means no valid statement; every caller checks for the empty string
		// before running it.
		if (selects.isEmpty()) {
			return "";
		}
		//Seal String Select by Removing last comma
		selects = selectopes + AppHelper.removeTrailing(selects, ',');
		// The core SQL becomes a derived table named CORESQL, so all field names refer to its
		// columns.
		String fromsql = selects + " from (" + getCoreSql(request, output, db, session, sourceTable) + ") as `CORESQL`";

		//Build String Where by adding Condition Ope, Clause and "1"
		String whereopes = " where 1";

		//Declare conditions as JsonArray
		JSONArray conditionsArray = null;
		if (selectedSqlRoot != null) {
			conditionsArray = (JSONArray) selectedSqlRoot.get("c");
		}

		// The where clause starts as "where 1", so each condition can start with its own and/or
		// connector.
		if (conditionsArray != null) {
			Iterator iterator = conditionsArray.iterator();
			// This table is indexed by the condition operator code, 1 to 17 as offered in the
			// builder's CO[] select. Codes 0 and 13 map to empty strings, because 13 is written as
			// LENGTH(...) below. Codes 7 to 12 pair like and not like, and their wildcards are
			// added to the value below.
			String[] operators = { "", "=", "!=", ">", ">=", "<", "<=", " like ", " not like ",
					" like ", " not like ", " like ", " not like ", "", " in ", " not in ", " between ",
					" not between " };
			while (iterator.hasNext()) {
				String fieldoper = "";
				JSONObject condition2sql = (JSONObject) iterator.next();
				//SELECT MODE
				switch (AppHelper.parseIntStripped(condition2sql.get("j") + "")) {
				// Join code 1 adds and, 2 adds or, and any other value adds no connector before
				// the condition.
				case 1:
					fieldoper += " and ";
					break;
				case 2:
					fieldoper += " or ";
					break;
				}

				//STRING Equator
				String basetable = fullfieldslist
						.get(AppHelper.parseIntStripped(condition2sql.get("f") + "")).first;

				//CHECK IF COMPARER IS A FIELD AND UNPACK
				//OPERATOR 
				int operator = AppHelper.parseIntStripped(condition2sql.get("o") + "");

				//COMPARER MODE INT F
				Object comparer3 = condition2sql.get("fv");
				// A non-empty fv means the condition compares against another field (the else
				// branch). Otherwise the typed value v is used, shaped by the date mode vf.
				if (comparer3 == null || comparer3.toString().isEmpty()) {
					//COMPARATOR TYPE 
					String comparer = AppHelper.escapeSqlString(condition2sql.get("v") + "");
					int comparertype = AppHelper.parseIntStripped(condition2sql.get("vf") + "");

					//ENCASE LIKE VALUES IN % signs
					switch (operator) {
					// Wildcards make 7 and 8 a contains test, 9 and 10 a prefix test, and 11 and
					// 12 a suffix test; for example, operator 7 with value ab compares against
					// '%ab%'.
					case 7:
					case 8:
						comparer = "%" + comparer + "%";
						break;
					case 9:
					case 10:
						comparer = comparer + "%";
						break;
					case 11:
					case 12:
						comparer = "%" + comparer;
						break;
					case 14:
					case 15:
						// A comma list becomes a quoted SQL list, for example a,b becomes
						// ('a','b') for in or not in.
						comparer = "('" + comparer.replace(",", "','") + "')";
						break;
					}

					//ENCASE NON DATE VALUES IN quotes
					switch (comparertype) {
					// Mode 0 is a plain value. For example, operator 3 with value 5 on Title
					// appends " `Title` >'5'", and the default case quotes the value for every
					// operator not handled separately.
					case 0://NOT DATE
						switch (operator) {
						case 13:
							// The length test always uses equality, whatever the operator table
							// says for code 13.
							fieldoper += " LENGTH(`" + basetable + "`) = '" + comparer + "'";
							break;
						case 14:
						case 15:
							fieldoper += " `" + basetable + "` " + operators[operator] + comparer;
							break;
						case 16:
						case 17:
							// Between needs a min,max pair: 10,20 gives between '10' and '20'. A
							// value without a comma adds no comparison for that row.
							if (comparer.contains(",")) {
								String[] ranges = comparer.split(",");
								String min = ranges[0];
								String max = ranges[1];
								fieldoper += " `" + basetable + "` " + operators[operator] + "'" + min
										+ "' and '" + max + "'";
							}
							break;
						default:
							fieldoper += " `" + basetable + "` " + operators[operator] + "'" + comparer
									+ "'";
						}
						break;
					case 1://TODAY
						// TODAY compares the field with the current UTC date, using the chosen
						// operator.
						fieldoper += " `" + basetable + "` " + operators[operator] + " UTC_DATE() ";
						break;
					case 2://THIS WEEK							
						// Calendar period modes ignore the chosen operator and always write a
						// between over the range loaded from DatePeriodList.
						if (dates == null) {
							dates = DatePeriodList.loadDateRanges(db);
						}
						fieldoper += " `" + basetable + "` between '" + dates.thisWeekStart + "' and '"
								+ dates.thisWeekEnd + "'";
						break;
					case 3://THIS MONTH
						if (dates == null) {
							dates = DatePeriodList.loadDateRanges(db);
						}
						fieldoper += " `" + basetable + "` between '" + dates.thisMonthStart + "' and '"
								+ dates.thisMonthEnd + "'";
						break;
					case 4://THIS QUARTER
						if (dates == null) {
							dates = DatePeriodList.loadDateRanges(db);
						}
						fieldoper += " `" + basetable + "` between '" + dates.thisQuarterStart + "' and '"
								+ dates.thisQuarterEnd + "'";
						break;
					case 5://THIS YEAR
						if (dates == null) {
							dates = DatePeriodList.loadDateRanges(db);
						}
						fieldoper += " `" + basetable + "` between '" + dates.thisYearStart + "' and '"
								+ dates.thisYearEnd + "'";
						break;
					case 6://HOUR AGO
						// Relative modes take the typed value as the interval count; for example,
						// mode 7 with value 3 and operator 3 gives >DATE_SUB(UTC_DATE(), INTERVAL
						// '3' DAY).
						fieldoper += " `" + basetable + "` " + operators[operator]
								+ "DATE_SUB(UTC_DATE(), INTERVAL '" + comparer + "' HOUR)";
						break;
					case 7://DAY AGO
						fieldoper += " `" + basetable + "` " + operators[operator]
								+ "DATE_SUB(UTC_DATE(), INTERVAL '" + comparer + "' DAY)";
						break;
					case 8://MONTH AGO
						fieldoper += " `" + basetable + "` " + operators[operator]
								+ "DATE_SUB(UTC_DATE(), INTERVAL '" + comparer + "' MONTH)";
						break;
					case 9://YEAR AGO
						fieldoper += " `" + basetable + "` " + operators[operator]
								+ "DATE_SUB(UTC_DATE(), INTERVAL '" + comparer + "' YEAR)";
						break;
					case 10://HOUR AHEAD
						fieldoper += " `" + basetable + "` " + operators[operator]
								+ "DATE_ADD(UTC_DATE(), INTERVAL '" + comparer + "' HOUR)";
						break;
					case 11://DAY AHEAD
						fieldoper += " `" + basetable + "` " + operators[operator]
								+ "DATE_ADD(UTC_DATE(), INTERVAL '" + comparer + "' DAY)";
						break;
					case 12://MONTH AHEAD
						fieldoper += " `" + basetable + "` " + operators[operator]
								+ "DATE_ADD(UTC_DATE(), INTERVAL '" + comparer + "' MONTH)";
						break;
					case 13://YEAR AHEAD
						fieldoper += " `" + basetable + "` " + operators[operator]
								+ "DATE_ADD(UTC_DATE(), INTERVAL '" + comparer + "' YEAR)";
						break;
					case 14://LAST WEEK
						if (dates == null) {
							dates = DatePeriodList.loadDateRanges(db);
						}
						fieldoper += " `" + basetable + "` between '" + dates.lastWeekStart + "' and '"
								+ dates.lastWeekEnd + "'";
						break;
					case 15://LAST MONTH
						if (dates == null) {
							dates = DatePeriodList.loadDateRanges(db);
						}
						fieldoper += " `" + basetable + "` between '" + dates.lastMonthStart + "' and '"
								+ dates.lastMonthEnd + "'";
						break;
					case 16://LAST QUARTER							
						if (dates == null) {
							dates = DatePeriodList.loadDateRanges(db);
						}
						fieldoper += " `" + basetable + "` between '" + dates.lastQuarterStart + "' and '"
								+ dates.lastQuarterEnd + "'";
						break;
					case 17://LAST YEAR
						if (dates == null) {
							dates = DatePeriodList.loadDateRanges(db);
						}
						fieldoper += " `" + basetable + "` between '" + dates.lastYearStart + "' and '"
								+ dates.lastYearEnd + "'";
						break;
					}
				} //END CHECK IF COMPARER IS A FIELD
				else {
					// Field-to-field comparison uses the operator table unchanged, with no
					// wildcards. For example, f=0, o=1, fv=1 gives " `Title` =`Sex`".
					String comparer2 = fullfieldslist.get(AppHelper.parseIntStripped(comparer3 + ""))
							.first;
					fieldoper += " `" + basetable + "` " + operators[operator] + "`" + comparer2 + "`";
				}
				// Conditions are appended in posted order; for example, j=1, f=0, o=7, v=ab turns
				// " where 1" into " where 1 and  `Title`  like '%ab%'".
				whereopes += fieldoper;
			}
		}
		fromsql += whereopes;

		//GROUP
		String groupbysql = "";
		JSONArray groupsboxArray = null;
		if (selectedSqlRoot != null) {
			groupsboxArray = (JSONArray) selectedSqlRoot.get("g");
		}
		// Group fields are joined by commas, so g = [{"f":"0"},{"f":"1"}] gives " GROUP by
		// `Title` , `Sex` ".
		if (groupsboxArray != null) {
			Iterator iteratorgroupsboxArray = groupsboxArray.iterator();
			while (iteratorgroupsboxArray.hasNext()) {
				String fieldoper = "";
				JSONObject overlayfield = (JSONObject) iteratorgroupsboxArray.next();

				//GROUP FIELD
				fieldoper += " `"
						+ fullfieldslist.get(AppHelper.parseIntStripped(overlayfield.get("f") + ""))
								.first + "` ";
				groupbysql += fieldoper + ",";
			}
		}
		if (!groupbysql.isEmpty()) {
			groupbysql = AppHelper.removeTrailing(groupbysql, ',');
			groupbysql = " GROUP by " + groupbysql;
			fromsql += groupbysql;
		}
		//ORDERBY
		String orderbysql = "";
		JSONArray sortsboxArray = null;
		if (selectedSqlRoot != null) {
			sortsboxArray = (JSONArray) selectedSqlRoot.get("o");
		}

		// Sort mode 1 adds ASC, 2 adds DESC, and any other value leaves the database's default
		// direction.
		if (sortsboxArray != null) {
			Iterator iteratorsortsboxArray = sortsboxArray.iterator();
			while (iteratorsortsboxArray.hasNext()) {
				String fieldoper = "";
				JSONObject overlayfield = (JSONObject) iteratorsortsboxArray.next();

				//SORT FIELD
				fieldoper += " `"
						+ fullfieldslist.get(AppHelper.parseIntStripped(overlayfield.get("f") + ""))
								.first + "` ";

				//SORT MODE INT S
				int s = AppHelper.parseIntStripped(overlayfield.get("s") + "");
				switch (s) {
				case 1:
					fieldoper += " ASC ";
					break;
				case 2:
					fieldoper += " DESC ";
					break;
				}
				orderbysql += fieldoper + ",";
			}
		}
		if (!orderbysql.isEmpty()) {
			orderbysql = AppHelper.removeTrailing(orderbysql, ',');
			orderbysql = " order by " + orderbysql;
			fromsql += orderbysql;
		}
		// The clauses are always in the order where, group, order, which is the order SQL
		// requires.
		return fromsql;
	}

	/**
	 * Runs sqlCommand and writes its rows into output. rpMode 1, or 4 treated as 1, gives an HTML
	 * table with a serial number column; 8 gives CSV lines; other values write no rows but still
	 * iterate them. Each result column is matched by name to getFields plus overlayfields, which
	 * gives its label and datatype code. That code sets the header classes, the value formatting
	 * and whether the column is summed.
	 */
	@SneakyThrows
	public void renderResults(HttpServletRequest request, StringBuilder output, DbConnector db,
			SessionSettings session, String scriptName, String sqlCommand, List<RowValues> overlayfields,
			String sourceTable) {
		int rpMode = AppHelper.getIntParam(request, "rpMode");
		// The builder form posts with rpMode 4, so its runs render as the HTML table of mode 1.
		if (rpMode == 4) {
			rpMode = 1;
		}

		String datecss = " aggdate ";
		String col_css = "";
		// An empty command adds an invalid-code message to output through the session footer
		// buffer.
		if (sqlCommand.isEmpty()) {
			session.setFooterBuffer("Query Code Is Invalid");
			AppHelper.appendMessages(output, session);

		}

		ResultSetWrapper qd = db.query(sqlCommand);

		List<RowValues> fields = getFields(db, session, sourceTable);
		fields.addAll(overlayfields);
		if (rpMode == 1) {
			AppHelper.appendString(output,
					"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\"   ><thead><tr><th class=\"notaggregateable\" st=\"1\">S/N</th>");
		}
		int aggdatetype;
		ResultSetMetaData rsmd = qd.getMetaData();
		int columnsNumber = rsmd.getColumnCount();
		int colcount = columnsNumber;
		// There is one running total per result column, indexed i-1 because result set columns are
		// numbered from 1.
		double sumfields[] = new double[colcount];
		for (int i = 1; i <= colcount; i++) {
			sumfields[i - 1] = 0;
			// Result column names are the select aliases, which buildSelectSql sets to a field's
			// first value or to a custom field's name, so this lookup finds that field's
			// RowValues.
			int colindex = indexOfField(rsmd.getColumnName(i), fields);
			RowValues rv = fields.get(colindex);
			String columnName = rv.second;
			String dt = rv.third;
			// Only DT columns get the aggdate class, and only NS columns get the aggregateable
			// class.
			aggdatetype = dt.equalsIgnoreCase("DT") ? 4 : 0;
			datecss = aggdatetype > 0 ? " aggdate " : "";
			datecss += dt.equalsIgnoreCase("NS") ? " aggregateable " : "";
			//sort type
			col_css = dt.equalsIgnoreCase("B") ? "0" : "";
			col_css = dt.equalsIgnoreCase("C") ? "0" : col_css;
			col_css = dt.equalsIgnoreCase("T") ? "0" : col_css;
			col_css = dt.equalsIgnoreCase("D") ? "3" : col_css;
			col_css = dt.equalsIgnoreCase("DT") ? "4" : col_css;
			col_css = dt.equalsIgnoreCase("N") ? "1" : col_css;
			col_css = dt.equalsIgnoreCase("NF") ? "2" : col_css;
			col_css = dt.equalsIgnoreCase("NS") ? "2" : col_css;

			//header
			if (rpMode == 1) {
				AppHelper.appendString(
						output,
						"<th class=\""
								+ datecss
								+ "\" "
								+ " st=\"" + col_css + "\""
								+ ">" + AppHelper.escapeHtml(columnName) + "</th>");
			}
			// Every CSV header cell is followed by a comma, so each CSV line ends with a trailing
			// comma.
			if (rpMode == 8) {
				//header
				AppHelper.appendString(output, AppHelper.csvField(columnName) + ",");
			}
		}

		if (rpMode == 1) {
			AppHelper.appendString(output, "</tr></thead><tbody>");
		}
		if (rpMode == 8) {
			AppHelper.appendString(output, "\n");
		}

		int count = 0;
		// count feeds both the serial number cell and the total records line.
		while (qd.next()) {
			count++;
			if (rpMode == 1) {
				AppHelper.appendString(output, "<tr>");
				AppHelper.appendString(output, "<td>" + count + "</td>");
			}
			for (int i = 1; i <= colcount; i++) {
				int colindex = indexOfField(rsmd.getColumnName(i), fields);
				RowValues rv = fields.get(colindex);
				String dt = rv.third;
				String colvalue = qd.getString(i);
				// In HTML mode a boolean 1 becomes a green check icon and any other value a red
				// icon, with the raw value kept in alt.
				if (dt.equalsIgnoreCase("B") && rpMode == 1) {
					if ((qd.getInt(i) == 1)) {
						colvalue = "<i class=\"taskicon green fa fa-check \" " + "alt=\""
								+ colvalue + "\"/>";
					} else {
						colvalue = "<i class=\"taskicon red fa fa-times-circle \" " + "alt=\""
								+ colvalue + "\" />";
					}
				}
				// Dates and date-times are formatted with the session time zone offset and date
				// format; NF and NS values are given two decimals.
				if (dt.equalsIgnoreCase("D")) {
					colvalue = AppHelper.formatDateField(session.timeZoneOffset,
							session.getDateFormat(), colvalue, "");
				} else if (dt.equalsIgnoreCase("DT")) {
					colvalue = AppHelper.formatDateTimeField(session.timeZoneOffset,
							session.getDateFormat(), colvalue);
				} else if (dt.equalsIgnoreCase("NF")) {
					colvalue = AppHelper.formatDecimalField(colvalue, 2);
				}
				 else if (dt.equalsIgnoreCase("NS")) {
					 colvalue=AppHelper.formatDecimalField(colvalue, 2);
				 }
				if (rpMode == 1) {
					// Only B cells skip HTML escaping, because in this mode their value is the
					// icon markup built above.
					AppHelper.appendString(output, "<td>" + (dt.equalsIgnoreCase("B") ? colvalue : AppHelper.escapeHtml(colvalue)) + "</td>");
				}
				if (rpMode == 8) {
					AppHelper.appendString(output, AppHelper.csvField(colvalue) + ",");
				}
				// Only NS columns accumulate, adding the score that scoreAt returns for the column
				// in the current row.
				if (dt.equalsIgnoreCase("NS")) {
					sumfields[i - 1] += qd.scoreAt(i);
				}
			}
			if (rpMode == 1) {
				AppHelper.appendString(output, "</tr>");
			}
			if (rpMode == 8) {
				AppHelper.appendString(output, "\n");
			}
		}
		if (rpMode == 1) {
			AppHelper.appendString(output, "</tbody></table></div>");
		}
		// The record total appears only when at least one row came back, and the CSV total is left
		// out in headless mode.
		if (count > 0) {
			if (rpMode == 1) {
				AppHelper.appendString(
						output,
						"<h3  class=\"redcolor view_totals\">Total Records: "
								+ AppHelper.formatMoney((double) count) + "</h3>");
			}
			if (rpMode == 8&&!session.headlessMode) {
				AppHelper.appendString(output, "Total Records:, " + count + "\n");
			}
		}
		//show sum
		for (int i = 1; i <= colcount; i++) {
			int colindex = indexOfField(rsmd.getColumnName(i), fields);
			RowValues rv = fields.get(colindex);
			String datevalue;
			if (rv.third.equalsIgnoreCase("NS")) {
				if (rpMode == 1) {
					datevalue = AppHelper.formatNumber(sumfields[i - 1], 2);
					AppHelper.appendString(output,
							"<h3  class=\"redcolor view_totals\">Sum (" + rv.second + "): "
									+ datevalue + "</h3>");
				}

				if (rpMode == 8&&!session.headlessMode) {
					AppHelper.appendString(output, "Sum (" + rv.second + "): ,"
							+ sumfields[i - 1] + "\n");
				}
			}
		}

	}

	/**
	 * ************************************************************************************
	 * END  - ENTERPRISE AGGREGATE (XML,SQL,VIEW) FUNCTIONS
	 * *****************************************************
	 */
	public void renderQueryCode(HttpServletRequest request, StringBuilder output, DbConnector db,
			SessionSettings session, String scriptName, String queryCode) {
		// Shows the JSON code in a six-row textarea under a translated heading, so it can be
		// copied and later posted back as xmldata.
		AppHelper.appendString(output, "<h5>" + AppHelper.translate(session, "Query Code")
				+ ": </h5>" + "<textarea rows=\"6\" style=\"width:80%;\">" + queryCode
				+ "</textarea>");
	}

	
	/**
	 * Stores the query code for the session user and returns the id it was saved under. An
	 * existing id updates that row, and id 0 inserts a new one and fetches the id generated for
	 * it.
	 */
	public int saveQuery(HttpServletRequest request, StringBuilder output, DbConnector db,
			SessionSettings session, String scriptName, int dataSourceId, String modulePath, int queryId,
			int queryType, String description, String queryCode) {
		// An empty code is reported and not saved, and the id passed in is returned unchanged.
		if (queryCode.isEmpty()) {
			session.setFooterBuffer("Query Code Is Invalid");
			AppHelper.appendMessages(output, session);
			return queryId;
		}
		// Free text is escaped before being placed inside the quoted SQL values below.
		String descriptionValue = AppHelper.escapeSqlString(description);
		String queryCodeValue = AppHelper.escapeSqlString(queryCode);
		// An update changes only Type, Description and Query; the owning user, data source and
		// module path keep their stored values.
		if (queryId > 0) {
			db.executeUpdate("update `customquery` set" + "`Type` =" + queryType + ","
					+ "`Description` ='" + descriptionValue + "' " + ",`Query` ='" + queryCodeValue + "'"
					+ " where ID=" + queryId);
		} else {
			db.executeUpdate("insert into `customquery` set" + "`ID` =NULL, `UID` ="
					+ session.getUserId() + ", `DS` =" + dataSourceId + ", `ModulePath` ='"
					+ AppHelper.escapeSqlString(modulePath) + "'" + ", `Type` =" + queryType + "," + "`Description` ='"
					+ descriptionValue + "' " + ",`Query` ='" + queryCodeValue + "'");
			// The generated id becomes the return value and is written into the page below.
			queryId = db.fetchLastInsertId();
		}
		// The message carries a script that writes the id into the qid0 and qid01 inputs, so the
		// next save from the same page updates this row instead of inserting again.
		session.setHeaderBuffer("Query Saved <script> $('#" + scriptName + "qid0').val(" + queryId
				+ ");" + "$('#" + scriptName + "qid01').val(" + queryId + ");" + "</script>");
		AppHelper.appendMessages(output, session);
		return queryId;
	}

	/**
	 * Builds the FF[] select for one field row, with code f preselected. Option values 1 to 12 are
	 * function codes that buildSelectSql maps to SQL functions; 0 means no function.
	 */
	public String functionOptions(int f, SessionSettings session) {
		String ret = "<select name=\"FF[]\" style=\"width:100px;margin:0;padding:0;border:0;\" ><option value=\"0\" "
				+ (f == 0 ? "selected" : "")
				+ "> </option>"
				+ "<optgroup label=\"TEXT FUNCTIONS\">"
				+ "<option value=\"1\" "
				+ (f == 1 ? "selected" : "")
				+ ">"
				+ AppHelper.translate(session, "LENGTH")
				+ "</option>"
				+ "<option value=\"2\" "
				+ (f == 2 ? "selected" : "")
				+ ">"
				+ AppHelper.translate(session, "LOWERCASE")
				+ "</option>"
				+ "<option value=\"3\" "
				+ (f == 3 ? "selected" : "")
				+ ">"
				+ AppHelper.translate(session, "UPPERCASE")
				+ "</option>"
				+ "</optgroup>"
				+ "<optgroup label=\"NUMERICAL FUNCTIONS\">"
				+ "<option value=\"4\" "
				+ (f == 4 ? "selected" : "")
				+ ">"
				+ AppHelper.translate(session, "ABSOLUTE VALUE")
				+ "</option>"
				+ "<option value=\"5\" "
				+ (f == 5 ? "selected" : "")
				+ ">"
				+ AppHelper.translate(session, "CEILING VALUE")
				+ "</option>"
				+ "<option value=\"6\" "
				+ (f == 6 ? "selected" : "")
				+ ">"
				+ AppHelper.translate(session, "FLOOR VALUE")
				+ "</option>"
				+ "<option value=\"7\" "
				+ (f == 7 ? "selected" : "")
				+ ">"
				+ AppHelper.translate(session, "ROUND UP")
				+ "</option>"
				+ "</optgroup>"
				+ "<optgroup label=\"STATISTICAL FUNCTIONS\">"
				+ "<option value=\"8\" "
				+ (f == 8 ? "selected" : "")
				+ ">"
				+ AppHelper.translate(session, "COUNT")
				+ "</option>"
				+ "<option value=\"9\" "
				+ (f == 9 ? "selected" : "")
				+ ">"
				+ AppHelper.translate(session, "SUM")
				+ "</option>"
				+ "<option value=\"10\" "
				+ (f == 10 ? "selected" : "")
				+ ">"
				+ AppHelper.translate(session, "AVERAGE")
				+ "</option>"
				+ "<option value=\"11\" "
				+ (f == 11 ? "selected" : "")
				+ ">"
				+ AppHelper.translate(session, "MAXIMUM")
				+ "</option>"
				+ "<option value=\"12\" "
				+ (f == 12 ? "selected" : "")
				+ ">"
				+ AppHelper.translate(session, "MINIMUM")
				+ "</option>"
				+ "</optgroup>"
				+ "</select> ";
		return ret;
	}

	/**
	 * Writes the builder form, prefilled from queryCode, together with the JavaScript that adds
	 * rows to it and replays saved rows. Field options carry their list index as the value, and
	 * those indexes are what buildQueryJson later posts and stores. Parsing a non-empty code that
	 * is not a JSON object throws, and SneakyThrows passes that on.
	 */
	@SneakyThrows
	public void renderQueryBuilder(HttpServletRequest request, StringBuilder output,
			DbConnector db, SessionSettings session, String scriptname, int dataSourceId,
			String modulePath, String pageTitle, int queryId, int queryType,
			String description, String queryCode, String sourceTable) {
		AppHelper.appendMessages(output, session);
		String customvalues = "";

		JSONObject queryRoot = null;
		// A new query has an empty code and a null root, so every replay block below is skipped.
		if (!queryCode.isEmpty()) {
			JSONParser parser = new JSONParser();
			queryRoot = (JSONObject) parser.parse(queryCode);
		}

		//DEVELOP FIELDS OPTIONS
		List<RowValues> fields = getFields(db, session,sourceTable);
		int n = fields.size();
		String fieldoptions = "";
		// Option values are list positions and the dt attribute carries the datatype code that
		// checkdatatype reads. For example, with the two default fields the options have values 0
		// and 1.
		for (int i = 0; i < n; i++) {
			fieldoptions += "<option value=\"" + i + "\" " + "dt=\"" + fields.get(i).third + "\">"
					+ fields.get(i).second + "</option>";
		}

		// This variant adds a leading "Select" option with an empty value, used by the custom
		// field, condition, group and sort selects.
		String fieldoptiona = "<option value=\"\">" + AppHelper.translate(session, "Select")
				+ "</option>" + fieldoptions;

		// The form posts back to the current URL and carries qid0 and scriptname, so handleAction
		// can reload the saved query and keep the same element ids.
		AppHelper.appendString(
				output,
				"          <div class=\"box box-widget searchdivs hideonprint\" id=\""
						+ scriptname
						+ "searchid\" >"
						+ "<div class=\"box-header with-border\">"
						+ "<h3 class=\"box-title\"> </h3>"
						+ "<div class=\"box-tools pull-right\">"
						+ "<button data-widget=\"collapse\" class=\"btn btn-box-tool searchcolapser\" type=\"button\">"
						+ AppHelper.translate(session, "SHOW/HIDE  QUERY BUILDER")
						+ "<i class=\"fa fa-minus\"></i>"
						+ "</button>"
						+ "</div>"
						+ "</div>"
						+ "<div class=\"box-body\" >"
						+ "<form     method=\"post\" class=\"left datasearchform\"  action=\""
						+ AppHelper.toSafeUrl(AppHelper.getFullUrl(request))
						+ "\" target=\"#"
						+ scriptname
						+ "queryresultcontents\" rpMode=\"4\"  id=\""
						+ scriptname
						+ "regeditform\"  >"
						+ "<input type=\"hidden\" name=\"qid0\" id=\""
						+ scriptname
						+ "qid0\" value=\""
						+ queryId
						+ "\" />"
						+ "<input type=\"hidden\" name=\"scriptname\"  value=\""
						+ scriptname
						+ "\" />"
						+ "<p>"
						+ AppHelper.translate(session, "Report Type")
						+ ": <select name=\"Type\"><option value=\"0\" "
						+ (queryType == 0 ? "selected" : "")
						+ ">"
						+ AppHelper.translate(session, "General View")
						+ "</option><option value=\"1\" "
						+ (queryType == 1 ? "selected" : "")
						+ ">"
						+ AppHelper.translate(session, "Dash Board Gadget") + "</option></select></p>"
						+ "<p>" + AppHelper.translate(session, "Report Description")
						+ ": <input name=\"Description\" class=\"valid\" errmsg=\""
						+ "Enter a Description for this Query"
						+ "\" size=\"40\" maxlength=\"100\" value=\"" + AppHelper.escapeHtml(description) + "\"/></p>"
						+ "<h5 class=\"name underline\">Fields To Display: (check the fields you want)</h5>"
						+ "<table id=\""
						+ scriptname
						+ "fieldtable\" class=\"table table-condensed table-striped\">"
						+ "<thead><tr>"
						+ "<th></th>"
						+ "<th>"
						+ AppHelper.translate(session, "Field Name")
						+ "</th>"
						+ "<th>"
						+ AppHelper.translate(session, "Optional Function")
						+ "</th>"
						+ "</tr>"
						+ "</thead>" + "<tbody>");
		//ADD FIELDS TO TABLE WITH FUNCTION OPTIONS
		String fch = "";
		String fse = "";

		int jsonindex;

		//Selected fields of the saved query
		JSONArray sqlFieldsArray = null;
		if (queryRoot != null) {
			sqlFieldsArray = (JSONArray) queryRoot.get("f");
		}
		jsonindex = 0;
		// There is one table row per available field; the check mark, the YES selection and the
		// function code are reset for each row and set only if the saved code lists that index.
		for (int i = 0; i < n; i++) {
			fse = "";
			fch = "";
			jsonindex = 0;

			if (sqlFieldsArray != null) {
				for (Iterator iterator = sqlFieldsArray.iterator(); iterator.hasNext();) {
					JSONObject sqlField = (JSONObject) iterator.next();
					// Saved indexes are compared as strings, because buildQueryJson stores the
					// posted values unchanged. If an index appears twice, its last entry sets the
					// function.
					if (sqlField.get("n").equals(i + "")) {
						fch = "checked";
						fse = "selected";
						if (sqlField.containsKey("f")) {
							jsonindex = AppHelper.parseIntStripped(sqlField.get("f").toString());
						}
					}
				}
			}
			// The checkbox copies its value into the hidden F[] select when checked and clears it
			// when unchecked, which is why unchecked rows post an empty entry.
			AppHelper.appendString(
					output,
					"<tr class=\"p" + i + "\">"
							+ "<td><input onchange=\"if(this.checked) $(this).next().val(this.value); else $(this).next().val(''); \" cbig=\"1\" type=\"checkbox\"  value=\""
							+ i + "\" " + fch + "/>"
							+ "<select name=\"F[]\" style=\"display:none;\"><option value=\"" + "\">"
							+ AppHelper.translate(session, "NO") + "</option><option  value=\"" + i
							+ "\" " + fse + ">" + AppHelper.translate(session, "YES")
							+ "</option></td>" + "<td title1=\"Drag me UP or DOWN to change my position\" >" + fields.get(i).second + "</td>"
							+ "<td>" + functionOptions(jsonindex, session) + "</td>" + "</tr>" + "");

		}
		AppHelper.appendString(
				output,
				"</tbody></table><h5 class=\"name underline\">"
						+ AppHelper.translate(session, "Custom Fields")
						+ ": <a onclick=\""
						+ scriptname
						+ "addcustomfield(); return false;\" class=\"noaclickevent\"> + Add Custom Field</a></h5>"
						+ "<table class=\"table table-condensed table-striped\"><thead>" + "<tr>"
						+ "<th>" + AppHelper.translate(session, "Field Name") + "</th>" + "<th>"
						+ AppHelper.translate(session, "Source Field 1") + "</th>" + "<th>"
						+ AppHelper.translate(session, "Operator") + "</th>" + "<th>"
						+ AppHelper.translate(session, "Source Field 2") + "</th>" + "<th>"
						+ AppHelper.translate(session, "Operator") + "</th>" + "<th>"
						+ AppHelper.translate(session, "Source Field 3") + "</th>" + "<th></th>"
						+ "</tr>" + "</thead>" + "<tbody id=\"" + scriptname + "customfielddiv\">"
						+ "</tbody>" + "</table>" + "<h5 class=\"name underline\">"
						+ AppHelper.translate(session, "Data Retrieval Conditions")
						+ ": <a onclick=\"" + scriptname
						+ "addcondition(); return false;\" class=\"noaclickevent\"> + Add Condition</a></h5>"
						+ "<table class=\"table table-condensed table-striped\"><thead>" + "<tr>"
						+ "<th>" + AppHelper.translate(session, "Logic") + "</th>" + "<th>"
						+ AppHelper.translate(session, "Field") + "</th>" + "<th>"
						+ AppHelper.translate(session, "Operator") + "</th>" + "<th>"
						+ AppHelper.translate(session, "Value") + "</th>" + "<th>"
						+ AppHelper.translate(session, "Value-Field") + "</th>" + "<th></th>"
						+ "</tr>" + "</thead>" + "<tbody id=\"" + scriptname + "conditiondiv\">"
						+ "</tbody>" + "</table>" + "<h5 class=\"name underline\">"
						+ AppHelper.translate(session, "Fields To Group By")
						+ ": <a onclick=\"" + scriptname
						+ "addgroupby(); return false;\" class=\"noaclickevent\" > + Add Field</a></h5>"
						+ "<div id=\"" + scriptname + "groupbydiv\">" + "</div>"
						+ "<h5 class=\"name underline\">"
						+ AppHelper.translate(session, "Fields To Sort By") + ": <a onclick=\""
						+ scriptname + "addsortby(); return false;\" class=\"noaclickevent\" > + Add Field</a></h5>"
						+ "<div id=\"" + scriptname + "sortbydiv\">" + "</div>");

		//Generate Js functions
		customvalues = "<tr><td><input name=\"FCN[]\" type=\"text\"  style=\"width:100px;margin:0;padding:0;\"/></td> "
				+ "<td><select name=\"FCF1[]\" style=\"width:100px;margin:0;padding:0;border:0;\" >"
				+ fieldoptiona + "</select></td>"
				+ "<td><select name=\"FCO1[]\"  style=\"width:50px;margin:0;padding:0;border:0;\" >"
				+ "<option value=\"\"></option>"
				+ "<option value=\"0\">+</option>"
				+ "<option value=\"1\">-</option>"
				+ "<option value=\"2\">*</option>"
				+ "<option value=\"3\">/</option>"
				+ "<option value=\"4\">"
				+ AppHelper.translate(session, "Join")
				+ "</option>"
				+ "<option value=\"5\">"
				+ AppHelper.translate(session, "Join With Space")
				+ "</option>"
				+ "</select> </td>"
				+ "<td><select name=\"FCF2[]\" style=\"width:100px;margin:0;padding:0;border:0;\" >"
				+ fieldoptiona
				+ "</select></td>"
				+ "<td><select name=\"FCO2[]\"  style=\"width:50px;margin:0;padding:0;border:0;\" >"
				+ "<option value=\"\"></option>"
				+ "<option value=\"0\">+</option>"
				+ "<option value=\"1\">-</option>"
				+ "<option value=\"2\">*</option>"
				+ "<option value=\"3\">/</option>"
				+ "<option value=\"4\">"
				+ AppHelper.translate(session, "Join")
				+ "</option>"
				+ "<option value=\"5\">"
				+ AppHelper.translate(session, "Join With Space")
				+ "</option>"
				+ "</select></td> "
				+ "<td><select name=\"FCF3[]\" style=\"width:100px;margin:0;padding:0;border:0;\" >"
				+ fieldoptiona
				+ "</select></td>"
				+ "<td><a onclick=\"$(this).parent().parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></td>"
				+ "</tr>";
		// datacond and databool are interchangeable CV[] inputs: checkdatatype swaps in databool
		// for B fields and datacond for the rest, keeping the typed value.
		String datacond = "<input name=\"CV[]\" style=\"width:80px;margin:0;padding:0;\" onchange=\""
				+ scriptname + "cvchange(this)\" />";
		String databool = "<select name=\"CV[]\" style=\"width:50px;margin:0;padding:0;border:0;\" onchange=\""
				+ scriptname
				+ "cvchange(this)\" ><option value=\"\"></option><option value=\"1\">"
				+ AppHelper.translate(session, "YES/ENABLED")
				+ "</option><option value=\"0\">"
				+ AppHelper.translate(session, "NO/DISABLED") + "</option></select>";
		// The CO[] operator codes must match the operators table and the switches in
		// buildSelectSql. CVF[] date modes are listed in display order rather than numeric order,
		// and stay hidden until a D or DT field is chosen.
		String conditionvalues = "<tr><td><select name=\"CL[]\" style=\"width:50px;margin:0;padding:0;border:0;\">"
				+ "<option value=\"1\">"
				+ AppHelper.translate(session, "AND")
				+ "</option>"
				+ "<option value=\"2\">"
				+ AppHelper.translate(session, "OR")
				+ "</option></select></td> "
				+ "<td><select name=\"CF[]\" style=\"width:100px;margin:0;padding:0;border:0;\" onchange=\""
				+ scriptname
				+ "checkdatatype(this)\">"
				+ fieldoptiona
				+ "</select></td>"
				+ "<td><select  style=\"width:50px;margin:0;padding:0;border:0;\" name=\"CO[]\">"
				+ "<option value=\"1\">"
				+ AppHelper.translate(session, "Equal to")
				+ "</option>"
				+ "<option value=\"2\">"
				+ AppHelper.translate(session, "Not Equal to")
				+ "</option>"
				+ "<option value=\"3\">"
				+ AppHelper.translate(session, "Greater Than")
				+ "</option>"
				+ "<option value=\"4\">"
				+ AppHelper.translate(session, "Greater Than or Equal to")
				+ "</option>"
				+ "<option value=\"5\">"
				+ AppHelper.translate(session, "Less Than")
				+ "</option>"
				+ "<option value=\"6\">"
				+ AppHelper.translate(session, "Less Than or Equal to")
				+ "</option>"
				+ "<option value=\"7\">"
				+ AppHelper.translate(session, "Contains")
				+ "</option>"
				+ "<option value=\"8\">"
				+ AppHelper.translate(session, "Does Not Contain")
				+ "</option>"
				+ "<option value=\"9\">"
				+ AppHelper.translate(session, "Starts With")
				+ "</option>"
				+ "<option value=\"10\">"
				+ AppHelper.translate(session, "Does Not Start With")
				+ "</option>"
				+ "<option value=\"11\">"
				+ AppHelper.translate(session, "Ends With")
				+ "</option>"
				+ "<option value=\"12\">"
				+ AppHelper.translate(session, "Does Not End With")
				+ "</option>"
				+ "<option value=\"13\">"
				+ AppHelper.translate(session, "Length Equals To")
				+ "</option>"
				+ "<option value=\"14\">"
				+ AppHelper.translate(session, "Among")
				+ "</option>"
				+ "<option value=\"15\">"
				+ AppHelper.translate(session, "Not Among")
				+ "</option>"
				+ "<option value=\"16\">"
				+ AppHelper.translate(session, "Between")
				+ "</option>"
				+ "<option value=\"17\">"
				+ AppHelper.translate(session, "Not Between")
				+ "</option>"
				+ "</select> </td>"
				+ "<td>"
				+ datacond
				+ ""
				+ "<select name=\"CVF[]\" style=\"width:100px;margin:0;padding:0;border:0;display:none;\">"
				+ "<option value=\"0\"></option>"
				+ "<option value=\"1\">"
				+ AppHelper.translate(session, "TODAY")
				+ "</option>"
				+ "<option value=\"2\">"
				+ AppHelper.translate(session, "THIS WEEK")
				+ "</option>"
				+ "<option value=\"3\">"
				+ AppHelper.translate(session, "THIS MONTH")
				+ "</option>"
				+ "<option value=\"4\">"
				+ AppHelper.translate(session, "THIS QUARTER")
				+ "</option>"
				+ "<option value=\"5\">"
				+ AppHelper.translate(session, "THIS YEAR")
				+ "</option>"
				+ "<option value=\"14\">"
				+ AppHelper.translate(session, "LAST WEEK")
				+ "</option>"
				+ "<option value=\"15\">"
				+ AppHelper.translate(session, "LAST MONTH")
				+ "</option>"
				+ "<option value=\"16\">"
				+ AppHelper.translate(session, "LAST QUARTER")
				+ "</option>"
				+ "<option value=\"17\">"
				+ AppHelper.translate(session, "LAST YEAR")
				+ "</option>"
				+ "<option value=\"6\">"
				+ AppHelper.translate(session, "HOUR(S) AGO")
				+ "</option>"
				+ "<option value=\"7\">"
				+ AppHelper.translate(session, "DAY(S) AGO")
				+ "</option>"
				+ "<option value=\"8\">"
				+ AppHelper.translate(session, "MONTH(S) AGO")
				+ "</option>"
				+ "<option value=\"9\">"
				+ AppHelper.translate(session, "YEAR(S) AGO")
				+ "</option>"
				+ "<option value=\"10\">"
				+ AppHelper.translate(session, "HOUR(S) AHEAD")
				+ "</option>"
				+ "<option value=\"11\">"
				+ AppHelper.translate(session, "DAY(S) AHEAD")
				+ "</option>"
				+ "<option value=\"12\">"
				+ AppHelper.translate(session, "MONTH(S) AHEAD")
				+ "</option>"
				+ "<option value=\"13\">"
				+ AppHelper.translate(session, "YEAR(S) AHEAD")
				+ "</option>"
				+ "</select></td> "
				+ "<td><select name=\"CFV[]\" style=\"width:100px;margin:0;padding:0;border:0;\" onchange=\""
				+ scriptname
				+ "cfvchange(this)\"><option value=\"\"></option>"
				+ fieldoptions
				+ "</select></td>"
				+ "<td><a onclick=\"$(this).parent().parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></td>"
				+ "</tr>";
		// A sort row holds a field select and a mode select, 1 for ascending and 2 for descending,
		// in that child order, which addsortby2 relies on.
		String custombookvalues = "<p><select name=\"SF[]\">"
				+ fieldoptiona
				+ "</select> <select name=\"SM[]\"><option value=\"1\">"
				+ AppHelper.translate(session, "Ascending Order")
				+ "</option><option value=\"2\">"
				+ AppHelper.translate(session, "Descending Order")
				+ "</option></select> <a onclick=\"$(this).parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></p>";
		// A group row holds just a field select as its first child, which addgroupby2 relies on.
		String groupbookvalues = "<p><select name=\"GF[]\">"
				+ fieldoptiona
				+ "</select>  <a onclick=\"$(this).parent().remove();return false;\" title=\"Remove\"><i class=\"taskicon red fa fa-times \" /></a></p>";
		// The row templates are inserted into single-quoted JavaScript literals, so their markup
		// uses only double quotes. The addXxx2 helpers fill a new row's inputs by child position,
		// so their indexes follow the column order of the templates above.
		AppHelper.appendString(
				output,
				"<script> function "
				+ scriptname
				+ "cfvchange(caller){$(caller).parent().prev().children().eq(0).val('');$(caller).parent().prev().children().eq(1).val('0');}\n"
				+ ""
				+ "function "
				+ scriptname
				+ "cvchange(caller){$(caller).parent().next().children().val('')}\n"
				+ ""
				+ "function "
				+ scriptname
				+ "addcustomfield(){ var ret=$('"
				+ customvalues
				+ "');"
				+ "$('#"
				+ scriptname
				+ "customfielddiv').append(ret);  return ret;  }\n"
				+ ""
				+ "function "
				+ scriptname
				+ "addcondition(){ var ret=$('"
				+ conditionvalues
				+ "');"
				+ "$('#"
				+ scriptname
				+ "conditiondiv').append(ret);  return ret;  }\n"
				+ "function "
				+ scriptname
				+ "addsortby(){var ret=$('"
				+ custombookvalues
				+ "'); $('#"
				+ scriptname
				+ "sortbydiv').append(ret);  return ret;   }\n"
				+ "function "
				+ scriptname
				+ "addgroupby(){var ret=$('"
				+ groupbookvalues
				+ "'); $('#"
				+ scriptname
				+ "groupbydiv').append(ret);  return ret;   }\n"
				+ "function "
				+ scriptname
				+ "checkdatatype(caller) {"
				+ " var dt=getcomboattr(caller,'dt'); "
				+ "var comb=$(caller);"
				+ "var valuin=comb.parent().next().next().children().eq(0);"
				+ "var dval=valuin.val();"
				+ "if (dt=='B') valuin.replaceWith('"
				+ databool
				+ "');"
				+ "else valuin.replaceWith('"
				+ datacond
				+ "'); "
				+ "valuin=comb.parent().next().next().children().eq(0);"
				+ "valuin.val(dval);"
				+ "if(dt=='D'|| dt=='DT') comb.parent().next().next().children().eq(1).show(); "
				+ "else comb.parent().next().next().children().eq(1).hide();"
				+ "}\n"
				+ "function "
				+ scriptname
				+ "addsortby2(sf,sm){"
				+ "var ret="
				+ scriptname
				+ "addsortby(); "
				+ "ret.children().eq(0).val(sf);"
				+ "ret.children().eq(1).val(sm);"
				+ "}\n"
				+ "function "
				+ scriptname
				+ "addgroupby2(gf){"
				+ "var ret="
				+ scriptname
				+ "addgroupby(); "
				+ "ret.children().eq(0).val(gf);"
				+ "}\n"
				+ "function "
				+ scriptname
				+ "addcondition2(j,f,o,v,vf,fv){"
				+ "var ret="
				+ scriptname
				+ "addcondition(); "
				+ "ret.children().eq(0).children().eq(0).val(j);"
				+ "ret.children().eq(1).children().eq(0).val(f);"
				+ "ret.children().eq(2).children().eq(0).val(o);"
				+ "ret.children().eq(3).children().eq(0).val(v);"
				+ "if(vf>0) ret.children().eq(3).children().eq(1).show().val(vf);"
				+ "ret.children().eq(4).children().eq(0).val(fv);"
				+ "}\n"
				+ "function "
				+ scriptname
				+ "addcustomfield2(n,f1,o1,f2,o2,f3){"
				+ "var ret="
				+ scriptname
				+ "addcustomfield(); "
				+ "ret.children().eq(0).children().eq(0).val(n);"
				+ "ret.children().eq(1).children().eq(0).val(f1);"
				+ "ret.children().eq(2).children().eq(0).val(o1);"
				+ "ret.children().eq(3).children().eq(0).val(f2);"
				+ "ret.children().eq(4).children().eq(0).val(o2);"
				+ "ret.children().eq(5).children().eq(0).val(f3);"
				+ "}\n"
				+ "function "
				+ scriptname
				+ "moveColumn (rown, to) {" 
				+ "var row = $( '#"+ scriptname  + "fieldtable tbody tr.p'+rown).eq(0);" 
				+ "var rowIndex = row.index();" 
				+ "if(rowIndex==to) return;" 
				+ "var row2 = $( '#"+ scriptname  + "fieldtable tbody tr').eq(to);" 
				+ "if(row==row2) return;" 
				+ "if(to>rowIndex) row2.after(row);" 
				+ "else row2.before(row);"
				+ "}        "
				+ "$(document).ready(function(){ ");

		//generate overlayfield and Conditions
		JSONArray overlayfields = null;
		// Saved custom fields are replayed inside the ready handler; every value goes through
		// jsString because the name is free text.
		if (queryRoot != null) {
			overlayfields = (JSONArray) queryRoot.get("fc");
		}
		if (overlayfields != null) {
			for (Iterator iterator = overlayfields.iterator(); iterator.hasNext();) {
				JSONObject overlayfield = (JSONObject) iterator.next();
				AppHelper.appendString(
						output,
						scriptname
								+ "addcustomfield2('"
								+ jsString(overlayfield.get("n"))
								+ "','"
								+ jsString(overlayfield.get("f1"))
								+ "','"
								+ jsString(overlayfield.get("o1"))
								+ "','"
								+ jsString(overlayfield.get("f2"))
								+ "','"
								+ jsString(overlayfield.get("o2"))
								+ "','"
								+ jsString(overlayfield.get("f3")) + "')\n");
			}
		}

		JSONArray conditionfiltersfields = null;
		if (queryRoot != null) {
			conditionfiltersfields = (JSONArray) queryRoot.get("c");
		}
		if (conditionfiltersfields != null) {
			for (Iterator iterator = conditionfiltersfields.iterator(); iterator.hasNext();) {
				JSONObject overlayfield = (JSONObject) iterator.next();
				// j, f, o and vf are emitted unquoted, so they reach JavaScript as number literals
				// when they hold digits; v and fv are quoted and escaped.
				AppHelper.appendString(
						output,
						scriptname
								+ "addcondition2("
								+ overlayfield.get("j")
								+ ","
								+ overlayfield.get("f")
								+ ","
								+ overlayfield.get("o")
								+ ",'"
								+ jsString(overlayfield.get("v"))
								+ "',"
								+ overlayfield.get("vf")
								+ ",'"
								+ jsString(overlayfield.get("fv"))
								+ "')\n");
			}
		}

		//grouping
		JSONArray groupfields = null;
		if (queryRoot != null) {
			groupfields = (JSONArray) queryRoot.get("g");
		}
		if (groupfields != null) {
			for (Iterator iterator = groupfields.iterator(); iterator.hasNext();) {
				JSONObject overlayfield = (JSONObject) iterator.next();
				// Each saved group field is re-added by index through addgroupby2.
				AppHelper.appendString(output, scriptname
						+ "addgroupby2(" + overlayfield.get("f") + ")\n");
			}
		}

		//sorting
		JSONArray sortfields = null;
		if (queryRoot != null) {
			sortfields = (JSONArray) queryRoot.get("o");
		}
		if (sortfields != null) {
			for (Iterator iterator = sortfields.iterator(); iterator.hasNext();) {
				JSONObject overlayfield = (JSONObject) iterator.next();
				// Each saved sort field is re-added by index, with its mode, through addsortby2.
				AppHelper.appendString(output,
						scriptname + "addsortby2(" + overlayfield.get("f")
								+ "," + overlayfield.get("s") + ")\n");
			}
		}
		
		//move column
		if (sqlFieldsArray != null) {
			// Rows are moved into the saved selection order one at a time. For example, f =
			// [{"n":"1"},{"n":"0"}] emits moveColumn(1, 0), which moves row p1 before p0, then
			// moveColumn(0, 1), which returns because p0 is already at index 1.
			int i = -1;
			for (Iterator iterator = sqlFieldsArray.iterator(); iterator.hasNext();) {
				JSONObject sqlField = (JSONObject) iterator.next();
				i++;
				AppHelper.appendString(output, scriptname + "moveColumn("+sqlField.get("n") + ", " + i + ");\n");	
			}
		}

	
		// With a runnow parameter, the page clicks Run after half a second, collapses the builder
		// and scrolls the results into view. The buttons set the hidden action to 1 for Run and
		// CSV, 2 for Save and 3 for Show Query Code; CSV also marks the form with rpModeAlt 8.
		AppHelper.appendString(
				output,

				""
						+ (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "runnow")) ? "setTimeout(function(){$('#"
								+ scriptname
								+ "runbutton').click();"
								+ "$('#"
								+ scriptname
								+ "runbutton').parents('.searchdivs').find('button.searchcolapser').click(); "
								+ "$$('" + scriptname + "queryresultcontents').scrollIntoView(false);}, 500 );" : "")
						+ "});"
						+ "</script>"
						+ "<div class=\"box-footer pull-right\"> \n"
						+ "<input type=\"hidden\" name=\"action\" id=\""
						+ scriptname
						+ "action\" value=\"0\" />"
						+ "<button type=\"submit\" name=\"action2\" onclick=\"$('#"
						+ scriptname
						+ "action').val('1');$(this.form).attr('rpModeAlt','8').attr('_linw','1')\" class=\"btn btn-primary mr10\"  title=\"Download/Save Content\">CSV <i class=\"fa fa-download\"></i></button>"
						+ "<input type=\"submit\" name=\"action2\" onclick=\"$('#"
						+ scriptname
						+ "action').val('1')\"  class=\"btn btn-primary mr10\" value=\"Run\" id=\""
						+ scriptname
						+ "runbutton\" />"
						+

						"<input type=\"submit\" name=\"action2\"  onclick=\"$('#"
						+ scriptname
						+ "action').val('2')\" class=\"btn btn-primary mr10\" value=\"Save\" />"
						+ "<input type=\"submit\" name=\"action2\"  onclick=\"$('#"
						+ scriptname
						+ "action').val('3')\" class=\"btn btn-primary\" value=\"Show Query Code\" />"
						+ "</div>" + "</form>" + "</div>" + "</div>"
						+ "<hr/>"
				+ "     <div id=\"" + scriptname + "queryresultcontents\" class=\"datatarget\" ></div>");
	}

	/**
	 * Supplies the SQL that buildSelectSql wraps as the CORESQL derived table and that action 5
	 * publishes. It returns an empty string in this class. Any override must produce columns named
	 * like the first values of getFields.
	 */
	public String getCoreSql(HttpServletRequest request, StringBuilder output, DbConnector db,
			SessionSettings session, String sourceTable) {
		return "";
	}

	/**
	 * Lists the queryable columns as RowValues of column name, display label and datatype code,
	 * the codes renderResults reads. A field's list position is the index stored in query codes,
	 * so reordering or inserting entries changes what saved queries select. A new list is built on
	 * each call, so callers may append to it, as renderResults does.
	 */
	public List<RowValues> getFields(DbConnector db, SessionSettings session, String sourceTable) {
		List<RowValues> fields = new ArrayList<RowValues>();
		fields.add(new RowValues("Title", "Title", "T"));
		fields.add(new RowValues("Sex", "Sex/Gender", "C"));
		return fields;
	}
	/**
	 * A case-insensitive linear search on the column name that returns the first match, or -1 when
	 * no field has that name.
	 */
	public int indexOfField(String name, List<RowValues> fields) {
		int size = fields.size();
		for (int i = 0; i < size; i++) {
			RowValues c = fields.get(i);
			if (c.first.equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * String.valueOf turns a missing key into the text "null" before escaping, so the generated
	 * call stays valid JavaScript.
	 */
	private static String jsString(Object value) {
		return AppHelper.escapeJsString(String.valueOf(value));
	}
	@Override
	public String getServletInfo() {
		return "DataQueryBase";
	}
}
