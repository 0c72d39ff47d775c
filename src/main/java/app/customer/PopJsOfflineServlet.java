/*
 * Returns active customers as a single JSON array of objects with short keys. Each object also
 * carries a nested adf object of custom field values when settings group 33 has visible fields.
 * The query can be narrowed by a lastupdate Unix time, by the session's location when customers
 * are tied to locations, and to the user's own customers when permission 80 is missing. Rows are
 * streamed into the builder in one loop, and the result is written with a JSON content type.
 */
package app.customer;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

@WebServlet(name = "Cust_PopJS_offline", urlPatterns = {"/Cust_PopJS_offline", "/Cust_PopJS_offline.jsp"})
public class PopJsOfflineServlet extends BaseServlet {

  @Override
  @SneakyThrows
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {
    AppHelper.checkSession(request, response, session, db);
    StringBuilder builder = new StringBuilder();
      int num = 0;
      // The opening bracket goes in before any row is read, so an empty result still produces a
      // valid empty array.
      AppHelper.appendText(builder, "[");
            if (session.isAccessAllowedCsv("4,80")) { 
            }
            // updateDateTime stays 0 when lastupdate is absent or empty, and zero adds no date
            // filter.
            int updateDateTime = 0;
            if (AppHelper.isNonEmpty(AppHelper.getParamText(request,"lastupdate"))) {
                updateDateTime = AppHelper.getIntParamValue(request,"lastupdate");
            }

            String locationId="";
            // When the setting equals 1, only customers at the session's location are returned.
            if (session.getSettingInt("CustomerAttachedToLocation")==1) {
                locationId=session.getLocationId()+"";
            }
            String salesexcutiveuserid="";
            if (!session.isAccessAllowed(80)) {  // without permission 80 only the user's own customers
                salesexcutiveuserid=session.getUserId()+"";
            }
            String AdditionalFields[]=null;
            String AdditionalFieldsType[]=null;
            // The custom field lookup returns field names in ad[0] and their types in ad[1], read
            // in parallel by index inside the row loop.
            boolean hasAddFields=AppHelper.hasVisibleCustomFieldsForSettings(33, null,request, builder, session, db);
            if (hasAddFields) {
                String ad[][]=AppHelper.customFieldHeadersForSettings(33, null ,request, builder, session, db);
                AdditionalFields=ad[0];
                AdditionalFieldsType=ad[1];
            }
            
            // The join keeps only customers that have a customers_cust row, Status 1 and a
            // positive ID. CustName joins the title and name parts with spaces and trims both
            // ends.
            String sql="SELECT "
                + "`ID`,"
                + "TRIM(concat(`customers`.`Title`,' ',`customers`.`FirstName`"
                + ",' ',`customers`.`MiddleName`,' ',`customers`.`LastName`)) as"
                + " `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`,"
                + "`MobileNumber`,`SDiscount`,`IADiscount`,`CGLAM`,"
                + "`PriceDiscountPercent` , `customers_cust`.* FROM `customers` , `customers_cust` WHERE  `customers`.`ID` = `customers_cust`.`__ID` "
                + "and `Status`=1 and `ID`>0 ";
            // FROM_UNIXTIME turns the lastupdate seconds into a database time, so only rows
            // updated at or after that moment are returned.
            if (updateDateTime > 0) {
                sql += " and `LastUpdate`>=FROM_UNIXTIME(" + updateDateTime + ")";
            }

            if (AppHelper.hasValue(locationId)) {
                sql += " and `LocationID`=" + locationId;
            }
            if (AppHelper.hasValue(salesexcutiveuserid)) {
                sql += " and `UserID`=" + salesexcutiveuserid;
            }
            ResultSetWrapper rs = db.query(sql);
            // The first record is preceded by a space and every later one by a comma, so the array
            // never gets a leading comma.
            while (rs.next()) {
                num += 1;
                if (num != 1) {
                    AppHelper.appendText(builder, ",");
                } else {
                    AppHelper.appendText(builder, " ");
                }
                // The keys i, n, c, m, a, sd, ia, pp and cglam are fixed short names. Address,
                // region and country are joined into "a" before escaping.
                AppHelper.appendText(builder, "{\"i\":"
                        + "\"" + rs.getString("ID") + "\" "
                        + ",\"n\":"
                        + "\"" + AppHelper.escapeJson(rs.getString("CustName")) + "\" "
                        + ",\"c\":"
                        + "\"" + AppHelper.escapeJson(rs.getString("CompanyName")) + "\" "
                        + ",\"m\":"
                        + "\"" + AppHelper.escapeJson(rs.getString("MobileNumber")) + "\" "
                        + ",\"a\":"
                        + "\"" + AppHelper.escapeJson(rs.getString("Address") + " " + rs.getString("State_Region") + " " + rs.getString("Country")) + "\" "
                        + ",\"sd\":"
                        + "\"" + rs.getString("SDiscount") + "\" "
                        + ",\"ia\":"
                        + "\"" + rs.getString("IADiscount") + "\" "
                        + ",\"pp\":"
                        + "\"" + rs.getString("PriceDiscountPercent") + "\" "
                        + ",\"cglam\":"+"\""+rs.getString("CGLAM")+"\" "
                );
                if (hasAddFields) {
                    AppHelper.appendText(builder, ",\"adf\":{");
                    // The loop length comes from AdditionalFields, and AdditionalFieldsType is
                    // indexed by the same counter, so both arrays must be the same length.
                    int llen=AppHelper.sizeOf(AdditionalFields);
                    for (int ii = 0; ii < llen; ii++) {
                        String AFValue="";
                        // DATETIME fields, matched without regard to case, are formatted with the
                        // session time zone and date format; every other type is output as the raw
                        // column text.
                        if (AppHelper.equalsIgnoreCaseSafe(AdditionalFieldsType[ii],"DATETIME")) {
                            AFValue=AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), rs.getString(AdditionalFields[ii]));
                        }
                        else {
                            AFValue=rs.getString(AdditionalFields[ii]);
                        }
                        // Both the field name and the value are JSON-escaped, and only the first
                        // entry lacks a leading comma.
                        AppHelper.appendText(builder, (ii > 0 ? "," : "")+ "\"" + AppHelper.escapeJson(AdditionalFields[ii]) + "\":\"" + AppHelper.escapeJson(AFValue) + "\" ");
                    }
                    AppHelper.appendText(builder, "}");
                
                }
                AppHelper.appendText(builder, "}");
            }
            rs.refreshRows();
            AppHelper.appendText(builder, "]");
            AppHelper.setJsonContentType(response);
            // Unlike the points history servlet, this one writes the builder straight to the
            // response writer instead of going through writeOutput.
            AppHelper.writeBuilder(response.getWriter(), builder);
            
        }
    
       @Override
    public String getServletInfo() {
        return "Cust_Pop";
    }
}
