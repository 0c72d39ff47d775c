/*
 * Runs a two-step CSV import. On action 1 the uploaded file is copied into a new temporary table
 * in which every column is TEXT; the page previews the first five rows and shows a form that maps
 * each target field to a CSV column. On action 2 the mapped columns are read back from that table,
 * each accepted row is inserted into the table named by the db_import_targettable setting, and the
 * temporary table is dropped. The temporary table's name is carried between the two requests in
 * the session attribute "tempimporttable". Subclasses can shape the import by overriding
 * getColumns, acceptRow, onRowInserted and the empty render hooks.
 */
package app.web2;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import com.csvreader.CsvReader;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.util.ArrayList;

/**
 * Uploads larger than 2 MB are written to disk rather than kept in memory; one file may be at most
 * 10 MB and the whole request at most 50 MB.
 */
@MultipartConfig(fileSizeThreshold=1024*1024*2, 	// 2MB
maxFileSize=1024*1024*10,      	// 10MB
maxRequestSize=1024*1024*50)   	// 50MB
public class CsvDataImport extends BaseServlet
{

   /**
    * Builds the body through dispatchAction and then wraps it in a page titled with the translated
    * prefix plus db_import_desc. The three db_import_* settings are removed only after writeOutput
    * has read them, so each request that reaches this page must set them again.
    */
   @Override
   public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings)
   {

      // The session check runs before dispatch, so no import action runs ahead of it.
      AppHelper.checkSession(request, response, settings, db);

      StringBuilder builder = new StringBuilder();
      dispatchAction(request, response, builder, db, settings);

      // rpMode is read from the request and passed unchanged to writeOutput.
      int rpMode = AppHelper.getIntParam(request,"rpMode");

      AppHelper.writeOutput(request, response, db, settings,AppHelper.translate(settings, "Import Data into")+ settings.getSettingString("db_import_desc") +" Database", builder,rpMode,false);

      // The settings are removed after writeOutput because the title above reads db_import_desc.
      settings.removeSetting("db_import_targettable");

      settings.removeSetting("db_import_targettable2");

      settings.removeSetting("db_import_desc");

   }

   /**
    * Only user id 1 passes this check; every other id leads to AppHelper.denyAccess.
    */
   public void checkPermission(SessionSettings settings)
   {

      if (settings.getUserId() != 1)
      {

         AppHelper.denyAccess();

      }

   }

   /**
    * Routes on the integer "action" parameter. A value of 1 stores the upload and shows the
    * mapping form. A value of 2 runs the mapped import and then shows a fresh upload form. A
    * missing or any other value shows only the upload form. The permission check and the
    * record-limit check on the target table run before every action.
    */
   public void dispatchAction(HttpServletRequest request, HttpServletResponse response, StringBuilder builder, DbConnector db, SessionSettings settings)
   {

      checkPermission(settings);

      AppHelper.checkRecordLimit(db, settings, settings.getSettingString("db_import_targettable"), settings.getSettingString("db_import_desc"));

      int action = 0;

      // getIntArg is called only for a non-blank value; otherwise action stays 0 and the default
      // branch renders the upload form.
      if (AppHelper.isNotBlank(AppHelper.getParam(request, ("action"))))
      {

         action = AppHelper.getIntArg(request, "action");

      }

      switch (action)
      {

         case 1:
            // Action 1 is posted by the upload form's hidden field.
            processUpload(request, builder, db, settings);

            break;

         case 2:
            // Action 2 is posted by the mapping form. The import's messages are put into the
            // header or footer buffer, and the upload form is rendered afterwards so another file
            // can be sent.
            importMappedColumns(request, response, builder, db, settings);
            renderUploadForm(request, builder, db, settings);

            break;

         default:
            renderUploadForm(request, builder, db, settings);
      }

   }

   /**
    * Extension point called before the field table is written; it does nothing here.
    */
   public void renderHeaderHook(HttpServletRequest request, StringBuilder builder, DbConnector db, SessionSettings settings)
   {
   }

   /**
    * Extension point whose output falls inside the upload form, after the hidden action field and
    * before the file input, so any inputs it writes are posted along with action 1.
    */
   public void renderFieldsHook(HttpServletRequest request, StringBuilder builder, DbConnector db, SessionSettings settings)
   {
   }

   /**
    * Writes any pending messages, then a table describing each target field from getColumns,
    * numbered from 1. After that it writes a multipart form that posts action=1 with the file_csv
    * upload and the rowheader checkbox.
    */
   public void renderUploadForm(HttpServletRequest request, StringBuilder builder, DbConnector db, SessionSettings settings)
   {

      AppHelper.appendMessages(builder, settings);

      String formId = AppHelper.getScriptName(request);

      renderHeaderHook(request, builder, db, settings);

      //1st display the fields avalaible
      AppHelper.appendHtml(builder, "<h3>" + AppHelper.translate(settings, "Below are the fields/columns the file can have.") + "</h3>" + "<table class=\"table table-condensed table-striped\"\n" + "<thead>" + "<tr>" + "<th>" + AppHelper.translate(settings, "Column") + "</th> <th>" + AppHelper.translate(settings, "Field/Column Name") + "</th> <th>" + AppHelper.translate(settings, "Data Type") + "</th> <th>" + AppHelper.translate(settings, "Max Length") + "</th><th>" + AppHelper.translate(settings, "Required") + "</th>" + "</tr>" + "</thead>" + "<tbody>");
      // renderMapForm and importMappedColumns also read getColumns, so a single override changes
      // this description, the mapping form and the import together.
      ArrayList<ImportColumn> data = getColumns(db, settings);

      int i = 0;

      int sn = 0;

      int size = data.size();

      String label = "";
      String type = "";
      String columnName = "";
      int maxlength = 0;
      String defaultValue = "";
      boolean required = false;

      for (i = 0; i < size; i++)
      {

         // sn numbers the rows from 1. With the default columns, Name is shown as 1 and Age as 2.
         sn++;

         label = data.get(i).label;
         type = data.get(i).type;

         required = data.get(i).required;
         defaultValue = data.get(i).defaultValue;

         // A required field shows YES; an optional one shows an empty cell.
         AppHelper.appendHtml(builder, "<tr><td>" + sn + "</td><td>" + label + "</td><td>" + type + "</td><td>" + defaultValue + "</td><td>" + (required ? "YES" : "") + "</td></tr>");

      }

      AppHelper.appendHtml(builder, "</tbody></table>");

      // 2nd the upload form

      AppHelper.appendHtml(builder, "<h3 class=\"underline\">" + "Import Data into " + settings.getSettingString("db_import_desc") + "</h3>" + "<div  class=\"datasourcedivs\" >" + "<form class=\"dataentryform form-horizontal\"    enctype=\"multipart/form-data\"  method=\"post\"   action=\"" + AppHelper.formActionUrl(AppHelper.getRequestPath(request)) + "\" rpMode=\"4\"  id=\"" + formId + "regeditform\" targetcontainer=\"1\" >" + "    <input type=\"hidden\" name=\"action\" value=\"1\" />");

      // The hook's output falls between the hidden action input and the file input.
      renderFieldsHook(request, builder, db, settings);

      // The input name file_csv must match the name that processUpload passes to getUploadFiles.
      AppHelper.appendUploadField(builder, settings, "file_csv", ("You can upload CSV files only"));
      // When ticked, the checkbox posts "1". processUpload treats only the value 1 as meaning that
      // the first row is a header.
      AppHelper.appendCheckboxField(builder, settings, "rowheader", "1", "", false, AppHelper.translate(settings, "Use first row as header"), null);

      AppHelper.appendHtml(builder, "<input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" /><input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Upload Data\" /></form></div>");

   }

   /**
    * Checks the upload, names the columns, creates the temporary table, loads every non-blank
    * record, previews up to five rows and renders the mapping form. Any exception along the way,
    * including the ConnectionExceptions thrown here for bad input, is caught; its message goes to
    * the footer and the upload form is shown again.
    */
   public void processUpload(HttpServletRequest request, StringBuilder builder, DbConnector db, SessionSettings settings)
   {

      try
      {

         // As the code uses it, entry 0 is the client file name checked for its extension, and
         // entry 1 is the stored path that the reader opens and that is later deleted.
         String fileNames[] = AppHelper.getUploadFiles(request, settings, "file_csv");

         if (fileNames != null)
         {
            String fileName = fileNames[0];

            // The check compares the last three characters without regard to case: "data.CSV"
            // passes, while "data.txt" throws the not-a-CSV exception.
            if (AppHelper.substringAt(fileName, AppHelper.lengthOf(fileName) - 3).equalsIgnoreCase("csv"))
            {

               // Reads the stored file with a comma as the separator.
               CsvReader reader = new CsvReader(fileNames[1], ',');

               int rowHeader = 0;

               if (AppHelper.hasText(AppHelper.getParam(request, "rowheader")))
               {
                  // Only a value of 1 makes the first record a header; any other number leaves it
                  // as data.
                  rowHeader = AppHelper.getIntValue(request, "rowheader");

               }

               int row = 0;
               int column = 0;
               int lineCount = 0;

               String fieldValue = null;
               String sql2 = null;

               // The first record is read up front for two reasons: it fixes the column count, and
               // without a header it must also be inserted as the first data row.
               reader.readRecord();

               String[] columnsToImport = reader.getValues();

               if (columnsToImport != null)
               {

                  // The clone keeps the raw first-row values apart from columnsToImport, which is
                  // overwritten with column names below.
                  String[] firstLine = columnsToImport.clone();

                  // The first record's width fixes the width of every row. A later row with fewer
                  // values gets '' for the missing columns, and any extra values in a row are not
                  // read.
                  int noOfColumns = reader.getColumnCount();

                  if (noOfColumns > 0)
                  { //read each column from the first line of the file

                     //process each column read to generate it's final name

                     for (column = 0; column < noOfColumns; column++)
                     {

                        // In header mode each name is the sanitized header text with its spaces
                        // replaced by underscores.
                        if	(rowHeader == 1)
                        {

                           columnsToImport[column] = AppHelper.replaceAllText(" ", "_", AppHelper.sanitizeColumnName(columnsToImport[column]));

                        } // use data in column as column name

                        else
                        {

                           // Without a header the columns are named by 1-based position: Column_1,
                           // Column_2, and so on.
                           columnsToImport[column] = "Column_" + (column + 1); // use default column numbering as column name

                        }

                        // A header that is blank after sanitizing falls back to its position name;
                        // a blank third header becomes Column_3.
                        if (AppHelper.isEmptyText(columnsToImport[column]))
                        {

                           columnsToImport[column] = "Column_" + (column + 1); // if there is no column name, assign default column name

                        }

                     }

                     // Dropping firstLine in header mode means the header row is never inserted as
                     // data.
                     if (rowHeader == 1) //ignore first line
                     {
                        firstLine = null;

                     }

                     HttpSession session = request.getSession(true);

                     // If an earlier upload in this session left a temporary table behind, that
                     // table is dropped first, so the session tracks only one temporary table.
                     if (AppHelper.isSet(session.getAttribute("tempimporttable")))
                     {

                        db.tryExecuteUpdate(" drop table " + session.getAttribute("tempimporttable")); // remove old temp table

                        session.removeAttribute("tempimporttable");

                     }

                     // A random suffix makes the name unique. The backquotes are needed because
                     // the name is placed directly into SQL text.
                     String tempTable = "`temp_" + AppHelper.randomSuffix() + "`";
                     // Each CSV column becomes a nullable TEXT column, so any content is accepted.
                     // The auto-increment __ID key numbers the rows for the preview.
                     String sql = "create table " + tempTable + ""	+ "(" + "`__ID` INT NOT NULL AUTO_INCREMENT ,";

                     //create new temp table on the server to  import data
                     for (column = 0; column < noOfColumns; column++)
                     {

                        sql += " `" + columnsToImport[column] + "` TEXT NULL ,";

                     }

                     sql += "PRIMARY KEY ( `__ID` )) ENGINE=INNODB";

                     // Any result above -1 counts as created. Otherwise the thrown message points
                     // to a CSV column named __ID, which would clash with the key column.
                     if (db.executeUpdate(sql) > -1)
                     {

                        //temp table created

                        session.setAttribute("tempimporttable", tempTable);

                        // The column list is built once and reused for every row, for example
                        // `Column_1`, `Column_2`.
                        String cols = "";

                        // generate column part of insert script once and reuse it for each row to be read

                        for (column = 0; column < noOfColumns; column++)
                        {

                           fieldValue = columnsToImport[column];

                           // Only the first name is written without a leading comma.
                           if (column == 0)
                           {

                              cols += "`" + fieldValue + "`";

                           }

                           else
                           {

                              if (column > 0)
                              {

                                 cols += ", " + "`" + fieldValue + "`";

                              }
                              
                           }

                        }

                        // The range always covers every column from 0 to noOfColumns, so each
                        // VALUES list has as many entries as cols.
                        int columnStart = 0;
                        int columnEnd = noOfColumns;

                        // The do-while makes one pass even when firstLine is null, as it is in
                        // header mode, so that pass only reads the next record. The loop ends once
                        // readRecord returns false.
                        do
                        {

                           if (firstLine != null)
                           {

                              sql = "";
                              sql2 = "";

                              for (column = columnStart; column < columnEnd; column++)
                              {

                                 // Each value is passed through escapeSql and wrapped in single
                                 // quotes; positions beyond this row's length become ''.
                                 fieldValue = AppHelper.escapeSql(column < firstLine.length ? firstLine[column] : "");

                                 if (column == columnStart)
                                 {

                                    sql += "'" + fieldValue + "'";

                                 }

                                 else
                                 {

                                    sql += ", '" + fieldValue + "'";

                                 }

                                 // sql2 joins the trimmed values only so that an all-blank line
                                 // can be detected.
                                 sql2 += fieldValue.trim();
                              }

                              // A line whose values are all blank, such as a trailing ",,", is
                              // skipped. row counts only inserts that reported at least one
                              // affected row.
                              if (!sql2.trim().isEmpty())
                              {

                                 if (db.tryExecuteUpdate("INSERT INTO " + tempTable + "(" + cols + ") VALUES (" + sql + ")") > 0)
                                 {

                                    row++;

                                 }

                              }

                           }

                           lineCount++;

                           // Resetting firstLine ensures the loop ends when there are no more
                           // records.
                           firstLine = null;

                           // advance to the next record of the file
                           if (reader.readRecord())
                           {

                              firstLine = reader.getValues();

                           }

                        } while (firstLine != null);

                        // The reader is closed before the uploaded file is deleted.
                        reader.close();

                        // delete the uploaded csv file

                        new File(fileNames[1]).delete();

                        // row reports the rows actually inserted, not the lines read.
                        AppHelper.appendHtml(builder, "<br/>" + "Total records of : " + row + " from the uploaded data has been  imported into a temp location ");

                        AppHelper.appendHtml(builder, "<br/> Displaying the first five rows of your uploaded data:");

                        // Only five rows are fetched for the preview, whatever the size of the
                        // upload.
                        ResultSetWrapper recordSet = db.query("select * from  " + tempTable + " limit 5");

                        AppHelper.appendHtml(builder, "<table class=\"table table-condensed table-striped\" >" + "<thead><tr>" + "<th>" + AppHelper.translate(settings, "SN") + "</th>");

                        for (column = 0; column < noOfColumns; column++)
                        {

                           AppHelper.appendHtml(builder, "<th>" + columnsToImport[column] + "</th>");

                        }

                        AppHelper.appendHtml(builder, "</tr></thead><tbody>");

                        row = 0;

                        while (recordSet.next())
                        {
                           if (row == 0)
                           {

                              row = 1;

                           }

                           else
                           {

                              row = 0;
                           }

                           // The SN cell shows the auto-increment __ID rather than a running
                           // count.
                           AppHelper.appendHtml(builder, "<tr>  <td>" + recordSet.getString("__ID") + "</td>");

                           for (column = 0; column < noOfColumns; column++)
                           {

                              // Cells are looked up by the final column names and HTML-escaped.
                              AppHelper.appendHtml(builder, "<td>" + AppHelper.escapeHtml(recordSet.getString(columnsToImport[column])) + "</td>");

                           }

                           AppHelper.appendHtml(builder, "</tr>");

                        }

                        AppHelper.appendHtml(builder, "</tbody></table><br/>");

                        //generate the mapping form

                        AppHelper.clearErrors(settings);

                        // The mapping form receives the final column names, so its option values
                        // match the temporary table's columns exactly.
                        renderMapForm(request, builder, db, settings, noOfColumns, columnsToImport);

                     }

                     else
                     {

                        // Throwing here moves control to the catch below, which shows the message
                        // and the upload form.
                        throw new ConnectionException("Could not create temp table ensure that the file does not have any coloumn like __ID ");

                     }

                  }

                  else
                  {

                     // Reached when the first record has no columns.
                     throw new ConnectionException("Could not process data");

                  }

               }

               else
               {

                  // Reached when the reader returned no values for the first record.
                  throw new ConnectionException("Could not process data");

               }

            }

            else
            {

               throw new ConnectionException("The file is not a CSV file: " + fileName);

            }

         }

         else
         {

            throw new ConnectionException("No CSV File Uploaded");

         }

      }

      catch (Exception e)
      {

         // Earlier errors are cleared so that only this exception's message appears in the footer.
         AppHelper.clearErrors(settings);
         settings.setFooterBuffer(e.getMessage());

         renderUploadForm(request, builder, db, settings);

      }

   }

   /**
    * Extension point whose output falls inside the mapping form before its table, so any inputs it
    * writes are posted along with action 2.
    */
   public void renderMapHeaderHook(HttpServletRequest request, StringBuilder builder, DbConnector db, SessionSettings settings, int noOfColumns, String[] columnsToImport)
   {
   }

   /**
    * Extension point whose output falls after the mapping table and before the submit buttons.
    */
   public void renderMapFooterHook(HttpServletRequest request, StringBuilder builder, DbConnector db, SessionSettings settings, int noOfColumns, String[] columnsToImport)
   {
   }

   /**
    * Builds one shared option list, made of a blank entry and every CSV column, and writes a
    * select for each target field, named by that field's columnName. The form posts action=2, and
    * importMappedColumns reads the selects back under the same names.
    */
   public void renderMapForm(HttpServletRequest request, StringBuilder builder, DbConnector db, SessionSettings settings, int noOfColumns, String[] columnsToImport)
   {

      String formId = AppHelper.getScriptName(request);

      ArrayList<ImportColumn> fieldsToImport = getColumns(db, settings);

      int i = 0;

      int size = fieldsToImport.size();

      int column = 0;
      String label = "";
      String type = "";
      String columnName = "";

      // The empty value marks a field as not mapped; importMappedColumns skips any field whose
      // parameter has no text.
      String options = "<option value=''>" + AppHelper.translate(settings, "Select a field or live blank to ignore") + "</option>";

      for (column = 0; column < noOfColumns; column++)
      {

         // Each option's value is a temporary-table column name, which becomes the source column
         // of the import.
         options += "<option value='" + columnsToImport[column] + "'>" + columnsToImport[column] + "</option>";

      }

      // The shared string ends with </select>, so each row can append it directly after its
      // opening select tag.
      options += "</select>";

      //display mapping form

      AppHelper.appendHtml(builder, "<div  class=\"datasourcedivs\" >" + "<form     method=\"post\"   action=\"" + AppHelper.formActionUrl(AppHelper.getRequestPath(request)) + "\" rpMode=\"4\"  id=\"" + formId + "regeditform\" targetcontainer=\"1\" >" + "    <input type=\"hidden\" name=\"action\" value=\"2\" />");

      renderMapHeaderHook(request, builder, db, settings, noOfColumns, columnsToImport);

      //start mapping each column

      AppHelper.appendHtml(builder, "<h3>" + AppHelper.translate(settings, "Map the columns of the uploaded data to the equivalent field") + "</h3>");

      AppHelper.appendHtml(builder, "<table class=\"table table-condensed table-striped\"" + "<thead><tr>" + "<th>" + AppHelper.translate(settings, "Field") + "</th>" + "<th>" + AppHelper.translate(settings, "Target Field") + "</th></tr></thead><tbody>");

      for (i = 0, size = fieldsToImport.size(), label = "", type = ""; i < size; i++)
      {

         label = fieldsToImport.get(i).label;
         type = fieldsToImport.get(i).type;

         // The select name is the target column name, and the chosen value is the source column.
         AppHelper.appendHtml(builder, "<tr><td>" + label + "( " + type + ")" + "    =></td><td>" + "<select name='" + fieldsToImport.get(i).columnName + "'>" + options + "</td></tr>");

      }

      AppHelper.appendHtml(builder, "</tbody></table>");

      renderMapFooterHook(request, builder, db, settings, noOfColumns, columnsToImport);

      AppHelper.appendHtml(builder, "<input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" /><input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Import Into DataBase\" /></form></div>");

   }

   /**
    * Extension point called after each successful insert, with the new id from fetchLastInsertId
    * and the temporary-table row that was imported.
    */
   public void onRowInserted(HttpServletRequest request, DbConnector db, SessionSettings settings, int rowId, ResultSetWrapper recordSet)
   {
   }

   /**
    * Returning false skips the row and adds it to unAcceptTotal; the summary messages describe
    * such rows as already existing in the database.
    */
   public boolean acceptRow(HttpServletRequest request, DbConnector db, SessionSettings settings, ResultSetWrapper recordSet)
   {

      return true;
   }

   /**
    * Collects the posted field-to-column pairs, selects only the chosen source columns from the
    * temporary table, and builds one INSERT per accepted row. Empty values are replaced by
    * defaults that depend on the field type. The method counts inserted, failed and rejected rows,
    * reports them, and then drops the temporary table and clears the session attribute whether or
    * not anything was imported.
    */
   public void importMappedColumns(HttpServletRequest request, HttpServletResponse response, StringBuilder builder, DbConnector db, SessionSettings settings)
   {

      ArrayList<ImportColumn> fieldsToImport = getColumns(db, settings);

      String targetColumnsList = "";

      ArrayList<String> sourceColumnsList = new ArrayList<>();

      ArrayList<String> columnsDataType = new ArrayList<>();

      String sourceColumnsString = "";

      String columnName = "`";
      String details = "";

      int i = 0;

      int size = fieldsToImport.size();
      String keyValue = "";
      String value = "";

      String type = "";

      // Position k in sourceColumnsList, columnsDataType, targetColumnsList and
      // sourceColumnsString all describe the same mapping, in getColumns order.
      for (i = 0; i < size; i++)
      {

         keyValue = "";
         value = "";

         columnName = fieldsToImport.get(i).columnName;
         type = fieldsToImport.get(i).type;

         if (AppHelper.hasText(AppHelper.getParam(request, columnName)))
         {

            keyValue = "`" + columnName + "`";
            // The source column name is backquoted, with any backquotes inside it doubled, so a`b
            // becomes `a``b`.
            value = "`" + AppHelper.getParam(request, columnName).replace("`", "``") + "`";

            // The raw name is kept for the getString lookups in each row.
            sourceColumnsList.add(AppHelper.getParam(request, columnName));
            columnsDataType.add(type);

            if (AppHelper.isEmptyText(targetColumnsList))
            {

               targetColumnsList = keyValue;

            }

            else
            {

               targetColumnsList += "," + keyValue;

            }

            if (AppHelper.isEmptyText(sourceColumnsString))
            {
               sourceColumnsString = value;
            }
            
 
            else
            {

               sourceColumnsString += "," + value;

            }

         }

      }

      HttpSession session = request.getSession(true);
      int x = 0;
      ResultSetWrapper recordSet;
      String allData = "";

      int importTotal = 0;
      int skipTotal = 0;
      int unAcceptTotal = 0;

      // With no field mapped, no query or insert runs; only the footer message is set before the
      // drop below.
      if (AppHelper.hasText(targetColumnsList))
      {

         // Only the mapped source columns are selected. The same CSV column may be chosen for
         // several target fields.
         recordSet = db.query("select " + sourceColumnsString + " from " + session.getAttribute("tempimporttable"));

         while (recordSet.next())
         {

            if (!acceptRow(request, db, settings, recordSet))
            {

               unAcceptTotal++;

               continue;

            }

            // The target table comes from the db_import_targettable setting, which renderPage
            // removes after each request.
            details = "insert into  " + settings.getSettingString("db_import_targettable") + "(" + targetColumnsList + ") values (";

            for (x = 0, allData = ""; x < sourceColumnsList.size(); x++)
            {

               value = recordSet.getString(sourceColumnsList.get(x));

               value = AppHelper.escapeSql(value);

               String args = null;

               // An empty or null value gets a default chosen by type: 0 for the numeric types, -1
               // for THREESTATES, an unquoted NULL for the date and time types, and '' otherwise.
               // An empty Age, typed "Number", is inserted as 0.
               if ((value == null || value.isEmpty()))
               {

                  // not data imported so clear the value

                  switch (columnsDataType.get(x))
                  {

                     case "DECIMAL":
                     case "INT":
                     case "BOOL":
                     case "Number":

                        args = "0";

                        break;

                     case "THREESTATES":

                        args = "-1";

                        break;

                     case "DATE":
                     case "DATETIME":
                     case "TIME":

                     case "Time(HH:MM:SS)":
                     case "Date(YYYY-MM-DD)":

                        args = "NULL";

                        break;

                     default:
                        args = "''";

                        break;
                  }

               }

               else

               {

                  // A non-empty value is inserted as the escaped text inside single quotes.
                  args = "'" + value + "'";
               }

               // Each value is followed by a comma; trimLastComma with ',' is applied before the
               // closing parenthesis is added.
               allData += args + ",";

            } // inner for

            details += allData;

            details = AppHelper.trimLastComma(details, ',');

            details = details + ")";

            // An insert reporting at least one affected row counts as imported and triggers
            // onRowInserted; anything else adds to skipTotal.
            if (db.tryExecuteUpdate(details) > 0)
            {

               importTotal++;

               onRowInserted(request, db, settings, db.fetchLastInsertId(), recordSet);

            }

            else
            {

               skipTotal++;
            }

         } //outer while

         recordSet.refreshRows();

         // At least one import puts the summary in the header buffer. Otherwise the failure text
         // goes to the footer, and both carry the rejected and failed counts when they are above
         // zero.
         if (importTotal > 0)
         {

            settings.setHeaderBuffer(("Total records of " + importTotal + " imported.") + ((unAcceptTotal > 0 ? "<br/>" + unAcceptTotal + " records where skipped because they already exist in the database" : "")) + ((skipTotal > 0 ? "<br/>" + skipTotal + " records failed to import due to data error" : "")));

         }

         else
         {

            settings.setFooterBuffer((" Data importation failed. Please check the data again to be sure the content corresponds to the datatypes of the field(s) specified.") + ((unAcceptTotal > 0 ? "<br/>" + unAcceptTotal + " records where skipped because they already exist  in the database" : "")) + ((skipTotal > 0 ? "<br/>" + skipTotal + " records failed to import due to data error" : "")));

         }

      } //end if

      else

      {

         settings.setFooterBuffer(("You did not specify any Field to Import from<br/> Data Import Ignored"));

      }

      //delete temp table

      db.tryExecuteUpdate(" drop table " + session.getAttribute("tempimporttable"));

      //remove attributes

      session.removeAttribute("tempimporttable");

   }

   /**
    * Works like importMappedColumns, but with two target tables. Master fields come from
    * getAllColumns and detail fields from getExtraColumns. Each accepted row is inserted into
    * db_import_targettable, and then an INSERT IGNORE writes a row into db_import_targettable2
    * with `__ID` set to the new master id. A record counts as imported only when both inserts
    * report an affected row.
    */
   public void importWithDetailTable(HttpServletRequest request, HttpServletResponse response, StringBuilder builder, DbConnector db, SessionSettings settings)
   {
                ArrayList<ImportColumn> fieldsToImport = getAllColumns(db,settings);

                HttpSession session	=	request.getSession(true);

                String customName1	=	"";
                String customName	=	"";
                String val1			=	"";
                String val2			=	"";

                String insertData1	=	"";
                String insertData	=	"";
                String selectData1	=	"";
                String selectData2	=	"";

                String columnName	=	"`";
                String details		=	"";

                int i	=	0;

                int size	=	fieldsToImport.size();
   
                ArrayList<String> sourceColumnsList = new ArrayList<>();
   
                ArrayList<String> sourceColumnsList2 = new ArrayList<>();

                ArrayList<String> columnsDataType = new ArrayList<>();
   
                ArrayList<String> columnsDataType2 = new ArrayList<>();

                String type	=	"";

                for (i = 0; i < size; i++)
                {


                    customName1 	=	"";
                    customName 		=	"";
                    val1 		=	"";
                    val2 		=	"";

                    columnName  = 	fieldsToImport.get(i).columnName;
                    type = fieldsToImport.get(i).type;
   
                    if	( AppHelper.hasText(	AppHelper.getParam(request, columnName)	)	)
                    {

                       customName1 	=	 "`"+columnName+"`";
                       val1 		=	 "`"+AppHelper.getParam(request, columnName)+"`";
   
                       sourceColumnsList.add(	AppHelper.getParam(request, columnName) );

                       columnsDataType.add(type);

                       if	( AppHelper.isEmptyText(insertData1) )
                       	insertData1 = customName1;

                       else
                       	insertData1 += ","+customName1;

                       if	( AppHelper.isEmptyText(selectData1) )
                       	selectData1 = val1;

                       else
                       	selectData1 += ","+val1;

                    }

                }
    
                // Detail mappings are read from request parameters named after the extra columns,
                // the same way the master mappings are read above.
                ArrayList<ImportColumn> extFields = getExtraColumns(db,settings);
    
                size = extFields.size();

                for (i = 0; i < size; i++)
                {

                    customName1 	=	"";
                    customName 		=	"";
                    val1 		=	"";
                    val2 		=	"";

                    columnName  = 	extFields.get(i).columnName;
                    type = extFields.get(i).type;
   
                    if	( AppHelper.hasText(	AppHelper.getParam(request, columnName)	)	)
                    {

                       customName1 	=	 "`"+columnName+"`";
                       val1 		=	 "`"+AppHelper.getParam(request, columnName)+"`";
   
                       sourceColumnsList2.add(	AppHelper.getParam(request, columnName) );

                       columnsDataType2.add(type);

                       if	( AppHelper.isEmptyText(	insertData	)	)
                       	insertData = customName1;

                       else
                       	insertData += ","+customName1;

                       if	( AppHelper.isEmptyText(	selectData2	)	)
                       	selectData2 = val1;

                       else
                       	selectData2 += ","+val1;

                    }

                }

                int importTotal	=	0;
                int skipTotal	=	0;
                int unAcceptTotal	=	0;

                ResultSetWrapper recordSet;

                String allData	=	"";

                int x	=	0;

                // At least one master field must be mapped; detail mappings are optional.
                if	( AppHelper.hasText(insertData1)	)
                {
                    // All temporary-table columns are selected, and each value is looked up by its
                    // mapped name.
                    recordSet	=	db.query("select * from "+session.getAttribute("tempimporttable")	);

                    while	(recordSet.next()	)
                    {


                        if	( !acceptRow(request, db, settings, recordSet) )
                        {

                           unAcceptTotal++;

                           continue;

                        }

                        details	=	"insert into  "+settings.getSettingString("db_import_targettable")+"("+insertData1+") values(";

                        allData = "";
                        for(x=0;x < sourceColumnsList.size();x++)
                        {

                            val1 	=	recordSet.getString(sourceColumnsList.get(x));

                            val1	=	AppHelper.escapeSql(val1);

                            String target = null;

                            if ((val1 == null || val1.isEmpty()))
                            {

                               // not data imported so clear the value

                               switch (columnsDataType.get(x))
                               {

                                  case "DECIMAL":
                                  case "INT":
                                  case "BOOL":
                                  case "Number":

                                     target = "0";

                                     break;

                                  case "THREESTATES":

                                     target = "-1";

                                     break;

                                  case "DATE":
                                  case "DATETIME":
                                  case "TIME":

                                  case "Time(HH:MM:SS)":
                                  case "Date(YYYY-MM-DD)":

                                     target = "NULL";

                                     break;

                                  default:
                                     target = "''";

                                     break;

                               }

                            }

                            else

                            {

                               target = "'" + val1 + "'";

                            }

                            allData += target + ",";

                        } // inner for

                        details	+=	allData;

                        details	=	AppHelper.trimLastComma(details, ','	);

                        details	=	details+")";
       
                        if	(
                        		db.tryExecuteUpdate(	details	) > 0
                        	)
                        {

                           // x now holds the new master id and is written into the detail
                           // statement before it is reused as the loop counter below.
                           x	=	db.fetchLastInsertId();

                           // A non-positive insert id adds to skipTotal without writing a detail
                           // row.
                           if	( x > 0	)
                           {

                              onRowInserted(request, db, settings, x, recordSet);

                              boolean ok = true;

                              //Proceed with detail table importation

                              allData = "";

                              // With no detail field mapped, the detail row carries only `__ID`,
                              // written with INSERT ... SET syntax.
                              if	( AppHelper.isEmptyText(insertData)	)
                              {
                                 details	=	"insert ignore into  "+settings.getSettingString("db_import_targettable2")+" set `__ID`="+x+"";

                              }

                              else
                              {
                                 // __ID comes first, followed by the mapped detail columns in
                                 // getExtraColumns order.
                                 details	=	"insert ignore into  "+settings.getSettingString("db_import_targettable2")+"(`__ID`,"+insertData+") values("+x+",";

                                 for	(x=0;x
                                         < sourceColumnsList2.size()
                                        ;x++)
                                 {

                                    val1 	=	recordSet.getString(sourceColumnsList2.get(x));

                                    val1	=	AppHelper.escapeSql(val1);

                                    String target = null;

                                    // Empty detail values get the same type defaults as the master
                                    // values.
                                    if ((val1 == null || val1.isEmpty()))
                                    {

                                    	// not data imported so clear the value

                                    	switch (columnsDataType2.get(x))
                                    	{

                                    		case "DECIMAL":
                                    		case "INT":
                                    		case "BOOL":
                                    		case "Number":

                                    		target = "0";

                                    		break;

                                    		case "THREESTATES":

                                    		target = "-1";

                                    		break;

                                    		case "DATE":
                                    		case "DATETIME":
                                    		case "TIME":

                                    		case "Time(HH:MM:SS)":
                                    		case "Date(YYYY-MM-DD)":

                                    		target = "NULL";

                                    		break;

                                    		default:
                                    		target = "''";

                                    		break;

                                    	}

                                    }

                                    else

                                    {

                                    	target = "'" + val1 + "'";

                                    }

                                    allData += target + ",";

                                 } // inner for

                                 details	+=	allData;
                                      
                                 details	=	AppHelper.trimLastComma(details, ','	);
                                      
                                 details=details+")";

                              }

                              // A detail insert that affects no rows, including one ignored as a
                              // duplicate by INSERT IGNORE, adds to skipTotal even though the
                              // master row has already been inserted.
                              if	(db.tryExecuteUpdate(details)<=0
                                     )
                              {

                                 ok = false;

                                 skipTotal++;

                              }

                              if	( ok )
                                 importTotal++;

                           }

                           else
                           {

                              skipTotal++;

                           }

                        }

                        else
                        {

                           // The master insert affected no rows, so no detail row is attempted.
                           skipTotal++;

                        }

                    } //outer while

                    recordSet.refreshRows();

                    if	( importTotal > 0 )
                    {
                        settings.setHeaderBuffer(
                        		(	"Total records of "+ importTotal + " imported." )+
                        		(
                        			(unAcceptTotal > 0 ? "<br/>"+unAcceptTotal+" records where skipped because they already exist in the database" : ""))+
                        			(
                        			(skipTotal > 0 ? "<br/>"+skipTotal+" records failed to import due to data error" : "")
                        			));
                    }

                    else
                    {
                       settings.setFooterBuffer(
                       		(
                       			" Data importation failed. Please check the data again to be sure the content corresponds to the datatypes of the field(s) specified." )+
                       		(
                       			(unAcceptTotal > 0 ? "<br/>"+unAcceptTotal+" records where skipped because they already exist in the database" : ""))+
                       			(
                       			(skipTotal > 0 ? "<br/>"+skipTotal+" records failed to import due to data error" : "")
                       			));

                    }

                } //end if

                else
                {
                	settings.setFooterBuffer(	"<br/>"+AppHelper.translate(settings,"You did not specify any Field to Import from" )+"<br/> Data Import Ignored" );
                }
                    //delete temp table
                    db.tryExecuteUpdate(	" drop table "+session.getAttribute("tempimporttable")	);
                //remove attributes
                session.removeAttribute(	"tempimporttable");
   }

   /**
    * Default target fields. columnName is both the target column and the select name, and type is
    * matched against the import's empty-value switch: an empty "Number" becomes 0, while "Text"
    * falls to ''.
    */
   public ArrayList<ImportColumn> getColumns(DbConnector db, SessionSettings settings)
   {
      ArrayList<ImportColumn> data = new ArrayList<>();

      data.add(new ImportColumn(this, "Col_Name", "Name", "Text"));
      data.add(new ImportColumn(this, "Col_Age", "Age", "Number"));

      return data;
   }

   /**
    * Returns an empty list by default, so importWithDetailTable writes detail rows that hold only
    * `__ID`.
    */
   public ArrayList<ImportColumn> getExtraColumns(DbConnector db, SessionSettings settings)
   {
      ArrayList<ImportColumn> data = new ArrayList<>();

      return data;
   }

   /**
    * importWithDetailTable reads its master fields from this method, which returns getColumns
    * unchanged.
    */
   public ArrayList<ImportColumn> getAllColumns(DbConnector db, SessionSettings settings)
   {
      ArrayList<ImportColumn> data = getColumns(db, settings);

      return data;
   }

   /**
    * Returns a short description of the servlet.
    *
    * @return a String containing servlet description
    */
   @Override
   public String getServletInfo()
   {
      return "DataImportBase";

   }

}
