/*
 * Lists raw materials with filters and optional custom fields, after a session check and a
 * module-access check. Request filters go into a map that starts with Status "1".
 * DefaultReport.rawMaterialsQuery turns that map into a SELECT body. A custom-field clause and the
 * pager's limit are then appended, and page totals are computed. rpMode picks the output: 1 for an
 * HTML table, 2 for XML, 3 for JSON, 8 for CSV, and any unlisted value other than 4 or 5 for the
 * search form. For each output mode, custom-field headers are fetched once, and then
 * AppHelper.writeResultColumns adds the matching values to every row before the row is closed. The
 * Price column appears only when permission 243 is granted.
 */
package app.rawmaterial;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;
import app.web2.QueryInfo;

@WebServlet(name = "RawM_View", urlPatterns = { "/RawM_View", "/RawM_View.jsp" })

public class RawMaterialViewServlet extends BaseServlet{

  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings)
  {
          AppHelper.checkSession(request, response, settings, db);
                  // Access is checked for module ids "120,121" before any query runs.
                  AppHelper.checkModuleAccess2(request, settings,db,  "120,121", true);
          String scriptName = AppHelper.getScriptName(request);

String businessName = "";
        StringBuilder items=new StringBuilder();

	int rpMode=AppHelper.getRequestInt(request, "rpMode");

        switch (rpMode)
                {

		case 1: case 2: case 3: case 8:

                // The office-location filter is filled in only for multi-location setups, so for a
                // single location it stays blank and is left out of the map.
                String  aPK__u__1__OfficeLocationID = "";
if(settings.isMultiOfficeLocation())
  {
  // "-1" is passed as the default here, the same value the search form's location select uses.
  aPK__u__1__OfficeLocationID = AppHelper.locationFilterValue(  request,settings, db,"-1" );

  }
  // An absent or empty parameter becomes "", and blank values add no filter below.
  String  iNPUT_ID = AppHelper.hasValue(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getParam(request, "ID") : "";
        String  iNPUT_Name = AppHelper.hasValue(AppHelper.getRequestValue(request, "Name")) ? AppHelper.getParam(request, "Name") : "";
        String  iNPUT_Barcode = AppHelper.hasValue(AppHelper.getRequestValue(request, "Barcode")) ? AppHelper.getParam(request, "Barcode") : "";
        String  iNPUT_Price = AppHelper.hasValue(AppHelper.getRequestValue(request, "Price")) ? AppHelper.getParam(request, "Price") : "";
        String  iNPUT_Status = AppHelper.hasValue(AppHelper.getRequestValue(request, "Status")) ? AppHelper.getParam(request, "Status") : "";
        String  iNPUT_CategoryID = AppHelper.hasValue(AppHelper.getRequestValue(request, "CategoryID")) ? AppHelper.getParam(request, "CategoryID") : "";



String qIClause = null;


  {
  Map<String,String> queryInfoFields = new HashMap<>();
  // Status starts as "1", so only enabled records are listed unless the request sends a non-blank
  // Status; "0" replaces it, but a blank value such as the form's "Any" option leaves "1" in
  // place.
  queryInfoFields.put("Status", "1");
  if(AppHelper.isNotBlank(iNPUT_ID))
  {
  queryInfoFields.put("ID", iNPUT_ID);
  }
  if(AppHelper.isNotBlank(iNPUT_Status))
  {
  queryInfoFields.put("Status", iNPUT_Status);
  }
  if(AppHelper.isNotBlank(iNPUT_Price))
  {
  queryInfoFields.put("Price", iNPUT_Price);
  }
  if(AppHelper.isNotBlank(iNPUT_Name))
  {
  queryInfoFields.put("Name", iNPUT_Name);
  }
  if(AppHelper.isNotBlank(iNPUT_Barcode))
  {
  queryInfoFields.put("Barcode", iNPUT_Barcode);
  }
  if(AppHelper.isNotBlank(iNPUT_CategoryID))
  {
  queryInfoFields.put("CategoryID", iNPUT_CategoryID);
  }
  if(AppHelper.isNotBlank(iNPUT_Barcode))
  {
  queryInfoFields.put("Barcode", iNPUT_Barcode);
  }
  if(AppHelper.isNotBlank(aPK__u__1__OfficeLocationID))
  {
  queryInfoFields.put("LocationID", aPK__u__1__OfficeLocationID);
  }
    // The session's allowed-locations list is passed as a separate filter next to the single
    // LocationID.
    if(AppHelper.isNotBlank(settings.allowedLocations))
    {
      queryInfoFields.put("LocationIDs", settings.allowedLocations);
    }


  // The returned text follows "SELECT " and the pager's hint directly, so it must supply the
  // columns and the FROM part.
  qIClause =   DefaultReport.rawMaterialsQuery(queryInfoFields);

  }

    QueryInfo queryInfo = AppHelper.createPager(request, settings);

        String baseQuerySQL = "SELECT " + queryInfo.selectHint() + qIClause;


     
                // The custom-field clause is appended to the base clause and comes before the
                // limit clause, so any condition it adds applies before paging.
                baseQuerySQL+=AppHelper.buildCustomFieldClause("rawmaterials", 4,null,  request, items,   settings, db);
                
        String sql = baseQuerySQL + " "+queryInfo.limitClause;
        ResultSetWrapper rptRS = db.query(sql);
          int itemCount = 0;
           
         // Totals are computed from the same limited SQL that produces the rows.
         AppHelper.computeTotals(settings, db, queryInfo, sql);



        String[] csidm=null;
        String[] csid=null;
        // whether custom field columns are added to the result
        boolean csavailable = AppHelper.hasVisibleCustomFields("rawmaterials", 55,null,  request, items,   settings, db);


        // showPrice controls the Price column in the HTML header, the CSV header and every row
        // format, so each place tests the same value to keep the columns aligned.
        int showPrice = 0;if(settings.isAccessAllowed(243))showPrice = 1;
        
         
        if(rpMode==1)
             {
// The header row is left open so that custom-field headers can be appended before it is closed;
// its optional columns use the same conditions as the row cells.
AppHelper.appendText(items,"<div "+ (rpMode==1?" class=\"scrolldiv table-responsive\"":"")+">"
                + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" "  +">"
                +"<thead><tr><th st=\"1\">ID</th>"
                + "<th st=\"0\">"+AppHelper.translate(settings,"Status")+"</th>"
                +"<th st=\"0\">"+AppHelper.translate(settings,"Name")+"</th>"

                + "<th title=\""+AppHelper.translate(settings,"Unit of measure")+"\" st=\"0\" >"+AppHelper.translate(settings,"Unit")+"</th>"
               +(showPrice==1?"<th st=\"2\">"+AppHelper.translate(settings,"Price")+"</th>":"")
                +(settings.getSettingInt("UseProductsAttributes")==1?"<th st=\"0\">"+  AppHelper.translate(settings,settings.getItemCategoryLabel())+"</th>"
                  + "<th  title=\""+AppHelper.translate(settings,"ThumbNail")+"\" st=\"0\">"+AppHelper.translate(settings,"TN")+"</th>":"")
                  + "<th st=\"1\">"+AppHelper.translate(settings,"ReOrder Level")+"</th>"
                +"<th  st=\"0\" class='remove_c_ifempty' >"+AppHelper.translate(settings,"Barcode")+"</th>"


                + (settings.isMultiOfficeLocation()?"<th  title=\""+AppHelper.translate(settings,settings.getOfficeLocationLabel())+" -ID\" st=\"0\">"+AppHelper.translate(settings,"LID")+"</th>":"")

                + "");
          if(csavailable)
          {
                // customFieldHeaders returns two arrays that are kept as csidm and csid for
                // writeResultColumns; each output mode passes its own code (52 HTML, 51 XML, 50
                // JSON, 53 CSV).
                String  [][] clidm = AppHelper.customFieldHeaders("rawmaterials", 52,null,  request, items,  settings, db);
                            csidm = clidm[0];
                            csid = clidm[1];
          }


 AppHelper.appendText(items,"</tr></thead>"
                + "<tbody>"  );
               }


                     if(rpMode==2)
                     {
                         // The XML root opens with the page-navigation data, ahead of any Result
                         // element.
                         AppHelper.appendText(items,"<data>"+ AppHelper.buildPageNavXml(settings, db, queryInfo, sql)  );

                         if(csavailable)
                         {
                String  [][] clidm = AppHelper.customFieldHeaders("rawmaterials", 51,null,  request, items,   settings, db);
                    csidm = clidm[0];
                    csid = clidm[1];

          }
                     }
        if(rpMode==3)
          {
               // The JSON object opens with status and paging fields, then starts the records
               // array that is closed after the loop.
               AppHelper.appendText(items,"{\"status\":\"1\""+ AppHelper.buildPageNavJson(settings, db, queryInfo, sql)  +",\"records\":["  );

                              if(csavailable)
                              {
                String  [][] clidm = AppHelper.customFieldHeaders("rawmaterials", 50,null,  request, items,   settings, db);
                    csidm = clidm[0];
                    csid = clidm[1];

          }
          }
          if(rpMode==8)
             {
              // The CSV header lists the fixed columns in the order the rows write them, and
              // includes Price only when showPrice is 1.
              AppHelper.appendText(items,""+"ID,Status,Measure,Name,"+(showPrice==1?"Price,":"")+"Barcode,CategoryID,Category,ThumbImage"+""  );
                                  if(csavailable)
                                  {
                String  [][] clidm = AppHelper.customFieldHeaders("rawmaterials", 53,null,  request, items,   settings, db);
                    csidm = clidm[0];
                    csid = clidm[1];

          }
              // This newline ends the header line after any custom-field header columns.
              AppHelper.appendText(items,"\n");
             }

        while (rptRS.next())
                        {
          itemCount++;

         if(rpMode==1)
           {
// The first cell holds the ID and a pencil link to RawM_Edit.jsp; Status 1 shows a green check,
// and any other value shows a red cross.
AppHelper.appendText(items,"<tr><td>"+rptRS.getString("ID")+"<a href=\"RawM_Edit.jsp?_durl=1&ID="+rptRS.getString("ID")+"\" title=\""+AppHelper.translate(settings,"Edit")+" "+AppHelper.translate(settings,settings.getMaterialLabel())+" with ID:"+rptRS.getString("ID")+"\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                + "\t\t<td>"+
                 (rptRS.getInt("Status")==1?"<i class=\"taskicon green fa fa-check \" alt=\"1\"/>":"<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />")


                + "</td><td>"+AppHelper.escapeHtml(rptRS.getString("Name"))+"</td>"
                + "<td>"+AppHelper.escapeHtml(rptRS.getString("Measure"))+"</td>"
                  + (showPrice==1?"<td>"+AppHelper.formatPrice(rptRS.getRoundedDouble("Price"),settings.getCurrencyHtmlEntity())+"</td>":"")
                + (settings.getSettingInt("UseProductsAttributes")==1?"<td>"+AppHelper.escapeHtml(rptRS.getString("Category"))+"</td>"
                  + "<td>"+(AppHelper.isNotBlank(rptRS.getString("ThumbImage"))?"<img  alt=\"\" class=\"img-square ThumbImage\"  src=\"res/img/items/"+AppHelper.escapeHtml(rptRS.getString("ThumbImage"))+"\" />":"")+"</td>":"")
                  + "<td>"+rptRS.getString("ReOderLevel")+"</td>"
                  + "<td>"+AppHelper.nullToEmptyAlt(rptRS.getString("BarcodeG"))+"</td>"

                + (settings.isMultiOfficeLocation()?"<td>"+(rptRS.getInt("LocationID")!=0?settings.getLocationName(rptRS.getInt("LocationID")):"")+"</td>":"")

                    + "");

           }
          if(rpMode==2)
            {
              // The Result element ends with ">" rather than "/>", so custom-field values can be
              // written inside it before "</Result>" closes it below.
              AppHelper.appendText(items,"<Result SN=\""+itemCount+"\" "
                + "ID=\""+rptRS.getString("ID")+"\" "
                + "Status=\""+rptRS.getString("Status")+"\" "
                + "Name=\""+AppHelper.escapeHtml(rptRS.getString("Name"))+"\" "
                + "Measure=\""+AppHelper.escapeHtml(rptRS.getString("Measure"))+"\" "
                  + (showPrice==1?"Price=\""+AppHelper.formatNumber(rptRS.getRoundedDouble("Price"))+"\" ":"")
                  + "ReOderLevel=\""+rptRS.getString("ReOderLevel")+"\" "
                 + "Barcode=\""+AppHelper.nullToEmptyAlt(rptRS.getString("BarcodeG"))+"\" "

                + "CategoryID=\""+rptRS.getString("CategoryID")+"\" "

                + "Category=\""+AppHelper.escapeHtml(rptRS.getString("Category"))+"\" "
                  + ""

                  + ">\t");
                }
              if(rpMode==3)
            {
              // A comma goes before every record except the first: itemCount 1 gives "{" and
              // itemCount 2 gives ",{".
              AppHelper.appendText(items,(itemCount==1?"":",")+"{"
                + "\"SN\":\""+itemCount+"\" "
                 +",\"ID\":\""+rptRS.getString("ID")+"\" "
                 +",\"Status\":\""+rptRS.getString("Status")+"\" "
                 +",\"Measure\":\""+AppHelper.escapeJsonString(rptRS.getString("Measure"))+"\" "
                 +",\"Name\":\""+AppHelper.escapeJsonString(rptRS.getString("Name"))+"\" "
                  +(showPrice==1?",\"Price\":\""+AppHelper.formatAmount(rptRS.getRoundedDouble("Price"),2)+"\" ":"")
                 +",\"Barcode\":\""+AppHelper.nullToEmptyAlt(rptRS.getString("BarcodeG"))+"\" "
                 +",\"CategoryID\":\""+rptRS.getString("CategoryID")+"\" "

                 +",\"Category\":\""+AppHelper.escapeJsonString(rptRS.getString("Category"))+"\" "

                 +",\"ThumbImage\":\""+AppHelper.escapeJsonString(rptRS.getString("ThumbImage"))+"\" "


                  );


              }
       if(rpMode==8)
           {
                // Name, Category and ThumbImage go through csvField, while the other values are
                // written as they are.
                AppHelper.appendText(items,""+rptRS.getString("ID")+","+rptRS.getString("Status")+","+rptRS.getString("Measure")+","+AppHelper.csvField(rptRS.getString("Name"))+""+(showPrice==1?","+rptRS.getRoundedDouble("Price"):"")+","+AppHelper.nullToEmptyAlt(rptRS.getString("BarcodeG"))+","+rptRS.getString("CategoryID")+","+AppHelper.csvField(rptRS.getString("Category"))+","+AppHelper.csvField(rptRS.getString("ThumbImage"))+"");
           }



            if(csavailable)
            {
            // Custom-field values are written after the fixed fields and before each row is
            // closed, using the ids gathered with the headers and the current rpMode.
            AppHelper.writeResultColumns(settings, items, rpMode, rptRS, csidm, csid);
            }

                   // Each mode closes its row here, so custom-field output ends up inside the row.
                   if(rpMode==1)
                     {
                         AppHelper.appendText(items,"</tr>");
                     }
          if(rpMode==2)
            {
              AppHelper.appendText(items,"</Result>");
                }
        if(rpMode==3)
            {
              AppHelper.appendText(items,"}");
            }
            if(rpMode==8)
           {
                AppHelper.appendText(items,"\n");
           }
        }


          if(rpMode==1)
            {
          AppHelper.appendText(items,"</tbody></table></div>");
          AppHelper.appendText(items,AppHelper.pageSelectDefault(settings, db, queryInfo, sql));
          AppHelper.appendText(items,AppHelper.pagerTotalsHtml(settings, queryInfo, AppHelper.translate(settings,"Total")+" "+ AppHelper.translate(settings,"Records"), AppHelper.formatNumber(itemCount)));
          }
        if(rpMode==2)
          {
          // TotalRawMaterials counts the rows on this page only.
          AppHelper.appendText(items,"<Totals "

                + "TotalRawMaterials=\""+AppHelper.formatNumber(itemCount)+"\""+

                "/>"
                + "</data>");

          }
        if(rpMode==3)
          {
               // This closes the records array and the outer object, adding the page's record
               // count.
               AppHelper.appendText(items,"],\"recordcount\":\""+itemCount+"\" "+"}");


          }
        if(rpMode==8)
           {
               // In debug mode the export stops after the data rows, without the record count or
               // the paging footer.
               if(!settings.headlessMode)

              {
                // A RecordCount line and the CSV page navigation follow the data rows.
                AppHelper.appendText(items,"\nRecordCount:,"+itemCount+"\n"+"");
              AppHelper.appendText(items,AppHelper.buildPageNavCsv(settings, db, queryInfo, sql));
              }


           }
      rptRS.refreshRows();
                    break;
		case 4: case 5:
break;

		default: // search form

AppHelper.appendSearchHeader( items, settings,scriptName);

// When custom search fields are visible, the form splits into two columns; the wrapper opened here
// is closed after the custom fields are rendered.
boolean openaddfield = AppHelper.hasVisibleCustomFields("rawmaterials",22,null,  request, items,   settings, db);
if(openaddfield) AppHelper.appendText(items,"<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
AppHelper.appendSearchField( items,settings, "ID", AppHelper.hasValue(AppHelper.getRequestValue(request, "ID"))?AppHelper.getParam( request,"ID"):"", "ID");
      AppHelper.appendSearchField( items,settings, "Name", AppHelper.hasValue(AppHelper.getRequestValue(request, "Name"))?AppHelper.getParam( request,"Name"):"", AppHelper.translate( settings,"Name"));
            AppHelper.appendSearchField( items,settings, "Price", AppHelper.hasValue(AppHelper.getRequestValue(request, "Price"))?AppHelper.getParam( request,"Price"):"", AppHelper.translate( settings,"Price"));
            // The Barcode search field is shown only when the barcode scanner setting equals 1.
            if(settings.getBarcodeScanner()==1)
          {
AppHelper.appendSearchField( items,settings, "Barcode", AppHelper.hasValue(AppHelper.getRequestValue(request, "Barcode"))?AppHelper.getParam( request,"Barcode"):"", AppHelper.translate( settings,"Barcode"));
          }
           // "Enabled" is preselected when HideDisabledRecordsinViews is 1; the values "1" and "0"
           // match the Status filter read above.
           AppHelper.appendCategoryPickerWithValue( items,settings, AppHelper.translate( settings,"Status"),""
             +"<select class=\"form-control\" name=\"Status\"><option value=\"\">"+AppHelper.translate(settings,"Any")+"</option>"
             +"     <option value=\"1\" "+(settings.getSettingInt("HideDisabledRecordsinViews")==1?"selected":"")+" >"+AppHelper.translate(settings,"Enabled")+"</option>"                +"     <option value=\"0\"  >"+AppHelper.translate(settings,"Disabled")+"</option></select>");
// The location select uses "-1" as its default, the same value passed to locationFilterValue.
if(settings.isMultiOfficeLocation())
  {AppHelper.appendLocationSelect( items, settings,"", "-1");
  }

if(openaddfield){
  AppHelper.appendText(items,"</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
        AppHelper.renderCustomFieldsForTable("rawmaterials", 2,null,  request, items,   settings, db);
        AppHelper.appendText(items,"</div></div>");
}



 // The search box is given mode 4, which the switch above handles by appending nothing.
 AppHelper.appendSearchBoxMode(items,settings ,  scriptName, 4);

         break;


                                    }
  // The page title "View RawMaterials" is translated before it is written, and the output uses the
  // mode chosen by rpMode.
  AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, "View RawMaterials"), items, rpMode

         );
  }

  @Override
  public String getServletInfo() {
        // The value returned matches the servlet name in the annotation.
        return "RawM_View";

    }
}
