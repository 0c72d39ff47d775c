package app.web2;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.KeyException;
import app.session.SessionSettings;
import jakarta.servlet.http.HttpServletRequest;
import lombok.SneakyThrows;

public class BaseCacheWriter extends HtmlPageBase {

    /**
     * Option values 0 to 7 are posted as CompareTo; only "None" is localized.
     */
    public static void writeCompareToPeriod( StringBuilder sb, SessionSettings settings ) {
        writeFormGroup(
                sb, settings,
                Translator.localize( settings, "Compare to period" ),
                "" +
                        "<select class=\"form-control\" name=\"CompareTo\"><option value=\"0\" >" + Translator.localize( settings, "None" ) + "</option>"  +
                        "<option value=\"1\" >1 period ago</option>"   +
                        "<option value=\"2\" >2 periods ago</option>"   +
                        "<option value=\"3\" >3 periods ago</option>"   +
                        "<option value=\"4\" >4 periods ago</option>"    +
                        "<option value=\"5\" >5 periods ago</option>"     +
                        "<option value=\"6\" >6 periods ago</option>"     +
                        "<option value=\"7\" >7 periods ago</option>"     +
                        "</select>" +
                        ""
        );
    }
    public static void popupSearchFormNoTitle( StringBuilder sb, SessionSettings settings, String popupName, String popupId, String action ) {
        // The null title renders an empty heading.
        popupSearchForm( sb, settings, popupName, popupId, action, null );
    }
    public static void popupSearchForm( StringBuilder sb, SessionSettings settings, String popupName, String popupId, String action, String title, String... attributes ) {
        write( sb, "" +
                        "<div    class=\"popups " + popupId + " hideonprint\">" +
                        "          <div id=\"" + popupId + "contents\" class=\"popdatatarget \" ></div>" +
                        "          <div class=\"box box-widget searchdivs\" >" +
                        "<div class=\"box-header with-border\">" +
                        "<h3 class=\"box-title\">" + ( title != null ? title : "" ) + "</h3>" +
                        "<div class=\"box-tools pull-right\">" +
                        "<button data-widget=\"collapse\" onclick=\"$(this).parents('.searchdivs').eq(0).prev().children().hide()\" class=\"btn btn-box-tool mr5 searchcolapser\" type=\"button\">"
                        + translate( settings, "Popup Search Box" ) + "<i class=\"fa fa-minus\"></i>" +
                        "</button>" +
                        "<button  class=\"btn btn-box-tool ml5 searchcloser\" onclick=\"pU['" + popupName + "'].Hide();\" type=\"button\">"
                        + translate( settings, "Close Box" ) +
                        "<i class=\"fa fa fa-times\"></i>" +
                        "</div>"+
                        "</div>" +
                        "<div class=\"box-body\" >" +
                        "       " +
                        "<form  class=\"datasearchform popupickerform form-horizontal\" method=\"post\"  rpMode=\"1\"  action=\"" + action + "\" target=\"#" + popupId + "contents\""
        );
        // Attributes come as name/value pairs. An odd count is ignored as a whole, and a pair with
        // an empty value is skipped. For example ("data-x","1","data-y","") writes only
        // data-x="1". A null value in a pair would throw.
        if( attributes != null && ( attributes.length % 2 ) == 0 ) {
            for( int i = 0; i < attributes.length; i+=2 ) {
                if( !attributes[ i + 1 ].isEmpty() )
                    write( sb, " " + attributes[ i ] + "=\"" + attributes[ i + 1 ] + "\" " );
            }
        }
        // Closes the form start tag left open above, so all attribute pairs must be written before
        // this.
        write( sb, " > " );
    }
    public  static void popupSearchFormEnd( StringBuilder sb, SessionSettings settings  ) {
        write(
                sb, "" +
                        "                   <div class=\"box-footer\">   <button class=\"btn btn-primary pull-right\" type=\"submit\">" +
                        translate( settings, "Fetch Data" ) +
                        "</button>" +
                        "                   </div>   \n" +
                        "   " +
                        "</form>" +
                        "   " +
                        "            \n" +
                        "</div>" +
                        "            \n" +
                        "          </div>" +
                        "</div>"
        );
    }
    public  static void searchBox( StringBuilder sb, SessionSettings settings, String formId, String... attributes ) {
        searchBoxWithMode( sb, settings, formId, 1, attributes );
    }
    public  static void searchBoxWithMode( StringBuilder sb, SessionSettings settings, String formId, int rpMode, String... attributes ) {
        write( sb, "" +
                       "          <div class=\"box box-widget searchdivs \" id=\"" + formId + "searchid\" >" +
                       "<div class=\"box-header with-border hideonprint\">" +
                       "<h3 class=\"box-title\"> </h3>" +
                       "<div class=\"box-tools pull-right\">" +
                       "<button data-widget=\"collapse\" class=\"btn btn-box-tool searchcolapser\" type=\"button\">"
                       + translate( settings, "Search Box" ) + "<i class=\"fa fa-minus\"></i>" +
                       "</button>" +
                       "</div>"+
                       "</div>" +
                       "<div class=\"box-body\" >" +
                       "       " +
                       "<form  class=\"datasearchform form-horizontal\" method=\"post\" rpMode=\"" + rpMode + "\"  target=\"#" + formId + "datatarget\" "  + " "
                       );
        // Same name/value pair rule as popupSearchForm: an odd count writes none, and empty values
        // are skipped.
        if( attributes != null && ( attributes.length % 2 ) == 0 ) {
            for( int i = 0; i < attributes.length; i+=2 ) {
                if( !attributes[ i + 1 ].isEmpty() )
                    write( sb, " " + attributes[ i ] + "=\"" + attributes[ i + 1 ] + "\" " );
            }
        }
        // Closes the form start tag; the matching form and div end tags come from one of the
        // search box footers.
        write( sb, " >" );
    }
    public  static void searchBoxFooter( StringBuilder sb, SessionSettings settings, String formId ) {
        // The default footer uses rpMode 2, which offers the XML download only, while searchBox
        // itself defaults its form to rpMode 1.
        dataSearchFooter( sb, settings, formId, translate( settings, "Fetch Data" ), 2 );
    }
    public  static void searchBoxFooterWithMode( StringBuilder sb, SessionSettings settings, String formId, int rpMode ) {
        dataSearchFooter( sb, settings, formId, translate( settings, "Fetch Data" ), rpMode );
    }

