/*
 * Registers the caller as an app client in the session when the dt parameter equals the hash code
 * of a fixed key string. On a match it replies with the hash code of at, sn and a fixed suffix,
 * stores sn as the session's device description, and marks the session as a mobile or desktop
 * client according to mc. On a mismatch the body stays empty and the session is unchanged.
 */
package app.web;

import app.db.DbConnector;
import app.session.SessionSettings;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import lombok.SneakyThrows;

/**
 * Registers a preview browser device for the current session.
 */
@WebServlet(name = "erprevbrowser", urlPatterns = {"/erprevbrowser","/erprevbrowser.jsp"})
public class ErpPreviewBrowserServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sess) {
        PrintWriter out = response.getWriter();

        // String.hashCode is defined by a fixed formula in the Java specification, so the expected
        // dt value is the same on every run.
        int h="ACCESS_KEY_PLACEHOLDER".hashCode();
       
        String dt=AppHelper.getStringParam(request, "dt");
        String sn=AppHelper.getStringParam(request, "sn");
        String at=AppHelper.getStringParam(request, "at");
        
        // The device is accepted only if dt matches the key's hash; it gets back a hash of at, sn and the salt
         if(AppHelper.parseIntParam(dt)==h)
        {

           sess.usesAppClient=true;
           // Written as decimal text before the device fields are stored; it may be negative,
           // since hashCode can overflow an int.
           out.write((at+sn+"RESPONSE_SALT_PLACEHOLDER").hashCode()+"");
           
            //device setting
            
            sn=sn.replace(",", "_")+"";
            
            // Commas and colons in sn become underscores, so a serial like AA:BB,CC is stored as
            // AA_BB_CC.
            sess.deviceInfo=sn.replace(":", "_")+"";
            
            int mc=AppHelper.getIntParam(request, "mc");
            // mc 1 marks a mobile client and 2 a desktop client; any other value leaves both flags
            // unchanged.
            switch (mc) {
                case 1:
                    
                    sess.mobileAppClient=true;
                    
                     break;
                case 2:
                    
                    sess.desktopAppClient=true;
                    
                    break;
                    
            }
            
        } 
       

    }

    @Override
    public String getServletInfo() {
        return "erprevbrowser Page for the applcation";
    }
}
