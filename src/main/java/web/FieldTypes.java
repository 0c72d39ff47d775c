/*
 * Turns the per-table custom-field definitions in a "<table>_cust_fields" table into SQL fragments
 * and HTML header markup, reads date, time and location filters from the HTTP request, and records
 * raw-material and stock-usage batches. Each custom-field method queries the definition table and
 * walks its rows. It branches on each row's DataType to choose a request parser (fDate, fTime,
 * fDateAndTime or a plain string) and appends one piece per field. The *ForSettings variants pass
 * the session's picker table to their generic counterparts. The stock methods throw
 * ConnectionException on a duplicate batch reference or on missing or short stock, and return the
 * new sequence value after each insert.
 */
package web;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.DoubleCounter;
import app.session.SessionSettings;
import jakarta.servlet.http.HttpServletRequest;
import java.util.HashMap;
import java.util.Map;

/**
 * All methods are static. Unqualified helpers such as getRequestValue, fDate, escapeSqlString and
 * appendHtml resolve to this class's superclass chain, since no static imports are declared.
 */
public class FieldTypes extends BaseCacheWriter {

/**
 * ClauseID 4 gives a search condition tail made of " and ..." terms, and ClauseID -2 gives a
 * comma-separated `col`='val' assignment list for every custom field. Any other ID returns "".
 */
public static String buildCustomFieldClause(String uniqueTableName,int ClauseID,ResultSetWrapper saleItemRs,HttpServletRequest request,StringBuilder htmlCode, SessionSettings UserSettings,DbConnector db){
        // Stays "" when ClauseID matches no case.
        String psqc="";
		switch(ClauseID){
			case 4:{
				String psqcCustomf="";
				int ii=0;
				// Only fields flagged ShowSearch take part, in DisplayOrder, so the terms appear
				// in display order.
				String sql="SELECT * FROM `"+uniqueTableName+"_cust_fields`  where `ShowSearch`=1 order by `DisplayOrder` asc";
				ResultSetWrapper customfRs=db.query(sql);
				while(customfRs.next()){
					String dataType=customfRs.getString("DataType");
					ii++;
					// DATE fields filter on a range from two parameters, FieldName_startDate and
					// FieldName_stopDate, and each bound is added only when its parameter is
					// non-blank. For example, field Due with only Due_startDate set gives " and
					// `Due` >= '<parsed date>'", an open-ended range.
					if(dataType.equalsIgnoreCase("DATE") ){

					String suColName= customfRs.getString("FieldName")+"_startDate";
					String buColName= customfRs.getString("FieldName")+"_stopDate";

						if(isNotBlank(getRequestValue(request,suColName))){
							psqcCustomf+= " and  `"+ customfRs.getString("FieldName") +"` >= '"+ fDate(request,UserSettings, suColName) +"'";
						}
						if(isNotBlank(getRequestValue(request,buColName))){
							psqcCustomf+= " and  `"+ customfRs.getString("FieldName") +"` <= '"+ fDate(request,UserSettings, buColName) +"'";
						}

					}else if(dataType.equalsIgnoreCase("TIME")){
						// TIME fields use the _startTime/_stopTime suffixes and are parsed with
						// fTime.
						String suColName= customfRs.getString("FieldName")+"_startTime";
						String buColName= customfRs.getString("FieldName")+"_stopTime";

						if(isNotBlank(getRequestValue(request,suColName))){
							psqcCustomf+= " and  `"+ customfRs.getString("FieldName") +"` >= '"+ fTime(request,UserSettings, suColName) +"'";
						}
						if(isNotBlank(getRequestValue(request,buColName))){
							psqcCustomf+= " and  `"+ customfRs.getString("FieldName") +"` <= '"+ fTime(request,UserSettings, buColName) +"'";
						}

					}else if(dataType.equalsIgnoreCase("DATETIME")){

						// DATETIME fields reuse the _startDate/_stopDate suffixes, like DATE, but
						// parse with fDateAndTime, so the request must carry a date-time value
						// under those names.
						String suColName= customfRs.getString("FieldName")+"_startDate";
						String buColName= customfRs.getString("FieldName")+"_stopDate";

						if(isNotBlank(getRequestValue(request,suColName))){
							psqcCustomf+= " and  `"+ customfRs.getString("FieldName") +"` >= '"+ fDateAndTime(request,UserSettings, suColName) +"'";
						}
						if(isNotBlank(getRequestValue(request,buColName))){
							psqcCustomf+= " and  `"+ customfRs.getString("FieldName") +"` <= '"+ fDateAndTime(request,UserSettings, buColName) +"'";
						}
					}else if(dataType.equalsIgnoreCase("THREESTATES") || dataType.equalsIgnoreCase("BOOL")){

						// THREESTATES and BOOL compare the escaped raw parameter with = for an
						// exact match.
						if(isNotBlank(getRequestValue(request,customfRs.getString("FieldName")))){
							psqcCustomf+= " and   `"+ customfRs.getString("FieldName") +"` = '"+ escapeSqlString(getRawParam(request,customfRs.getString("FieldName"))) +"' ";
						}
					}

					else{
						// Every other type does a substring match, so a value abc becomes LIKE
						// '%abc%'.
						if(isNotBlank(getRequestValue(request,customfRs.getString("FieldName")))){
							psqcCustomf+= " and   `"+ customfRs.getString("FieldName") +"` LIKE '%"+ escapeSqlString(getRawParam(request,customfRs.getString("FieldName"))) +"%' ";

						}
					}


				}

				// Empty when no field is searchable or no parameter was sent, so callers can
				// append the result straight after an existing WHERE condition.
				psqc=psqcCustomf;

			}break;

			case -2:{
				String vals1="";
				// Reads all custom fields with no flag filter, so every custom column gets a value
				// in the assignment list.
				ResultSetWrapper customfRs2=db.query("SELECT * FROM `"+uniqueTableName+"_cust_fields`");
				while(customfRs2.next()){
					String dataType=customfRs2.getString("DataType"),aVal="";

					if(dataType.equalsIgnoreCase("DATE") ){
						aVal=fDate(request,UserSettings,customfRs2.getString("FieldName"));
					}else if(dataType.equalsIgnoreCase("TIME") ){
						aVal=fTime(request,UserSettings,customfRs2.getString("FieldName"));
					}else if(dataType.equalsIgnoreCase("DATETIME")){
						aVal=fDateAndTime(request,UserSettings,customfRs2.getString("FieldName"));

					}else{

						aVal=getAttrString(request,customfRs2.getString("FieldName"));
					}


					// When the request gives nothing, defaults depend on type: THREESTATES becomes
					// "-1", BOOL and DECIMAL become "0", and LIST takes its first option.
					if(isBlank(aVal) && dataType.equalsIgnoreCase("THREESTATES") ){
						aVal="-1";
					}

					if(isBlank(aVal) && (dataType.equalsIgnoreCase("BOOL") || dataType.equalsIgnoreCase("DECIMAL")) ){
						aVal="0";
					}

					if(isBlank(aVal) && dataType.equalsIgnoreCase("LIST")){
					// Any exception here, such as calling split on a null ListValues, is ignored,
					// so aVal stays blank and the field is written as NULL.
					try{
						aVal=customfRs2.getString("ListValues").split(",")[0];
					}catch(Exception ex){}
					}

					// Blank values become SQL NULL rather than an empty string literal.
					if(isNotBlank(aVal)){
						vals1+= "`"+customfRs2.getString("FieldName")+"`='"+ aVal +"',";
					}else{
						vals1+= "`"+customfRs2.getString("FieldName")+"`=NULL,";
					}

				}

				psqc=vals1;
				// Drops the loop's final comma. For example, A="x" and B blank give
				// "`A`='x',`B`=NULL".
				psqc=removeTrailing(psqc, ',');

			}break;

		}




        return psqc;
    }

