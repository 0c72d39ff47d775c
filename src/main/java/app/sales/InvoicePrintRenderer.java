/*
 * Renders a sales transaction (invoice and similar documents) as printable HTML for browser, PDF
 * or mail output, and can also return the same data as XML, JSON or an XSLT-rendered page. The
 * entry writeTransactionBody overload fills the XmlBuilder, then writes the page head, the company
 * header and the customer and transaction tables into one shared StringBuilder. Page code outside
 * this class adds the body. writeFooter must come last, because it closes the divs that
 * writePrintHead and writeHeaderSection opened. handlePrintRequest and sendPrintOutput form a
 * separate path. It turns the filled XmlBuilder into a data response, or into a templated page
 * that is streamed as HTML or converted to a downloadable PDF.
 */
package app.sales;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.db.DbConnector;
import app.error.RowValues;
import app.error.XmlBuilder;
import app.session.SessionSettings;
import app.web2.AesCipher;
import app.web2.AppHelper;
import app.web2.BaseServlet;

/**
 * Servlet base for printed transactions. Each write method appends to a caller-owned StringBuilder
 * through AppHelper.appendHtml, so the order of calls decides the order of the markup. printLayout
 * means 0 common, 1 POS, 2 custom and 3 POS-2, as labelled in buildPrintLinks. Three request
 * parameters steer the output: css4pdfprint for PDF, html4mail for mail and rto for a reopened
 * printout.
 */
public class InvoicePrintRenderer extends BaseServlet {
	/**
	 * When false, writePrintHead never sets a background image or watermark on the Wrapper div,
	 * whatever the session settings say.
	 */
	protected boolean showBackground = true;
	/**
	 * When true, customcodeonready and the POS table transposition are not run on page load.
	 * writeFooter then also emits generateQRBarcodeOffline, which builds the authenticity code in
	 * the browser.
	 */
	protected boolean offlineQrCodes = false;
	/** Set by the template pages before the body is written. */
	protected boolean capall = false;

	/**
	 * Starts the document and opens the Container and Wrapper divs that writeFooter closes later.
	 * Mail output gets no html, head or body tags, only a title, because it is embedded in a
	 * message. Browser and PDF output get a full head with styles.
	 */
	protected void writePrintHead(StringBuilder html, SessionSettings session, HttpServletRequest request, String transactionType, String transactionTitle, String transactionId, int printLayout, boolean isPdfOutput, boolean isMailOutput) {
		if (!isMailOutput) {
			StringBuilder xhtml = new StringBuilder();
			xhtml.append("<!DOCTYPE html><html><head>");
			// The title is the spaced transaction title, a dash and the transaction id, for
			// example "Sales Invoice - 42".
			xhtml.append("<title>").append(AppHelper.joinWithSpaces(session, transactionTitle)).append(" - ").append(transactionId).append("</title>");
			xhtml.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
			xhtml.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=yes\" />");
			xhtml.append("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge,chrome=1\" />");
			xhtml.append("<meta name=\"HandheldFriendly\" content=\"true\" />");
			AppHelper.appendHtml(html, xhtml.toString());
		} else {
			AppHelper.appendHtml(html, "<title>" + AppHelper.joinWithSpaces(session, transactionTitle) + " - " + transactionId + "</title>");
		}
		// writeStyles runs only for browser and PDF output. Mail instead receives the inline
		// mailinvoice.css block written after the head.
		if (!isMailOutput)
			writeStyles(html, session, printLayout, isPdfOutput);
		String backgroundStyle = "";
		// Backgrounds are skipped for POS layouts 1 and 3 and for mail, so only layouts 0 and 2 in
		// a browser or PDF can get one.
		if (showBackground && printLayout != 1 && printLayout != 3) {
			if (!isMailOutput) {
				// A configured background image takes precedence over the company watermark. The
				// watermark is used only when no image is set and getPrintWaterMark returns 1.
				if (AppHelper.isNotBlank(session.getSettingOrZero("BackgroundImagePrint"))) {
					backgroundStyle = "background-image:url(res/img/items/" + session.getSettingOrZero("BackgroundImagePrint") + ");";
				} else if (session.getPrintWaterMark() == 1) {
					String watermarkName = "watermark.png";
					File watermarkFile = new File(session.appProperties.getProperty("ClientResPath") + "/ClientRes/" + watermarkName);
					// The watermark file is generated once, on the first print that finds it
					// missing. Generation is skipped when the ClientRes folder does not exist, and
					// the URL is still emitted in that case.
					if (!watermarkFile.exists() && watermarkFile.getParentFile().exists())
						session.writeCompanyWatermark(watermarkFile);
					// The company name's hash is appended to the URL, so renaming the company
					// changes the URL of the watermark image.
					backgroundStyle = "background-image:url(getClientRes?ch=1&ID=" + watermarkName + "&n=" + session.getCompanyName().hashCode() + ");";
				}
			}
		}
		AppHelper.appendHtml(html, "\n");

