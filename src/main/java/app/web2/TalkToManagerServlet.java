/*
 * Answers /TalkToManager by loading the license from config.prop under the web app's real path and
 * printing to standard output whether it is activated or its error. It overrides handleRequest, so
 * none of the base servlet's session, connection or rendering steps run.
 */
package app.web2;

import app.error.LicenseChecker;
import app.scheduler.SchedulerListener;
import jakarta.servlet.ServletContext;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

import java.io.PrintWriter;

@WebServlet(name = "TalkToManager", urlPatterns = "/TalkToManager")
public class TalkToManagerServlet extends BaseServlet {

    @Override
    @SneakyThrows
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) {
        ServletContext application = getContext();
        PrintWriter out = response.getWriter();

        LicenseChecker license = SchedulerListener.loadLicense(application, application.getRealPath("/config.prop"));
        if (license.isActivated()) {
            System.out.println("Manager Running and Communicated");
        } else {
            System.out.println(license.getLicenseError());
        }
    }

    @Override
    public String getServletInfo() {
        return "TalkToManager";
    }
}