    public static String[] customFieldColumnsAndValuesForSettings(int InsertWho,ResultSetWrapper saleItemRs,HttpServletRequest request,StringBuilder htmlCode, SessionSettings UserSettings,DbConnector db){
        // Uses the session's picker table as the custom-field table name.
        return customFieldColumnsAndValues(UserSettings.getPickerTable(), InsertWho, saleItemRs, request, htmlCode, UserSettings, db);
    }

    /**
     * Returns {columns, values} for an INSERT, and only InsertWho -1 fills them. Any other code
     * returns both strings as the bare starting comma.
     */
    public static String[] customFieldColumnsAndValues(String uniqueTableName,int InsertWho,ResultSetWrapper saleItemRs,HttpServletRequest request,StringBuilder htmlCode, SessionSettings UserSettings,DbConnector db){
		// Both strings start with a comma so callers can append them after their own fixed column
		// and value lists.
		String vals1=",";
		String cols1=",";
		switch(InsertWho){
		  case -1:{
				ResultSetWrapper customfRs2=db.query("SELECT * FROM `"+uniqueTableName+"_cust_fields`");
				while(customfRs2.next()){
					String dataType=customfRs2.getString("DataType"),aVal="";

					if(dataType.equalsIgnoreCase("DATE") ){
						aVal=fDate(request,UserSettings,customfRs2.getString("FieldName"));
					}else if(dataType.equalsIgnoreCase("TIME") ){
						aVal=fTime(request,UserSettings, customfRs2.getString("FieldName"));
					}else if(dataType.equalsIgnoreCase("DATETIME")){
						aVal=fDateAndTime(request,UserSettings, customfRs2.getString("FieldName"));

					}else{

						aVal=getAttrString(request,customfRs2.getString("FieldName"));
					}

					// Unlike clause -2, only LIST gets a default here, so blank BOOL, DECIMAL and
					// THREESTATES fields are inserted as NULL.
					if(isBlank(aVal) && dataType.equalsIgnoreCase("LIST")){
					try{
						aVal=customfRs2.getString("ListValues").split(",")[0];
					}catch(Exception ex){}
					}
					if(isNotBlank(aVal)){
						vals1+= "'"+ aVal +"',";
					}else{
						vals1+= "NULL,";
					}

					// A column is added for every row whatever its value, so cols1 and vals1 stay
					// aligned one to one.
					cols1+= "`"+customfRs2.getString("FieldName")+"`,";
				}

				// Strips the trailing commas, giving for example ",`A`,`B`" and ",'x',NULL".
				cols1=removeTrailing(cols1, ',');
				vals1=removeTrailing(vals1, ',');
			}break;
		}
    return new String[]{cols1,vals1} ;
    }

public static boolean hasVisibleCustomFieldsForSettings(int ContentQuery,ResultSetWrapper saleItemRs,HttpServletRequest request,StringBuilder htmlCode, SessionSettings UserSettings,DbConnector db){
        // Uses the session's picker table as the custom-field table name.
        return hasVisibleCustomFields(UserSettings.getPickerTable(), ContentQuery, saleItemRs, request, htmlCode, UserSettings, db);
    }

