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
      AppHelper.appendText(builder, "[");
            if (session.isAccessAllowedCsv("4,80")) { 
            }
            int updateDateTime = 0;
            if (AppHelper.isNonEmpty(AppHelper.getParamText(request,"lastupdate"))) {
                updateDateTime = AppHelper.getIntParamValue(request,"lastupdate");
            }

            String locationId="";
            if (session.getSettingInt("CustomerAttachedToLocation")==1) {
                locationId=session.getLocationId()+"";
            }
            String salesexcutiveuserid="";
            if (!session.isAccessAllowed(80)) {  // without permission 80 only the user's own customers
                salesexcutiveuserid=session.getUserId()+"";
            }
            String AdditionalFields[]=null;
            String AdditionalFieldsType[]=null;
            boolean hasAddFields=AppHelper.hasVisibleCustomFieldsForSettings(33, null,request, builder, session, db);
            if (hasAddFields) {
                String ad[][]=AppHelper.customFieldHeadersForSettings(33, null ,request, builder, session, db);
                AdditionalFields=ad[0];
                AdditionalFieldsType=ad[1];
            }
            
            String SQY="SELECT "
                + "`ID`,"
                + "TRIM(concat(`customers`.`Title`,' ',`customers`.`FirstName`"
                + ",' ',`customers`.`MiddleName`,' ',`customers`.`LastName`)) as"
                + " `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`,"
                + "`MobileNumber`,`SDiscount`,`IADiscount`,`CGLAM`,"
                + "`PriceDiscountPercent` , `customers_cust`.* FROM `customers` , `customers_cust` WHERE  `customers`.`ID` = `customers_cust`.`__ID` "
                + "and `Status`=1 and `ID`>0 ";
            if (updateDateTime > 0) {
                SQY += " and `LastUpdate`>=FROM_UNIXTIME(" + updateDateTime + ")";
            }

            if (AppHelper.hasValue(locationId)) {
                SQY += " and `LocationID`=" + locationId;
            }
            if (AppHelper.hasValue(salesexcutiveuserid)) {
                SQY += " and `UserID`=" + salesexcutiveuserid;
            }
            ResultSetWrapper es_sr = db.query(SQY);
            while (es_sr.next()) {
                num += 1;
                if (num != 1) {
                    AppHelper.appendText(builder, ",");
                } else {
                    AppHelper.appendText(builder, " ");
                }
                AppHelper.appendText(builder, "{\"i\":"
                        + "\"" + es_sr.getString("ID") + "\" "
                        + ",\"n\":"
                        + "\"" + AppHelper.escapeJson(es_sr.getString("CustName")) + "\" "
                        + ",\"c\":"
                        + "\"" + AppHelper.escapeJson(es_sr.getString("CompanyName")) + "\" "
                        + ",\"m\":"
                        + "\"" + AppHelper.escapeJson(es_sr.getString("MobileNumber")) + "\" "
                        + ",\"a\":"
                        + "\"" + AppHelper.escapeJson(es_sr.getString("Address") + " " + es_sr.getString("State_Region") + " " + es_sr.getString("Country")) + "\" "
                        + ",\"sd\":"
                        + "\"" + es_sr.getString("SDiscount") + "\" "
                        + ",\"ia\":"
                        + "\"" + es_sr.getString("IADiscount") + "\" "
                        + ",\"pp\":"
                        + "\"" + es_sr.getString("PriceDiscountPercent") + "\" "
                        + ",\"cglam\":"+"\""+es_sr.getString("CGLAM")+"\" "
                );
                if (hasAddFields) {
                    AppHelper.appendText(builder, ",\"adf\":{");
                    int llen=AppHelper.sizeOf(AdditionalFields);
                    for (int ii = 0; ii < llen; ii++) {
                        String AFValue="";
                        if (AppHelper.equalsIgnoreCaseSafe(AdditionalFieldsType[ii],"DATETIME")) {
                            AFValue=AppHelper.formatDateValue(session.timeZoneOffset, session.getDateFormat(), es_sr.getString(AdditionalFields[ii]));
                        }
                        else {
                            AFValue=es_sr.getString(AdditionalFields[ii]);
                        }
                        AppHelper.appendText(builder, (ii > 0 ? "," : "")+ "\"" + AppHelper.escapeJson(AdditionalFields[ii]) + "\":\"" + AppHelper.escapeJson(AFValue) + "\" ");
                    }
                    AppHelper.appendText(builder, "}");
                
                }
                AppHelper.appendText(builder, "}");
            }
            es_sr.refreshRows();
            AppHelper.appendText(builder, "]");
            AppHelper.setJsonContentType(response);
            AppHelper.writeBuilder(response.getWriter(), builder);
            
        }
    
       @Override
    public String getServletInfo() {
        return "Cust_Pop";
    }
}