    public  static void searchBoxFooterWithLabel( StringBuilder sb, SessionSettings settings, String formId, String fetch ) {
        dataSearchFooter( sb, settings, formId, fetch, 2 );
    }
    /**
     * Closes a form opened by searchBox or searchBoxWithMode. The formId must match, because the
     * chart and data targets written here are the ids the form's target attribute points at.
     */
    public  static void dataSearchFooter( StringBuilder sb, SessionSettings settings, String formId, String fetch, int rpMode ) {
        write(
                sb, "" +
                        "                   <div class=\"box-footer hideonprint\">   <button class=\"btn btn-primary pull-right\" type=\"submit\">" +
                        fetch +
                        "</button>" +
                        ( rpMode > 0 ?
                        "<select class=\"btn pull-right\" name=\"maxallowedrecords\" title='Max Records to Display'>" +
                                "<option value=\"100\">100</option>" +
                                "<option value=\"500\">500</option>" +
                                "<option value=\"1000\" selected >1,000</option>" +
                                "<option value=\"2000\" >2,000</option>" +
                                "<option value=\"3000\" >3,000</option>" +
                                "<option value=\"5000\" >5,000</option>" +
                                "<option value=\"10000\" >10,000</option>" +
                                "     </select>" +
                                "<div class=\"btn-group pull-right mr10\">" +
                                "<button data-toggle=\"dropdown\" class=\"btn btn-primary dropdown-toggle\" type=\"button\" aria-expanded=\"false\" title=\"Download/Save Content\"> <i class=\"fa fa-download\"></i></button>" +
                                "<ul role=\"menu\" class=\"dropdown-menu dropup-menu\">" +
                              ( rpMode >= 4 ? "<li><a onclick=\"$(this).closest('form').attr('rpModeAlt','8').attr('_linw','1').submit();\">CSV (MS-Excel)</a></li>" : "" )+
                              ( rpMode >= 3 ? "<li><a onclick=\"$(this).closest('form').attr('rpModeAlt','3').attr('_linw','1').submit();\">JSON</a></li>" : "" )+
                              ( rpMode >= 2 ? "<li><a onclick=\"$(this).closest('form').attr('rpModeAlt','2').attr('_linw','1').submit();\">XML</a></li>" : "" )+
                                "</ul>"+
                                "</div>"+ "" : "" ) +
                                "                   </div>   \n" +
                                "   " +
                                "</form>" +
                                "   " +
                                "            \n" +
                                "</div>" +
                                "            \n" +
                                "          </div>" +
                                "<div  class=\"scrolldiv table-responsive\">"+
                                "<div id=\"" + formId + "charttarget\" class=\"datatarget\" > </div>" +
                                "</div> \n" +
                                "<div id=\"" + formId + "datatarget\" class=\"datatarget\" > </div> \n"
        );
    }
    public  static void dataEntryFormStart( StringBuilder sb, SessionSettings settings, String formId, String... attributes ) {
        write( sb, "" +
                        "<div id=\"" + formId + "responsetarget\" class=\"responsetarget\" > </div> \n" +
                        "<div>" +
                        "<form id=\"" + formId + "regeditform\"  class=\"dataentryform form-horizontal hideonprint\" method=\"post\"   target=\"#" + formId + "responsetarget\"" );
        // Same name/value pair rule as the search forms.
        if( attributes != null && ( attributes.length % 2 ) == 0 ) {
            for( int i = 0; i < attributes.length; i+=2 ) {
                if( !attributes[ i + 1 ].isEmpty() )
                    write( sb, " " + attributes[ i ] + "=\"" + attributes[ i + 1 ] + "\" " );
            }
        }
        write( sb, " > " );
        // The hidden fields must follow the closing bracket of the form tag so they land inside
        // the form and are posted with it.
        hiddenFormFields( sb, formId, settings );
    }