    /**
     * True when at least one custom field has the flag chosen by ContentQuery: 22 checks
     * ShowSearch, 33 checks ShowOnPrintOut and 55 checks ShowView. Any other code returns false.
     */
    public static boolean hasVisibleCustomFields(String uniqueTableName,int ContentQuery,ResultSetWrapper saleItemRs,HttpServletRequest request,StringBuilder htmlCode, SessionSettings UserSettings,DbConnector db){
        boolean ret=false;
		switch(ContentQuery){
			case 22:{
				String sql="SELECT count(*) as `Rows` FROM `"+uniqueTableName+"_cust_fields`  where `ShowSearch`=1";
				ret=false;
				ResultSetWrapper customfRs=db.query(sql);
				// A count(*) query without GROUP BY always yields exactly one row, so next() is
				// called without checking its result.
				customfRs.next();
				if(customfRs.getInt("Rows")>0){
					ret= true;
				}

			}break;
			case 33:{
				String sql="SELECT count(*) as `Rows` FROM `"+uniqueTableName+"_cust_fields`  where `ShowOnPrintOut`=1";
				ret=false;
				ResultSetWrapper customfRs=db.query(sql);
				customfRs.next();
				if(customfRs.getInt("Rows")>0){
					ret= true;
				}
			}break;

			case 55:{
				String sql="SELECT count(*) as `Rows` FROM `"+uniqueTableName+"_cust_fields`  where `ShowView`=1";
				ret=false;
				ResultSetWrapper customfRs=db.query(sql);
				customfRs.next();
				if(customfRs.getInt("Rows")>0) ret= true;
			}

		}
        return ret;
    }

