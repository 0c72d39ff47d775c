/*
 * Adds one to the type column of three rows in a test table, echoing each SQL statement to the
 * page before running it. The method then throws on purpose. The first update runs before
 * beginTransaction and the other two after it, so their state after the exception can be compared.
 */
package app.servlet.misc;

import app.session.SessionSettings;

import app.web2.BaseServlet;

import app.db.DbConnector;

import app.error.ConnectionException;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import lombok.SneakyThrows;

@WebServlet(name = "testtransaction", urlPatterns = { "/testtransaction", "/testtransaction.jsp" })
public class TestTransactionServlet extends BaseServlet {

	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings sett) {
		StringBuilder buff = new StringBuilder();
		PrintWriter out = response.getWriter();

		response.setContentType("text/html");
		out.append("Transaction Test Page<br/>");
		// Runs before beginTransaction is called.
		String query = "UPDATE `erprev_posrev`.`test_table` SET `type` = `type`+1 WHERE `oderno` = 17";
		out.append("SQL: " + query + "<br/>");
		db.executeUpdate(query);

		// No commit follows anywhere in this method, so the transaction is still open when the
		// method ends.
		db.beginTransaction();

		query = "UPDATE `erprev_posrev`.`test_table` SET `type` = `type`+1 WHERE `oderno` = 18";
		out.append("SQL: " + query + "<br/>");
		db.executeUpdate(query);

		query = "UPDATE `erprev_posrev`.`test_table` SET `type` = `type`+1 WHERE `oderno` = 20";
		out.append("SQL: " + query + "<br/>");
		// The exception is thrown straight after this update. What becomes of rows 18 and 20
		// depends on the code handling the exception.
		db.executeUpdate(query);

		// abort while the transaction is still open
		throw new ConnectionException("Intentional halt  while in transaction mode");
	}

	@Override
	public String getServletInfo() {
		return "Bar code caller";
	}
}
