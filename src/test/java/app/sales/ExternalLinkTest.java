/*
 * Checks that the /dx/ link on a printed invoice opens that invoice in the external view, and that
 * a changed link does not. The test renders the printer at its own page path and pulls the
 * hexadecimal token out of its output. It then sets pathInfo so the next request goes to /dx/ with
 * that token. The mock container reports the printer class under its page name so that the
 * external view can resolve the link.
 */
package app.sales;

import app.web.TransactionPrinterServlet;
import app.web2.AppHelper;
import jakarta.servlet.ServletRegistration;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import static org.junit.jupiter.api.Assertions.*;

/** The external (/dx/) view opens the link a printed invoice carries, and nothing else. */
class ExternalLinkTest extends SalesData {
    /** The container's registration of the invoice printer, which the /dx/ page finds by the page's name. */
    private final MockServletContext container = new MockServletContext() {
        // The proxied registration answers only getClassName; every other method returns null.
        @Override
        public Map<String, ? extends ServletRegistration> getServletRegistrations() {
            return Map.of("Sales_InvoicePrinter", (ServletRegistration) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{ServletRegistration.class}, (proxy, method, args) ->
                            method.getName().equals("getClassName") ? SalesInvoicePrinter.class.getName() : null));
        }
    };
    /**
     * Null means a request to the printer page for invoice 43; otherwise it holds the /dx path
     * info to open.
     */
    private String pathInfo;

    @Override
    protected MockHttpServletRequest newRequest(String method) {
        MockHttpServletRequest rq = new MockHttpServletRequest(container, method, pathInfo == null ? "/Sales_InvoicePrinter.jsp" : "/dx" + pathInfo);
        rq.setServletPath(pathInfo == null ? "/Sales_InvoicePrinter.jsp" : "/dx");
        rq.setPathInfo(pathInfo);
        if (pathInfo == null) {
            rq.setQueryString("ID=43");
        }
        return rq;
    }

    @Test
    void printedInvoiceLinkOpensTheInvoiceOutside() throws Exception {
        TransactionPrinterServlet outsideView = new TransactionPrinterServlet();
        outsideView.init(new MockServletConfig(container));
        seed();
        invoice(43, "2026-03-02", 0);
        login("78", "33"); // 33: the print links
        // This static flag is shared by all tests, so the finally block turns it off again even
        // when an assertion fails.
        AppHelper.externalLinksEnabled = true;
        try {
            String printed = render(new SalesInvoicePrinter(), "GET", "ID", "43");
            Matcher link = Pattern.compile("/dx/([0-9a-fA-F]+)").matcher(printed);
            assertTrue(link.find(), printed);
            pathInfo = "/" + link.group(1);
            String outside = render(outsideView, "GET");
            assertTrue(outside.contains("Mango Juice"), outside);
            String hex = link.group(1);
            // Switching the first hex digit between 0 and 1 keeps the token's form but changes its
            // value, and the external view must then not show the invoice.
            pathInfo = "/" + (hex.charAt(0) == '0' ? '1' : '0') + hex.substring(1); // another first block: not the printer's secret
            assertFalse(render(outsideView, "GET").contains("Mango Juice"));
        } finally {
            AppHelper.externalLinksEnabled = false;
        }
    }
}
