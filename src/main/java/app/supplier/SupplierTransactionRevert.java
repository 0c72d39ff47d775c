/*
 * Shows one supplier journal entry and, when the page is posted back with the revertjournal flag,
 * deletes that entry and undoes its effect on the supplier balances. The first request runs the
 * access checks and loads the entry through DefaultReport.supplierJournalSql, then renders a
 * details table with a confirmation form that posts back to this page. The revert pass adds the
 * entry's signed amount back to the supplier's SCurrentBal and walks the SLTID/SLTType link chain
 * from the supplier's latest record back to this entry. Along the way it adjusts each later
 * record's SCurrentBal and relinks the record that pointed at the entry. The TransactionCommit
 * request attribute decides whether this servlet opens and commits the database transaction and
 * writes the page, or only reports the outcome through the TransactionSuccess attribute.
 */
package app.supplier;

import app.error.ConnectionException;

import app.ledger.AccountingReport;

import app.db.DbConnector;
import app.db.ResultSetWrapper;

import app.session.SessionSettings;

import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.DefaultReport;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

@WebServlet(name = "Supp_TransRevert6", urlPatterns = { "/Supp_TransRevert6", "/Supp_TransRevert6.jsp" })
public class SupplierTransactionRevert extends BaseServlet {
	/**
	 * Shows a supplier journal transaction and, once confirmed, reverts it.
	 * 
	 * @param request  the HttpServletRequest
	 *
	 * @param response the HttpServletResponse used to mutate the response sent by
	 *                 the server
	 *
	 * @param db       the DbConnector used to make SQL transactions with the
	 *                 database
	 * 
	 * @param settings the SessionSettings object that contains all application
	 *                 settings and friendly methods.
	 ***/
	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db,
			SessionSettings settings) {
		/**
		 **** Verify Session and Page Privilege *******
		 **/
		AppHelper.checkSession(request, response, settings, db);

		String essentialAccessCheckId = "202"; /// The Menu/Privilege Id for Access Checking
		
		/**
		 **** check module access *******
		 **/
		boolean enableAlternatePrivilege = true;
		/***
		 ****** The alternate privilege is skipped when the page is called from another
		 * servlet *******
		 ***/

		if (AppHelper.isNotNull(request.getAttribute("ign_pre_called_amodule"))) {
			// A true ign_pre_called_amodule attribute turns off the alternate privilege path,
			// which the module privilege check below receives in both of its flag arguments.
			if (AppHelper.isTrueObject(request.getAttribute("ign_pre_called_amodule"))) {
				enableAlternatePrivilege = false;
			}
		}
		
		AppHelper.checkModulePrivilege(request, settings, db, essentialAccessCheckId, enableAlternatePrivilege,
				enableAlternatePrivilege);

		String mscreenname = AppHelper.getScriptName(request);
		String htmlbuffer = "";
		StringBuilder output = new StringBuilder();
 
		
		
		boolean transactionCommit = true; /// Set to true unless it is called from another servlet
		if (AppHelper.isNotNull(request.getAttribute("TransactionCommit"))) {
			// A TransactionCommit attribute that is not true disables the transaction calls, the
			// commit and the page output below.
			transactionCommit = AppHelper.isTrueObject(request.getAttribute("TransactionCommit"));
		}
		try {
			int ID = AppHelper.getIntParam(request, "ID");
			
			if(AppHelper.isNotBlank(AppHelper.getParam(request,"ID_")))
		 	  		 ID= AppHelper.getIntParam(request, "ID_"); /// ID_ takes precedence over ID when given
				
			// Filters for the journal SQL: the chosen ID plus an Editable flag, with the
			// JournalRevertionLimit setting (zero when unset) also passed to the SQL builder.
			Map<String, String> str_vars = new HashMap<>();
			str_vars.put("ID", ID + "");
			
			str_vars.put("Editable", "1");
			// LCurrentBal is the entry's amount in converted terms, positive for Type 0 and
			// negative otherwise; for example ToGCRate 2 and Amount 50 give 100 for Type 0 and
			// -100 for Type 1.
			ResultSetWrapper resultset = db.query(
					"select if(`Type`=0,+(`ToGCRate`*`Amount`) ,-(`ToGCRate`*`Amount`) ) as `LCurrentBal` , "
							+ DefaultReport.supplierJournalSql(settings.getSettingOrZero("JournalRevertionLimit"),str_vars));

			if (resultset.next()) {

				// An entry from another location may be reverted only by the user whose id is 1.
				if (resultset.getInt("LocationID") != settings.getLocationId() && settings.getUserId()!=1 ) {
					throw (new ConnectionException("The transaction did not occur in your "
							+ settings.getOfficeLocationLabel() + " and you dont have the global privilege to Revert/Cancle It"));
				}

				// The presence of revertjournal, posted by the confirmation form below, selects
				// the revert pass; without it the details page is rendered.
				if (AppHelper.isNotBlank(AppHelper.getRequestValue(request, "revertjournal"))) {
		 
					if (transactionCommit)
						AppHelper.startTransaction(request, db, settings);
					int journalType = resultset.getInt("Type");
					String supplierID = resultset.getString("SupplierID");
					double signedAmount =resultset.getRoundedDouble("LCurrentBal");
					
					// These starting values from the journal row are replaced just below by the
					// supplier's own latest link, while the journal's SLTID/SLTType stay readable
					// in resultset for the relinking steps.
					int supReltxnlast = resultset.getInt("SLTID");
					int supReltypelast = resultset.getInt("SLTType");

					/*** Check 'SLTID' and 'SLTType' of the last supp_journals ********/
					ResultSetWrapper resultsetlastsup = db.query(
							"SELECT `SLTID`,`SLTType` from  `suppliers` where `ID`=" + supplierID);

					resultsetlastsup.next();
					supReltxnlast = resultsetlastsup.getInt("SLTID");
					supReltypelast = resultsetlastsup.getInt("SLTType");
					resultsetlastsup.refreshRows();
					/********** Done Checking **********************/

					if (transactionCommit)
						db.beginTransaction();

					// The description is built from the journal row before any update, and is used
					// only for the activity log and notification after a successful commit.
					String description = AppHelper.translate(settings, settings.getSupplierLabel()) + "-ID: "
							+ supplierID + " " + AppHelper.translate(settings, "Type") + ": "
							+ AppHelper.translate(settings, settings.getSupplierLabel()) + " "
							+ (resultset.getInt("Type") == 0 ? AppHelper.translate(settings, "DEBIT")
									: AppHelper.translate(settings, "CREDIT"))
							+ " " + AppHelper.translate(settings, settings.printTitles[3]) + " ID: " + ID + " Date: "
							+ resultset.getString("DateTime") + " Amount: " + settings.getCurrencyHtmlEntity() + " "
							+ signedAmount + " "

							+ settings.getUserLabel() + ": " + resultset.getString("Issuedby") + " Notes: "
							+ resultset.getString("Remarks");
						 
					/********************* UPDATE VALUES *****************/
					db.executeUpdate("update `suppliers` set `SCurrentBal`=`SCurrentBal` +(" + signedAmount
							+ ") where  `ID`='" + supplierID + "'");

					/**** set current `ID` and `Type` to the previous `SLTID` and `SLTType`
					 * where `ID` matches **********/
					if (supReltxnlast == ID && supReltypelast == 3) {
						// The supplier's latest link points straight at this entry, so the
						// supplier inherits the entry's own predecessor link and no chain walk is
						// needed.
						db.executeUpdate("update `suppliers` set `SLTID`='" + resultset.getInt("SLTID")
								+ "',`SLTType`='" + resultset.getInt("SLTType") + "'   where  `ID`='" + supplierID
								+ "'");
					} else {

						// Walk the chain of later transactions back to the reverted one, adjusting balances
						long limittime = System.currentTimeMillis() + (60000 * settings.maxExecutionMinutes);
						// Each pass reads the record the current link names, adds signedAmount to
						// its SCurrentBal, and then either relinks it (when it points at this
						// entry) or steps to its own link; a zero id or type ends the walk.
						while (supReltxnlast != 0 && supReltypelast != 0) { 
							
							String table = "";

							// Link type 3 reads from supp_journals and type 10 from pvoucher.
							switch (supReltypelast) {/// Determine the picking table
							case 3:
								table = "supp_journals";
								break;
							case 10:
								table = "pvoucher";
								break;
							}

							ResultSetWrapper resultset1 = db.query("select  `SLTID`,`SLTType` from `" + table
									+ "` where `ID`=" + supReltxnlast + " and `SupplierID`=" + supplierID);

							// A link that names no row for this supplier ends the walk without
							// relinking anything.
							if (resultset1.getRowCount() > 0) {
								resultset1.next();
								int sltidx = resultset1.getInt("SLTID");
								int slttyperel = resultset1.getInt("SLTType");
								resultset1.refreshRows();

								/**** Update the current and dependent record with `LCurrentBal`
								 * *********/
								db.executeUpdate("update `" + table + "` set `SCurrentBal`=`SCurrentBal`+("
										+ signedAmount + ") where `ID`=" + supReltxnlast + " and `SupplierID`="
										+ supplierID);
								
								// This record points at the entry being deleted, so it takes over
								// the entry's predecessor link, closing the gap in the chain.
								if (ID == sltidx && slttyperel == 3) {
									/*** set current `SLTID` and `SLTType` to the previous
									 * `SLTID` and `SLTType` where `ID` matches **********/
									db.executeUpdate("update `" + table + "` set `SLTID`='"
											+ resultset.getInt("SLTID") + "',`SLTType`='"
											+ resultset.getInt("SLTType") + "'  where `ID`="
											+ supReltxnlast + " and `SupplierID`=" + supplierID);
									/************** done **********************************/
									break;
								} else {
									supReltxnlast = sltidx;
									supReltypelast = slttyperel;
								}
							} else {
								break;
							}
							// The walk is capped at maxExecutionMinutes from its start; for
							// example 2 minutes sets the deadline 120000 ms ahead, and passing it
							// logs the last query and aborts with an exception.
							if (System.currentTimeMillis() > limittime) {
								/*** LOG THE ERROR *********************/

								AppHelper.logOtherError(db.getLastQuery(), settings, getServletInfo(),
										"Exceeded execution time of " + settings.maxExecutionMinutes + "Min while deleting  "
												+ "SUPPLIER-" + settings.getFundNoteLabel() + " ID:" + ID + " for "
												+ "SupplierID:" + supplierID);
								throw (new ConnectionException("Exceeded execution time of " + settings.maxExecutionMinutes
										+ "Min while deleting  " + "SUPPLIER-"
										+ settings.getFundNoteLabel() + " ID:" + ID + " for " + "SupplierID:"
										+ supplierID));
							}
						}
					}

					/***** DELETE FROM DB ********************/
					db.executeUpdate("delete from `supp_journals` where `ID`=" + ID);
					/****** Done with db update ***********************/
					
					if (transactionCommit) {
						// The ledger removal gets 11 for journal Type 1 and 12 for any other type,
						// and runs only when this servlet owns the transaction.
						AccountingReport.removeJournal(db, settings, 0, ID, journalType == 1 ? 11 : 12);
						AppHelper.recordFormSubmission(request, db, settings);
						/** Commit transactions **/ 

						if (!db.commitSafely()) {
							throw (new ConnectionException(db.getLastErrors()));
						} else {

							AppHelper.logActivity(request, settings, db,
									AppHelper.translate(settings, "Reverted") + " "
											+ AppHelper.translate(settings, "Transaction") + ": "
											+ description);
							AppHelper.sendNotification(settings, db,
									19,
									AppHelper.translate(settings, "Reverted") + " "
											+ AppHelper.translate(settings, "Transaction") + ": "
											+ description);

							settings.setHeaderBuffer("Transaction Reverted");
						}
					}
				} else {
					String formRef = "", sourceMsg = "";
					String orderPcs = "", giftCards = "", kitchenNotes = "";
					int ContactId = resultset.getInt("SupplierID");

					ResultSetWrapper rs1 = db.query(
							" select `ContactName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `suppliers`   where  `ID`='"
									+ ContactId + "'");
					rs1.next();
					String contactName = rs1.getString("ContactName");
					String companyName = rs1.getString("CompanyName");
					String phone = "", purpose = "";
					// The mobile number is preferred, with the landline used when the mobile is
					// empty.
					if (AppHelper.isNotNullString(rs1.getString("MobileNumber"))) {
						phone = rs1.getString("MobileNumber");
					} else {
						phone = rs1.getString("PhoneNumber");
					}
					String address = rs1.getString("Address") + " " + rs1.getString("State_Region") + " "
							+ rs1.getString("Country");
					rs1.refreshRows();

					// Free-text supplier and journal values pass through escapeHtml before they
					// are placed in the table; numeric ids and formatted amounts are inserted
					// directly.
					AppHelper.appendHtml(output, "<h3 class=\"underline\">" + AppHelper.translateLabel(settings,
							settings.getSupplierLabel() + " " + settings.getFundNoteLabel()
									+ " Transaction Details") + "</h3>"
							+ "     <table class=\"table table-condensed table-striped\">"

							+ "       <tbody>"

							+ "<tr><td>" + AppHelper.translateLabel(settings, "Supplier ID") + ": </td><td>"
							+ resultset.getInt("SupplierID") + "</td></tr>" + "<tr>"
							+ "<td>" + AppHelper.translateLabel(settings, "Phone Number") + ": </td> <td>" + escapeHtml(phone)
							+ "</td></tr>" + "<tr>" + "<td>" + AppHelper.translateLabel(settings, "Contact Name")
							+ ": </td>" + "<td>" + escapeHtml(contactName) + "</td>"
							+ "</tr>" + "<tr><td>" + AppHelper.translateLabel(settings, "Company Name") + ": </td>"
							+ "<td>" + escapeHtml(companyName) + "</td>"
							+ "</tr>" + "<tr>" + "<td>" + AppHelper.translateLabel(settings, "Address") + ": </td>"
							+ "<td>" + escapeHtml(address) + "</td> " + "</tr>"

							+ "<tr><td>" + AppHelper.translateLabel(settings, "Supplier Journal ID") + ": </td>"
							+ "<td>" + resultset.getInt("ID") + "</td></tr>"
							+ "<tr><td>" + AppHelper.translateLabel(settings, "Type") + ": </td>"
							+ "<td>" + (resultset.getInt("Type") == 0 ? "DEBIT" : "CREDIT") + "</td></tr>" + "     <tr>"
							+ "<td>" + AppHelper.translateLabel(settings, "Date/Time") + ": </td>"
							+ "<td>" + AppHelper.formatDateTime(settings.timeZoneOffset, settings.getDateFormat(),
									resultset.getString("DateTime")+" " + resultset.getString("DateTime_"))
							+ "</td></tr>" + "<tr><td>" + settings.getOfficeLocationLabel() + " ID:</td>" + "<td>"
									+ escapeHtml(resultset.getString("LocationID")) + "</td></tr>"
							+ "<tr><td>" + AppHelper.translateLabel(settings, "Amount") + ": </td><td>"
							+ settings.getCurrencyHtmlEntity() + " "
							+ AppHelper.formatNumber(resultset.getRoundedDouble("Amount"), 2) + "</td></tr>" + "<tr>"
							+ "<td>" + settings.getUserLabel() + " ID:</td>" + "<td>" + escapeHtml(resultset.getString("Issuedby"))
							+ "</td></tr>" + "<tr><td>" + AppHelper.translateLabel(settings, "Notes/Remarks") + ": </td>"
							+ "<td>" + escapeHtml(resultset.getString("Remarks")) + "</td></tr>" + "</tbody>" + "</table>"

							// writing to output
							+ "<form  method=\"post\"  action=\"Supp_TransRevert6.jsp\" targetcontainer=\"1\" >");
					AppHelper.hiddenFormFields(output, mscreenname, settings); // adds the hidden form fields
					// The hidden revertjournal and ID fields make the submit button re-run this
					// page in the revert pass for the same entry.
					AppHelper.appendHtml(output, "<input  type=\"hidden\" name=\"revertjournal\" value=\"1\"/>" 
							+ "<input  type=\"hidden\" name=\"ID\" value=\"" + ID + "\"/>"
							+ "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>"
							+ "</form>");
				}
			} else {

				// Raised when the journal query returns no row; the generic catch below puts this
				// message in the footer.
				throw (new ConnectionException(
						settings.getSupplierLabel() + " " + settings.getFundNoteLabel() + " Transaction Record not found or no longer reverseable"));
			} /// Cant find record
		} catch (SQLException sqlE) {
			// With an outer transaction, the failure is flagged to the calling servlet and
			// rethrown; otherwise it is only logged and the page is still written.
			AppHelper.logSqlErrorNamed(db.getLastQuery(), sqlE, settings, getServletInfo());	
			if (!transactionCommit) {
			 	  request.setAttribute("TransactionSuccess", false);
			 	  throw sqlE;
			}
		} catch (Exception e) {
			// Any other failure, including the access and not-found exceptions above, shows its
			// message in the footer.
			settings.setFooterBuffer(e.getMessage());
			if (!transactionCommit)
			{
			 	request.setAttribute("TransactionSuccess", false);
			 	throw e;
			}
		}
		// When called from another servlet nothing is written here, and only the success flag is
		// set.
		if (transactionCommit) {
			AppHelper.writeOutput(request,response, db, settings, AppHelper.translateLabel(settings, ""), output, 0);
		} else {
			request.setAttribute("TransactionSuccess", true);
		}
 
	}

	@Override
	public String getServletInfo() {
		return "Servlet/Page Supp_TransRevert6";
	}

	// String.valueOf turns a null into the text "null" before escaping; the five HTML-sensitive
	// characters become entities, so a<b becomes a&lt;b.
	private static String escapeHtml(String value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}


}
