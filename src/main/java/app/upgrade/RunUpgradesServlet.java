/*
 * Handles /RunUpgrades by reading a version ov and a build ob and printing "Nothing was done for
 * ov_ob" unless the pair falls in the range the condition singles out; for that range it writes
 * nothing. Any exception raised while doing this is reported to the client by its message.
 */
package app.upgrade;

import app.session.SessionSettings;

import app.web2.AppHelper;
import app.web2.BaseServlet;

import app.db.DbConnector;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

@WebServlet(name = "RunUpgrades", urlPatterns = "/RunUpgrades")
public class RunUpgradesServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings session) {
        try {
            int ov = (int) AppHelper.getNumberParameter(request, "ov");
            int ob = AppHelper.getIntParameter(request, "ob");
            // versions below 30, or 30 with a build below 105, are left untouched without a message
            if (!((ov!=0&&ov<30)  || (ov==30 && ob<105))) {
                // With ov=31 and ob=2 this prints "Nothing was done for 31_2". ov=0 also prints,
                // since the first test requires a nonzero version.
                AppHelper.printMessage(response.getWriter(), "Nothing was done for "+ov+"_"+ob+"");
            }
        }
        catch (Exception ex) {
            AppHelper.printMessage(response.getWriter(),ex.getMessage());
        }
    }

    @Override
    public String getServletInfo() {
       return "Servlet/Page RunUpgrades";
    }

}
