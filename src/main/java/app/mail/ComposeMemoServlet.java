/*
 * Shows a memo compose form and, when that form posts back, stores the memo and delivers it to
 * each recipient. renderPage branches on the rpMode request value. The default branch builds the
 * form, with a recipient picker, subject, attachment inputs and a body textarea that can be
 * prefilled from an earlier memo, and the form posts back with rpMode 4. Modes 4 and 5 check the
 * CSRF token, copy attachments into a dated ClientRes folder and write the attachment links plus
 * body to a text file. They then insert one sent row, plus one inbox row and notification per
 * recipient. Every branch ends in one writeOutput call with the Txt buffer.
 */
package app.mail;

import app.error.ConnectionException;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.db.DbConnector;
import app.session.SessionSettings;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Both URL patterns reach this servlet, so the form action "IMail_compose.jsp" posts here. Each
 * uploaded file may be up to 5 MB (5,242,880 bytes) and a whole request up to 50 MB, and a
 * threshold of 0 writes every part to disk.
 */
@WebServlet(name = "IMail_compose", urlPatterns = {"/IMail_compose", "/IMail_compose.jsp"})
@MultipartConfig(fileSizeThreshold = 0, maxFileSize = 5 * 1024 * 1024, maxRequestSize = 50 * 1024 * 1024)
public class ComposeMemoServlet extends BaseServlet {