    /**
     * A null cOnClick gives a reset button, and a null submitOnClick gives a real submit button.
     * Buttons point at formId + "regeditform" through the form attribute, so they work even though
     * they sit inside it.
     */
    public  static void dataEntryFormFooter( StringBuilder sb, SessionSettings settings, String formId, String cancel, String cOnClick, String submit, String submitOnClick ) {
        write(
                sb, "                   <div class=\"box-footer mainformcontrols hideonprint\">   " );
        if( cOnClick != null )
            write( sb, "<button onclick=\"" + cOnClick + "\" class=\"btn btn-default\" type=\"button\" form=\"" + formId + "regeditform\">" +
                            cancel +
                            "</button>" );
        else
            write( sb, "<button class=\"btn btn-default\" type=\"reset\" form=\"" + formId + "regeditform\">" +
                            cancel +
                            "</button>" );
        if( submitOnClick != null )
            write( sb, "<button onclick=\"" + submitOnClick + "\" class=\"btn btn-primary pull-right\" type=\"button\" form=\"" + formId + "regeditform\">" +
                           submit +
                           "</button>"    );
        else
            write( sb, "<button  class=\"btn btn-primary pull-right\" type=\"submit\" form=\"" + formId + "regeditform\">" +
                          submit +
                          "<i class=\"fa fa-arrow-circle-right\"></i></button>"    );
        write(
                sb, "                   </div>   \n" +
                            "</form>" +
                            "</div>"
        );
    }

    public  static void defaultDataEntryFormFooter( StringBuilder sb, SessionSettings settings, String formId ) {
        dataEntryFormFooter( sb, settings, formId, translate( settings, "Cancel/Reset" ), (String)null, translate( settings, "Submit" ), (String)null );
    }

    public  static void dataEntryFormFooterWithLabels( StringBuilder sb, SessionSettings settings, String formId, String cancel, String submit ) {
        dataEntryFormFooter( sb, settings, formId, cancel, (String)null, submit, (String)null );
    }


    public  static void validatingDataEntryFormFooter( StringBuilder sb, SessionSettings settings, String formId ) {
        // Submit becomes a plain button that calls the form's client-side Validate, so the form
        // posts only if that script submits it.
        dataEntryFormFooter( sb, settings, formId, translate(settings, "Cancel/Reset"), null, translate(settings, "Submit"), "pU.ps." + formId + ".Validate()" );
    }
    /**
     * The label is written as raw HTML and must supply its own buttons. This closes the form and
     * div opened by dataEntryFormStart.
     */
    public  static void customDataEntryFormFooter( StringBuilder sb, SessionSettings settings, String formId, String label ) {
        write(
                sb, "" +
                            "                   <div class=\"box-footer mainformcontrols\">   " +
                            label +
                            "                   </div>   \n" +
                            "   " +
                            "</form>" +
                            "</div>" );
    }

