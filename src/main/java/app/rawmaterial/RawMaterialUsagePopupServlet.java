/*
 * Serves a popup picker that lists raw-material stock for the session's location. It reads
 * optional ID, Name and WareHouse filters and turns the non-blank ones into a map.
 * DefaultReport.buildRawmStocksQuery turns that map into the body of a SELECT. The pager adds its
 * select hint and limit, and the rows are sorted by RawMaterial name. The rpMode parameter picks
 * the output: mode 1 gives an HTML table with clickable rows, mode 2 gives XML, and any unlisted
 * mode gives the search form. Each branch writes into one StringBuilder, which is handed to
 * AppHelper.writeOutput at the end.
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

/**
 * Both URL patterns map to this servlet, so a request to either path produces the same output.
 */
@WebServlet(name = "RawM_UsageItemsPop", urlPatterns = { "/RawM_UsageItemsPop", "/RawM_UsageItemsPop.jsp" })

public class RawMaterialUsagePopupServlet extends BaseServlet{

  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings settings)
  {
    // The session check runs before any request parameter or setting is read.
    AppHelper.checkSession(request, response, settings, db);
      String scriptName= AppHelper.getScriptName(request);
        String errorMessage = "";
        StringBuilder items=new StringBuilder();

	// Modes 1 to 3 run the query, modes 4 and 5 append nothing, and every other value falls to the
	// search form.
	int rpMode=AppHelper.getRequestInt(request, "rpMode");
        switch (rpMode)
                {

		case 1: case 2: case 3:

                // The location comes from the session, not from the request, so a caller cannot
                // choose a different location through a parameter.
                String  aPK__Session__u__Location__ID = settings.getLocationId()+"";
  // An absent or empty parameter becomes "", and the blank checks below then leave that filter out
  // of the query.
  String  iNPUT_Stock__ID = AppHelper.hasValue(AppHelper.getRequestValue(request, "ID")) ? AppHelper.getParam(request, "ID") : "";
        String  iNPUT_Name = AppHelper.hasValue(AppHelper.getRequestValue(request, "Name")) ? AppHelper.getParam(request, "Name") : "";
        String  iNPUT_WareHouse = AppHelper.hasValue(AppHelper.getRequestValue(request, "WareHouse")) ? AppHelper.getParam(request, "WareHouse") : "";



String qIClause = null;


  
  {
  // Each map key names a filter for buildRawmStocksQuery, and a key is added only when its value
  // is not blank.
  Map<String,String> queryInfoFields = new HashMap<>();
  if(AppHelper.isNotBlank(iNPUT_Stock__ID))
  {
  queryInfoFields.put("StockID", iNPUT_Stock__ID);
  }
  if(AppHelper.isNotBlank(aPK__Session__u__Location__ID))
  {
  queryInfoFields.put("LocationID", aPK__Session__u__Location__ID);  
  }
    // The session's allowed-locations list is passed along as its own filter, next to the single
    // LocationID.
    if(AppHelper.isNotBlank(settings.allowedLocations))
    {
      queryInfoFields.put("LocationIDs", settings.allowedLocations);
    }
    
     if(AppHelper.isNotBlank(iNPUT_Name))
  {
  queryInfoFields.put("RawMaterial", iNPUT_Name);
  }
      if(AppHelper.isNotBlank(iNPUT_WareHouse))
  {
  queryInfoFields.put("WareHouse", iNPUT_WareHouse);
  }

  // The returned text is placed straight after "SELECT " and the select hint, so it must hold the
  // column list and the FROM part.
  qIClause =   DefaultReport.buildRawmStocksQuery(queryInfoFields);
    
   
  }
   
    // The pager is read from the request before the SQL is built, because both the select hint and
    // the limit clause come from it.
    QueryInfo queryInfo = AppHelper.createPager(request, settings);

        String baseQuerySQL = "SELECT " + queryInfo.selectHint() + qIClause;


        // Ordering by name comes before the limit clause, so each page is a slice of the same
        // sorted list.
        String groupingDefSQL = " order by `RawMaterial` asc ";
        String sqlWOLimit = baseQuerySQL + groupingDefSQL;
        String sql = sqlWOLimit + " "+queryInfo.limitClause;
        ResultSetWrapper rptRS = db.query(sql);
        int itemCount = 0;
        if(rpMode==1)
          {
              // This header's column order must match the cells written for each row below,
              // including the two hidden columns for Measure and Units Scaled.
              AppHelper.appendText(items,"<div "+ (rpMode==1?" class=\"scrolldiv table-responsive\"":"")+">"
                + "<table class=\"advtablesorter table table-condensed table-striped table-hover stock_rawpoptable\" "  +">"
                +"<thead><tr><th st=\"1\">"+AppHelper.translate(settings,"Stock ID")+"</th>"
                + "<th st=\"0\">"+AppHelper.translate(settings,"Name")+"</th>"
                + "<th st=\"2\">"+AppHelper.translate(settings,"Units In Stock")+"</th>"
                  + "<th st=\"0\">"+AppHelper.translate(settings,settings.getWareHouseLabel())+"</th>"
                + "<th st=\"0\" class=\"hide\">"+AppHelper.translate(settings,"Measure")+"</th>"
                + "<th st=\"0\">"+AppHelper.translate(settings,"Cost Price")+"</th>"
                  + "<th st=\"0\" class='hide'>"+AppHelper.translate(settings,"Units Scaled")+"</th>"
                  
                + "</tr></thead><tbody>");
          }
        if(rpMode==2)
          {
          // The XML root opened here is closed after the Totals element, once all rows are
          // written.
          AppHelper.appendText(items,"<data>");
          }


        while (rptRS.next())

                    {

          // itemCount counts only the rows on the current page, and it feeds both the SN values
          // and the totals.
          itemCount++;
          if(rpMode==1)
            {
              // Each row calls the client-side picker when clicked, and carries its ID and RID as
              // R__ and RID__ classes; every database value is HTML-escaped.
              AppHelper.appendText(items,"<tr onclick=\"pU.rawmaterialusagepoppicker.setSelectedValue_Hide(this)\" class=\"link R__"+AppHelper.escapeHtml(rptRS.getString("ID"))+" RID__"+AppHelper.escapeHtml(rptRS.getString("RID"))+"\""+" >"
                + "        \t\t <td>"+AppHelper.escapeHtml(rptRS.getString("ID"))+"</td>"
                  + "<td>"+AppHelper.escapeHtml(rptRS.getString("RawMaterial"))+"</td>"
                  + "<td>"+AppHelper.formatQuantity(rptRS.getRoundedDouble("UnitsInStock"),2,AppHelper.escapeHtml(rptRS.getString("Measure")))+"</td>"
                  + "<td>"+AppHelper.escapeHtml(rptRS.getString("WareHouse"))+"</td>"
                  + "<td class=\"hide\">"+AppHelper.escapeHtml(rptRS.getString("Measure"))+"</td>"
                  + "<td>"+AppHelper.formatPrice(rptRS.getRoundedDouble("CostPriceGlobal"),settings.getCurrencyHtmlEntity())+"</td>"
                  + "<td class='hide'>"+AppHelper.escapeHtml(rptRS.getString("MeasureC"))+"</td>"
                + "</tr>");
            }

          if(rpMode==2)
            {
             // SN is the 1-based position on this page, so the third row fetched is written as
             // SN="3".
             AppHelper.appendText(items,"<Result SN=\""+itemCount+"\" "
                + "ID=\""+AppHelper.escapeHtml(rptRS.getString("ID"))+"\" "
                + "RID=\""+AppHelper.escapeHtml(rptRS.getString("RID"))+"\" "
                + "Name=\""+AppHelper.escapeHtml(rptRS.getString("RawMaterial"))+"\" "
                + "Measure=\""+AppHelper.escapeHtml(rptRS.getString("Measure"))+"\" "
                + "MeasureC=\""+AppHelper.escapeHtml(rptRS.getString("MeasureC"))+"\" "
                + "UnitsInStock=\""+AppHelper.formatAmount(rptRS.getRoundedDouble("UnitsInStock"),2)+"\" "
                + "WareHouse=\""+AppHelper.escapeHtml(rptRS.getString("WareHouse"))+"\" "
                + "OfficeLocation=\""+AppHelper.escapeHtml(rptRS.getString("OfficeLocation"))+"\" "

                + "/>\t");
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
          // The Totals value is the number of rows on this page, not a count over every page.
          AppHelper.appendText(items,"<Totals Currency=\"\" Name=\"Total Items\" Value=\""+AppHelper.formatNumber(itemCount)+"\"/>");
AppHelper.appendText(items,"</data>");

          }                              

        rptRS.refreshRows();
          break;
        case 4: case 5:
break;

        default: // search form
                    // The form targets RawM_UsageItemsPop.jsp, and its ID, Name and WareHouse
                    // fields carry the same parameter names that modes 1 to 3 read.
                    AppHelper.popupSearchBox( items, settings, "rawmaterialusagepoppicker", "rawmaterialusagepop", "RawM_UsageItemsPop.jsp");
  AppHelper.appendHiddenInput( items,settings, "ID", AppHelper.translate( settings,AppHelper.translate( settings,settings.getMaterialLabel())+" Stock")+"-ID");
 AppHelper.appendHiddenInput( items,settings, "Name", AppHelper.translate( settings,"Name"));
 AppHelper.appendHiddenInput( items,settings, "WareHouse", AppHelper.translate( settings,settings.getWareHouseLabel()));
  AppHelper.appendSearchFooter( items, settings);

          break;


                      }
  // Every branch ends here, including modes 4 and 5 with an empty builder, and rpMode is passed
  // along with the content.
  AppHelper.writeOutput(request, response, db, settings, AppHelper.translate(settings, ""), items, rpMode,1);   }

  }