    public static String[][] customFieldHeadersForSettings(int ContentQuery,ResultSetWrapper saleItemRs,HttpServletRequest request,StringBuilder htmlCode, SessionSettings UserSettings,DbConnector db){
        // Uses the session's picker table as the custom-field table name.
        return customFieldHeaders(UserSettings.getPickerTable(), ContentQuery, saleItemRs, request, htmlCode, UserSettings, db);
    }

    /**
     * Appends header markup for each listed custom field and returns {field names, type codes}, or
     * null when ContentQuery matches no case. Codes 50 to 53 use ShowView fields and codes 31 to
     * 33 use ShowOnPrintOut fields.
     */
    public static String[][] customFieldHeaders(String uniqueTableName,int ContentQuery,ResultSetWrapper saleItemRs,HttpServletRequest request,StringBuilder htmlCode, SessionSettings UserSettings,DbConnector db){
        String[][] ret = null;
		switch(ContentQuery){
			case 50:case 51:case 52: case 53:{
				String sql="SELECT `FieldLabel`,`FieldName`,`DataType`,`Length` FROM `"+uniqueTableName+"_cust_fields`  where `ShowView`=1 order by `DisplayOrder` asc";
				int ii=-1;
				ResultSetWrapper customfRs=db.query(sql);
				// The arrays are sized from the row count before iterating. ii starts at -1 and is
				// incremented first, so row k fills index k.
				int size=customfRs.getRowCount();
				String[] cols=new String[size];
				String[] dataTypes=new String[size];
				while(customfRs.next()){
					String dataType=customfRs.getString("DataType");
					// Types missing from the switch keep st and type code "0". The string switch
					// is case-sensitive, unlike the equalsIgnoreCase checks elsewhere, so a
					// DataType stored as "date" falls to the default.
					ii++;String  st="0";dataTypes[ii]="0";
                                    // st goes into the header's st attribute, while dataTypes
                                    // holds its own code. Numeric types get 1 in both, but TINYINT
                                    // and BOOL get st 0 with type 2, THREESTATES type 5 and
                                    // PICTURE type 7.
                                    switch (dataType) {
                                        case "DATETIME":
                                            st = "4"; dataTypes[ii] = "4";
                                            break;
                                        case "DATE":
                                            st = "3"; dataTypes[ii] = "3";
                                            break;
                                        case "TIME":
                                            st = "6"; dataTypes[ii] = "6";
                                            break;
                                        case "INT":
                                            st = "1"; dataTypes[ii] = "1";
                                            break;
                                        case "INTEGER":
                                            st = "1"; dataTypes[ii] = "1";
                                            break;
                                        case "INTEGER UNSIGNED":
                                            st = "1"; dataTypes[ii] = "1";
                                            break;
                                        case "REAL":
                                            st = "1"; dataTypes[ii] = "1";
                                            break;
                                        case "DECIMAL":
                                            st = "1"; dataTypes[ii] = "1";
                                            break;
                                        case "TINYINT":
                                            st = "0"; dataTypes[ii] = "2";
                                            break;
                                        case "BOOL":
                                            st = "0"; dataTypes[ii] = "2";
                                            break;
                                        case "THREESTATES":
                                            st = "0"; dataTypes[ii] = "5";
                                            break;
                                        case "PICTURE":
                                            st = "0"; dataTypes[ii] = "7";
                                            break;
                                    }





					// Code 50 appends an empty string, 51 an AFH element with the raw label, and
					// 53 a CSV column with a leading comma. Code 52 falls to the default and
					// appends a th cell with the translated label.
					switch(ContentQuery){
						case 50:{
							appendHtml(htmlCode, "");
						}break;

						case 51:{
							appendHtml(htmlCode, "<AFH st=\"" + st + "\">" + customfRs.getString("FieldLabel") + "</AFH>");
						}break;

						case 53:{
							appendHtml(htmlCode, "," + CSVString(customfRs.getString("FieldLabel")));
						}break;

						default:{
							appendHtml(htmlCode, "<th class='remove_c_ifempty' st=\"" + st + "\" >" + fieldTransalated(UserSettings, customfRs.getString("FieldLabel")) + "</th>");
						}break;
					}



					// Field names are stored for every code, so callers can read row values in the
					// same order as the headers.
					cols[ii]=customfRs.getString("FieldName");
				}

				ret=new String[][]{cols,dataTypes};

			}break;

			case 31:case 32:case 33:{
				String sql="SELECT `FieldLabel`,`FieldName`,`DataType`,`Length` FROM `"+uniqueTableName+"_cust_fields`  where `ShowOnPrintOut`=1 order by `DisplayOrder` asc";
				int ii=-1;
				ResultSetWrapper customfRs=db.query(sql);
				int size=customfRs.getRowCount();
				String[] cols=new String[size];
				String[] dataTypes=new String[size];
				while(customfRs.next()){
					String dataType=customfRs.getString("DataType");
					ii++;

					// Code 31 appends AFH elements and 32 appends th cells with a fixed st of 0,
					// while 33 appends nothing and only fills the arrays.
					if(ContentQuery==31){
						appendHtml(htmlCode, "<AFH>" + customfRs.getString("FieldLabel") + "</AFH>" );
					}else if(ContentQuery==32){
						appendHtml(htmlCode, "<th class='remove_c_ifempty' st=\"0\" >" + fieldTransalated(UserSettings, customfRs.getString("FieldLabel")) + "</th>");

					}
					cols[ii]=customfRs.getString("FieldName");
					// Unlike the ShowView branch, dataTypes here holds the raw DataType strings
					// rather than numeric codes, so callers must know which branch produced the
					// result.
					dataTypes[ii]=dataType;

				}

				ret=new String[][]{cols,dataTypes};

			}break;

		}
		return ret;
    }


