/*
 * Lets one administrator download an encrypted backup of the client database, or shows the page
 * that offers it. `renderPage` checks the session and the user, then reads `rpMode`. Mode 7 does
 * the backup: it drops temporary tables, stamps registration and version data, and writes a SQL
 * script built by `buildCustomFieldsSql` (which finishes with `buildSharedTablesSql`). It then
 * dumps the database, encrypts the script and the dump with `encryptFile`, zips the folder and
 * streams the zip. Any other mode renders an explanation and a button that posts back with mode 7.
 * `encryptFile` and `decryptFile` share the single `backupKey` field, and `readDecryptedFile`
 * reverses what `encryptFile` produced.
 */
package app.database.admin;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.error.OperatingSystem;
import app.session.SessionSettings;
import app.web2.AppHelper;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.Date;

@WebServlet(name = "OnlineDatabaseDownload", urlPatterns = {"/OnlineDatabaseDownload","/OnlineDatabaseDownload.jsp"})
public class OnlineDatabaseDownloadServlet extends  app.web2.BaseServlet {

    // Base64 text of the symmetric key used by both `encryptFile` and `decryptFile`. It is decoded
    // on every call, so files encrypted here can only be read back by code that decodes this same
    // value.
    private final String backupKey = "Pn0uLlczP3lqM24t";

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
        // The session check runs before the permission test, so `session.getUserId()` is read only
        // after `checkSession` has had its chance to act on the request.
        AppHelper.checkSession(request, response, session, db);
        // Only the user with ID 1, and only when running as the web deployment, gets past this
        // point. Everyone else gets a `ConnectionException` before any table is dropped or any
        // file is written.
        if (!AppHelper.isWeb || session.getUserId() != 1) {
            throw new ConnectionException("Usage not allowed");
        }
        String ScriptName = AppHelper.getScriptName(request);
        StringBuilder strb = new StringBuilder();
        // Mode 7 is the value the default page's form submits (see `searchBoxWithMode` below).
        // Every other value, including a missing parameter, falls through to the default branch.
        int mode = AppHelper.getModeParam(request,"rpMode");
        switch (mode) {
            case 7:{
                // The `pathsep` property joins every path built below. A blank value falls back to
                // "/".
                String path_sep =session.appProperties.getProperty("pathsep");
                if(AppHelper.isBlankValue(path_sep)){
                    if (session.appDebugMode) {
                        AppHelper.logMessage("path separator is empty:" + path_sep, session);
                    }
                    path_sep="/";
                }
                        String verName = session.appProperties.getProperty("version");
                        String verBuild = session.appProperties.getProperty("build");
                        // The label written later to `bku.name`: company name plus the current
                        // time, formatted in the session's zone and date format.
                        String bkuName = session.getCompanyName() + " Database on " + AppHelper.formatNowInZone(session.timeZoneOffset, session.getDateFormat());
                        // Epoch milliseconds as text. This is the one identifier for this backup:
                        // the folder name and the base name of the `.pre`, `.bku` and `.var`
                        // files. For a value T, the files are T.pre, T.bku and T.var inside folder
                        // T.
                        String bkuVer = new Date().getTime() + "";
                        // drop leftover temporary tables before dumping
                        ResultSet rs0 = db.query("show tables like 'temp_%'");
                        // In SQL LIKE the underscore matches any single character. So every table
                        // whose name starts with "temp" followed by at least one more character is
                        // dropped, not only names containing a literal underscore.
                        while (rs0.next()) {
                            String tn = rs0.getString(1);
                            db.executeUpdate("drop table `" + tn + "`");
                        }
                        // Loads the registration row for the session's client from a table in
                        // another schema. If no row exists, the request stops here, after the
                        // temporary tables are gone but before the `key` table is changed or any
                        // file is written.
                        rs0 = db.query("select * from `erprev_posrev`.`clients2` where `ID`=" + session.getClientId());
                        if (!rs0.next()) {
                            throw new ConnectionException("Configuration error: ClientID is different");
                        }
                        // stamp the registration data and version into the database being dumped
                        db.executeUpdate("update `key` set `DateTime`='" + rs0.getString("DateReg") + "'"
                                + " ,`DateTimeLong`='" + rs0.getString("DateRegLong") + "'"
                                + " ,`Key`='" + rs0.getString("Key") + "'"
                                + " ,`Version`='" + verName + "'"
                                + " ,`Build`='" + verBuild + "'");

                        String bkuPreContent="";
                           // The empty string is passed as the `nl` separator, so the generated
                           // statements are joined directly after each semicolon with no line
                           // break. `false` selects one combined ALTER per table.
                           bkuPreContent =buildCustomFieldsSql(db,bkuPreContent,false);

                        // The backup folder is `tmp/` under the webapp path, then the client ID,
                        // then T, for example webapp/tmp/ + "/" + 42 + "/" + T. A client ID
                        // therefore gets one subfolder per download.
                        String backupDir = AppHelper.joinPath(session.webappPath, "tmp/") + path_sep + session.getClientId() + path_sep + bkuVer;
                        File bkdir = new File(backupDir);
                         // The return value of `mkdirs` is not used. The existence check that
                         // follows decides whether to fail, so a folder that already exists also
                         // passes.
                         bkdir.mkdirs();
                        if (!bkdir.exists()) {
                            throw new ConnectionException("Could not create backup file");
                        }
                        String preFileName = bkuVer + ".pre";

                           // The `.pre` file holds the ALTER/CREATE script built above. It is
                           // later encrypted in place.
                           AppHelper.writeFileText(new File(backupDir + path_sep + preFileName), bkuPreContent);

                        String varFileName = bkuVer + ".var";
                       // `bku.name` and the `.var` file carry the label and the "version_build"
                       // text in plain form. Only `.pre` and `.bku` are encrypted below.
                       AppHelper.writeFileText(new File(backupDir + path_sep + "bku.name"), bkuName + " V:" + verName + "_" + verBuild);
                       AppHelper.writeFileText(new File(backupDir + path_sep + varFileName), verName + "_" + verBuild);


                            OperatingSystem os;
                            // Only the exact value "1" for the `os` property selects Windows. Any
                            // other value selects Linux.
                            if (session.appProperties.getProperty("os").equals("1")) {
                                os = OperatingSystem.Windows;
                            } else {
                                os = OperatingSystem.Linux;
                            }

                       // Writes the dump of `session.clientDbName` to T.bku inside the backup
                       // folder. It uses the MySQL binary path, port, user and password from the
                       // application properties.
                       db.dumpDatabaseWithOptions(os, null, session.appDebugMode,backupDir, session.appProperties.getProperty("pathtomysql_bin"), backupDir + path_sep + bkuVer + ".bku",session.appProperties.getProperty("DBPort")
                                            , session.appProperties.getProperty("DBUser"), session.appProperties.getProperty("DBPass"), session.clientDbName, true, false);

                        // Encryption must follow the dump, because it replaces each file with its
                        // encrypted form under the same name. The zip therefore contains encrypted
                        // T.pre and T.bku next to plain T.var and `bku.name`.
                        encryptFile(backupDir + path_sep + bkuVer + ".pre");
                        encryptFile(backupDir + path_sep + bkuVer + ".bku");


                        // The zip is a sibling of the folder (T.zip in the client folder), not
                        // inside it. That is why deleting the folder next leaves the zip intact.
                        String zipFileName = backupDir + ".zip";
                            AppHelper.zipFolder(backupDir, zipFileName);

                            System.out.println("Deleting directory:" + backupDir + path_sep);
                            // Removes the whole T folder now that its contents are in the zip.
                            AppHelper.deleteRecursive(new File(backupDir + path_sep));

                        // The activity entry is built word by word, each word passed through the
                        // session's translation.
                        AppHelper.logActivity(request, session, db, AppHelper.translateWord(session,"Downloaded") + " " + AppHelper.translateWord(session,"entire")
                              + " " + AppHelper.translateWord(session,"database") + " " + AppHelper.translateWord(session,"for") + " " + AppHelper.translateWord(session,"offline")
                              + " " + AppHelper.translateWord(session,"use") + "/" + AppHelper.translateWord(session,"backup"));

                                    File tmpFile=new File(zipFileName);
                                        ServletOutputStream out = response.getOutputStream();

                        AppHelper.setHeaderFromLine(response, "Pragma: public");
                        AppHelper.setHeaderFromLine(response, "Expires: 0");
                        AppHelper.setHeaderFromLine(response, "Cache-Control: must-revalidate, post-check=0, pre-check=0");
                        // Content-Length is the size of the zip on disk, taken before streaming
                        // starts.
                        AppHelper.setHeaderFromLine(response, "Content-Length: " + tmpFile.length());
                        AppHelper.setHeaderFromLine(response, "Content-Type: application/zip");
                        // The download name is the zip's own file name, T.zip, after
                        // `sanitizeFileName`.
                        AppHelper.setHeaderFromLine(response, "Content-Disposition: attachment; filename=" + AppHelper.sanitizeFileName(tmpFile.getName()));
                        AppHelper.setHeaderFromLine(response, "Filename: " + AppHelper.sanitizeFileName(tmpFile.getName()));
                        AppHelper.setHeaderFromLine(response, "Content-Description: File Transfer");

                        AppHelper.streamFile(out, tmpFile);

                                    // The zip is removed once it has been streamed, so no file
                                    // from this request stays on disk. `break` then skips the
                                    // default branch, but `writeOutput` below still runs, with
                                    // mode 7 passed to it.
                                    tmpFile.delete();
                        break;
                    }
            default: {
                // Renders the form that submits mode 7 back to this same script. The empty array
                // supplies no extra fields.
                AppHelper.searchBoxWithMode(strb, session, ScriptName, 7, new String[0]);
                    String businessName = session.appName;
                    String version = session.appProperties.getProperty("version");
                    String build = session.appProperties.getProperty("build");

                    // Explains that the download opens only in the offline edition at this
                    // server's version.build or higher, and that it is restored from that
                    // edition's backups folder.
                    AppHelper.appendHtml(strb,"<div class=\"callout \">          <p >"
                            + AppHelper.translateText(session,"You can download the entire data of your ") + ("<b>") + businessName + ("</b> for backup purpose or use offline") + (" <br/>")
                            + "To access or use the database, you will have to install the Offline <b>" + businessName + " version " + version + "." + build + "</b> or higher" + (" <br/>")
                            + " Copy the downloaded database file to the backups folder of the Offline <b>" + businessName + "</b> after installation, then do a restore using the downloaded database"
                            + "</p>"
                            + "</div>");

                AppHelper.dataSearchFooter(strb,session,ScriptName,"Download Database",0);
                }
        }