    /**
     * Compose a memo form.
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
            SessionSettings session) {
        // Session and module access are checked before any mode runs, so the form and the submit
        // path both go through them.
        AppHelper.checkSession(request, response, session, db);
        AppHelper.checkModuleAccess(request, session, db, "46", true);
        // variables
        String qrystr = "";
        String CurrPage = AppHelper.getScriptName(request);
        StringBuilder Txt = new StringBuilder();
        int rp_mode = AppHelper.getRpMode(request, "rpMode");
        // Modes 1 to 3 add nothing, so writeOutput receives an empty Txt for them.
        switch (rp_mode) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
            case 5:
                try {
                    if (false) throw new SQLException();
                    // Any exception thrown from here to the end of the try lands in a catch below,
                    // so later steps such as form recording and attachment clearing are skipped.
                    AppHelper.checkCsrfToken(request, db, session);
                    String Receipts_ID = AppHelper.getParamText(request, "RID");
                    String Subject = AppHelper.getParamText(request, "Subject");
                    String body = AppHelper.getRawParam(request, "body");
                    // A blank body gets its own message before the combined check, so the combined
                    // message shows only for a blank RID or Subject.
                    if (AppHelper.isBlank(body)) {
                        throw new ConnectionException("Message body not provided");
                    }

                    if (AppHelper.isBlank(Receipts_ID) || AppHelper.isBlank(Subject)
                            || AppHelper.isBlank(body)) {
                        throw new ConnectionException(
                                "Either Message Body, or Subject or recievers not provided");
                    }
                    // The trimmed id list feeds both the sent row and the per-recipient split.
                    String UpdatedReceipts_ID = Receipts_ID.trim();
                    String dateStr = AppHelper.currentDateString();
                    // Attachments and the memo file share the folder clResPath + dateStr, so links
                    // and the Path column store only "dateStr/name".
                    String clResPath = session.appProperties.getProperty("ClientResPath") + "/ClientRes/";

                    File folder = new File(clResPath + dateStr + "/");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    //set Attachments if Any
                    String Attachmentlists = "";

                    // Each entry pairs the client file name at index 0 with the path of the stored
                    // upload at index 1.
                    ArrayList<String[]> fileuploads = AppHelper.getAttachments(request, session, "attach[]");

                    if (fileuploads != null && fileuploads.size() > 0) {
                        for (String tmp[] : fileuploads) {
                            File save = new File(tmp[1]);
                            // Zero-length uploads, such as an untouched file input, are skipped
                            // and produce no link.
                            if (save.length() > 0) {
                                String orifileName = tmp[0];
                                // The split uses the last dot: "report.final.pdf" gives extension
                                // ".pdf" and base "report.final", which is sanitized and then gets
                                // ".pdf" back. A name with no dot is sanitized whole.
                                int dotPos = orifileName.lastIndexOf(".");
                                String orifileExt = dotPos >= 0 ? orifileName.substring(dotPos) : "";
                                String orifileOnlyName = dotPos >= 0 ? orifileName.substring(0, dotPos) : orifileName;
                                orifileOnlyName = AppHelper.sanitizeName(orifileOnlyName, "_") + orifileExt;
                                // Math.round(Math.random() * 1000) yields 0 to 1000, so user 17
                                // uploading "report.pdf" might get "17_342_report.pdf".
                                String filename = session.getUserId() + "_" + Math.round(Math.random() * 1000) + "_" + orifileOnlyName;
                                // copy this file to ClientRes
                                AppHelper.copyUpload(tmp[1], clResPath + dateStr + "/" + filename);
                                // The ID joins date and stored name with "%7C", a percent-encoded
                                // "|". The link text shows the sanitized name without the user and
                                // random prefix.
                                Attachmentlists += "<p><dtag onclick=\"pU.dodtagclick(this)\" src=\"download.jsp?_durl=1&ID=" + dateStr + "%7C"
                                        + filename + "\">" + orifileOnlyName + "</dtag></p>";
                            }
                        }
                    }
                    // The translated header is added only when at least one attachment produced a
                    // link.
                    if (AppHelper.isNotBlank(Attachmentlists)) {
                        Attachmentlists = "<div><p class='redcolor'>" + AppHelper.translate(session, "Attached Files") + ": </p>" + Attachmentlists + "</div>";
                    }
                    // This relative path, date folder + timestamp + 0 to 10000 + ".txt", is
                    // written under clResPath and stored in the Path column. The compose form
                    // later reads it back through the Path parameter.
                    String timestampname = dateStr + "/" + AppHelper.currentTimestamp() + Math.round(Math.random() * 10000) + ".txt";
                    //create file                            
                    AppHelper.writeMemoFile(clResPath + timestampname, Attachmentlists + body);

                    // A single messagesent row keeps the whole recipient list as entered.
                    db.executeUpdate(
                            "INSERT INTO `messagesent` (`DateTime`,`DateTime_`,`SenderID`, `ReceiverIDS`, `Subject`, `Path`)"
                            + "VALUES (UTC_TIMESTAMP(),UTC_TIMESTAMP(),'" + session.getUserId() + "', '" + UpdatedReceipts_ID + "', '" + Subject + "','" + timestampname + "')");
                    // one inbox record per valid receiver
                    for (String mm : AppHelper.splitBy(",", UpdatedReceipts_ID)) {
                        // Entries that parse to zero or less get no inbox row and no notification.
                        // For example, "12,0" yields one row, for 12.
                        if (AppHelper.parseIntStripped(mm) > 0) {
                            // Only the sender name is passed through escapeSqlString here.
                            // fetchLastInsertId must stay directly after this insert so that the
                            // link points to this recipient's row.
                            db.executeUpdate(
                                    "INSERT INTO `message` (`ID` ,`DateTime` ,`DateTime_`,`SenderID`, `Name`,`ReceiverID`, `Subject`, `Path`)"
                                    + "	VALUES (NULL ,UTC_TIMESTAMP() ,UTC_TIMESTAMP(), '" + session.getUserId() + "', '" + AppHelper.escapeSqlString(session.getTitleFullName()) + "','" + mm + "', '" + Subject + "','" + timestampname + "')");
                            //Notification Setting*************************************                                    
                            String detailsLink = "IMail_inboxdetails.jsp?_durl=1&ID=" + db.fetchLastInsertId() + "";
                            // One notification per recipient carries the inbox-row link and the
                            // raw body.
                            AppHelper.queueNotification(session, db, 24, 0, mm, "MEMO from " + session.getTitleFullName() + ": " + Subject, detailsLink, body, false);
                        }
                    }

                    // Reached only when every insert succeeded. The header message, activity log
                    // and attachment clearing follow in that order.
                    AppHelper.recordFormSubmission(request, db, session);
                    //Update Buffer
                    session.setHeaderBuffer("Memo with subject: '" + Subject + "' sent");
                    AppHelper.logActivity(request, session, db,
                            AppHelper.translateForLog(session, "sent") + " " + AppHelper.translateForLog(session, "memo") + " "
                            + AppHelper.translateForLog(session, "with") + " " + AppHelper.translateForLog(session, "subject") + " :"
                            + Subject + " " + AppHelper.translateForLog(session, "to") + " " + UpdatedReceipts_ID);
                    //remove attachl Session
                    AppHelper.clearAttachments(session);
                } catch (SQLException ex) {
                    // The last executed query is logged with this servlet's info string as its
                    // source.
                    AppHelper.logSqlError(db.getLastQuery(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    // Any other failure, including the blank-field checks, shows its message in
                    // the footer buffer.
                    session.setFooterBuffer(ex.getMessage());
                }
                // The reply is appended whether or not sending succeeded.
                AppHelper.appendReply(Txt, session, null);
                break;
            default:
                // Validation only rejects an empty body, and resetform clears the body and the
                // attachment rows. Both use CurrPage-prefixed ids that match the textarea and
                // attachment div built below.
                AppHelper.appendString(Txt, "<script type=\"text/javascript\"> pU.ps." + CurrPage + ".Validate=function()\n"
                        + "{\n"
                        + " if ($$('" + CurrPage + "body').value==\"\") {alert('Please Enter Message');return false;}\n"
                        + "	return true;\n"
                        + "}\n"
                        + " pU.ps." + CurrPage + ".resetform=function()\n"
                        + "{\n"
                        + " $$('" + CurrPage + "body').value=''" + ";"
                        + "$('#" + CurrPage + "filaAttdiv').empty();"
                        + "}\n"
                        + "</script>");
                // rpMode 4 routes the submission into the save branch, and multipart encoding is
                // needed for the attach[] file inputs.
                AppHelper.writeFormOpen(Txt, session, CurrPage, new String[]{
                    "rpMode", "4", "action", "IMail_compose.jsp",
                    "enctype", "multipart/form-data",
                    "validator", "pU.ps." + CurrPage + ".Validate", "onpostformreset", "pU.ps." + CurrPage + ".resetform"});

                //Get ReceiversID 
                AppHelper.writeUserPicker(Txt, session, "userpicker", "RID", AppHelper.isNotBlank(AppHelper.getRequestValue(request, "RID"))
                        ? AppHelper.getParamValue(request, "RID") : "", AppHelper.translate(session, "Recipients"), true, new String[]{});

                //Set Subject
                AppHelper.writeTextAreaField(Txt, session, "Subject", AppHelper.isNotBlank(AppHelper.getRequestValue(request, "Subject"))
                        ? AppHelper.escapeHtml(AppHelper.getParamValue(request, "Subject")) : ""
                        , AppHelper.translate(session, "Subject"), null, true, new String[]{"rows", "1", "maxlength", "150"});

                // Attachments
                AppHelper.appendCategoryPickerWithValue(Txt, session, AppHelper.translate(session, "Attach Files"),
                        "<span class=\"link underline redcolor\" onclick=\"$('#" + CurrPage
                        + "filaAttdiv').append('<p><input class=\\'inline\\' name=\\'attach[]\\' type=\\'file\\' /><span class=\\'ml10 link underline\\' onclick=\\'$(this).parent().remove()\\'>"
                        + AppHelper.translate(session, "Remove")
                        + "</span></p>')\">" + AppHelper.translate(session, "Attach File") + "</span>"
                        + "<div id=\"" + CurrPage
                        + "filaAttdiv\" style=\" width:100%; max-height:200px; overflow:auto\"></div>");

                // The id CurrPage + "body" is the one that Validate and resetform look up.
                AppHelper.appendString(Txt, " \n<textarea id=\"" + CurrPage
                        + "body\" class=\"htmleditable\" name=\"body\"  >");
                String fullmsg = "";
                // Prefill order: a posted body wins and is escaped. Otherwise a Path parameter
                // loads an earlier memo file.
                if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "body"))) {
                    AppHelper.appendString(Txt, AppHelper.escapeHtml(AppHelper.getRequestValue(request, "body")));
                } else if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Path"))) {
                    // From gives a forwarded-message header and takes precedence over Reply. With
                    // neither, only the file content is shown.
                    if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "From"))) {
                        fullmsg = fullmsg + "<b>" + AppHelper.translate(session, "Forwarded Message") + "</b> <br/> <b>" + AppHelper.translate(session, "From") + ": </b> "
                                + AppHelper.getParamValue(request, "From") + "<br/><b>"
                                + AppHelper.translate(session, "Date/Time Sent") + ": </b> "
                                + AppHelper.getParamValue(request, "Date") + "<br/>";
                    } else if (AppHelper.isNotNullString(AppHelper.getRequestValue(request, "Reply"))) {
                        fullmsg = fullmsg + "<b>" + AppHelper.translate(session, "From") + ": </b> "
                                + AppHelper.getParamValue(request, "Reply") + "<br/><b>"
                                + AppHelper.translate(session, "Date/Time Sent") + ": </b> "
                                + AppHelper.getParamValue(request, "Date") + "<br/>";
                    }
                    String pathstrings = AppHelper.getParamValue(request, "Path");
                    //read the memo only when its path stays inside the ClientRes folder
                    File memoFolder = new File(session.appProperties.getProperty("ClientResPath") + "/ClientRes/").getAbsoluteFile();
                    // The Path value is resolved relative to the ClientRes folder.
                    File memoFile = new File(memoFolder, pathstrings);

                    // normalize removes ".." segments, so "../x.txt" ends up outside the folder,
                    // fails startsWith and contributes an empty string.
                    fullmsg = fullmsg + (memoFile.toPath().normalize().startsWith(memoFolder.toPath().normalize()) ? AppHelper.readFileOrEmpty(memoFile.getPath()) : "");
                    // The header and file text are escaped together, so the textarea shows them as
                    // literal text.
                    AppHelper.appendString(Txt, AppHelper.escapeHtml(fullmsg));
                }
                AppHelper.appendString(Txt, "</textarea>");
                // These controls close the form opened by writeFormOpen.
                AppHelper.writeSubmitControls(Txt, session, CurrPage, AppHelper.translate(session, "Cancel/Reset"),
                        AppHelper.translate(session, "Send")); // closing form tags  
                break;
        }
        // create page        
        AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Write/Compose Memo"), Txt, rp_mode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // This string is also passed to logSqlError as the error source.
        return "IMail_compose";
    }
}