		// PDF output gets no scripts, which also leaves the print links and auto-print logic out
		// of PDFs. Mail output still receives them.
		if (!isPdfOutput)
			writeScripts(request, html, session, printLayout);
		if (!isMailOutput)
			AppHelper.appendHtml(html, "</head><body class='" + transactionType + " printlayout" + printLayout + "'>");
		if (isMailOutput) {
			AppHelper.appendHtml(html, "<style  type=\"text/css\" >");
			AppHelper.appendCssFile(html, "res/css/mailinvoice.css", true, session.webappPath);
			AppHelper.appendHtml(html, "</style>");
		}
		// Container is left open here and closed by the final "</div></div>" in writeFooter,
		// together with Wrapper. Mail output gets a fixed 600px card style inline.
		AppHelper.appendHtml(html, "<div id=\"Container\"  style=\""
				+ (isMailOutput ?
				"clear: both;margin: 5px 20px 20px 20px;width: 600px;float: left;box-shadow: 5px 5px 10px #444;border: 1px solid #BECBCF;"
				:
				"") + "\" >"
		);
		// The print toolbar appears only on screen, never in a PDF, and only when the session's
		// feature 33 flag is on.
		if (!isPdfOutput && session.isFeature33Enabled())
			AppHelper.appendHtml(html, buildPrintLinks(request, session, printLayout));
		AppHelper.appendHtml(html, "<div id=\"Wrapper\" style=\"" + backgroundStyle + " "
				+ (isMailOutput ?
				"width: 100%;font-family: 'Lato', 'Helvetica Neue', Helvetica, Roboto, Arial, sans-serif;color: #3a4953;padding-top: 10px;padding-bottom: 20px;float: left;"
				:
				"") + "\">"
		);
		// A RE-PRINTED overlay is shown only when the request carries a non-blank rto and the
		// LogShowReopenedPrintouts setting is 1. Mail output never shows it.
		if (AppHelper.isNotBlank(AppHelper.getParam(request, "rto")) && session.getSettingInt("LogShowReopenedPrintouts") == 1 && !isMailOutput) {
			AppHelper.appendHtml(html, "<div id=\"reprintwatermark\">" + AppHelper.translate(session, "RE-PRINTED") + "</div>");
		}
	}

	/**
	 * Writes the company header block and then opens maincontentdiv, which writeFooter's first
	 * "</div>" closes. The dontshowheader parameter suppresses only the header. maincontentdiv is
	 * still opened, so the nesting stays balanced.
	 */
	protected void writeHeaderSection(StringBuilder html, SessionSettings session, HttpServletRequest request, String transactionTitle, String locationName, String locationPhone, String locationAddress, String locationEmail, String locationWebsite, int printLayout, boolean isPdfOutput, boolean isMailOutput) {
		if (!AppHelper.isNotBlank(AppHelper.getParam(request, "dontshowheader"))) {
			// When the header is switched off for printing, an empty spacer div reserves the space
			// instead, for example for preprinted letterhead. An offset of 1.5 yields
			// "height:1.5in;". Mail output always takes the full header branch.
			if (session.getPrintHeader() != 1 && !isMailOutput) {
				StringBuilder header = new StringBuilder();
				header.append(" <div class=\"companyheader companyheader2\" style=\" height:").append(session.getNoPrintHeaderOffset()).append("in;\">");
				header.append("</div>");
				AppHelper.appendHtml(html, header.toString());
			} else {
				AppHelper.appendHtml(html, "<div class=\"companyheader\" style=\"" + (isMailOutput ? "padding-left: 5px;" : "") + "\">");

				int headerStyle = session.getPrintHeaderStyle();
				// POS layout 1 always uses header style 0, whatever style is configured.
				if (printLayout == 1) headerStyle = 0;
				// A headerStyle outside 0 to 5 matches no case and leaves an empty companyheader
				// div.
				switch (headerStyle) {
					case 0:
						writeHeaderStyleDefault(html, session, transactionTitle, locationName, locationPhone, locationAddress, locationEmail, locationWebsite, printLayout, isPdfOutput, isMailOutput);
						break;
					case 1:
						writeHeaderStyleLogoSide(html, session, transactionTitle, locationName, locationPhone, locationAddress, locationEmail, locationWebsite, printLayout, isPdfOutput, isMailOutput);
						break;
					case 2:
						writeHeaderStyleRightText(html, session, transactionTitle, locationName, locationPhone, locationAddress, locationEmail, locationWebsite, printLayout, isPdfOutput, isMailOutput);
						break;
					case 3:
						writeHeaderStyleRightLogo(html, session, transactionTitle, locationName, locationPhone, locationAddress, locationEmail, locationWebsite, printLayout, isPdfOutput, isMailOutput);
						break;
					case 4:
						writeHeaderStyleThreeColumn(html, session, transactionTitle, locationName, locationPhone, locationAddress, locationEmail, locationWebsite, printLayout, isPdfOutput, isMailOutput);
						break;
					case 5:
						writeHeaderStyleThreeColumnMirror(html, session, transactionTitle, locationName, locationPhone, locationAddress, locationEmail, locationWebsite, printLayout, isPdfOutput, isMailOutput);
						break;
				}
				AppHelper.appendHtml(html, "</div>");  // companyheader
			}
		}
		// Mail output gets a horizontal rule under the header, drawn as an empty div with a bottom
		// border.
		if (isMailOutput) {
			AppHelper.appendHtml(html, "<div style=\"margin: 5px 0 20px;padding: 0 0 20px;border-bottom: 2px solid #BECBCF;clear: both;text-align: center;width:100%;\"></div>");
		}
		AppHelper.appendHtml(html, "<div id=\"maincontentdiv\" style=\"" + (isMailOutput ? "padding-left: 20px;padding-right: 20px;width: auto;" : "") + "\">");
	}

	/**
	 * Adds the location, user, transaction and customer nodes to the XmlBuilder, logs reopened
	 * printouts, and then writes the head, the header and the body tables in that order. A null
	 * xmlBuilder skips only the XML part. Any exception while building the XML is printed and
	 * swallowed, so the HTML is still produced.
	 */
	protected void fillTransactionXml(StringBuilder currentlyWritten, SessionSettings session, HttpServletRequest request, DbConnector dbConnector, String transactionType, String transactionTitle, String locationName, String locationPhone, String locationAddress, String locationEmail, String locationWebsite, String userName, String customerName, String customerTitle, String customerCompany, String customerPhone, String customerAddress, String transactionDate, String customerId, String customerLabel, String nameLabel, String companyLabel, double balance, String userId, String currencyWord, String currencyWordFraction, String prefix, String id, String ofId, String documentName, int printLayout, int currencyId, String timestamp, List<RowValues> customFields, List<RowValues> transactionFields, String customFieldsPrefix, XmlBuilder xmlBuilder) {
		if (xmlBuilder != null) {
			try {
				// findOrCreateNode is looked up by name before every append, so the children of
				// each section all go under a node with that one name.
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("location"), xmlBuilder.createTextElement("Name", locationName));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("location"), xmlBuilder.createTextElement("PhoneNumber", locationPhone));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("location"), xmlBuilder.createTextElement("Address", locationAddress));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("location"), xmlBuilder.createTextElement("Email", locationEmail));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("location"), xmlBuilder.createTextElement("Website", locationWebsite));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("user"), xmlBuilder.createTextElement("UserID", userId));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("user"), xmlBuilder.createTextElement("Name", userName));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("transaction"), xmlBuilder.createTextElement("Type", transactionType));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("transaction"), xmlBuilder.createTextElement("Title", transactionTitle));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("transaction"), xmlBuilder.createTextElement("ID_Prefix", prefix));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("transaction"), xmlBuilder.createTextElement("ID", id));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("transaction"), xmlBuilder.createTextElement("OF_ID", ofId));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("transaction"), xmlBuilder.createTextElement("DateTime", AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), transactionDate)));
				// The date is split on spaces. For a value "date time", Date is formatted from the
				// first part with the second part passed along, and a separate Time element is
				// added. A value with no space gets Date with an empty time and no Time element. A
				// null transactionDate throws here, so the customer node is never filled.
				String[] dateTimeParts = transactionDate.split(" ");
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("transaction"), xmlBuilder.createTextElement("Date", AppHelper.formatDate(session.timeZoneOffset, session.getDateFormat(), dateTimeParts[0], dateTimeParts.length > 1 ? dateTimeParts[1] : "")));
				if (dateTimeParts.length > 1)
					xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("transaction"), xmlBuilder.createTextElement("Time", AppHelper.formatTimeValue(session.timeZoneOffset, dateTimeParts[1])));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("transaction"), xmlBuilder.createTextElement("DateTimeWritten", timestamp));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("transaction"), xmlBuilder.createTextElement("Currency", session.getCurrencyNameAt(currencyId) + ""));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("transaction"), xmlBuilder.createTextElement("CurrencySymbol", session.getCurrencyHtmlEntityAt(currencyId) + ""));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("transaction"), xmlBuilder.createTextElement("CurrencyWord", currencyWord));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("transaction"), xmlBuilder.createTextElement("CurrencyWordFraction", currencyWordFraction));
				// Each transaction custom field becomes an element under transaction, with its key
				// and value passed through sanitizeKey and sanitizeValue. A null list adds
				// nothing.
				if (transactionFields != null) {
					ListIterator<RowValues> listIterator = transactionFields.listIterator();
					while (listIterator.hasNext()) {
						RowValues row = listIterator.next();
						xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("transaction"), xmlBuilder.createTextElement(AppHelper.sanitizeKey(row.first), AppHelper.sanitizeValue(row.second)));
					}
				}

				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("customer"), xmlBuilder.createTextElement("ID", customerId));
				// ContactName is title, a space, then name, so an empty title leaves a leading
				// space.
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("customer"), xmlBuilder.createTextElement("ContactName", customerTitle + " " + customerName));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("customer"), xmlBuilder.createTextElement("CompanyName", customerCompany));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("customer"), xmlBuilder.createTextElement("PhoneNumber", customerPhone));
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("customer"), xmlBuilder.createTextElement("Address", customerAddress));
				// The balance is the session currency name followed by the raw double, for example
				// a balance of 1500.5 gives "<currency> 1500.5". It is not formatted to two
				// decimals, unlike the HTML balance row.
				xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("customer"), xmlBuilder.createTextElement("CurrentBalance", session.getCurrencyName() + " " + balance + ""));
				if (customFields != null) {
					ListIterator<RowValues> listIterator = customFields.listIterator();
					while (listIterator.hasNext()) {
						RowValues row = listIterator.next();
						xmlBuilder.appendTo(xmlBuilder.findOrCreateNode("customer"), xmlBuilder.createTextElement(AppHelper.sanitizeKey(row.first), AppHelper.sanitizeValue(row.second)));
					}
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		// Reopened printouts are logged as activity on every render that meets the rto and setting
		// check, even when no XmlBuilder was given.
		if (AppHelper.isNotBlank(AppHelper.getParam(request, "rto")) && session.getSettingInt("LogShowReopenedPrintouts") == 1) {
			AppHelper.logActivity(request, session, dbConnector, AppHelper.translateForLog(session, "RE-Opened") + " " + transactionTitle + " " + AppHelper.translateForLog(session, "with") + " ID:" + id + " " + AppHelper.translateForLog(session, "for") + " " + AppHelper.translateForLog(session, "View") + "/" + AppHelper.translateForLog(session, "Print"));
		}

		// The output mode is worked out from request parameters here rather than passed in by the
		// caller. Only the presence of the parameter counts, so "css4pdfprint=" with an empty
		// value also selects PDF.
		boolean isPdfOutput = AppHelper.getParam(request, "css4pdfprint") != null;
		boolean isMailOutput = AppHelper.getParam(request, "html4mail") != null;

		// PDF output always renders in the common layout 0, whatever layout was requested. This
		// happens after the XML is filled and before any HTML is written.
		if (isPdfOutput)
			printLayout = 0;
		writePrintHead(currentlyWritten, session, request, transactionType, transactionTitle, id, printLayout, isPdfOutput, isMailOutput);
		writeHeaderSection(currentlyWritten, session, request, transactionTitle, locationName, locationPhone, locationAddress, locationEmail, locationWebsite, printLayout, isPdfOutput, isMailOutput);
		writeTransactionBody(currentlyWritten, session, request, dbConnector, transactionTitle, userName, customerName, customerTitle, customerCompany, customerPhone, customerAddress, transactionDate, customerId, customerLabel, nameLabel, companyLabel, balance, userId, currencyWord, currencyWordFraction, prefix, id, ofId, documentName, printLayout, isMailOutput, currencyId, timestamp, customFields, transactionFields, customFieldsPrefix);
	}

	/** The printers' entry: fills the XML (when given) and writes head, header and transaction body. */
	protected void writeTransactionBody(StringBuilder currentlyWritten, SessionSettings session, HttpServletRequest request, DbConnector dbConnector, String transactionType, String transactionTitle, String locationName, String locationPhone, String locationAddress, String locationEmail, String locationWebsite, String userName, String customerName, String customerTitle, String customerCompany, String customerPhone, String customerAddress, String transactionDate, String customerId, String customerLabel, String nameLabel, String companyLabel, double balance, String userId, String currencyWord, String currencyWordFraction, String prefix, String id, String ofId, String documentName, int printLayout, int currencyId, String timestamp, List<RowValues> customFields, List<RowValues> transactionFields, String customFieldsPrefix, XmlBuilder xmlBuilder) {
		// Pure delegation. The work happens in fillTransactionXml, which in turn calls the shorter
		// writeTransactionBody overload.
		fillTransactionXml(currentlyWritten, session, request, dbConnector, transactionType, transactionTitle, locationName, locationPhone, locationAddress, locationEmail, locationWebsite, userName, customerName, customerTitle, customerCompany, customerPhone, customerAddress, transactionDate, customerId, customerLabel, nameLabel, companyLabel, balance, userId, currencyWord, currencyWordFraction, prefix, id, ofId, documentName, printLayout, currencyId, timestamp, customFields, transactionFields, customFieldsPrefix, xmlBuilder);
	}

	/**
	 * Lays out the customer table and the transaction table. Browser or PDF output in any layout
	 * but POS puts customer first and transaction second. POS and mail put transaction info first
	 * and the customer after it.
	 */
	protected void writeTransactionBody(StringBuilder currentlyWritten, SessionSettings session, HttpServletRequest request, DbConnector dbConnector, String transactionTitle, String userName, String customerName, String customerTitle, String customerCompany, String customerPhone, String customerAddress, String transactionDate, String customerId, String customerLabel, String nameLabel, String companyLabel, double balance, String userId, String currencyWord, String currencyWordFraction, String prefix, String id, String ofId, String documentName, int printLayout, boolean isMailOutput, int currencyId, String timestamp, List<RowValues> customFields, List<RowValues> transactionFields, String customFieldsPrefix) {
		if (!isMailOutput && printLayout != 1) {
			// Only layouts 0 and 3 wrap the two tables in the customer_id_info, customer_info and
			// printoutinfo divs. Layout 2 gets the bare tables, with only a leading space where a
			// wrapper would be.
			String customerInfoHtml = (printLayout != 0 && printLayout != 3 ? "" : "<div class=\"customer_id_info\" ><div class=\"customer_info\" >");
			AppHelper.appendHtml(currentlyWritten, " " + customerInfoHtml);
			writeCustomerInfo(currentlyWritten, session, customerName, customerTitle, customerCompany, customerPhone, customerAddress, customerId, customerLabel, nameLabel, companyLabel, balance, printLayout, customFields, isMailOutput);
			customerInfoHtml = (printLayout != 0 && printLayout != 3 ? "" : "</div><div class=\"printoutinfo\" >           \n");
			AppHelper.appendHtml(currentlyWritten, " " + customerInfoHtml);
			writeTransactionInfo(currentlyWritten, session, transactionTitle, userName, transactionDate, userId, currencyWord, currencyWordFraction, prefix, id, ofId, documentName, printLayout, currencyId, transactionFields, customFieldsPrefix, isMailOutput);
			AppHelper.appendHtml(currentlyWritten, " " + (printLayout != 0 && printLayout != 3 ? "" : "</div></div>"));
		} else {
			writeTransactionInfo(currentlyWritten, session, transactionTitle, userName, transactionDate, userId, currencyWord, currencyWordFraction, prefix, id, ofId, documentName, printLayout, currencyId, transactionFields, customFieldsPrefix, isMailOutput);
			// Mail omits the customer table when ShowCustomerInfoOnPrintout is 0. POS output
			// always writes it, and writeCustomerInfo then marks it hideonprint.
			if (!isMailOutput || session.getSettingInt("ShowCustomerInfoOnPrintout") != 0) {
				writeCustomerInfo(currentlyWritten, session, customerName, customerTitle, customerCompany, customerPhone, customerAddress, customerId, customerLabel, nameLabel, companyLabel, balance, printLayout, customFields, isMailOutput);
			}
		}
	}

	/**
	 * Writes the customer table row by row. Optional rows are skipped when their value is blank.
	 * In mail output rows alternate between no background and a light grey background, for the
	 * reasons explained at rowColors below.
	 */
	protected void writeCustomerInfo(StringBuilder currentlyWritten, SessionSettings session, String customerName, String customerTitle, String customerCompany, String customerPhone, String customerAddress, String customerId, String customerLabel, String nameLabel, String companyLabel, double balance, int printLayout, List<RowValues> customFields, boolean isMailOutput) {
		// rowIndex advances only for mail output, so rowColors[rowIndex++ % 2] gives the first
		// mail row "", the second the grey background, the third "" again. Non-mail rows leave
		// rowIndex at 0.
		String[] rowColors = {"", "background-color:#f9f9f9;"};
		int rowIndex = 0;

		// With ShowCustomerInfoOnPrintout at 0, the table still renders on screen but carries
		// hideonprint, so it is left out of the printed page.
		AppHelper.appendHtml(currentlyWritten, " <table id=\"customerinfot\" class=\"" + (session.getSettingInt("ShowCustomerInfoOnPrintout") == 0 ? "hideonprint" : "") + "\" style=\"" + (isMailOutput ? "border-collapse:separate;border-spacing:0; padding:0; margin:0 0 0 0; text-align:left;width:100%;" : "") + "\" >");

		// A customerId of exactly "0" suppresses the ID row. A null customerId would throw here.
		if (!customerId.equals("0")) {
			AppHelper.appendHtml(currentlyWritten, "<tr style=\"" + (isMailOutput ? rowColors[rowIndex++ % 2] : "") + "\" class=\"customerid\">" +
					"<td  class=\"nowrap\"  >" + AppHelper.joinWithSpaces(session, customerLabel) + " ID: </td>" +
					"<td class=\"left3 b\" id=\"print_customerid\">" + customerId + "</td>" +
					"</tr>");
		}

		AppHelper.appendHtml(currentlyWritten, "<tr class='customername' style=\"" + (isMailOutput ? rowColors[rowIndex++ % 2] : "") + "\">" +
				"<td class=\"nowrap\" >" + AppHelper.joinWithSpaces(session, nameLabel) + ": </td>" +
				"<td class=\"left3 b\" id=\"print_customername\">" + customerTitle + " " + customerName + "</td>" +
				"</tr>");

		if (AppHelper.isNotBlank(customerPhone)) {
			AppHelper.appendHtml(currentlyWritten, "          <tr class='customerphonenumber' style=\"" + (isMailOutput ? rowColors[rowIndex++ % 2] : "") + "\">" +
					"<td class=\"nowrap\" >" + AppHelper.joinWithSpaces(session, "Phone Number") + ": </td>" +
					"<td class=\"left3 b\" id=\"print_customermobile\">" + customerPhone + "</td>" +
					"</tr>");
		}

		// The company row is skipped when the company equals the customer name, ignoring case, so
		// a walk-in customer named after their firm is not printed twice.
		if (AppHelper.isNotBlank(customerCompany) && !customerCompany.equalsIgnoreCase(customerName)) {
			AppHelper.appendHtml(currentlyWritten, "<tr class='customercoyname' style=\"" + (isMailOutput ? rowColors[rowIndex++ % 2] : "") + "\">" +
					"<td class=\"nowrap\" >" + AppHelper.joinWithSpaces(session, companyLabel) + ": </td>" +
					"<td class=\"left3 b\" id=\"print_customercoyname\">" + customerCompany + "</td>" +
					"</tr>");
		}

		if (AppHelper.isNotBlank(customerAddress)) {
			AppHelper.appendHtml(currentlyWritten, "          <tr class='customeraddress' style=\"" + (isMailOutput ? rowColors[rowIndex++ % 2] : "") + "\">" +
					"<td class=\"nowrap\" >" + AppHelper.joinWithSpaces(session, "Address") + ": </td>" +
					"<td class=\"left3 b\" id=\"print_customeraddress\">" + customerAddress + "</td>" +
					"</tr>");
		}

		if (customFields != null) {
			ListIterator<RowValues> listIterator = customFields.listIterator();
			while (listIterator.hasNext()) {
				RowValues row = listIterator.next();
				// Each customer custom field row takes its CSS class from the field name with HTML
				// tags stripped, so templates can style single fields.
				AppHelper.appendHtml(currentlyWritten, "          <tr style=\"" + (isMailOutput ? rowColors[rowIndex++ % 2] : "") + "\" class=\"" + session.stripHtmlTags(row.first) + "\">" +
						"<td class=\"nowrap\" >" + AppHelper.joinWithSpaces(session, row.first) + ": </td>" +
						"<td class=\"left3 b\" >" + row.second + "</td>" +
						"</tr>");
			}
		}

		// The balance row appears only when ShowCustomerBalanceOnPrintout is 1 and the balance is
		// nonzero. A balance of -20 prints as the currency entity followed by the value formatted
		// to two decimals.
		if (session.getSettingInt("ShowCustomerBalanceOnPrintout") == 1 && balance != 0d && balance != 0.0) {
			AppHelper.appendHtml(currentlyWritten, "          <tr style=\"" + (isMailOutput ? rowColors[rowIndex++ % 2] : "") + "\" class=\"customerbalance\">" +
					"<td class=\"nowrap\" >" + AppHelper.joinWithSpaces(session, "Current Balance") + ": </td>" +
					"<td class=\"left3 b\" >" + session.getCurrencyHtmlEntity() + " " + AppHelper.formatDecimal(balance, 2) + "</td>" +
					"</tr>");
		}

		AppHelper.appendHtml(currentlyWritten, "</table>");
	}

	/**
	 * Builds the transaction table: an optional title, ID, optional OF_ID, date, user, and then
	 * the section "1" custom fields. The closing table tag is written after writeCustomFields, so
	 * those field rows land inside this same table.
	 */
	protected void writeTransactionInfo(StringBuilder currentlyWritten, SessionSettings session, String transactionTitle, String userName, String transactionDate, String userId, String currencyWord, String currencyWordFraction, String prefix, String id, String ofId, String documentName, int printLayout, int currencyId, List<RowValues> transactionFields, String customFieldsPrefix, boolean isMailOutput) {
		String[] rowColors = {"", "background-color:#f9f9f9;"};
		int rowIndex = 0;
		StringBuilder info = new StringBuilder();
		info.append("        <table id=\"transactioninfot\" style=\"" + (isMailOutput ? "border-collapse:separate;border-spacing:0; padding:0; margin:0 0 0 0; text-align:left;width:100%;" : "") + "\" >");
		// The title row is needed only for header styles 0 and 1 and for POS. Styles 2 to 5
		// already print the transaction title in the header.
		if (session.getPrintHeaderStyle() <= 1 || printLayout == 1)
			info.append("<tr><td style='visibility:hidden;'></td><td class=\"left3 bold bold2\" style=\"" + (isMailOutput ? "font-size:20px;" : "") + "\" >" + AppHelper.joinWithBreaks(session, transactionTitle) + "</td></tr>");
		// The prefix is joined with a dash when present, so prefix "INV" and id "42" show
		// "INV-42", and an empty prefix shows "42".
		info.append("<tr style=\"" + (isMailOutput ? rowColors[rowIndex++ % 2] : "") + "\">" +
				"<td>ID: </td>" +
				"<td class=\"left3 bold\" id=\"print_tid\">  " + (prefix.isEmpty() ? "" : prefix + "-") + id + "</td>" +
				"</tr>");
		if (AppHelper.isNotBlank(ofId))
			info.append("<tr style=\"" + (isMailOutput ? rowColors[rowIndex++ % 2] : "") + "\">" +
					"<td>OF_ID: </td>" +
					"<td class=\"left3 bold\" id=\"print_tid\">  " + ofId + "</td>" +
					"</tr>");
		info.append("<tr style=\"" + (isMailOutput ? rowColors[rowIndex++ % 2] : "") + "\">" +
				"<td>" + AppHelper.joinWithSpaces(session, "Date") + ": </td>" +
				"<td class=\"left3 b\" id=\"print_tdatetime\">" + AppHelper.formatDateTime(session.timeZoneOffset, session.getDateFormat(), transactionDate) + "</td>" +
				"</tr>");
		// The user cell holds the id, then "/" and the name inside the otherverifycodes span. The
		// page script replaces that span's text when otherverifycodesdata is set.
		info.append("<tr style=\"" + (isMailOutput ? rowColors[rowIndex++ % 2] : "") + "\">" +
				"<td class=\"nowrap\" >" + AppHelper.joinWithSpaces(session, session.getUserLabel()) + " ID: </td>" +
				"<td class=\"left3 b\" >" + userId + "" + "<span id='otherverifycodes'>/" + userName + "</span></td>" +
				"</tr>");
		AppHelper.appendHtml(currentlyWritten, info.toString());

		// Custom fields are editable only for the three prefixes named here, compared ignoring
		// case, and only when session.isAccessAllowed grants the matching id. A null or any other
		// prefix gives read-only fields.
		writeCustomFields(session, currentlyWritten, transactionFields, customFieldsPrefix, id, "1",
				customFieldsPrefix == null ? false :
						customFieldsPrefix.equalsIgnoreCase("invoice") ? session.isAccessAllowed(195) :
								customFieldsPrefix.equalsIgnoreCase("invoicep") ? session.isAccessAllowed(196) :
										customFieldsPrefix.equalsIgnoreCase("porder_b") ? session.isAccessAllowed(156) :
												false, isMailOutput);

		AppHelper.appendHtml(currentlyWritten, "</table>");
	}

	/**
	 * Header style 0, also forced for POS. Layouts 1 and 3 put a full-width logo on top. Layout 0
	 * puts the name at 89% width and a 10% logo to its right. In every style the logo source is
	 * the external URL for mail, the local URL for PDF, and otherwise the getClientRes servlet.
	 */
	protected void writeHeaderStyleDefault(StringBuilder currentlyWritten, SessionSettings session, String transactionTitle, String locationName, String locationPhone, String locationAddress, String locationEmail, String locationWebsite, int printLayout, boolean isPdfOutput, boolean isMailOutput) {

		AppHelper.appendHtml(currentlyWritten, "<div class=\"headercname_logo\">");

		if (printLayout == 1 || printLayout == 3) {
			if (session.getPrintCompanyLogo() == 1) {
				AppHelper.appendHtml(currentlyWritten, "<div  class=\"printheaderlogo " + "" + "\" style=\"width:100%; text-align: center;\">    \t" + "<img style=\"width:100%;object-fit: contain;\" src=\"" + (isMailOutput ? session.getExternalLogoUrl() : isPdfOutput ? session.getLocalLogoUrl() : "getClientRes?ch=1&ID=" + session.getLogoPath()) + "\"  class=\"comppic " + "" + "\" alt=\" \"  /> </div>");
			}
		}

		// The h1 is shown when company-name printing is 1 or the output is PDF. It holds the
		// location name instead of the company name when the session prints the location name as
		// company name.
		AppHelper.appendHtml(currentlyWritten, "<div  class=\"printheadercname\" style=\""
				+ (printLayout == 0 && session.getPrintCompanyLogo() == 1 ? "width:89%;" : "width:100%;")
				+ " " + (isMailOutput ? "text-align: center;float:left;" : "") + "\">" + (session.getPrintCompanyName() == 1 || isPdfOutput ? "<h1 class=\"boldheader coyname\" style=\"" + (isMailOutput ? "margin:0px;font-weight:bold;font-size:25px;" : "") + "\">  " + (session.isPrintLocationNameAsCompanyName() ? locationName : session.getCompanyName()) + "</h1>" : ""));

		if (session.getPrintLocationSpecific() == 1) {
			// The location h3 follows this rule: when the company name is printed normally it
			// always appears. When the company name is hidden, or the location already stands in
			// for it, it appears only in PDF output.
			AppHelper.appendHtml(currentlyWritten, "" + (session.getPrintCompanyName() != 1 || session.isPrintLocationNameAsCompanyName() ? !isPdfOutput ? "" : "<h3 class=\"locationname\" style=\"" + (isMailOutput ? "margin:0px;font-size:18px;" : "") + "\" >" + locationName + "</h3>" : "<h3 class=\"locationname\" style=\"" + (isMailOutput ? "margin:0px;font-size:18px;" : "") + "\" >" + locationName + "</h3>"));
			// The location block is address, then the phone after a break, then email and website
			// after a further break. That last break is added when either email or website is
			// non-blank.
			AppHelper.appendHtml(currentlyWritten, "<div class='coyaddress'>" + locationAddress + (AppHelper.isNotBlank(locationPhone) ? "<br/>" + locationPhone : "") + (!AppHelper.isNotBlank(locationEmail) && !AppHelper.isNotBlank(locationWebsite) ? "" : "<br/>" + locationEmail + ("  ") + locationWebsite) + "</div>");
		} else {
			if (AppHelper.isNotBlank(session.getCompanySlogan())) {
				AppHelper.appendHtml(currentlyWritten, "<h3 class=\"coyslogan\" style=\"" + (isMailOutput ? "margin:0px;font-size:18px;" : "") + "\">" + session.getCompanySlogan() + "</h3> ");
			}
			// Without location-specific printing, the company address goes inside the name block
			// for layouts 0 and 3 only. Layout 1 gets it after the header block instead, and
			// layout 2 gets none from this style.
			if (printLayout == 0 || printLayout == 3) writeCompanyAddress(currentlyWritten, session);
		}

		AppHelper.appendHtml(currentlyWritten, "</div>");  // headercname

		if (printLayout == 0 && session.getPrintCompanyLogo() == 1) {
			AppHelper.appendHtml(currentlyWritten, "<div  class=\"printheaderlogo" + "\" style=\"width:10%; " + (isMailOutput ? "text-align: center;float:left;" : "") + "\">" + "<img style=\"width:100%;object-fit: contain;\"  src=\"" + (isMailOutput ? session.getExternalLogoUrl() : isPdfOutput ? session.getLocalLogoUrl() : "getClientRes?ch=1&ID=" + session.getLogoPath()) + "\"  class=\"comppic " + "" + "\" alt=\" \"  /> </div>");
		}

		AppHelper.appendHtml(currentlyWritten, "</div>");  // headercname_logo
		// For POS the company address is written after headercname_logo is closed, so it spans the
		// full receipt width below the logo and name.
		if (printLayout == 1 && session.getPrintLocationSpecific() == 0) writeCompanyAddress(currentlyWritten, session);
	}

	/**
	 * Header style 1 matches style 0, except that in layout 0 the 10% logo is written before the
	 * name block, so it sits on the left.
	 */
	protected void writeHeaderStyleLogoSide(StringBuilder currentlyWritten, SessionSettings session, String transactionTitle, String locationName, String locationPhone, String locationAddress, String locationEmail, String locationWebsite, int printLayout, boolean isPdfOutput, boolean isMailOutput) {

		AppHelper.appendHtml(currentlyWritten, "<div class=\"headercname_logo\">");

		if (printLayout == 1 || printLayout == 3) {
			if (session.getPrintCompanyLogo() == 1) {
				AppHelper.appendHtml(currentlyWritten, "<div  class=\"printheaderlogo " + "" + "\" style=\"width:100%; text-align: center;\">    \t" + "<img style=\"width:100%;object-fit: contain;\" src=\"" + (isMailOutput ? session.getExternalLogoUrl() : isPdfOutput ? session.getLocalLogoUrl() : "getClientRes?ch=1&ID=" + session.getLogoPath()) + "\"  class=\"comppic " + "" + "\" alt=\" \"  /> </div>");
			}
		}
		if (printLayout == 0 && session.getPrintCompanyLogo() == 1) {
			AppHelper.appendHtml(currentlyWritten, "<div  class=\"printheaderlogo" + "\" style=\"width:10%;  " + (isMailOutput ? "text-align: center;float:left;" : "") + "\">" + "<img style=\"width:100%;object-fit: contain;\""
					+ " src=\"" + (isMailOutput ? session.getExternalLogoUrl() : isPdfOutput ? session.getLocalLogoUrl() : "getClientRes?ch=1&ID=" + session.getLogoPath()) + "\" "
					+ " class=\"comppic " + "" + "\" alt=\" \"  /> </div>");
		}

		AppHelper.appendHtml(currentlyWritten, "<div  class=\"printheadercname\" style=\""
				+ (printLayout == 0 && session.getPrintCompanyLogo() == 1 ? "width:89%;" : "width:100%;")
				+ " " + (isMailOutput ? "text-align: center;float:left;" : "") + "\">" + (session.getPrintCompanyName() == 1 || isPdfOutput ? "<h1 class=\"boldheader coyname\" style=\"" + (isMailOutput ? "margin:0px;font-weight:bold;font-size:25px;" : "") + "\">  " + (session.isPrintLocationNameAsCompanyName() ? locationName : session.getCompanyName()) + "</h1>" : ""));

		if (session.getPrintLocationSpecific() == 1) {
			AppHelper.appendHtml(currentlyWritten, "" + (session.getPrintCompanyName() != 1 || session.isPrintLocationNameAsCompanyName() ? !isPdfOutput ? "" : "<h3 class=\"locationname\" style=\"" + (isMailOutput ? "margin:0px;font-size:18px;" : "") + "\" >" + locationName + "</h3>" : "<h3 class=\"locationname\" style=\"" + (isMailOutput ? "margin:0px;font-size:18px;" : "") + "\" >" + locationName + "</h3>"));
			AppHelper.appendHtml(currentlyWritten, "<div class='coyaddress'>" + locationAddress + (AppHelper.isNotBlank(locationPhone) ? "<br/>" + locationPhone : "") + (!AppHelper.isNotBlank(locationEmail) && !AppHelper.isNotBlank(locationWebsite) ? "" : "<br/>" + locationEmail + ("  ") + locationWebsite) + "</div>");
		} else {
			if (AppHelper.isNotBlank(session.getCompanySlogan())) {
				AppHelper.appendHtml(currentlyWritten, "<h3 class=\"coyslogan\" style=\"" + (isMailOutput ? "margin:0px;font-size:18px;" : "") + "\">" + session.getCompanySlogan() + "</h3> ");
			}
			if (printLayout == 0 || printLayout == 3) writeCompanyAddress(currentlyWritten, session);
		}

		AppHelper.appendHtml(currentlyWritten, "</div>");  // headercname
		AppHelper.appendHtml(currentlyWritten, "</div>");  // headercname_logo
		if (printLayout == 1 && session.getPrintLocationSpecific() == 0) writeCompanyAddress(currentlyWritten, session);
	}

	/**
	 * Header style 2: a 40% logo floated left, with name and address up to 60% floated right. The
	 * transaction title goes centred on its own cleared line below. The company address is always
	 * written here when the location is not specific, whatever the layout.
	 */
	protected void writeHeaderStyleRightText(StringBuilder currentlyWritten, SessionSettings session, String transactionTitle, String locationName, String locationPhone, String locationAddress, String locationEmail, String locationWebsite, int printLayout, boolean isPdfOutput, boolean isMailOutput) {
		AppHelper.appendHtml(currentlyWritten, "<div class=\"headercname_logo\">");
		if (session.getPrintCompanyLogo() == 1) {
			AppHelper.appendHtml(currentlyWritten, "<div  class=\"printheaderlogo " + "ph2" + "\" style=\"width:40%; text-align: center; float:left; vertical-align: middle;padding-top: 10px;\">    \t" + "<img style=\"width:100%;object-fit: contain;\" src=\"" + (isMailOutput ? session.getExternalLogoUrl() : isPdfOutput ? session.getLocalLogoUrl() : "getClientRes?ch=1&ID=" + session.getLogoPath()) + "\"  class=\"comppic2 " + "" + "\" alt=\" \"  /> </div>");
		}
		AppHelper.appendHtml(currentlyWritten, "<div  class=\"printheadercname " + "ph2" + "\" style=\"max-width:60%;padding-top: 10px; text-align: left; float:right;\">" + (session.getPrintCompanyName() == 1 || isPdfOutput ? "<h1 class=\"boldheader coyname\" >  " + (session.isPrintLocationNameAsCompanyName() ? locationName : session.getCompanyName()) + "</h1>" : ""));

		if (session.getPrintLocationSpecific() == 1) {
			AppHelper.appendHtml(currentlyWritten, "" + (session.getPrintCompanyName() != 1 || session.isPrintLocationNameAsCompanyName() ? !isPdfOutput ? "" : "<h3 class=\"locationname\">" + locationName + "</h3>" : "<h3 class=\"locationname\">" + locationName + "</h3>"));
			AppHelper.appendHtml(currentlyWritten, "<div class='coyaddress'>" + locationAddress + (AppHelper.isNotBlank(locationPhone) ? "<br/>" + locationPhone : "") + (!AppHelper.isNotBlank(locationEmail) && !AppHelper.isNotBlank(locationWebsite) ? "" : "<br/>" + locationEmail + ("  ") + locationWebsite) + "</div>");
		} else {
			if (AppHelper.isNotBlank(session.getCompanySlogan())) {
				AppHelper.appendHtml(currentlyWritten, "<h3 class=\"coyslogan\" >" + session.getCompanySlogan() + "</h3> ");
			}
			writeCompanyAddress(currentlyWritten, session);
		}

		AppHelper.appendHtml(currentlyWritten, "</div>");  // headercname
		AppHelper.appendHtml(currentlyWritten, "</div>");  // headercname_logo
		AppHelper.appendHtml(currentlyWritten, "<div class=\"bold bold2 transactiontitle\" style=\"width:100%;text-align: center;clear: both;\">" + AppHelper.joinWithBreaks(session, transactionTitle) + "</div>");
	}

	/**
	 * Header style 3 mirrors style 2: the name block floats left and the 40% logo floats right,
	 * with the centred title underneath.
	 */
	protected void writeHeaderStyleRightLogo(StringBuilder currentlyWritten, SessionSettings session, String transactionTitle, String locationName, String locationPhone, String locationAddress, String locationEmail, String locationWebsite, int printLayout, boolean isPdfOutput, boolean isMailOutput) {

		AppHelper.appendHtml(currentlyWritten, "<div class=\"headercname_logo\">");
		AppHelper.appendHtml(currentlyWritten, "<div  class=\"printheadercname " + "ph2" + "\" style=\"max-width:60%;padding-top: 10px; text-align: left; float:left;\">" + (session.getPrintCompanyName() == 1 || isPdfOutput ? "<h1 class=\"boldheader coyname\" >  " + (session.isPrintLocationNameAsCompanyName() ? locationName : session.getCompanyName()) + "</h1>" : ""));

		if (session.getPrintLocationSpecific() == 1) {
			AppHelper.appendHtml(currentlyWritten, "" + (session.getPrintCompanyName() != 1 || session.isPrintLocationNameAsCompanyName() ? !isPdfOutput ? "" : "<h3 class=\"locationname\">" + locationName + "</h3>" : "<h3 class=\"locationname\">" + locationName + "</h3>"));
			AppHelper.appendHtml(currentlyWritten, "<div class='coyaddress'>" + locationAddress + (AppHelper.isNotBlank(locationPhone) ? "<br/>" + locationPhone : "") + (!AppHelper.isNotBlank(locationEmail) && !AppHelper.isNotBlank(locationWebsite) ? "" : "<br/>" + locationEmail + ("  ") + locationWebsite) + "</div>");
		} else {
			if (AppHelper.isNotBlank(session.getCompanySlogan())) {
				AppHelper.appendHtml(currentlyWritten, "<h3 class=\"coyslogan\" >" + session.getCompanySlogan() + "</h3> ");
			}
			writeCompanyAddress(currentlyWritten, session);
		}

		AppHelper.appendHtml(currentlyWritten, "</div>");  // headercname
		if (session.getPrintCompanyLogo() == 1) {
			AppHelper.appendHtml(currentlyWritten, "<div  class=\"printheaderlogo " + "ph2" + "\" style=\"width:40%; text-align: center; float:right; vertical-align: middle;padding-top: 10px;\">    \t" + "<img style=\"width:100%;object-fit: contain;\"  src=\"" + (isMailOutput ? session.getExternalLogoUrl() : isPdfOutput ? session.getLocalLogoUrl() : "getClientRes?ch=1&ID=" + session.getLogoPath()) + "\"  class=\"comppic2 " + "" + "\" alt=\" \"  /> </div>");
		}

		AppHelper.appendHtml(currentlyWritten, "</div>");  // headercname_logo
		AppHelper.appendHtml(currentlyWritten, "<div class=\"bold bold2 transactiontitle\" style=\"width:100%;text-align: center;clear: both;\">" + AppHelper.joinWithBreaks(session, transactionTitle) + "</div>");
	}

	/**
	 * Header style 4 uses three columns: a 24% logo plus a 1% margin, 45% name and address, then a
	 * 30% title. Together they fill the full width.
	 */
	protected void writeHeaderStyleThreeColumn(StringBuilder currentlyWritten, SessionSettings session, String transactionTitle, String locationName, String locationPhone, String locationAddress, String locationEmail, String locationWebsite, int printLayout, boolean isPdfOutput, boolean isMailOutput) {

		AppHelper.appendHtml(currentlyWritten, "<div class=\"headercname_logo\">");
		if (session.getPrintCompanyLogo() == 1) {
			AppHelper.appendHtml(currentlyWritten, "<div  class=\"printheaderlogo " + "ph2" + "\" style=\"width:24%; margin-right:1%;text-align: center; float:left; vertical-align: middle;overflow: hidden;\">    \t" + "<img style=\"width:100%;object-fit: contain;\" src=\"" + (isMailOutput ? session.getExternalLogoUrl() : isPdfOutput ? session.getLocalLogoUrl() : "getClientRes?ch=1&ID=" + session.getLogoPath()) + "\"  class=\"comppic2 " + "" + "\" alt=\" \"  /> </div>");
		}

		AppHelper.appendHtml(currentlyWritten, "<div  class=\"printheadercname " + "ph2" + "\" style=\"width:45%;text-align: left; float:left;\">" + (session.getPrintCompanyName() == 1 || isPdfOutput ? "<h1 class=\"boldheader coyname\" >  " + (session.isPrintLocationNameAsCompanyName() ? locationName : session.getCompanyName()) + "</h1>" : ""));

		if (session.getPrintLocationSpecific() == 1) {
			AppHelper.appendHtml(currentlyWritten, "" + (session.getPrintCompanyName() != 1 || session.isPrintLocationNameAsCompanyName() ? !isPdfOutput ? "" : "<h3 class=\"locationname\">" + locationName + "</h3>" : "<h3 class=\"locationname\">" + locationName + "</h3>"));
			AppHelper.appendHtml(currentlyWritten, "<div class='coyaddress'>" + locationAddress + (AppHelper.isNotBlank(locationPhone) ? "<br/>" + locationPhone : "") + (!AppHelper.isNotBlank(locationEmail) && !AppHelper.isNotBlank(locationWebsite) ? "" : "<br/>" + locationEmail + ("  ") + locationWebsite) + "</div>");
		} else {
			if (AppHelper.isNotBlank(session.getCompanySlogan())) {
				AppHelper.appendHtml(currentlyWritten, "<h3 class=\"coyslogan\" >" + session.getCompanySlogan() + "</h3> ");
			}
			writeCompanyAddress(currentlyWritten, session);
		}

		AppHelper.appendHtml(currentlyWritten, "</div>");  // headercname
		AppHelper.appendHtml(currentlyWritten, "<div class=\"bold bold2 transactiontitle " + "\" style=\"width:30%;text-align: center; float:left; padding-top: 40px;\">" + AppHelper.joinWithBreaks(session, transactionTitle) + "</div>");
		AppHelper.appendHtml(currentlyWritten, "</div>");  // headercname_logo
	}

	/**
	 * Header style 5 reverses style 4: the 30% title comes first, floated left, and the name block
	 * and logo float right.
	 */
	protected void writeHeaderStyleThreeColumnMirror(StringBuilder currentlyWritten, SessionSettings session, String transactionTitle, String locationName, String locationPhone, String locationAddress, String locationEmail, String locationWebsite, int printLayout, boolean isPdfOutput, boolean isMailOutput) {

		AppHelper.appendHtml(currentlyWritten, "<div class=\"headercname_logo\">");

		AppHelper.appendHtml(currentlyWritten, "<div class=\"bold bold2 transactiontitle " + "\" style=\"width:30%;text-align: center; float:left; padding-top: 40px;\">" + AppHelper.joinWithBreaks(session, transactionTitle) + "</div>");
		AppHelper.appendHtml(currentlyWritten, "<div  class=\"printheadercname " + "ph2" + "\" style=\"width:45%;text-align: left; float:right;\">" + (session.getPrintCompanyName() == 1 || isPdfOutput ? "<h1 class=\"boldheader coyname\" >  " + (session.isPrintLocationNameAsCompanyName() ? locationName : session.getCompanyName()) + "</h1>" : ""));

		if (session.getPrintLocationSpecific() == 1) {
			AppHelper.appendHtml(currentlyWritten, "" + (session.getPrintCompanyName() != 1 || session.isPrintLocationNameAsCompanyName() ? !isPdfOutput ? "" : "<h3 class=\"locationname\">" + locationName + "</h3>" : "<h3 class=\"locationname\">" + locationName + "</h3>"));
			AppHelper.appendHtml(currentlyWritten, "<div class='coyaddress'>" + locationAddress + (AppHelper.isNotBlank(locationPhone) ? "<br/>" + locationPhone : "") + (!AppHelper.isNotBlank(locationEmail) && !AppHelper.isNotBlank(locationWebsite) ? "" : "<br/>" + locationEmail + ("  ") + locationWebsite) + "</div>");
		} else {
			if (AppHelper.isNotBlank(session.getCompanySlogan())) {
				AppHelper.appendHtml(currentlyWritten, "<h3 class=\"coyslogan\" >" + session.getCompanySlogan() + "</h3> ");
			}
			writeCompanyAddress(currentlyWritten, session);
		}

		AppHelper.appendHtml(currentlyWritten, "</div>");  // headercname
		if (session.getPrintCompanyLogo() == 1) {
			AppHelper.appendHtml(currentlyWritten, "<div  class=\"printheaderlogo " + "ph2" + "\" style=\"width:24%; margin-right:1%;text-align: center; float:right; vertical-align: middle;overflow: hidden;\">    \t" + "<img style=\"width:100%;object-fit: contain;\" src=\"" + (isMailOutput ? session.getExternalLogoUrl() : isPdfOutput ? session.getLocalLogoUrl() : "getClientRes?ch=1&ID=" + session.getLogoPath()) + "\"  class=\"comppic2 " + "" + "\" alt=\" \"  /> </div>");
		}
		AppHelper.appendHtml(currentlyWritten, "</div>");  // headercname_logo
	}

	protected void writeEmpty(StringBuilder sb, String transactionDate, String userId) {

	}

	/**
	 * Convenience form of buildTransactionCodeFull with an empty items string.
	 */
	protected String buildTransactionCode(int codeFormat, int type, String id, String customerId, String userId, long transactionTime, double amountDue, String customerName, SessionSettings session) {
		return buildTransactionCodeFull(codeFormat, type, id, customerId, userId, transactionTime, amountDue, customerName, "", session);
	}

	/**
	 * Builds the authenticity code printed as a QR code or barcode. Each format starts with five
	 * characters derived from an MD5 of the session's print key prefix and the visible fields,
	 * followed by those fields joined with underscores. A checker that knows the prefix can
	 * recompute the hash from the visible fields and compare. Any codeFormat other than 1 uses the
	 * short default form.
	 */
	protected String buildTransactionCodeFull(int codeFormat, int type, String id, String customerId, String userId, long transactionTime, double amountDue, String customerName, String items, SessionSettings session) {
		String r = "";
		switch (codeFormat) {
			case 1:
				// Ampersand and quote entities are dropped from the name before encoding, so they
				// don't break the underscore-separated layout. The name is then cut by
				// substringRange(0, 10).
				customerName = customerName.replace("&amp;", " ");
				customerName = customerName.replace("&#38;", " ");
				customerName = customerName.replace("&#34;", "");
				customerName = AppHelper.encodeText(customerName);
				customerName = AppHelper.substringRange(customerName, 0, 10);
				// Format 1 includes the print time in milliseconds, so the same transaction
				// printed twice yields two different codes.
				long printedAt = AppHelper.nowMillis();
				String d = AppHelper.printKeyPrefix(session) + "_" + type + "_" + id + "_" + customerId + "_" + userId + "_" + transactionTime + "_" + amountDue + "_" + printedAt + "_" + customerName + "_" + items;
				d = AppHelper.md5Hex(d);
				// Only the first five hex characters of the digest are kept as the check part,
				// followed by the full plain field list.
				d = AppHelper.substringRange(d, 0, 5);
				r = d + "_" + type + "_" + id + "_" + customerId + "_" + userId + "_" + transactionTime + "_" + amountDue + "_" + printedAt + "_" + customerName + "_" + items;
				break;
			default:
				// The default code covers only type, id and user, for example "<5 chars>_1_42_7"
				// for type 1, id 42 and user 7. It is the form the offline script in writeFooter
				// rebuilds in the browser.
				String s = AppHelper.printKeyPrefix(session) + "_" + type + "_" + id + "_" + userId;
				s = AppHelper.md5Hex(s);
				s = AppHelper.hashToAlnum(s);
				s = AppHelper.substringRange(s, 0, 5);
				r = s + "_" + type + "_" + id + "_" + userId;
				break;
		}
		return r;
	}


	/**
	 * Writes an empty PrintAuth div sized for the code and a script that draws a QR code into it
	 * with qrcode.min.js. remakeQRBarcode clears the div first, so calling it again replaces the
	 * code rather than stacking a second one.
	 */
	protected void writeQrAuthCode(StringBuilder html, SessionSettings session, String code) {
		// Both padding percentages are zero, so topPadding and bottomPadding work out to 0 and the
		// div and the QR canvas are both exactly the width from widthForLength.
		float topPaddingPercent = 0.0F;
		float bottomPaddingPercent = 0.0F;
		int width = AppHelper.widthForLength(code.length());
		int topPadding = (int) ((topPaddingPercent / 100f) * width);
		int bottomPadding = (int) ((bottomPaddingPercent / 100f) * width);
		StringBuilder jsBuilder = new StringBuilder();
		jsBuilder.append("<div id=\"PrintAuth\" class=\"PrintAuthQR\" style=\"background-color:#fff;width:").append(width + topPadding).append("px;height:").append(width + topPadding).append("px; overflow:hidden;\">");
		jsBuilder.append("</div>");
		jsBuilder.append("<script src='res/js/qrcode.min.js'></script>");
		jsBuilder.append("<script type=\"text/javascript\">\n");
		jsBuilder.append("function remakeQRBarcode(codedata){");
		jsBuilder.append("$('#PrintAuth').empty();");
		jsBuilder.append("var qrcoder = new QRCode(document.getElementById(\"PrintAuth\"), {\n");
		jsBuilder.append("width: ").append(width + bottomPadding).append(",\n");
		jsBuilder.append("height: ").append(width + bottomPadding).append("\n");
		jsBuilder.append("});\n");
		jsBuilder.append("\tqrcoder.makeCode(codedata);\n");
		jsBuilder.append("} ");
		// The code is inserted inside a single-quoted JS string, so it must not contain a quote.
		// The codes from buildTransactionCodeFull are underscore-joined fields.
		jsBuilder.append("remakeQRBarcode('").append(code).append("');");
		jsBuilder.append("</script>");
		AppHelper.appendHtml(html, jsBuilder.toString());
	}

	/**
	 * Draws the code as a linear barcode with JsBarcode in a 70px strip, with the print time shown
	 * above the bars. The setting's format is lowercased and passed to JsBarcode, and "qr" maps to
	 * no format.
	 */
	protected void writeBarcodeAuthCode(StringBuilder html, SessionSettings session, String code) {
		String barcodeFormat = session.getSettingString("PrintedTransactionAuthenticityBCode").toLowerCase();
		// writePreparedSigns sends an exact "QR" to writeQrAuthCode, so this branch sees only
		// other spellings, such as "qr". Those are dropped to an empty format and JsBarcode falls
		// back to its default.
		if (barcodeFormat.equalsIgnoreCase("qr")) {
			barcodeFormat = "";
		}
		StringBuilder jsBuilder = new StringBuilder();
		jsBuilder.append("<div id=\"PrintAuth\" class=\"PrintAuth\" style=\"background-color:#fff;width:100%;clear:both;height:70px;padding: 5px; \"><span style=\"clear:both;\" class='timeprinted'>Time Printed: ").append(AppHelper.nowTimeFormatted(session.timeZoneOffset, session.getDateFormat())).append("</span>");
		jsBuilder.append("<img style=\"clear:both;\" id=\"barcode\"/>");
		jsBuilder.append("</div>");
		jsBuilder.append("<script src='res/js/JsBarcode.code128.min.js'></script>");
		jsBuilder.append("<script type=\"text/javascript\">\n");
		jsBuilder.append("function remakeQRBarcode(codedata){");
		jsBuilder.append("JsBarcode(\"#barcode\", codedata, {\n");
		// The format line is emitted only when a format remains, so an empty setting also uses
		// JsBarcode's default encoding.
		jsBuilder.append(barcodeFormat.isEmpty() ? "" : " format: \"" + barcodeFormat + "\",\n");

		jsBuilder.append("  width:1,\n");
		jsBuilder.append("  height:40,\n");
		jsBuilder.append("  displayValue: false\n");
		jsBuilder.append("});");
		jsBuilder.append("} ");
		jsBuilder.append("remakeQRBarcode('").append(code).append("');");
		jsBuilder.append("</script>");
		AppHelper.appendHtml(html, jsBuilder.toString());
	}

	/**
	 * Closes the page. It ends maincontentdiv, writes the signature area, footer message and
	 * branding, adds print-only styles, and then closes Wrapper and Container. Browser pages also
	 * get the client print.js hook. It must be the last writer, because every close here matches
	 * an open from writePrintHead or writeHeaderSection.
	 */
	protected void writeFooter(StringBuilder html, SessionSettings session, String preparedBy, String signature, int showSignature, String customerName, String customerTitle, String barcode, String verifiedAccounts, int printLayout, boolean isMailOutput, boolean isPdfOutput) {
		// Closes maincontentdiv, opened at the end of writeHeaderSection.
		AppHelper.appendHtml(html, "</div>");

		if (isMailOutput) {
			AppHelper.appendHtml(html, "<div class='printfootersign' style=\"text-align:center; width:100%;float: left;\">" + AppHelper.joinWithSpaces(session, "Prepared by") + ": <span>" + preparedBy + "</span></div>");
		} else {
			writePreparedSigns(html, session, preparedBy, signature, showSignature, customerName, customerTitle, barcode, printLayout, isPdfOutput);
		}
		AppHelper.appendHtml(html, "<div class='genericfootermsg'>" + session.getGenericFooterMessage() + "</div>");
		if (isMailOutput) {
			// The mail footer block is added only when the session is impersonating or
			// getMailProvider returns 5. Impersonation shows the powered-by footer, and otherwise
			// the sent-by footer is used.
			if (session.isImpersonating() || session.getMailProvider() == 5) {
				AppHelper.appendHtml(html, "<div style=\"margin: 5px 0 20px;padding: 0 0 20px;border-bottom: 2px solid #BECBCF;clear: both;text-align: center;width:100%;\"> </div>");
				AppHelper.appendHtml(html, "<div style=\"padding-left: 5%;width:95%;clear: both;\">");
				if (session.isImpersonating()) AppHelper.appendHtml(html, AppHelper.poweredByFooter(session));
				else AppHelper.appendHtml(html, AppHelper.sentByFooter(session));
				AppHelper.appendHtml(html, "</div>");
			}
		} else if (session.isImpersonating()) {
			AppHelper.appendHtml(html, AppHelper.poweredByFooter(session));
		}

		if (!isMailOutput) {
			// When the session's feature 32 flag is off, a print-media style hides the whole
			// Container, so printing from the browser gives a blank page.
			if (!session.isFeature32Enabled())
				AppHelper.appendHtml(html, "<style media=\"print\" type=\"text/css\">     #Container { display: none !important; visibility:hidden !important; }</style>");
			AppHelper.appendHtml(html, session.buildPrintBlockStyle(false));
		}

		// Closes Wrapper and then Container, both opened in writePrintHead.
		AppHelper.appendHtml(html, "</div></div>");
		if (!isMailOutput && !isPdfOutput) {
			StringBuilder jsBuilder = new StringBuilder();
			// The client's print.js from ClientRes is wrapped in a document-ready callback inside
			// customcodeonready. It runs at once unless offlineQrCodes is set, in which case it is
			// only defined, for other page code to call. A missing file contributes nothing, since
			// readFileOrEmpty is used.
			jsBuilder.append("<script> function customcodeonready(){$(document).ready(function(){\n");
			jsBuilder.append(AppHelper.readFileOrEmpty(session.appProperties.getProperty("ClientResPath") + "/ClientRes/print.js")).append("\n });");
			jsBuilder.append("}").append(!offlineQrCodes ? " customcodeonready();\n" : "");
			// The offline generator hashes prefix, type, id and uid with MD5 in the browser, in
			// the same order as the default branch of buildTransactionCodeFull. It keeps five
			// characters after filter and passes the key to remakeQRBarcode. Before hashing it
			// replaces the first underscore in id with a slash.
			jsBuilder.append(offlineQrCodes && session.isPrintedAuthenticity() ? (" function generateQRBarcodeOffline(id,type,uid){" +
					"id=id.replace('_','/');" +
					"var key_=''+CryptoJS.MD5('" + AppHelper.printKeyPrefix(session) + "'+'_'+type+'_'+id+'_'+uid); " +
					"key_=filter(key_).substr(0,5);" +
					"key= key_+'_'+type+'_'+id+'_'+uid; " +
					"remakeQRBarcode(key);" +
					"} ") : "");
			jsBuilder.append("</script>");
			AppHelper.appendHtml(html, jsBuilder.toString());
		}
		// Mail output gets print.css pasted inline and no closing body or html tags, which matches
		// the bare fragment writePrintHead began for mail.
		if (isMailOutput) AppHelper.appendHtml(html, "<style type=\"text/css\" > " + AppHelper.readFileOrEmpty(session.appProperties.getProperty("ClientResPath") + "/ClientRes/print.css") + "</style>");  // paste print.css straight
		if (!isMailOutput) AppHelper.appendHtml(html, "</body></html> \n");
	}

	/**
	 * Lays out the footer signatures: a "Prepared By" column on the left with an optional drawn
	 * signature and a "Prepared For" column on the right. The authenticity code may go between
	 * them or below them. POS layout 1 gets no signature columns, only the code.
	 */
	protected void writePreparedSigns(StringBuilder html, SessionSettings session, String preparedBy, String signature, int showSignature, String customerName, String customerTitle, String barcode, int printLayout, boolean isPdfOutput) {
		if (printLayout != 1) {
			String divWidths = "49";
			// With a code to show, layout 0 and 2 columns shrink from 49% to 33%, so three blocks
			// fit across: left sign, code and right sign. Layout 3 keeps 49% and places the code
			// after the right column.
			if (printLayout != 3 && !isPdfOutput && session.isPrintedAuthenticity() && barcode != null && !barcode.isEmpty()) {
				divWidths = "33";
			}
			String signStyle = "";
			// A stored signature sets a 55px height on both sign boxes, so the two columns stay
			// level. A blank signature leaves the boxes at their natural height.
			if (showSignature == 1 && AppHelper.isNotBlank(signature))
				signStyle = "height:55px;";
			AppHelper.appendHtml(html, "<div  class=\"printfootersign\" >" +
					"<div id=\"PrintSignLeft\" style=\"width:" + divWidths + "%; \">" +
					"<div  class=\"footerpreparedsign" + "\" style=\"" + signStyle + "\" >" +
					(showSignature == 1 && signature != null && !signature.isEmpty() ? "<svg class=\"svgsign\" style=\"" + signStyle + "\"" + " viewBox=\"0 0 250 200\"" + " preserveAspectRatio=\"none\"" + " >" +
							"<path " +
							"d=\"" + signature + "\" " +
							"style=\"stroke: #000; stroke-width: 2; stroke-dasharray: 0; stroke-linecap: round; stroke-linejoin: round; stroke-miterlimit: 10; fill: none; opacity: 1;\" \n" +
							"stroke-linecap=\"round\" />" +
							"</svg>" : "") +
					"</div>" +
					"<div class=\"footerpreparedby\" >" +
					"\t \t<p class=\"center\" ><span style=\"text-decoration:overline\">" + AppHelper.joinWithSpaces(session, "Prepared By") + ": </span><br/>(  " + preparedBy + ") </p>" +
					"</div>" +
					"</div>"
			);
			// The code is never shown in PDF output, nor when the session has printed authenticity
			// off or the barcode is null or empty.
			if (printLayout != 3 && !isPdfOutput && session.isPrintedAuthenticity() && barcode != null && !barcode.isEmpty()) {
				AppHelper.appendHtml(html, "<div id=\"PrintAuthDiv\" >");  // print div
				// Exactly "QR" selects the QR renderer. Any other value, including an empty
				// setting, goes to the linear barcode renderer.
				if (session.getSettingString("PrintedTransactionAuthenticityBCode").equals("QR")) {
					writeQrAuthCode(html, session, barcode);
				} else {
					writeBarcodeAuthCode(html, session, barcode);
				}
				AppHelper.appendHtml(html, "</div>");  // print div
			}

			AppHelper.appendHtml(html, "<div id=\"PrintSignRight\" style=\"width:" + divWidths + "%;\">" +
					"<div  class=\"footerpreparedsign" + "\"  style=\"" + signStyle + "\" >           \n" +
					"</div>" +
					"<div  class=\"footerpreparedfor" + "\" >           \n" +
					"<p class=\"center\" ><span style=\"text-decoration:overline\">" + AppHelper.joinWithSpaces(session, "Prepared For") + ": </span><br/>(  <span id=\"print_customernamesign\">" + customerTitle + " " + customerName + "</span> ) </p>" +
					"</div>" +
					"</div>" +
					"</div>"
			);
			// Layout 3 is narrow, so the code is placed after both signature columns instead of
			// between them.
			if (printLayout == 3 && !isPdfOutput && session.isPrintedAuthenticity() && barcode != null && !barcode.isEmpty()) {
				AppHelper.appendHtml(html, "<div id=\"PrintAuthDiv\" >");  // print div
				if (session.getSettingString("PrintedTransactionAuthenticityBCode").equals("QR")) {
					writeQrAuthCode(html, session, barcode);
				} else {
					writeBarcodeAuthCode(html, session, barcode);
				}
				AppHelper.appendHtml(html, "</div>");  // print div
			}
		} else {
			// POS layout 1 skips both signature columns and shows only the code, under the same
			// PDF, setting and barcode checks.
			if (!isPdfOutput && session.isPrintedAuthenticity() && barcode != null && !barcode.isEmpty()) {
				AppHelper.appendHtml(html, "<div id=\"PrintAuthDiv\" >");  // print div
				if (session.getSettingString("PrintedTransactionAuthenticityBCode").equals("QR")) {
					writeQrAuthCode(html, session, barcode);
				} else {
					writeBarcodeAuthCode(html, session, barcode);
				}
				AppHelper.appendHtml(html, "</div>");  // print div
			}
		}
	}

	/**
	 * Writes the custom fields whose section (row.sixth) equals section. Section "1" writes table
	 * rows and section "0" writes floating paragraphs. row.first is the input name, second the
	 * value, third the data type, fourth the editable flag, fifth the print-visibility flag,
	 * seventh the label, and eighth the comma list for LIST fields. A null list writes nothing.
	 */
	public void writeCustomFields(SessionSettings session, StringBuilder sb, List<RowValues> rowValues, String tableName, String transactionId, String section, boolean editable, boolean isMailOutput) {
		if (rowValues != null) {
			int even = 0;
			ListIterator<RowValues> listIterator = rowValues.listIterator();
			while (listIterator.hasNext()) {
				RowValues row = listIterator.next();
				// Rows of other sections are skipped without toggling even, so the alternating
				// classes count only matching rows.
				if (!row.sixth.equals(section)) continue;
				String dt = row.third;
				String value = row.second;
				String edit = "";
				// An editor is built only when the caller allows editing and the row's own
				// editable flag is "1". Otherwise edit stays empty and later falls back to the
				// display value.
				if (editable && row.fourth.equals("1")) {
					if (dt.equalsIgnoreCase("DATE")) {
						edit = "<input onchange=\"saveinvoiceadddfeild(this,'" + dt + "')\" class=\"i-form-control\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  name=\"" + row.first + "\" type=\"date\" value=\"" + value + "\"  oldvalue=\"" + value + "\"/>";
					} else if (dt.equalsIgnoreCase("DATETIME")) {
						// DATETIME values are reformatted to the "yyyy-MM-dd hh:mm a" pattern
						// before going into the datetime-local input and its oldvalue.
						String dateTimeValue = AppHelper.formatDateTimePattern(value, "yyyy-MM-dd hh:mm a");
						edit = "<input onchange=\"saveinvoiceadddfeild(this,'" + dt + "')\" class=\"i-form-control\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\" name=\"" + row.first + "\" type=\"datetime-local\" value=\"" + dateTimeValue + "\"  oldvalue=\"" + dateTimeValue + "\"/>";
					} else if (dt.equalsIgnoreCase("BOOL")) {
						edit = "<select class=\"i-form-control\" onchange=\"saveinvoiceadddfeild(this,'" + dt + "')\"  name=\"" + row.first + "\"  oldvalue=\"" + value + "\">" +
								"<option value='0' " + (value.equals("0") ? "selected" : "") + ">" + AppHelper.translate(session, "No") + "</option>" +
								"<option value='1' " + (value.equals("1") ? "selected" : "") + ">" + AppHelper.translate(session, "Yes") + "</option>" +
								"</select>";
					} else if (dt.equalsIgnoreCase("THREESTATES")) {
						edit = "<select class=\"i-form-control\" onchange=\"saveinvoiceadddfeild(this,'" + dt + "')\"   name=\"" + row.first + "\" style=\"max-width:100px;\"  oldvalue=\"" + value + "\">" +
								"<option value='-1' " + (value.equals("-1") ? "selected" : "") + ">" + AppHelper.translate(session, "NOT-YET") + "</option>" +
								"<option value='0' " + (value.equals("0") ? "selected" : "") + ">" + AppHelper.translate(session, "IN-PROGRESS") + "</option>" +
								"<option value='1' " + (value.equals("1") ? "selected" : "") + ">" + AppHelper.translate(session, "COMPLETED") + "</option>" +
								"</select>";
					} else if (dt.equalsIgnoreCase("LIST")) {
						// LIST options come from row.eighth split on commas and trimmed. The
						// stored value is compared ignoring case, so "Red" selects the " red"
						// option.
						String[] items = row.eighth.split(",");
						edit = "<select class=\"i-form-control\" onchange=\"saveinvoiceadddfeild(this,'" + dt + "')\"  name=\"" + row.first + "\"  oldvalue=\"" + value + "\">";
						for (String item : items) {
							item = item.trim();
							edit += "<option value='" + item + "' " + (value.equalsIgnoreCase(item) ? "selected" : "") + ">" + item + "</option>";
						}
						edit += "</select>";
					} else if (dt.equalsIgnoreCase("TEXT")) {
						edit = "<textarea class=\"i-form-control\" onchange=\"saveinvoiceadddfeild(this,'" + dt + "')\"   name=\"" + row.first + "\"  oldvalue=\"" + value + "\" >" + value + "</textarea>";
					} else if (dt.equalsIgnoreCase("INT") || dt.equalsIgnoreCase("REAL") || dt.equalsIgnoreCase("DECIMAL")) {
						// INT, REAL and DECIMAL share one text input whose pattern accepts digits
						// with an optional dot or comma fraction, for example "12,5".
						edit = "<input pattern=\"[0-9]+([\\.,][0-9]+)?\" onchange=\"saveinvoiceadddfeild(this,'" + dt + "')\" class=\"numeric2 i-form-control\"  name=\"" + row.first + "\" type=\"text\" value=\"" + value + "\"  oldvalue=\"" + value + "\"/>";
					} else {
						edit = "<input class=\"i-form-control\" onchange=\"saveinvoiceadddfeild(this,'" + dt + "')\"   name=\"" + row.first + "\" type=\"text\" value=\"" + value + "\" oldvalue=\"" + value + "\"/>";
					}
				}
				// BOOL and THREESTATES are shown as words: "1" is Yes and anything else is No. For
				// three states "1" is Completed, "-1" is Not Yet, and anything else, including
				// "0", is In Progress. The editor above keeps the raw code.
				if (dt.equalsIgnoreCase("BOOL")) {
					if (value.equals("1")) value = "Yes";
					else value = "No";
				} else if (dt.equalsIgnoreCase("THREESTATES")) {
					if (value.equals("1")) value = "Completed";
					else if (value.equals("-1")) value = "Not Yet";
					else value = "In Progress";
				}
				if (edit.isEmpty()) edit = value;
				switch (section) {
					case "1":
						// Mail shows only rows flagged visible (fifth "1"). On screen every row is
						// shown, and a fifth of "0" only adds hideonprint, so the row disappears
						// when printed.
						if (isMailOutput) {
							if (row.fifth.equals("1")) {
								AppHelper.appendHtml(sb, " <tr class=\"" + session.stripHtmlTags(row.seventh) + "\">" +
										"<td>" + row.seventh + ": </td>" +
										"<td class=\"left3 b\" >" + value + " </td>" +
										"</tr>");
							}
						} else {
							// On screen the cell holds two spans. The showonprint2 value is for
							// printing and the hideonprint editor is for the screen. The save
							// script updates the value span in place after an edit.
							AppHelper.appendHtml(sb, "          <tr class=\"" + (row.fifth.equals("0") ? "hideonprint" : "") + "  " + session.stripHtmlTags(row.seventh) + " \">" +
									"<td>" + row.seventh + ": </td>" +
									"<td class=\"left3 b\" ><span class='showonprint2'>" + value + "</span><span class='hideonprint'>" + edit + "</span></td>" +
									"</tr>");
						}
						break;
					case "0":
						if (isMailOutput) {
							if (row.fifth.equals("1")) {
								// Section "0" paragraphs alternate float left and float right at
								// 45% width, so consecutive fields pair up two per line in mail.
								AppHelper.appendHtml(sb, " <p   style=\"display:inline; text-align: left;clear:none; " +
										"    margin-right:10px;    margin-bottom:0px;  border: 1px dotted #ccc;padding: 5px;width:45%; " + (even != 0 ? "float:right;" : "float:left;clear:both;") + "\">" + row.seventh + ":" + value + "</p>");
							}
						} else {
							AppHelper.appendHtml(sb, "          <p  class=\" " + (even != 0 ? "rodd" : "reven") + " " + (row.fifth.equals("0") ? "hideonprint" : "") + "  " + session.stripHtmlTags(row.seventh) + "  \">" + row.seventh + ":"
									+ "<span class='showonprint2 " + dt + "'>" + value + "</span><span class='hideonprint'>" + edit + "</span>" + "</p>");
						}
						break;
				}
				// even toggles once for every field of this section, including mail fields that
				// were hidden, so later fields still alternate from the full field count.
				even = even == 0 ? 1 : 0;
			}
			// The save function is emitted once after the fields, and only for editable screen
			// output. It calls Sales_InvoiceAddFieldUpdate.jsp with the table name, transaction
			// id, field name, raw and displayed values, and data type.
			if (!isMailOutput && editable) {
				// The request is sent only when the new value differs from oldvalue. oldvalue is
				// updated first, so repeated change events with the same value send nothing. For a
				// select, the displayed text is the chosen option's label.
				AppHelper.appendHtml(sb, "<script type=\"text/javascript\">function saveinvoiceadddfeild(obj1,DataType){ " +
						"var obj=$(obj1);var oldvalue=obj.attr('oldvalue');var value=obj1.value;if(value!=oldvalue){obj.attr('oldvalue',value);var valued=obj1.value;if(obj1.tagName.toLowerCase()=='select') valued=obj1.options[obj1.selectedIndex].text;obj.parent().prev().text(valued);$.ajax({" +
						"    type: 'GET',    cache:false,   dataType :'html',     " +
						"url: 'Sales_InvoiceAddFieldUpdate.jsp?tname=" + tableName + "&ID=" + transactionId + "&val='+value+'&Fname='+obj1.name+'&valued='+valued+'&dt='+DataType," +
						"     success: function(data, textStatus){" +
						"     }," +
						"     error: function (XMLHttpreq, textStatus) {" +
						"  }" +
						"   });" +
						"}" +
						"}" +
						"</script>");
			}
		}
	}


	/**
	 * Writes all stylesheets for the head: the font family, the base invoice_new.css,
	 * layout-specific print CSS, and the client's print.css. PDF output gets the CSS files pasted
	 * inline, while browser output links them. Layout 2 matches no case and so gets only the base,
	 * popover and client styles.
	 */
	public void writeStyles(StringBuilder html, SessionSettings session, int printLayout, boolean isPdfOutput) {
		AppHelper.appendHtml(html, "<style  type=\"text/css\" >body{" + "    font-family:" + session.getSettingString("PrintPageFontFamily") + ";" + "}" + "</style>");
		if (isPdfOutput) { // paste invoice_new.css straight
			AppHelper.appendHtml(html, "<style  type=\"text/css\" >");
			AppHelper.appendCssFile(html, "res/css/invoice_new.css", true, session.webappPath);
			AppHelper.appendHtml(html, "</style>");
		} else {
			AppHelper.appendHtml(html, "<link href=\"res/css/invoice_new.css\" type=\"text/css\" rel=\"stylesheet\"  media=\"all\"/>");
		}

		switch (printLayout) {
			case 0:
			// Layouts 0 and 3 share printinvoice.css. Layout 3 adds the POS-2 sheet, while layout
			// 0 adds a page-size block.
			case 3:
				if (isPdfOutput) { // paste printinvoice.css straight

					AppHelper.appendHtml(html, "<style  type=\"text/css\" >");
					AppHelper.appendCssFile(html, "res/css/printinvoice.css", true, session.webappPath);
					AppHelper.appendHtml(html, "</style>");
				} else {
					AppHelper.appendHtml(html, "<link href=\"res/css/printinvoice.css\" type=\"text/css\" rel=\"stylesheet\"  media=\"print\"/>");
				}

				if (printLayout == 3) {
					if (isPdfOutput) { // paste print_line_pos_2.css straight
						AppHelper.appendHtml(html, "<style  type=\"text/css\" >");
						AppHelper.appendCssFile(html, "res/css/print_line_pos_2.css", true, session.webappPath);
						AppHelper.appendHtml(html, "</style>");
					} else {
						AppHelper.appendHtml(html, "<link href=\"res/css/print_line_pos_2.css\" type=\"text/css\" rel=\"stylesheet\"  />");
					}
				} else {

					float normalPrinterWidth = session.getNormalPrinterWidth();
					float normalPrinterHeight = session.getNormalPrinterHeight();
					// A positive configured printer width sets the page size in inches and caps
					// Container at that width. For example, width 8.5 and height 11 give "size:
					// 8.50in 11.00in" with the formatted values. A width of 0 or less falls back
					// to A4 portrait.
					if (normalPrinterWidth > 0) {
						// In PDF the page rules apply to all media, because the converter renders
						// the screen view. In a browser they apply only when printing.
						AppHelper.appendHtml(html, "<style media=\"" + (isPdfOutput ? "all" : "print") + "\"> " +
								"@page {\n" +
								"  size: " + AppHelper.formatDecimal((double) normalPrinterWidth, 2) + "in " + AppHelper.formatDecimal((double) normalPrinterHeight, 2) + "in;  \n" +
								"  margin-top: 5pt;\n" +
								"  margin-left: 10pt;\n" +
								"  margin-right: 10pt;\n" +
								"  margin-bottom: 5pt;\n" +
								"}" +
								"#Container{" +
								"margin:0 auto; text-align:center; float:none;" +
								"max-width:" + AppHelper.formatDecimal((double) normalPrinterWidth, 2) + "in !important;" +
								"}" +
								"#Wrapper{" +
								" min-height:" + AppHelper.formatDecimal((double) normalPrinterHeight, 2) + "in !important;" +
								"}" +
								"</style>");
					} else {
						AppHelper.appendHtml(html, "<style media=\"" + (isPdfOutput ? "all" : "print") + "\"> " +
								"@page {\n" +
								"  size: A4 portrait;  \n" +
								"  margin-top: 5pt;\n" +
								"  margin-left: 10pt;\n" +
								"  margin-right: 10pt;\n" +
								"  margin-bottom: 5pt;\n" +
								"}" +
								"#Container{" +
								"max-width: 8.27in  !important;" +
								"}" +
								"#Wrapper{" +
								" min-height: 11.15in  !important;" +
								"}" +
								"</style>"
						);
					}
				}
				break;
			// POS layout 1: Container is capped at 400px on screen. When printed, every element
			// gets the line printer's font size in px and its width in inches as the maximum
			// width.
			case 1:
				if (isPdfOutput) {
					AppHelper.appendHtml(html, "<style  type=\"text/css\" >");
					AppHelper.appendCssFile(html, "res/css/print_line_pos.css", true, session.webappPath);
					AppHelper.appendHtml(html, "</style>");
				} else {
					AppHelper.appendHtml(html, "<link href=\"res/css/print_line_pos.css\" type=\"text/css\" rel=\"stylesheet\"  media=\"print\"/>");
				}
				AppHelper.appendHtml(html, "<style type=\"text/css\" >#Container{max-width:400px;}</style>");
				AppHelper.appendHtml(html, "<style media=\"" + (isPdfOutput ? "all" : "print") + "\">" +
						"* {" +
						"font-size:" + session.getLinePrinterFontSize() + "px;" +
						"max-width:" + session.getLinePrinterWidth() + "in !important;" +
						"}" +
						".applicationadvert{ font-size:70% !important;" +
						"}" +
						"@page {\n" +
						"  margin: 7pt 7pt 7pt 7pt;\n" +
						"}" +
						"</style>");
				break;
		}
		// Client-specific print.css from ClientRes is inlined last, so its rules override the
		// bundled sheets for all media.
		AppHelper.appendHtml(html, "<style media=\"print\"> .note-popover,.popover{display:none;}</style>" +
				"<style media=\"all\"> " + AppHelper.readFileOrEmpty(session.appProperties.getProperty("ClientResPath") + "/ClientRes/print.css") + "</style>");  // paste print.css straight
	}

	/**
	 * Writes jQuery, CryptoJS, the invoice scripts and an inline script with the page-ready logic
	 * and printFrame. The ready handler opened here is closed in the second appendHtml below, so
	 * the optional auto-print line must be appended between the two.
	 */
	public void writeScripts(HttpServletRequest request, StringBuilder html, SessionSettings session, int printLayout) {
		AppHelper.writeJquery(html, session);
		AppHelper.writeCryptoJs(html, session);


		AppHelper.appendHtml(html, "<script src=\"res/js/invoice.js?sn=1\"></script>" +
				"<script src=\"res/js/invoice_mobile.js?sn=3\"></script>");
		// Auto-print needs both the _pp parameter on the request and the session's auto-print
		// setting at 1. It then calls printFrame after 2000 ms.
		int showpp = 0;
		if (AppHelper.getParam(request, "_pp") != null) {
			showpp = 1;
		}

		AppHelper.appendHtml(html, "<script type=\"text/javascript\">var otherverifycodesdata='';\n" +
				"$(document).ready(function(){\n" +
				"if(otherverifycodesdata!='')$('#otherverifycodes').text(otherverifycodesdata);\n" +
				(printLayout == 1 ? "" +
						(!offlineQrCodes ? " if(document.getElementById('SalesItems')) transposetableSalesitems('SalesItems');\n" : ""
						) : ""));
		if (showpp == 1 && session.getAutoPrintAfterTransactions() == 1) AppHelper.appendHtml(html, "\nsetTimeout( function () { printFrame();\n},2000 );");
		AppHelper.appendHtml(html, "\n});\n" +
				"function printFrame()\n" +
				"{\n" +
				(!AppHelper.isNotBlank(AppHelper.getParam(request, "rto")) && session.getSettingInt("LogShowReopenedPrintouts") == 1 ? "$('.printlink').remove();\n" : "") +
				"    window.focus();\n" +
				"    window.print();\n" +
				(!AppHelper.isNotBlank(AppHelper.getParam(request, "rto")) && ((session.getSettingInt("LogShowReopenedPrintouts") == 1) || session.getAutoPrintAfterTransactions() == 1) ? "setTimeout( function () {" + (!session.singleWindowMode ? " top.pU.removeMDI(top.$('#" + escapeJsString(AppHelper.getParam(request, "hookid")) + "'));" : " top.$(window.frameElement).parent('.myIframe').remove();window.close();") + "}, 3000);" : "") +
				"return false;\n" +
				"}\n" +
				"</script>"
		);
	}

	private static String escapeJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '/' || c == '\u2028' || c == '\u2029') {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Builds the on-screen toolbar: print, optional thermal print, share, save-as-PDF, email,
	 * optional external URL links, and a layout selector. The whole block carries hideonprint and
	 * printlink, so it is hidden on paper and removed by printFrame in some cases.
	 */
	public String buildPrintLinks(HttpServletRequest request, SessionSettings session, int printLayout) {
		String query = AppHelper.nullToEmpty(request.getQueryString());
		// changeprinter removes the first PL=3, PL=2, PL=1 or PL=0 from the current URL, then
		// appends "&PL=" and the chosen value, and reloads. For example "...?ID=5&PL=0" with t=1
		// becomes "...?ID=5&PL=1".
		String html = "\t <div class=\"right  hideonprint printlink\" style='margin-bottom: 2px;'>" +
				"<script> function changeprinter(t){" +
				"var str=document.location+'';" +
				"str=str.replace('&PL="+ 3 +"','');str=str.replace('PL="+ 3 +"','');" +
				"str=str.replace('&PL="+ 2 +"','');str=str.replace('PL="+ 2 +"','');" +
				"str=str.replace('&PL="+ 1 +"','');str=str.replace('PL="+ 1 +"','');" +
				"str=str.replace('&PL="+ 0 +"','');str=str.replace('PL="+ 0 +"','');" +
				"str=str+'&PL='+t;" +
				"document.location=str;return false;" +
				"}</script>" +

				"<a style=\"margin-right:15px;\" onclick=\"printFrame()\">" + AppHelper.translate(session, "Print") + "</a>" +
				(session.thermalPrinterAvailable ? "<a class='otherlinksnearprint1' style=\"margin-right:15px;\" onclick=\"mobile_printthermal(); return false;\">" + AppHelper.translate(session, "Print-Thermal") + "</a>" : "") +
				"<a class='otherlinksnearprint1' style=\"margin-right:15px;\" onclick=\"mobile_doShareThis(); return false;\">" + AppHelper.translate(session, "Share") + "</a>" +
				"<a class='otherlinksnearprint' style=\"margin-right:15px;\" href=\"" + request.getRequestURL() + "?" + AppHelper.escapeHtmlAttr(query) + "&ppdf=1&css4pdfprint=1" + (query.contains("&pl") ? "" : "&PL=" + printLayout) + "\" target=\"blank\" >" + AppHelper.translate(session, "Save as PDF") + "</a>" +
				(session.wrapPrintLinks ? "<br/>" : "");
		// The email link passes the servlet path as "a" and then the current query, so the mail
		// page can re-render the same document.
		html += "<a class='otherlinksnearprint' style=\"\" href=\"emailtransaction.jsp?a=" + request.getServletPath() + (query.contains("&pl") ? "" : "&PL=" + printLayout) + "&" + AppHelper.escapeHtmlAttr(query) + "\" >" + AppHelper.translate(session, "Email Transaction") + "</a>";
		if (AppHelper.externalLinksEnabled) {
			String externalUrl = "";
			try {
				// The external URL carries the servlet path and query encrypted by AesCipher under
				// /dx/. If building it throws, the copy and share links are still written, but
				// with an empty URL.
				externalUrl = AppHelper.getBaseUrl(request) + "/dx/" + AesCipher.encrypt("LINK_SECRET_PLACEHOLDER," + AppHelper.encodeUrlData("a=" + request.getServletPath() + "&" + query));
			} catch (Exception e) {
				// leave the external URL empty
			}
			html += "<br/><a class='otherlinksnearprint' style=\"margin-left:15px;\" onclick=\"navigator.clipboard.writeText('" + externalUrl + "');alert('URL Copied'); return false;\">" + AppHelper.translate(session, "Copy-URL") + "</a>" +
					"<a class='otherlinksnearprint' style=\"margin-left:15px;\" onclick=\"navigator.share({title: 'Document External URL',url: '" + externalUrl + "'}); return false;\">" + AppHelper.translate(session, "Share-URL") + "</a>";
		}
		// The selector lists layouts in the order 0, 1, 3, 2, and marks the current one selected.
		html += "<select style='margin-left:15px; max-width:100px;' class='otherlinksnearprint' onchange='changeprinter(this.value)'>" +
				"<option value='0' " + (printLayout == 0 ? "selected" : "") + ">" + AppHelper.translate(session, "Common Layout") + "</option>" +
				"<option value='1' " + (printLayout == 1 ? "selected" : "") + ">" + AppHelper.translate(session, "POS Layout") + "</option>" +
				"<option value='3' " + (printLayout == 3 ? "selected" : "") + ">" + AppHelper.translate(session, "POS-2 Layout") + "</option>" +
				"<option value='2' " + (printLayout == 2 ? "selected" : "") + ">" + AppHelper.translate(session, "Custom-Print Layout") + "</option>" +
				" </select>";
		return html + "</div>";
	}

	/**
	 * Writes the session company's contact block. The address comes first. A line break follows
	 * only if there is a mobile, office phone or email. Then come the mobile with a trailing comma
	 * when more follows, the office phone, and the email and website each after a space. With only
	 * mobile and website, for example, the output is address, break, mobile, space, website.
	 */
	public void writeCompanyAddress(StringBuilder sb, SessionSettings session) {
		AppHelper.appendHtml(sb, "     \t <div class=\"coyaddress\" >  " + session.getAddress());
		if (!session.getMobilePhone().isEmpty() || !session.getOfficePhone().isEmpty() || !session.getCompanyEmail().isEmpty())
			AppHelper.appendHtml(sb, "<br/>");
		if (!session.getMobilePhone().isEmpty()) {
			AppHelper.appendHtml(sb, session.getMobilePhone());
			if (!session.getOfficePhone().isEmpty() || !session.getCompanyEmail().isEmpty())
				AppHelper.appendHtml(sb, ",");
		}
		if (!session.getOfficePhone().isEmpty()) {
			AppHelper.appendHtml(sb, session.getOfficePhone());
		}
		if (!session.getCompanyEmail().isEmpty()) {
			AppHelper.appendHtml(sb, " " + session.getCompanyEmail());
		}
		if (!session.getWebsite().isEmpty()) {
			AppHelper.appendHtml(sb, " " + session.getWebsite());
		}
		AppHelper.appendHtml(sb, "</div>");
	}

	/**
	 * Serves the filled XmlBuilder in one of three forms. getxmldata=1 returns the raw XML,
	 * getjsondata=1 returns JSON, and otherwise an HTML page is rendered through the named XSLT
	 * template from ClientRes/PrintTemplates. Any exception is printed to standard output and
	 * leaves the response as it stands.
	 */
	public void handlePrintRequest(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings session, String docId, String xsltFileName, XmlBuilder xmlBuilder, int printLayout) {
		try {
			if (AppHelper.getIntParam(request, "getxmldata") == 1) {
				AppHelper.setXmlContentType(response);
				AppHelper.printString(response.getWriter(), xmlBuilder.serialize());
				return;
			} else if (AppHelper.getIntParam(request, "getjsondata") == 1) {
				AppHelper.setJsonContentType(response);
				JSONObject jsonObject = AppHelper.xmlToJson(xmlBuilder.serialize());
				// The JSON is unwrapped from its "data" root when present, so clients see the
				// document fields at the top level.
				if (jsonObject.has("data")) jsonObject = jsonObject.getJSONObject("data");
				if (jsonObject.has("items")) {
					JSONObject itemsObject = jsonObject.getJSONObject("items");
					if (itemsObject.has("Item")) {
						// XML-to-JSON conversion gives a single item as an object and several as
						// an array. optJSONArray returns an existing array unchanged, or else
						// wraps the lone item in a new one-element array, so "items" is always an
						// array. For example {"Item":{...}} becomes [{...}].
						JSONArray itemsArray = itemsObject.optJSONArray("Item", new JSONArray().put(itemsObject.get("Item")));
						jsonObject.remove("items");
						jsonObject.put("items", itemsArray);
					}
				}

				// status "1" is added to every successful JSON reply, after the conversion.
				jsonObject.put("status", "1");
				AppHelper.printObject(response.getWriter(), jsonObject);
				return;
			}
			StringBuilder builder = new StringBuilder();
			AppHelper.appendHtml(builder, "<!DOCTYPE html><html><head>");
			boolean isPdfOutput = AppHelper.getParam(request, "css4pdfprint") != null;

			AppHelper.appendHtml(builder, "<style  type=\"text/css\" >" +
					"a{color:#196297;text-decoration:underline;}\n" +
					"a:hover{color:#fe4819;}\n" +
					"a ,.pointer,.link{\n" +
					"   cursor: pointer;\n" +
					"}" +
					"</style>");
			// The template page gets the same scripts as the built-in layouts, except in PDF
			// output, so printFrame and the toolbar links work there too.
			if (!isPdfOutput) writeScripts(request, builder, session, printLayout);
			AppHelper.appendHtml(builder, "</head><body class='printlayout" + printLayout + "'>");
			if (!isPdfOutput && session.isFeature33Enabled())
				AppHelper.appendHtml(builder, buildPrintLinks(request, session, printLayout));

			AppHelper.appendHtml(builder, "<div id=\"maincontentdiv\">");
			// The XSLT output is appended with plain append rather than appendHtml, and goes
			// inside maincontentdiv.
			builder.append(xmlBuilder.transformWithStylesheet(session.appProperties.getProperty("ClientResPath") + "/ClientRes/PrintTemplates/" + xsltFileName));
			AppHelper.appendHtml(builder, "</div></body></html>");
			sendPrintOutput(request, response, dbConnector, session, docId, builder);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Sends a finished page. When ppdf is present it converts the HTML to a temporary PDF, streams
	 * it as a download and deletes the file. Otherwise it writes the HTML with no-cache headers.
	 * Exceptions are swallowed here, so a failed conversion or write sends whatever was already
	 * written.
	 */
	public void sendPrintOutput(HttpServletRequest request, HttpServletResponse response, DbConnector dbConnector, SessionSettings session, String docId, StringBuilder builder) {
		try {
			boolean isPdf = AppHelper.getParam(request, "ppdf") != null;
			if (isPdf) {
				// Three character entities are replaced with plain ASCII letters before
				// conversion, for the PDF writer.
				AppHelper.replaceInBuilder(builder, "&#x20A6;", "N");
				AppHelper.replaceInBuilder(builder, "&#x2713;", "Y");
				AppHelper.replaceInBuilder(builder, "&#128512;", "Y");
				// Separators and line breaks in docId become underscores. The user id and a random
				// number up to 1000000 are then added. For example, "INV-12/3" for user 7 becomes
				// something like "INV_12_3_7_483920.pdf", so concurrent prints don't share a file.
				String docIdAlnum = AppHelper.replaceAllList(new String[]{":", "-", "=", "&", "+", " ", ",", "(", ")", "/", "\r", "\n", "\r\n"}, "_", docId);  // make the id safe for a file name

				docIdAlnum += "_" + session.getUserId() + "_" + Math.round(Math.random() * 1000000) + ".pdf";
				String path4pdfconverter = AppHelper.joinPath(session.webappPath, "tmp/") + "/" + docIdAlnum;
				AppHelper.writeHtmlPdf(builder, path4pdfconverter, AppHelper.getBaseUrl(request));

				File myfile = new File(path4pdfconverter);
				// Headers and the body are sent only if the converter actually produced the file.
				// Otherwise the response stays empty.
				if (myfile.isFile()) {
					AppHelper.setHeaderFromLine(response, "Pragma: public");
					AppHelper.setHeaderFromLine(response, "Expires: 0");
					AppHelper.setHeaderFromLine(response, "Cache-Control: must-revalidate, post-check=0, pre-check=0");
					AppHelper.setHeaderFromLine(response, "Content-Length: " + myfile.length());
					AppHelper.setHeaderFromLine(response, "Content-Type: application/force-download");
					AppHelper.setHeaderFromLine(response, "Content-Disposition: attachment; filename=" + docIdAlnum + "");
					AppHelper.setHeaderFromLine(response, "Filename: " + docIdAlnum);
					AppHelper.setHeaderFromLine(response, "Content-Description: File Transfer");
					AppHelper.copyFileObjToStream(response.getOutputStream(), myfile);
					// The temporary PDF is deleted only after it has been copied to the response.
					// If the copy throws, the file is left in tmp.
					myfile.delete();
				}
			} else {
				boolean forMailAttacher = AppHelper.getParam(request, "__mailattacher") != null;
				AppHelper.setHtmlContentType(response);
				AppHelper.setNoCacheHeaders(response);
				// Session messages are appended to normal pages but not when __mailattacher is
				// present, so documents fetched for mail attachments carry only the document
				// itself.
				if (!forMailAttacher) AppHelper.appendMessages(builder, session);
				AppHelper.printBuilder(response.getWriter(), builder);
			}
		} catch (Exception e) {
		}
	}
}