	public static String locationFilter(HttpServletRequest request, SessionSettings UserSettings,DbConnector db){
		// Passes an empty restriction, which locationFilterValue then replaces with "35".
		return locationFilterValue(request, UserSettings, db, "");
	}

	/**
	 * Returns a location ID list for filtering. If the restriction is not "-1" and
	 * isAccessAllowedCsv denies the user, the result is forced to the user's own location.
	 * Otherwise a multi-valued LocationID parameter is joined with commas, then a single value is
	 * used, and failing both the result is "". For example, LocationID=3&LocationID=5 gives "3,5".
	 */
	public static String locationFilterValue(HttpServletRequest request, SessionSettings UserSettings,DbConnector db,String LocationAccessRestVals){
		 String ret="";
		 if(isBlank(LocationAccessRestVals)) LocationAccessRestVals="35";

			if(!LocationAccessRestVals.equals("-1") && !UserSettings.isAccessAllowedCsv(LocationAccessRestVals)   ){
				ret= UserSettings.getLocationId()+"";
			}else if(isNotNull((Object) getParamValues(request, "LocationID")) ){
				ret= escapeSqlString(joinWith(",",getParamValues(request, "LocationID")));
				// Removes a leading comma, for example one left by an empty first value.
				ret=removeLeading(ret, ',');
			}else  if( isNotNullString(getRequestValue(request,"LocationID"))   ){
				ret= escapeSqlString(getRawParam(request,"LocationID"));
			}

		return ret;
	}


    public static String startDateTime(HttpServletRequest request, SessionSettings UserSettings){
        // Returns "" when startDate_time is absent.
        return dateValueIfPresent(request, UserSettings, "startDate_time");
    }

    public static String stopDateTime(HttpServletRequest request, SessionSettings UserSettings){
        // When stopDate_time is absent, falls back to nowTimeString, so an open range ends at the
        // current time.
        String ret=dateValueIfPresent(request, UserSettings, "stopDate_time");
         if( !isNotBlank(ret) ){
            ret=nowTimeString() ;
        }
        return ret;
    }

    /**
     * Parses the named parameter with fTime only when it is non-blank, and otherwise returns "".
     */
    public static String dateValueIfPresent(HttpServletRequest request,SessionSettings UserSettings,String fieldName){
        String ret="";
        if( isNotBlank(getRequestValue(request,fieldName) ) ){
            ret=fTime(request,UserSettings,fieldName);
        }
        return ret;
    }

