/*
 * Writes two fixed pieces of plain text with no-cache headers. It overrides handleRequest instead
 * of renderPage, so it gets no database connector or session settings.
 */
package app.web;

import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;

import static app.web2.AppHelper.*;
import lombok.SneakyThrows;

@WebServlet(name = "testpage2", urlPatterns = {"/testpage2","/testpage2.jsp"})
public class TestPage2Servlet extends BaseServlet {

@Override
@SneakyThrows
public void handleRequest(
        HttpServletRequest request,
        HttpServletResponse response) {

    setPlainTextContentType(response);
    setNoCacheHeaders(response);

    PrintWriter writer = response.getWriter();

    printString(writer, "Sample page content");
    printString(writer, "Content 2\n");
}

}