       // Runs for every mode, with the page title, the collected HTML and the mode value.
       AppHelper.writeOutput(request,response,db,session,AppHelper.translateText(session,"Download Entire Database"),strb,mode);
    }

    @SneakyThrows
    protected void encryptFile(String inputFile) {
        boolean rs=false;
        String tfle=inputFile + ".zip";
            rs =AppHelper.encryptWithKey(inputFile,tfle,app.error.Base64Util.decode(backupKey));
        if(rs==false){
            throw new IOException("Could not encrypt  file");
        }

        new File(inputFile).delete();
            new File(tfle).renameTo(new File(inputFile));

    }

    @SneakyThrows
    protected void decryptFile(String inputFile,String path_sep) {
        boolean rs=false;
        String tfle=inputFile + ".tmp2";
           // Clears any output left by an earlier decrypt of the same file, so `decryptWithKey`
           // writes into a fresh location.
           AppHelper.deleteRecursive(new File(tfle));

            rs=AppHelper.decryptWithKey(inputFile,tfle,app.error.Base64Util.decode(backupKey));

        if(rs==false){
            throw new IOException("Could not decrypt specified file");
        }


        String fn_dir=new File(inputFile).getParent();
        String dst_dir=fn_dir+path_sep+new File(inputFile).getName()+ ".tmp";
        // Removes any earlier T.pre.tmp so the rename below has a free target. Any failure here is
        // ignored, and a real problem then surfaces as the rename failing.
        try{ (new File(dst_dir)).delete(); }
        catch(Exception e) {}
        // the decrypted content is placed inside a folder named after the temporary file
        String src_dir=fn_dir+path_sep+new File(tfle).getName()+path_sep+new File(inputFile).getName();
        // A failed move throws, so callers never read a stale or absent .tmp as if it were the
        // decrypted content.
        boolean rsbool=(new File(src_dir)).renameTo( new File(dst_dir));
        if(rsbool==false){
            throw new IOException("certain file could not be renamed");
        }

           (new File(tfle)).delete();

    }

    // Decrypts, reads the resulting .tmp file and deletes it. Any exception, including a failed
    // decrypt or rename, is swallowed and "" is returned, so callers cannot tell a failure from an
    // empty file.
    protected String readDecryptedFile(String inputFile,String path_sep){

        String rs="";
        try {
           decryptFile(inputFile,path_sep);
            rs=AppHelper.readFileOrEmpty(inputFile + ".tmp");
           (new File(inputFile+".tmp")).delete();
        } catch (Exception ex) {
        }
        return rs;
    }

    // Builds ALTER statements that add each custom field defined for nine entity tables. The same
    // block repeats per table, with only the table names changing. When `isSingle` is false, each
    // table gets one statement with comma-separated ADD clauses. When it is true, each field gets
    // its own statement ending in ";" + `nl`. Type mapping: BOOL becomes TINYINT(1) NOT NULL
    // DEFAULT 0, THREESTATES becomes TINYINT(1) NOT NULL DEFAULT -1, LIST becomes VARCHAR with the
    // stored length, and any other type is used as stored.
    protected String buildCustomFieldsSql(DbConnector db,String nl,boolean isSingle) {
        String allSql="";
        String upPreSql="";
        String prefix="alter ignore table `customers_cust` ";
        // In combined mode the prefix is written once, before any field. With no rows, the block
        // still emits the prefix followed by ";" + `nl`.
        if(!isSingle){
            upPreSql=prefix;
        }
        ResultSetWrapper customFieldsRs = db.query("SELECT * FROM `customers_cust_fields`");
        while (customFieldsRs.next()){
            String fieldName= customFieldsRs.getString("FieldName");
            String fieldDataType= customFieldsRs.getString("DataType");
            String fieldLength= customFieldsRs.getString("Length");
            String defaultVal="";

            // The type is compared without regard to case, and matching types override any stored
            // length with 1.
            if (fieldDataType.equalsIgnoreCase("BOOL")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" 0";
            }else if (fieldDataType.equalsIgnoreCase("THREESTATES")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" -1";
            }else if (fieldDataType.equalsIgnoreCase("LIST")){
                fieldDataType="VARCHAR";
            }

            upPreSql+=(isSingle)?prefix:"";
            upPreSql+=" add `" + fieldName + "` "+ fieldDataType ;
            // Parentheses are added only when the length has text, so a row with DataType VARCHAR,
            // Length 50 and FieldName Notes yields " add `Notes` VARCHAR(50)  NULL".
            if(AppHelper.hasText(fieldLength)){
                upPreSql+="(" + fieldLength +") ";
            }
            // Fields with a default are NOT NULL, all others are nullable. A BOOL field named
            // Active yields " add `Active` TINYINT(1)   NOT NULL DEFAULT  0".
            upPreSql+=(AppHelper.hasText(defaultVal))?"  NOT NULL DEFAULT "+defaultVal:" NULL";
            upPreSql+=(isSingle)?";"+nl:",";
        }
        // Drops the comma left after the last ADD clause and closes the statement, giving for
        // example "alter ignore table `customers_cust`  add `Notes` VARCHAR(50)  NULL;".
        if(!isSingle){ upPreSql=AppHelper.trimTrailing(upPreSql,',');upPreSql+=";"+nl; }

        allSql+=upPreSql;
        upPreSql="";
        prefix="alter ignore table `staff_cust` ";
        if(!isSingle){
            upPreSql=prefix;
        }
        customFieldsRs = db.query("SELECT * FROM `staff_cust_fields`");
        while (customFieldsRs.next()){
            String fieldName= customFieldsRs.getString("FieldName");
            String fieldDataType= customFieldsRs.getString("DataType");
            String fieldLength= customFieldsRs.getString("Length");
            String defaultVal="";

            if (fieldDataType.equalsIgnoreCase("BOOL")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" 0";
            }else if (fieldDataType.equalsIgnoreCase("THREESTATES")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" -1";
            }else if (fieldDataType.equalsIgnoreCase("LIST")){
                fieldDataType="VARCHAR";
            }

            upPreSql+=(isSingle)?prefix:"";
            upPreSql+=" add `" + fieldName + "` "+ fieldDataType ;
            if(AppHelper.hasText(fieldLength)){
                upPreSql+="(" + fieldLength +") ";
            }
            upPreSql+=(AppHelper.hasText(defaultVal))?"  NOT NULL DEFAULT "+defaultVal:" NULL";
            upPreSql+=(isSingle)?";"+nl:",";
        }

        if(!isSingle){ upPreSql=AppHelper.trimTrailing(upPreSql,',');upPreSql+=";"+nl; }

        allSql+=upPreSql;
        upPreSql="";
        prefix="alter ignore table `invoice_cust` ";
        if(!isSingle){
            upPreSql=prefix;
        }
         customFieldsRs = db.query("SELECT * FROM `invoice_cust_fields`");
        while (customFieldsRs.next()){
            String fieldName= customFieldsRs.getString("FieldName");
            String fieldDataType= customFieldsRs.getString("DataType");
            String fieldLength= customFieldsRs.getString("Length");
            String defaultVal="";

            if (fieldDataType.equalsIgnoreCase("BOOL")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" 0";
            }else if (fieldDataType.equalsIgnoreCase("THREESTATES")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" -1";
            }else if (fieldDataType.equalsIgnoreCase("LIST")){
                fieldDataType="VARCHAR";
            }

            upPreSql+=(isSingle)?prefix:"";
            upPreSql+=" add `" + fieldName + "` "+ fieldDataType ;
            if(AppHelper.hasText(fieldLength)){
                upPreSql+="(" + fieldLength +") ";
            }
            upPreSql+=(AppHelper.hasText(defaultVal))?"  NOT NULL DEFAULT "+defaultVal:" NULL";
            upPreSql+=(isSingle)?";"+nl:",";
        }

        if(!isSingle){ upPreSql=AppHelper.trimTrailing(upPreSql,',');upPreSql+=";"+nl; }


        allSql+=upPreSql;
        upPreSql="";
        prefix="alter ignore table `invoicep_cust` ";
        if(!isSingle){
            upPreSql=prefix;
        }
        customFieldsRs = db.query("SELECT * FROM `invoicep_cust_fields`");
        while (customFieldsRs.next()){
            String fieldName= customFieldsRs.getString("FieldName");
            String fieldDataType= customFieldsRs.getString("DataType");
            String fieldLength= customFieldsRs.getString("Length");
            String defaultVal="";

            if (fieldDataType.equalsIgnoreCase("BOOL")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" 0";
            }else if (fieldDataType.equalsIgnoreCase("THREESTATES")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" -1";
            }else if (fieldDataType.equalsIgnoreCase("LIST")){
                fieldDataType="VARCHAR";
            }

            upPreSql+=(isSingle)?prefix:"";
            upPreSql+=" add `" + fieldName + "` "+ fieldDataType ;
            if(AppHelper.hasText(fieldLength)){
                upPreSql+="(" + fieldLength +") ";
            }
            upPreSql+=(AppHelper.hasText(defaultVal))?"  NOT NULL DEFAULT "+defaultVal:" NULL";
            upPreSql+=(isSingle)?";"+nl:",";
        }

        if(!isSingle){ upPreSql=AppHelper.trimTrailing(upPreSql,',');upPreSql+=";"+nl; }


        allSql+=upPreSql;
        upPreSql="";
        prefix="alter ignore table `suppliers_cust` ";
        if(!isSingle){
            upPreSql=prefix;
        }
        customFieldsRs = db.query("SELECT * FROM `suppliers_cust_fields`");
        while (customFieldsRs.next()){
            String fieldName= customFieldsRs.getString("FieldName");
            String fieldDataType= customFieldsRs.getString("DataType");
            String fieldLength= customFieldsRs.getString("Length");
            String defaultVal="";

            if (fieldDataType.equalsIgnoreCase("BOOL")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" 0";
            }else if (fieldDataType.equalsIgnoreCase("THREESTATES")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" -1";
            }else if (fieldDataType.equalsIgnoreCase("LIST")){
                fieldDataType="VARCHAR";
            }

            upPreSql+=(isSingle)?prefix:"";
            upPreSql+=" add `" + fieldName + "` "+ fieldDataType ;
            if(AppHelper.hasText(fieldLength)){
                upPreSql+="(" + fieldLength +") ";
            }
            upPreSql+=(AppHelper.hasText(defaultVal))?"  NOT NULL DEFAULT "+defaultVal:" NULL";
            upPreSql+=(isSingle)?";"+nl:",";
        }

        if(!isSingle){ upPreSql=AppHelper.trimTrailing(upPreSql,',');upPreSql+=";"+nl; }


        allSql+=upPreSql;
        upPreSql="";
        prefix="alter ignore table `services_cust` ";
        if(!isSingle){
            upPreSql=prefix;
        }
        customFieldsRs = db.query("SELECT * FROM `services_cust_fields`");
        while (customFieldsRs.next()){
            String fieldName= customFieldsRs.getString("FieldName");
            String fieldDataType= customFieldsRs.getString("DataType");
            String fieldLength= customFieldsRs.getString("Length");
            String defaultVal="";

            if (fieldDataType.equalsIgnoreCase("BOOL")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" 0";
            }else if (fieldDataType.equalsIgnoreCase("THREESTATES")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" -1";
            }else if (fieldDataType.equalsIgnoreCase("LIST")){
                fieldDataType="VARCHAR";
            }

            upPreSql+=(isSingle)?prefix:"";
            upPreSql+=" add `" + fieldName + "` "+ fieldDataType ;
            if(AppHelper.hasText(fieldLength)){
                upPreSql+="(" + fieldLength +") ";
            }
            upPreSql+=(AppHelper.hasText(defaultVal))?"  NOT NULL DEFAULT "+defaultVal:" NULL";
            upPreSql+=(isSingle)?";"+nl:",";
        }

        if(!isSingle){ upPreSql=AppHelper.trimTrailing(upPreSql,',');upPreSql+=";"+nl; }


        allSql+=upPreSql;
        upPreSql="";
        prefix="alter ignore table `products_cust` ";
        if(!isSingle){
            upPreSql=prefix;
        }
        customFieldsRs = db.query("SELECT * FROM `products_cust_fields`");
        while (customFieldsRs.next()){
            String fieldName= customFieldsRs.getString("FieldName");
            String fieldDataType= customFieldsRs.getString("DataType");
            String fieldLength= customFieldsRs.getString("Length");
            String defaultVal="";

            if (fieldDataType.equalsIgnoreCase("BOOL")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" 0";
            }else if (fieldDataType.equalsIgnoreCase("THREESTATES")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" -1";
            }else if (fieldDataType.equalsIgnoreCase("LIST")){
                fieldDataType="VARCHAR";
            }

            upPreSql+=(isSingle)?prefix:"";
            upPreSql+=" add `" + fieldName + "` "+ fieldDataType ;
            if(AppHelper.hasText(fieldLength)){
                upPreSql+="(" + fieldLength +") ";
            }
            upPreSql+=(AppHelper.hasText(defaultVal))?"  NOT NULL DEFAULT "+defaultVal:" NULL";
            upPreSql+=(isSingle)?";"+nl:",";
        }

        if(!isSingle){ upPreSql=AppHelper.trimTrailing(upPreSql,',');upPreSql+=";"+nl; }

        allSql+=upPreSql;
        upPreSql="";
        prefix="alter ignore table `rawmaterials_cust` ";
        if(!isSingle){
            upPreSql=prefix;
        }
        customFieldsRs = db.query("SELECT * FROM `rawmaterials_cust_fields`");
        while (customFieldsRs.next()){
            String fieldName= customFieldsRs.getString("FieldName");
            String fieldDataType= customFieldsRs.getString("DataType");
            String fieldLength= customFieldsRs.getString("Length");
            String defaultVal="";

            if (fieldDataType.equalsIgnoreCase("BOOL")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" 0";
            }else if (fieldDataType.equalsIgnoreCase("THREESTATES")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" -1";
            }else if (fieldDataType.equalsIgnoreCase("LIST")){
                fieldDataType="VARCHAR";
            }

            upPreSql+=(isSingle)?prefix:"";
            upPreSql+=" add `" + fieldName + "` "+ fieldDataType ;
            if(AppHelper.hasText(fieldLength)){
                upPreSql+="(" + fieldLength +") ";
            }
            upPreSql+=(AppHelper.hasText(defaultVal))?"  NOT NULL DEFAULT "+defaultVal:" NULL";
            upPreSql+=(isSingle)?";"+nl:",";
        }

        if(!isSingle){ upPreSql=AppHelper.trimTrailing(upPreSql,',');upPreSql+=";"+nl; }

        allSql+=upPreSql;
        upPreSql="";
        prefix="alter ignore table `porder_b_cust` ";
        if(!isSingle){
            upPreSql=prefix;
        }
        customFieldsRs = db.query("SELECT * FROM `porder_b_cust_fields`");
        while (customFieldsRs.next()){
            String fieldName= customFieldsRs.getString("FieldName");
            String fieldDataType= customFieldsRs.getString("DataType");
            String fieldLength= customFieldsRs.getString("Length");
            String defaultVal="";

            if (fieldDataType.equalsIgnoreCase("BOOL")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" 0";
            }else if (fieldDataType.equalsIgnoreCase("THREESTATES")){
                fieldDataType="TINYINT";
                fieldLength="1";
                defaultVal=" -1";
            }else if (fieldDataType.equalsIgnoreCase("LIST")){
                fieldDataType="VARCHAR";
            }

            upPreSql+=(isSingle)?prefix:"";
            upPreSql+=" add `" + fieldName + "` "+ fieldDataType ;
            if(AppHelper.hasText(fieldLength)){
                upPreSql+="(" + fieldLength +") ";
            }
            upPreSql+=(AppHelper.hasText(defaultVal))?"  NOT NULL DEFAULT "+defaultVal:" NULL";
            upPreSql+=(isSingle)?";"+nl:",";
        }

        if(!isSingle){ upPreSql=AppHelper.trimTrailing(upPreSql,',');upPreSql+=";"+nl; }

        allSql+=upPreSql;
        // The shared-table CREATE statements always come after all nine ALTER blocks.
        allSql +=buildSharedTablesSql( db,  nl, isSingle);
        return allSql;
    }

    // For each name listed in `shareddatabase`, builds a CREATE TABLE IF NOT EXISTS with an
    // auto-increment `ID` primary key on InnoDB. The remaining columns are copied from SHOW
    // COLUMNS of the live table, each with its reported type and made NULL.
    protected String buildSharedTablesSql(DbConnector db,String nl,boolean isSingle) {
        String upPreSql="";

        StringBuilder strb=new StringBuilder();
        ResultSetWrapper getTables=db.query("SELECT `TableName` FROM `shareddatabase`");
        while (getTables.next()){
            // An error on one table is printed and the loop continues with the next name, keeping
            // whatever was already appended for that table.
            try{

                String tableName=getTables.getString("TableName");

                strb.append(" CREATE TABLE IF NOT EXISTS `"+tableName+"` (");
                strb.append("`ID` int NOT NULL auto_increment,");

                //get columns; the first one is skipped, `ID` is declared above
                ResultSetWrapper getTableStructure=db.query("SHOW COLUMNS FROM `"+tableName+"`");
                getTableStructure.next();
                while (getTableStructure.next()){
                    String field=getTableStructure.getString("Field");
                    String type=getTableStructure.getString("Type");
                    // Defaults, keys and NOT NULL constraints of the source columns are not
                    // carried over, only the name and the type.
                    strb.append(" `"+field+"` "+type+" NULL,");
                }
                // Each CREATE ends with a semicolon followed by `nl`. With the empty `nl` used by
                // `renderPage`, the statements follow each other on one line.
                strb.append("PRIMARY KEY  (`ID`)) ENGINE=InnoDB;"+nl);
            }catch(Exception e){
                System.out.println(e.getMessage());
            }
        }
        getTables.refreshRows();
        upPreSql=strb.toString();
        return upPreSql;
    }

    @Override
    public String getServletInfo() {
        // Name reported to the container, matching the servlet name in the annotation.
        return "OnlineDatabaseDownload";
    }

}