    public static String startDate(HttpServletRequest request, SessionSettings UserSettings){
        return dateOrDefault(request, UserSettings, "startDate");
    }

    public static String stopDate(HttpServletRequest request, SessionSettings UserSettings){
        return dateOrDefault(request, UserSettings, "stopDate");
    }

    /**
     * Unlike dateValueIfPresent, a blank parameter falls back to nowDateString, so start and stop
     * both default to today.
     */
    public static String dateOrDefault(HttpServletRequest request,SessionSettings UserSettings,String fieldName){
        String ret="";
        if( isNotBlank(getRequestValue(request,fieldName) )   ){
            ret=fDate(request,UserSettings,fieldName);
        }else{
            ret=nowDateString();
        }
        return ret;
    }

    public static void appendCategoryPicker(StringBuilder htmlCode,SessionSettings UserSettings,DbConnector db,String colName){
        appendCategoryPickerWithValue(htmlCode, UserSettings, db, colName, "");
    }

    /**
     * A blank selectedID defaults to 1. The method looks up that category's name and renders the
     * picker through appendImageUpload under the name prodcategorypicker, the field CategoryID and
     * the translated category label.
     */
    public static void appendCategoryPickerWithValue(StringBuilder htmlCode,SessionSettings UserSettings,DbConnector db,String colName,String selectedID){
        if(isBlank(selectedID)) selectedID="1";
        ResultSetWrapper RS=db.query("SELECT `Name` FROM `categories` where `CategoryID`="+ selectedID );
        RS.next();
        String name=RS.getString("Name");
        RS.close();
        appendImageUpload(htmlCode,UserSettings,"prodcategorypicker","CategoryID",selectedID,fieldTransalated(UserSettings,UserSettings.getItemCategoryLabel()),name );
    }

    public static void appendClassPicker(StringBuilder htmlCode,SessionSettings UserSettings,DbConnector db,String colName){
        appendClassPickerWithValue(htmlCode, UserSettings, db, colName, "");
    }

    /**
     * Same as the category picker but reads the class table and uses prodclasspicker, ClassID and
     * the class label.
     */
    public static void appendClassPickerWithValue(StringBuilder htmlCode,SessionSettings UserSettings,DbConnector db,String colName,String selectedID){
        if(isBlank(selectedID)) selectedID="1";
        ResultSetWrapper RS=db.query("SELECT `Name` FROM `class` where `ClassID`="+ selectedID );
        RS.next();
        String name=RS.getString("Name");
        RS.close();
        appendImageUpload(htmlCode,UserSettings,"prodclasspicker","ClassID",selectedID,fieldTransalated(UserSettings,UserSettings.getItemClassLabel()),name );
    }

    /**
     * Acts only when classId is 0 and className is non-blank. It finds the class by exact Name or
     * inserts it and takes the last insert ID, so "Tools" not yet present comes back as the new
     * row's ID. Any exception is swallowed and the incoming classId, 0, is returned.
     */
    public static int classIdByName(DbConnector db,SessionSettings UserSettings,int classId,String className){
        if(classId == 0 && isNotBlank(className)) {

                try{
                     ResultSetWrapper RS=db.query("select `ClassID` from `class` where `Name`='"+ className +"'");
                    if(RS.next()) {classId=RS.getInt("ClassID");
                    }else{
                        if( db.update( "insert into `class` set `Name`='"+ className +"'" )>0){
				classId=db.getLastInsertId();
                        }
                    }RS.close();
                }catch(Exception e){
                 }

            }

        return classId;
    }

    /**
     * Same lookup-or-insert as classIdByName but on the categories table, and errors likewise
     * return the incoming categoryId.
     */
    public static int categoryIdByName(DbConnector db,SessionSettings UserSettings,int categoryId,String categoryName){
        if(categoryId == 0 && isNotBlank(categoryName)) {

                try{
                    ResultSetWrapper RS=db.query("select `CategoryID` from `categories` where `Name`='"+ categoryName +"'");
                    if(RS.next()){
                        categoryId=RS.getInt("CategoryID");
                    }else{
                        if( db.update( "insert into `categories` set `Name`='"+ categoryName +"'" )>0){
				categoryId=db.getLastInsertId();
                        }
                    }RS.close();
                }catch(Exception e){
                 }

            }

        return categoryId;
    }