    public  static void plainDataEntryFormStart( StringBuilder sb, SessionSettings settings, String formId, String... attributes ) {
        write( sb, "" +
                       "<div><form id=\"" + formId + "regeditform\"  class=\"dataentryform form-horizontal hideonprint1\" method=\"post\"  " );
        if( attributes != null && ( attributes.length % 2 ) == 0 ) {
            for( int i = 0; i < attributes.length; i+=2 ) {
                if( !attributes[ i + 1 ].isEmpty() )
                    write( sb, " " + attributes[ i ] + "=\"" + attributes[ i + 1 ] + "\" " );
            }
        }
        write( sb, " > " );
        // Hidden fields go inside the form for the CSRF and duplicate checks, as in
        // dataEntryFormStart.
        hiddenFormFields( sb, formId, settings );
    }
    public  static void plainDataEntryFormEndWithLabels( StringBuilder sb, SessionSettings settings, String formId, String cancel, String submit ) {
        plainDataEntryFormEnd( sb, settings, formId, cancel, null, submit, null );
    }
    public  static void defaultPlainDataEntryFormEnd( StringBuilder sb, SessionSettings settings, String formId ) {
        plainDataEntryFormEnd( sb, settings, formId, translate( settings, "Cancel/Reset" ), null, translate( settings, "Submit" ), null );
    }
    /**
     * A null cancel or submit label leaves out that button altogether, unlike dataEntryFormFooter,
     * which always writes both.
     */
    public  static void plainDataEntryFormEnd( StringBuilder sb, SessionSettings settings, String formId, String cancel, String cancelOnClick, String submit, String submitOnClick ) {
        if( cancel != null )
            if( cancelOnClick != null )  write( sb, "<button onclick=\"" + cancelOnClick + "\" class=\"btn btn-default\" type=\"button\" form=\"" + formId + "regeditform\">" +
                                cancel +
                                "</button>" );
            else
                write( sb, "<button class=\"btn btn-default\" type=\"reset\" form=\"" + formId + "regeditform\">" +
                                cancel +
                                "</button>" );
        if( submit != null)
            if( submitOnClick != null ) write( sb, "<button onclick=\"" + submitOnClick + "\" class=\"btn btn-primary pull-right\" type=\"button\" form=\"" + formId + "regeditform\">" +
                               submit +
                               "</button>"    );
            else
                write( sb, "<button  class=\"btn btn-primary pull-right\" type=\"submit\" form=\"" + formId + "regeditform\">" +
                          submit +
                          "<i class=\"fa fa-arrow-circle-right\"></i></button>"    );
        write( sb, "</form></div>" );
    }
    // writes the hidden form fields without element ids
    public  static void hiddenFormFields( StringBuilder sb, String formId, SessionSettings settings ) {
        writeHiddenFormFields( sb, formId, settings, false );
    }
    // writes the LastUpdate, formscriptid and CSRF hidden inputs; element ids are added when isID is set
    public  static void writeHiddenFormFields( StringBuilder sb, String formId, SessionSettings settings, boolean isID ) {
        // The LastUpdate stamp ties one rendered form to one submission; checkDuplicateSubmission
        // and logFormSubmission key the form log on it.
        write( sb, "<input " + ( isID ? "id=\"" + formId + "LastUpdate\"" : "" ) + "  class=\"activitylastupdate\" name=\"LastUpdate\" type=\"hidden\" value=\"" + lastUpdateStamp() + "\" />" );
        // formscriptid carries the form id back so the server can add it to the URL hash when
        // building the script serial.
        write( sb, "<input " + ( isID ? "id=\"" + formId + "formscriptid\"" : "" ) + "  class=\"formscriptid\" name=\"formscriptid\" type=\"hidden\" value=\"" + formId + "\" />" );
        write( sb, "<input "  + ( isID ? "id=\"" + formId + "csrfcontrol\"" : "" ) +
                    " csrfcontrol=\"1\" name=\"" + settings.csrfToken +
                    "\" type=\"hidden\" value=\"" + settings.sessionKey + "\" />" );
    }
    public  static void checkSubmission( HttpServletRequest request, DbConnector db, SessionSettings settings ) {
        checkDuplicateSubmission( request, db, settings, true );
    }
    @SneakyThrows
    public  static void checkDuplicateSubmission( HttpServletRequest request, DbConnector db, SessionSettings settings, boolean checkCsrf ) {
        if( checkCsrf ) {
            // check CSRF
            String csrf = getRequestValue( request, settings.csrfToken );
            // When the token is not sent under the session's own field name, the pair
            // csrftoken/csrftokenkey is accepted instead, but only if the key names the same field
            // as settings.csrfToken; otherwise the value is blanked so the check below fails.
            if( isBlank( csrf ) && isNotBlank( getRequestValue( request, "csrftoken" ) ) ) {
                String csrfkey = getRequestValue( request, "csrftokenkey" );
                csrf = getRequestValue( request, "csrftoken" );
                if( !csrfkey.equalsIgnoreCase( settings.csrfToken ) )
                    csrf = "";
            }
            // The hidden field written by writeHiddenFormFields has settings.csrfToken as its name
            // and settings.sessionKey as its value, so a valid post sends the session key back
            // under that name. The comparison ignores case.
            if( csrf == null || !csrf.equalsIgnoreCase( settings.sessionKey) ) {
                // a missing or invalid CSRF token discards the submission
                settings.appendHeaderBuffer( "<br/>" + translate(
                        settings,
                        "The form/data you just submitted is discarded " +
                                "because its session token is missing or invalid"
                ) );
                // Throwing stops processing of the request; the message already placed in the
                // header buffer is what the user sees.
                throw new KeyException("");
            }
        }

        final String valTime = getAbsIntParamOrString( request, "LastUpdate" );
        // Only an optionally signed integer is used as the log code; a blank or non-numeric
        // LastUpdate skips the duplicate check entirely and lets the request through.
        if( isBlank( valTime ) || !valTime.matches( "-?\\d+" ) ) return;
        // The serial is the request URL's String hash plus the numeric formscriptid, both int, so
        // the sum may wrap. It must be computed the same way here and in logFormSubmission, or a
        // logged submission will never match the duplicate check.
        final int scriptSerial = request.getRequestURL().toString().hashCode()  + getAbsIntParam( request, "formscriptid" );
        final int UserID = settings.getUserId();
        // check whether this form has already been submitted and processed
        final ResultSetWrapper rs = db.query( "select * from `formlog` where `UserID`=" + UserID  + " and `Scriptid`=" +
                   scriptSerial + "  and `Code`=" + valTime );
        // Any row for this user, script serial and LastUpdate code means the same rendered form
        // was already processed, so a resubmit or double click is rejected.
        if( rs.next() ) {
            settings.appendHeaderBuffer( "<br/>" + translate(
                    settings,
                    "The form/data you just submitted is discarded " +
                            "because it has already been  submitted and processed not long ago"
            ) );
            throw new KeyException("");
        }
        // Only reached when no duplicate row was found.
        rs.refreshRows();
    }
    public  static void logFormSubmission( HttpServletRequest request, DbConnector db, SessionSettings settings ) {
        // This reads LastUpdate with getRequestValue, while the duplicate check reads it with
        // getAbsIntParamOrString; both must yield the same text for the logged code to be found
        // later.
        final String valTime = getRequestValue( request, "LastUpdate" );
        if( isBlank( valTime ) || !valTime.matches( "-?\\d+" ) ) return;
        final int scriptSerial = request.getRequestURL().toString().hashCode()  + getAbsIntParam( request, "formscriptid" );
        final int UserID = settings.getUserId();
        try {
            // insert ignore makes logging the same submission twice a no-op instead of an error.
            db.executeUpdate( "insert ignore into `formlog` set `UserID`=" + UserID + ", `Scriptid`=" + scriptSerial + " ,`Code`=" + valTime  );
        } catch( Exception e ) {
            // failures to log the submission are ignored
        }
    }
    public  static String translateByHash( SessionSettings settings, String hash ) {
        String n = settings.findTranslationByHash( hash );
        // An untranslated hash falls back to the hash itself, so callers never get null.
        if( n == null ) {
            if( isWeb ) {}
            return hash;
        }
        return n;
    }
    public  static String translate( SessionSettings settings, String text ) {
        String n = settings.findTranslation( text );
        // With no translation found, the original text is returned unchanged.
        if( n == null ) {
            if( isWeb ) {}
            return text;
        }
        return n;
    }
    public  static void writePageHeader( StringBuilder sb, SessionSettings settings ) {
        buildHeader( sb, settings );
        buildSidebar( sb, settings );
    }
    /**
     * The notification sound must be written before the page end closes the document.
     */
    public  static void writePageFooter( StringBuilder sb, SessionSettings settings ) {
        buildFooter( sb, settings );
        buildNotificationSound( sb, settings );
        buildPageEnd( sb, settings );
    }
    public static void finish() {
        throwServletFinished();
    }

}