    /**
     * Refuses a BatchRefNo already present in rawmaterialsused_b by throwing ConnectionException,
     * so nothing is inserted in that case.
     */
    public static int insertRawMaterialBatch(DbConnector db,SessionSettings UserSettings,int offLocId,String batRefNo,String aNotes,String invincID) throws ConnectionException{
        ResultSetWrapper RS=db.query("select `ID_` from `rawmaterialsused_b` where `BatchRefNo`='"+ batRefNo +"'");
        if(RS.next()){
            //BatchRef no already exist
            throw new ConnectionException("Record already exist with given Batch/Ref/Inv No: " + batRefNo );
        }
        // invincID must be non-null because isEmpty is called on it directly. An empty value is
        // written as NULL, and any other value is escaped and quoted.
        String query="INSERT INTO `rawmaterialsused_b` (`ID_` ,`BatchRefNo`,`DateTime` ,`DateTime_` ,`DateEntry` ,`DateEntry_` ,`ANotes` ,`UserID` ,`InvoiceID` )VALUES (seq_next_val('rawmaterialsused_b') ,'"+ batRefNo +"',"+
					   "UTC_TIMESTAMP() , " +"UTC_TIMESTAMP() , " +
					    "'"+aNotes+"' , " + "'"+aNotes+"' , "+
						(invincID.isEmpty()?"NULL,":"'"+escapeSqlString(invincID)+"', ") + "" +
						"" + UserSettings.getUserId() +" ,"+ offLocId+")" ;

		 db.execute(query);
		 // Returns the sequence value from seq_next_val as the new batch ID.
		 return db.getLastSequenceValue();

    }

    /**
     * Deducts unitsUsed from one raw-material stock row, adds its cost to ItemCost and records a
     * usage line under batchId. It returns the usage line's sequence ID and throws before writing
     * anything if the row is missing or short.
     */
    public static int consumeRawMaterialStock(DbConnector db,SessionSettings UserSettings,DoubleCounter ItemCost,int batchId,String SID,String Stock_ID,double unitsUsed,String NoteVal) throws ConnectionException{

        Map<String,String> logicMap=new HashMap<>();
        if(isNotBlank(Stock_ID))logicMap.put("RID",Stock_ID);
        if(isNotBlank(SID))logicMap.put("StockID",SID);

        logicMap.put("LocationID",UserSettings.getLocationId()+"");
        // When the setting UsersAttachedToWareHouse is 1, also filters by the current user ID
        // under AllowedUserID.
        if( UserSettings.getSettingInt("UsersAttachedToWareHouse") == 1){
			logicMap.put("AllowedUserID",UserSettings.getUserId()+"");
        }

        String sql="SELECT "+SqlBuilder.rawMaterialStockQuery(logicMap);

        // Sorted by UnitsInStock descending, so the first match is the row holding the most stock.
        ResultSetWrapper RS=db.query(sql+" order by `UnitsInStock` desc" );
        if(RS.next()){

        }else{
            throw new ConnectionException(fieldTransalated(UserSettings,"The Specified "+UserSettings.getMaterialLabel()+" Stock Record Not Found. ")+ ( isNotBlank(Stock_ID)? 	UserSettings.getMaterialLabel()+"-ID: "+ Stock_ID : " " )+ ( isNotBlank(SID)? 	" Stock-ID: "+ SID : " " )+" in "+UserSettings.getOfficeLocationLabel()+"-ID: " + UserSettings.getLocationId() );
        }
        String stockrowID=RS.getString("ID");

        // Uses the rounded stock. For example, 10 in stock with 12 requested gives -2, which
        // throws with no update made.
        if(  RS.getRoundedDouble(  "UnitsInStock") -unitsUsed  <0 ){
            throw new ConnectionException(    fieldTransalated(UserSettings, "The Specified "+UserSettings.getMaterialLabel()+" Stock")   + " ID: " + RS.getInt("ID") +  " "+UserSettings.getMaterialLabel()+": " +  RS.getString("RawMaterial") + " in "+UserSettings.getWareHouseLabel()+": "+   RS.getString("WareHouse")  +" " +  fieldTransalated(UserSettings,"does not have up to the specified")+ " "+ fieldTransalated(UserSettings, "Quantity")+":" +unitsUsed +". "+  fieldTransalated(UserSettings, "It has") +": "  + RS.getString("UnitsInStock") +" " + fieldTransalated(UserSettings, "Units") );
        }

        //-------save notification if behind stock level
        double stockLeft=RS.getRoundedDouble("UnitsInStock")-unitsUsed;
            // Compares the remaining stock with the integer ReOderLevel. For example, 10 in stock,
            // 4 used and a level of 8 leaves 6, which is below 8, so the notification is sent
            // before the update.
            if(stockLeft < RS.getInt("ReOderLevel")){
                    sendNotification(UserSettings,db,42,
                                     "Units in stock:" +stockLeft+" of "+UserSettings.getMaterialLabel()+"-Stock-ID:" +RS.getInt("ID") +" "+UserSettings.getMaterialLabel()+": " +  RS.getString("RawMaterial") + " in "+UserSettings.getWareHouseLabel()+": "+   RS.getString("WareHouse")
                                     + "  is now below re-order level:" + RS.getInt("ReOderLevel")   );

            }

        // Decrements relative to the stored value in SQL instead of writing the value read
        // earlier.
        db.execute("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-" +unitsUsed+" "+
					     " WHERE `ID` ="+stockrowID+" ");

         // Cost is units × UnitCostPrice × ToGCRate, so 3 units at 2.5 with rate 1.0 adds 7.5 to
         // ItemCost.
         ItemCost.add(unitsUsed  * RS.getRoundedDouble("UnitCostPrice") * RS.getRoundedDouble("ToGCRate")   );

        NoteVal=escapeSqlString(NoteVal);
        // The usage line copies Currency, ToGCRate and UnitCostPrice from the stock row, so later
        // price changes do not alter recorded costs.
        String query="INSERT INTO `rawmaterialsused` set `ID`=seq_next_val('rawmaterialsused')" +
						",`BatchID`='"	+	batchId						+ "'"															+
						",`StockID`= '"	+	stockrowID							+ "'"			  										+
						",`Note` ='"	   +	  NoteVal						+ "'"	  										        	+
						",`Qty`='"		+	  unitsUsed						+ "' "															+
						",`Currency`='"	+	  RS.getInt("Currency")	+ "'"	  										+
						",`ToGCRate`="	+	  RS.getRoundedDouble("ToGCRate") + ""		  									+
						",`UnitCostPrice`='"+	  RS.getRoundedDouble("UnitCostPrice")						+ "'"	  										+
						" " ;


		db.execute(query);
		return db.getLastSequenceValue();



    }

    /**
     * Mirrors insertRawMaterialBatch for stock_used_b: a duplicate BatchRefNo throws
     * ConnectionException, and the method returns the new sequence value.
     */
    public static int insertStockUsedBatch(DbConnector db,SessionSettings UserSettings,int offLocId,String batRefNo,String aNotes,String invincID) throws ConnectionException{
        ResultSetWrapper RS=db.query("select `ID_` from `stock_used_b` where `BatchRefNo`='"+ batRefNo +"'");
        if(RS.next()){
            //BatchRef no already exist
            throw new ConnectionException("Record already exist with given Batch/Ref/Inv No: " + batRefNo );
        }
        String query="INSERT INTO `stock_used_b` (`ID_` ,`BatchRefNo`,`DateTime` ,`DateTime_` ,`DateEntry` ,`DateEntry_` ,`ANotes` ,`UserID` ,`InvoiceID` )VALUES (seq_next_val('stock_used_b') ,'"+ batRefNo +"',"+
					   "UTC_TIMESTAMP() , " +"UTC_TIMESTAMP() , " +
					    "'"+aNotes+"' , " + "'"+aNotes+"' , "+
						(invincID.isEmpty()?"NULL,":"'"+escapeSqlString(invincID)+"', ") + "" +
						"" + UserSettings.getUserId() +" ,"+ offLocId +")" ;


		 db.execute(query);
		 return db.getLastSequenceValue();

	}

}
