/*
 * Static helpers that append HTML form fragments to a caller's StringBuilder and build SQL
 * fragments from request data. The currency helpers all end in writeCurrencyPicker, which writes
 * either a currency select or a hidden input and then an inline TransactionCurrencyChanged call.
 * Customer and supplier pickers pass through chains of overloads to a Full method that may load
 * one record and hand a summary block to writePopupPickerGroup. The custom-field methods read the
 * metadata table named tableName + "_cust_fields" to render inputs, search clauses, SET and INSERT
 * lists, and headers. The remaining helpers read date and location filters from the request, find
 * or create class and category ids by name, and record raw-material and stock usage batches.
 */
package app.web2;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.session.SessionSettings;
import jakarta.servlet.http.HttpServletRequest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import app.error.ConnectionException;
import app.error.DoubleCounter;
import java.util.Map;


/**
 * All members are static. There are no static imports, so unqualified helpers such as appendHtml,
 * translate, writeFormRow and notEmpty must come from BaseCacheWriter or its supertypes.
 * encodeHtmlText is the one exception: it is declared privately in this class.
 */
public class FieldTypes extends BaseCacheWriter {

	/**
	 * Writes the exchange-rate field as "1 <currency name> = [input] <session currency name>" only
	 * when the session is multi-currency, the field is editable and access 39 is allowed. In every
	 * other case it writes a hidden input with the same id and name, so the form still submits
	 * ToGCRate<currencyId>. For example, prefix "inv", currencyId 3 and rate 1.5 give id
	 * "invToGCRate", name "ToGCRate3" and value "1.5".
	 */
	public static void writeRateField(StringBuilder c, SessionSettings ss, String prefix, int currencyId, float toGCRate, boolean isReadOnly,
			String onchangefunction) {

		if (ss.isMultiCurrency() && !isReadOnly) {

			if (ss.isAccessAllowed(39)) {

				String name = ss.getCurrencyNameAt(currencyId);

				// The wrapper div is rendered hidden when currencyId is 0, but its input is still
				// submitted.
				appendHtml(c, "<div id=\"" + prefix + "ToGCRateDiv\" class=\"tcurrency_ToGCRate_div\" style=\" " + (currencyId == 0 ? "display:none;" : "") + "\">");
				// The span's default and defaultcurrency attributes hold the starting currency
				// name and id. The onchange attribute is written only when a function is given.
				writeFormRow(c, ss, (translate(ss, "Exchange") + " " + translate(ss, "Rate")),
						"1  <span class=\" " + prefix + "tcurrency  tcurrency_ToGCRate\" default='" + name + "' defaultcurrency='" + currencyId + "'>" + name
								+ "</span> = <input " + "id=\"" + prefix + "ToGCRate\" name=\"ToGCRate" + currencyId + "\"   type=\"text\" maxlength=\"11\" value=\""
								+ toGCRate + "\" " + (onchangefunction != null ? "onchange=\"" + onchangefunction + "\"" : "") + " style=\"max-width: 100px;\" />  "
								+ ss.getCurrencyName());
				appendHtml(c, "</div>");
			} else {
				appendHtml(c, "<input id=\"" + prefix + "ToGCRate\" type='hidden'  name=\"ToGCRate" + currencyId + "\" value=\"" + toGCRate + "\"  />");
			}

		} else {
			appendHtml(c, "<input id=\"" + prefix + "ToGCRate\" type='hidden'  name=\"ToGCRate" + currencyId + "\" value=\"" + toGCRate + "\"  />");
		}

	}

	/**
	 * In multi-currency mode the field starts at the session's display currency. Otherwise it uses
	 * the base currency and its rate, and writeCurrencyPicker takes its hidden-input branch
	 * because isMultiCurrency is false.
	 */
	public static void writeCurrencyField(StringBuilder c, SessionSettings ss, String prefix) {
		if (ss.isMultiCurrency()) {
			writeCurrencyOption(c, ss, prefix, ss.displayCurrency);
		} else {
			writeCurrencyPicker(c, ss, prefix, ss.getCurrency(), ss.getCurrencyRate(ss.getCurrency()), ss.getCurrencyName(), ss.getCurrencyHtmlEntity(), true,
					false);
		}
	}

	/**
	 * Looks up the rate, name and HTML entity for currencyId from the session, and always allows
	 * editing.
	 */
	public static void writeCurrencyOption(StringBuilder c, SessionSettings ss, String prefix, int currencyId) {
		writeCurrencyPicker(c, ss, prefix, currencyId, ss.getCurrencyRate(currencyId), ss.getCurrencyNameAt(currencyId), ss.getCurrencyHtmlEntityAt(currencyId),
				true, false);
	}

	/**
	 * Same as writeCurrencyOption, except that editing follows allowEdit.
	 */
	public static void appendAmountFieldFlag(StringBuilder c, SessionSettings ss, String prefix, int currencyId, boolean allowEdit) {
		writeCurrencyPicker(c, ss, prefix, currencyId, ss.getCurrencyRate(currencyId), ss.getCurrencyNameAt(currencyId), ss.getCurrencyHtmlEntityAt(currencyId),
				allowEdit, false);
	}

	/**
	 * Uses the caller's rate instead of the session rate, for example a rate already saved on a
	 * document. It also passes isReadOnly, so a read-only form gets the hidden input even in
	 * multi-currency mode.
	 */
	public static void writeCurrencyRateOption(StringBuilder c, SessionSettings ss, String prefix, int currencyId, float toGCRate, boolean allowEdit,
			boolean isReadOnly) {
		writeCurrencyPicker(c, ss, prefix, currencyId, toGCRate, ss.getCurrencyNameAt(currencyId), ss.getCurrencyHtmlEntityAt(currencyId), allowEdit,
				isReadOnly);
	}

	/**
	 * Both branches give the currency element the id prefix + "CurrencyID", so client scripts find
	 * it the same way whether it is a select or a hidden input.
	 */
	public static void writeCurrencyPicker(StringBuilder c, SessionSettings ss, String prefix, int currencyId, float toGCRate, String currencyName, String currencyEntity,
			boolean allowEdit, boolean isReadOnly) {
		if (ss.isMultiCurrency() && !isReadOnly) {
			// The select's onchange handler reads the valuename, valuesymbol and togcrate
			// attributes from the selected option and passes 1 as the final argument. The
			// page-load calls below pass 0.
			addCurrencySelectCore(c, ss, "", currencyId + "", allowEdit, (translate(ss, "Transaction") + " " + translate(ss, "Currency")),
					"TransactionCurrencyChanged('" + prefix
							+ "',this.value,this.options[this.selectedIndex].attributes['valuename'].value,this.options[this.selectedIndex].attributes['valuesymbol'].value,this.options[this.selectedIndex].attributes['togcrate'].value,1)",
					prefix + "CurrencyID");
			// Runs TransactionCurrencyChanged once at render time with the starting currency
			// values, so the client starts in the same state a user change would produce.
			appendHtml(c, "<script> TransactionCurrencyChanged('" + prefix + "','" + currencyId + "','" + currencyName + "','" + currencyEntity + "','" + toGCRate
					+ "',0);</script>");
		} else {
			// The hidden input carries the same togcrate, valuesymbol and valuename attributes as
			// a select option. It also carries valueword, and it is submitted under the name
			// "Currency".
			appendHtml(c, "<input class=\"hide\" togcrate=\"" + toGCRate + "\" valuesymbol=\"" + currencyEntity + "\"  valuename=\"" + currencyName + "\" valueword=\""
					+ ss.getCurrencyWordAt(currencyId) + "\" readonly=\"readonly\" value=\"" + currencyId + "\" name=\"Currency\" id=\"" + prefix + "CurrencyID\"/>"
					+ "<script>TransactionCurrencyChanged('" + prefix + "','" + currencyId + "','" + currencyName + "','" + currencyEntity + "','" + toGCRate
					+ "',0);</script>");
		}
	}

	/**
	 * Shortest overload: no callback, no hint and no preset customer. The id column and caption
	 * come from the session further down the chain.
	 */
	public static void writeCustomerPicker(StringBuilder c, SessionSettings ss, DbConnector conn, String prefix, boolean isEdit, boolean isReadOnly) {
		writeCustomerPickerWithHint(c, ss, conn, prefix, isEdit, isReadOnly, "", "");
	}

	public static void writeCustomerPickerWithCallback(StringBuilder c, SessionSettings ss, DbConnector conn, String prefix, boolean isEdit,
			boolean isReadOnly, String onchange) {
		writeCustomerPickerWithOptions(c, ss, conn, prefix, isEdit, isReadOnly, onchange, "", "");
	}

	public static void writeCustomerPickerWithHint(StringBuilder c, SessionSettings ss, DbConnector conn, String prefix, boolean isEdit,
			boolean isReadOnly, String onchange, String hint) {
		writeCustomerPickerWithOptions(c, ss, conn, prefix, isEdit, isReadOnly, onchange, hint, "");
	}

	public static void writeCustomerPickerWithOptions(StringBuilder c, SessionSettings ss, DbConnector conn, String prefix, boolean isEdit,
			boolean isReadOnly, String onchange, String hint, String customerId) {
		// Fills in the session's picker id column and a caption of the customer label followed by
		// "-ID".
		writeCustomerPickerFull(c, ss, conn, prefix, isEdit, isReadOnly, onchange, hint, customerId, ss.getPickerIdColumn(),
				ss.getCustomerLabel() + "-ID");
	}

	/**
	 * Edit mode stays on only when UseDefaultRegisteredCustomer is 1, but a non-empty customerId
	 * always turns it on. In edit mode one active customer (customerType 1) or student
	 * (customerType 2) is loaded and turned into an HTML summary for the popup picker. If the load
	 * fails, the fields stay blank and the error is swallowed.
	 */
	public static void writeCustomerPickerFull(StringBuilder c, SessionSettings ss, DbConnector conn, String prefix, boolean isEdit, boolean isReadOnly,
			String onchange, String hint, String customerId, String idColumn, String idCaption) {
		String name = "";
		String companyName = "";
		String mobilenumber = "";
		String address = "";
		String currentBal = "";
		String symbolHTMLEntity = ss.getCurrencyHtmlEntity();
		String cssColor = "green";

		String sDiscountPercent = "";
		String taxValue = "";
		String priceDiscount = "0";
		String pointVal = "0";

		String value = customerId;

		// Read once here, so the edit-mode rule below depends on the current setting value.
		boolean isRegisteredCustomerCheck = ss.getSettingInt("UseDefaultRegisteredCustomer") == 1;

		if (isEdit && !isRegisteredCustomerCheck) {
			isEdit = false;
		}

		if (notEmpty(customerId)) {
			isEdit = true;
		}

		if (isEdit) {
			try {
				// pointFactor defaults to 1 so the SQL divisor is never 0 when points are off.
				// With PointAccuSystem set to 1, PointToDiscountRate must have the form "a=b". For
				// example, "100=5" makes PointValue = PointBal/100*5, so 250 points are worth
				// 12.5. A value without "=" throws on fraction[1], and the catch below then leaves
				// every field blank.
				int pointFactor = 1, pointValue = 0;
				String sql = "";
				if (ss.getSettingInt("PointAccuSystem") == 1) {
					String[] fraction = ss.getSettingString("PointToDiscountRate").split("=");
					pointFactor = toInt(fraction[0]);
					pointValue = toInt(fraction[1]);
				}

				// customerType values other than 1 or 2 leave sql empty, so the query fails
				// and the customer fields stay blank.
				if (ss.customerType == 1) {
					sql = "SELECT * ,(`PointBal`/" + pointFactor + ")*" + pointValue + " as `PointValue` FROM `customers` where `Status`=1";

					// With a customerId this picks that exact customer, after trimming it and
					// parsing it as a long. A non-numeric id throws, which ends the load. With no
					// customerId it picks the first active row whose ID is above 0.
					sql += (notEmpty(customerId) ? " AND `ID`=" + Long.parseLong(customerId.trim()) : " AND `ID`>0 ");

					// Without access 80, only customers whose UserID matches the session user can
					// be found.
					if (!ss.isAccessAllowed(80)) {
						sql += " and `UserID`=" + ss.getUserId();
					}

					// When customers are attached to locations, the lookup is limited to the
					// session's location.
					if (ss.getSettingInt("CustomerAttachedToLocation") == 1) {
						sql += " and `LocationID`=" + ss.getLocationId();
					}

					sql += " limit 1";
				}
				if (ss.customerType == 2) {
					sql = "SELECT * ,0 as `PointValue` FROM `students` where `Status`=1";
					sql += (notEmpty(customerId) ? " AND `ID`=" + Long.parseLong(customerId.trim()) : " AND `ID`>0 ");
					sql += " limit 1";
				}

				ResultSetWrapper rs = conn.query(sql);

				// Only the first row is read. If there is none, the display fields stay blank and
				// value keeps the passed customerId.
				if (rs.next()) {
					value = rs.getString("ID");
					name = rs.getString("Title") + " " + rs.getString("FirstName") + " " + rs.getString("MiddleName") + " " + rs.getString("LastName");
					companyName = rs.getString("CompanyName");
					mobilenumber = rs.getString("MobileNumber");
					address = rs.getString("Address") + " " + rs.getString("State_Region") + " " + rs.getString("Country");
					// The balance is formatted for display here. The raw rounded value is read
					// again below to pick the colour.
					currentBal = formatAmount(rs.getRoundedDouble("CurrentBal"));
					sDiscountPercent = rs.getString("SDiscount");
					taxValue = rs.getString("IADiscount");
					priceDiscount = rs.getString("PriceDiscountPercent");
					symbolHTMLEntity = ss.getCurrencyHtmlEntity();

					if (ss.getSettingInt("PointAccuSystem") == 1) {
						pointVal = rs.getRoundedDouble("PointValue") + "";
					}

					// A negative balance switches the summary colour from green to red.
					if (rs.getRoundedDouble("CurrentBal") < 0) {
						cssColor = "red";
					}
				}
				rs.refreshRows();
			} catch (Exception e) {
			}

			// When no customerId was given and nothing could be loaded, the picker falls back to
			// ID "1".
			if (value.isEmpty()) {
				value = "1";
			}
		}
		StringBuilder sb = new StringBuilder();
		// The balance line is shown only when access 5 is allowed.
		boolean showBalance = ss.isAccessAllowed(5);
		// Setting CustomerCoyNameUse to 0 blanks the company name even when it was loaded.
		if (ss.getSettingInt("CustomerCoyNameUse") == 0) {
			companyName = "";
		}
		// Outside edit mode the summary stays empty, so the picker renders with no description.
		if (isEdit) {
			appendHtml(sb, "<span class='clear'><span class='keyname'>" + encodeHtmlText(name) + " : " + encodeHtmlText(companyName) + "</span> :::"
					+ encodeHtmlText(mobilenumber) + "" + "<span class='clear'>" + encodeHtmlText(address)
					+ "</span>" + (showBalance ? ("<span class='clear'>Current Balance: <span class='" + cssColor + "'>" + symbolHTMLEntity + " " + currentBal + "</span>"
							+ "</span>") : "") + "");
			// These hidden spans expose the customer's discount values in val attributes, without
			// showing them.
			appendHtml(sb, "<span class='hide SDiscount' val='" + encodeHtmlText(sDiscountPercent) + "'></span>");
			appendHtml(sb, "<span class='hide IADiscount' val='" + encodeHtmlText(taxValue) + "'></span>");
			appendHtml(sb, "<span class='hide PriceDiscountPercent' val='" + encodeHtmlText(priceDiscount) + "'></span>");

			if (ss.getSettingInt("PointAccuSystem") == 1) {
				// pointVal is either "0" or a rounded double converted to text, so it is inserted
				// without HTML encoding.
				appendHtml(sb, "<span class='clear PointValue' val='" + pointVal + "'>Point Value(for discount): " + ss.getCurrencyHtmlEntity() + pointVal + "</span>");
			}

		}
		// The extra attributes are a flat list of key/value pairs. For example, prefix "inv" with
		// an id column of "CustomerID" and callback "f()" gives
		// {"id","invCustomerID","onchangecallback","f()"}.
		List fields = new ArrayList<String>();
		fields.add("id");
		fields.add(prefix + ss.getPickerIdColumn());
		if (notEmpty(onchange)) {
			fields.add("onchangecallback");
			fields.add(onchange);
		}
		if (notEmpty(hint)) {
			fields.add("popupextrahint");
			fields.add(hint);
		}
		String[] extra = (String[]) fields.toArray(new String[fields.size()]);
		// The picker type comes from the session. The value is the loaded ID, the caller's
		// customerId or the fallback "1".
		writePopupPickerGroup(c, ss, ss.getPickerType(), idColumn, value, idCaption, true, isReadOnly, sb.toString(), extra);
	}

	/**
	 * Passes isReadOnly true down to writeCustomerPickerDefault, which renders the supplier
	 * picker.
	 */
	public static void writeCustomerPickerRequired(StringBuilder c, SessionSettings ss, DbConnector conn, String prefix) {
		writeCustomerPickerDefault(c, ss, conn, prefix, true);
	}

	/**
	 * Goes straight to writeSupplierPicker with no preset supplier, callback or hint.
	 */
	public static void writeCustomerPickerDefault(StringBuilder c, SessionSettings ss, DbConnector conn, String prefix, boolean isReadOnly) {
		writeSupplierPicker(c, ss, conn, prefix, isReadOnly, "", "", "");
	}

	/**
	 * Fixes the id column to "SupplierID" and the caption to the session's supplier label.
	 */
	public static void writeSupplierPicker(StringBuilder c, SessionSettings ss, DbConnector conn, String prefix, boolean isReadOnly, String supplierId,
			String onchange, String hint) {
		writeSupplierPickerFull(c, ss, conn, prefix, isReadOnly, supplierId, "SupplierID", ss.getSupplierLabel(), onchange, hint);
	}

	/**
	 * Loads a supplier when UseDefaultRegisteredSupplier is 1 or when a supplierId is given.
	 * Unlike the customer picker, there is no edit flag and no "1" fallback, so a failed load
	 * leaves value empty. The summary always includes the balance and credit limit, with no access
	 * check.
	 */
	public static void writeSupplierPickerFull(StringBuilder c, SessionSettings ss, DbConnector conn, String prefix, boolean isReadOnly, String supplierId,
			String idColumnName, String idCaption, String onchange, String hint) {
		String value = "";
		String name = "";
		String companyName = "";
		String mobilenumber = "";
		String address = "";
		String currentBal = "";
		String creditlimit = "";
		String symbolHTMLEntity = ss.getCurrencyHtmlEntity();
		String cssColor = "green";

		boolean isRegisteredSupplierCheck = ss.getSettingInt("UseDefaultRegisteredSupplier") == 1;

		if (notEmpty(supplierId)) {
			isRegisteredSupplierCheck = true;
		}
		if (isRegisteredSupplierCheck) {
			try {
				String sql = "";

				// With no supplierId, the first active supplier in the result is used.
				if (notEmpty(supplierId)) {
					sql = "SELECT * FROM `suppliers` where `Status`=1 AND `ID`=" + Long.parseLong(supplierId.trim()) + "";
				} else {
					sql = "SELECT * FROM `suppliers` where `Status`=1 ";
				}

				// When suppliers are attached to locations, the lookup is limited to the session's
				// location.
				if (ss.getSettingInt("SupplierAttachedToLocation") == 1) {
					sql += " and `LocationID`=" + ss.getLocationId();
				}

				sql += " limit 1";

				ResultSetWrapper rs = conn.query(sql);
				// The result of next() is not checked, so the reads below rely on the query
				// returning a row. Any exception is swallowed by the catch.
				rs.next();
				value = rs.getString("ID");
				name = rs.getString("ContactName");
				companyName = rs.getString("CompanyName");
				mobilenumber = rs.getString("MobileNumber");
				address = rs.getString("Address") + " " + rs.getString("State_Region") + " " + rs.getString("Country");

				currentBal = formatAmount(rs.getRoundedDouble("SCurrentBal"));
				creditlimit = formatAmount(rs.getRoundedDouble("CreditLimit"));
				symbolHTMLEntity = ss.getCurrencyHtmlEntity();

				// A negative SCurrentBal turns the balance red. The credit limit has no colour
				// rule.
				if (rs.getRoundedDouble("SCurrentBal") < 0) {
					cssColor = "red";
				}
				rs.refreshRows();
			} catch (Exception e) {
			}
		}

		List fields = new ArrayList<String>();
		fields.add("id");
		// The element id always ends in "SupplierID", whatever idColumnName the caller passed.
		fields.add(prefix + "SupplierID");
		if (notEmpty(onchange)) {
			fields.add("onchangecallback");
			fields.add(onchange);
		}
		if (notEmpty(hint)) {
			fields.add("popupextrahint");
			fields.add(hint);
		}
		String[] extra = (String[]) fields.toArray(new String[fields.size()]);

		// The summary block is built even when nothing was loaded. In that case it shows blank
		// names and empty amounts.
		writePopupPickerGroup(c, ss, "supplierpicker", idColumnName, value, idCaption, true, isReadOnly,
				"<span class='clear keyname'>" + encodeHtmlText(name) + " : " + encodeHtmlText(companyName) + ":::" + encodeHtmlText(mobilenumber) + "</span>"
						+ "<span class='clear'>" + encodeHtmlText(address) + "<br/>"
						+ "<span class='clear'>Current Balance: <span class='" + cssColor + "'>" + symbolHTMLEntity + " " + currentBal + "</span>"
						+ "      Credit Limit: <span >" + symbolHTMLEntity + " " + creditlimit + "</span>" + "</span>",
				extra);
	}

	/**
	 * Renders the warehouse picker with no change callback.
	 */
	public static void writeWarehousePicker(StringBuilder c, SessionSettings ss, DbConnector conn, String prefix) {
		writeWarehousePickerNamed(c, ss, conn, "", prefix);
	}

	/**
	 * Note the parameter order: callback comes before prefix. The first enabled warehouse by
	 * ascending ID at the session location is preselected. Both picker flags are true, so the
	 * picker is always read-only. If the query fails, value stays empty.
	 */
	public static void writeWarehousePickerNamed(StringBuilder c, SessionSettings ss, DbConnector conn, String callback, String prefix) {
		String value = "";
		String name = "";
		String address = "";

		try {

			HashMap<String, String> paras = new HashMap<String, String>();
			paras.put("LocationID", ss.getLocationId() + "");
			paras.put("WareHouseEnabled", "1");

			// The location and enabled filters are passed to SqlBuilder.buildSelectBody as a map.
			// The ordering and the limit of one row are appended here.
			String sql = "SELECT " + SqlBuilder.buildSelectBody(paras);
			sql += " order by `ID` asc";
			sql += " limit 1";
			ResultSetWrapper rs = conn.query(sql);
			rs.next();
			value = rs.getString("ID");
			name = rs.getString("Name");
			address = rs.getString("OfficeLocation");

			rs.refreshRows();
		} catch (Exception e) {
		}

		// When a callback is given, its onchangecallback pair is placed before the id pair.
		// Otherwise the attribute list holds only the id.
		if (notEmpty(callback)) {
			writePopupPickerGroup(c, ss, "warehousepicker", "WareHouseID", value, ss.getWareHouseLabel() + "-ID", true, true,
					"" + encodeHtmlText(name) + " : " + encodeHtmlText(address) + "", new String[] { "onchangecallback", callback, "id", prefix + "WareHouseID" });
		} else {
			writePopupPickerGroup(c, ss, "warehousepicker", "WareHouseID", value, ss.getWareHouseLabel() + "-ID", true, true,
					"" + encodeHtmlText(name) + " : " + encodeHtmlText(address) + "", new String[] { "id", prefix + "WareHouseID" });
		}
	}

	/**
	 * In multi-currency mode the label is filled at load time by pU.geturl from Currency.jsp,
	 * which is told the id of the prefix + "CurrencyID" element. In single-currency mode a hidden
	 * Currency input with the session currency is written instead, so that id still exists.
	 */
	public static void writeCurrencyLabelOrInput(StringBuilder c, SessionSettings ss, String prefix) {
		if (ss.isMultiCurrency()) {
			appendHtml(c, ("<label>Currency: " + "<span id=\"" + prefix + "CurrencyLabel\" ></span>" + "<script> pU.geturl('Currency.jsp?ACurrencyID=" + prefix
					+ "CurrencyID&ACurrency=','" + prefix + "CurrencyLabel');</script>" + "</label>"));
		} else {
			appendHtml(c, "<input name=\"Currency\" id=\"" + prefix + "CurrencyID\" type=\"hidden\" value=\"" + ss.getCurrency() + "\"/>");
		}

	}

	/**
	 * Same label as writeCurrencyLabelOrInput, but in single-currency mode nothing is written at
	 * all.
	 */
	public static void writeCurrencyLabel(StringBuilder c, SessionSettings ss, String prefix) {
		if (ss.isMultiCurrency()) {
			appendHtml(c, ("<label>Currency: " + "<span id=\"" + prefix + "CurrencyLabel\" ></span>" + "<script> pU.geturl('Currency.jsp?ACurrencyID=" + prefix
					+ "CurrencyID&ACurrency=','" + prefix + "CurrencyLabel');</script>" + "</label>"));
		}
	}
	
	/**
	 * Renders one input for each custom field flagged ShowWrite in the table named tableName +
	 * "_cust_fields". Fields are matched on DataType case-insensitively, and any unknown type
	 * falls back to a text input sized by Length. The script block always sets
	 * pU.ps.<idlabel>.invoiceaddfields to the row count, even when it is 0.
	 */
	public static void writeCustomFields(HttpServletRequest req, StringBuilder c, SessionSettings as, DbConnector conn, String idlabel, String tableName) {
		ResultSetWrapper rs = conn.query("SELECT * FROM `" + tableName + "_cust_fields`  where `ShowWrite`=1");

		int custom_fields = rs.getRowCount();

		
		appendHtml(c, "<script type=\"text/javascript\">");
		appendHtml(c, "pU.ps." + idlabel + ".invoiceaddfields=" + custom_fields + ";\n");
		appendHtml(c, "</script>");
		
		if (custom_fields > 0) {
			int i = 0;

			while (rs.next()) {
				i++;
				String typex = rs.getString("DataType");
				if (typex.equalsIgnoreCase("DATE")) {
					// The date, time and datetime inputs start with the value "-1" rather than an
					// empty value.
					writeDateInput(c, as, rs.getString("FieldName"), "-1", translate(as, rs.getString("FieldLabel")));
				} else if (typex.equalsIgnoreCase("TIME")) {
					writeTimeInput(c, as, rs.getString("FieldName"), "-1", translate(as, rs.getString("FieldLabel")), false);
				} else if (typex.equalsIgnoreCase("DATETIME")) {
					writeDateTimeInput(c, as, rs.getString("FieldName"), "-1", translate(as, rs.getString("FieldLabel")),false);
				} else if (typex.equalsIgnoreCase("BOOL")) {
					// BOOL fields submit 0 or 1, and the options start on No.
					writeFormRow(c, as, translate(as, rs.getString("FieldLabel")), (("<select  "
							+ " name=\"" + rs.getString("FieldName") + "\" >" + "<option value='0'>" + translate(as, "No") + "</option>" + "<option value='1'>"
							+ translate(as, "Yes") + "</option>" + "</select>")));
				} else if (typex.equalsIgnoreCase("THREESTATES")) {
					// THREESTATES fields submit -1, 0 or 1. These are the same three values that
					// writeResultColumns shows as icons under code "5".
					writeFormRow(c, as, translate(as, rs.getString("FieldLabel")), (("<select  "
							+ " name=\"" + rs.getString("FieldName") + "\" >" + "<option value='-1'>" + translate(as, "NOT-YET") + "</option>" + "<option value='0'>"
							+ translate(as, "IN-PROGRESS") + "</option>" + "<option value='1'>" + translate(as, "COMPLETED") + "</option>" + "</select>")));
				} else if (typex.equalsIgnoreCase("LIST")) {
					// ListValues is split on commas and each choice is trimmed. The encoded text
					// is used as both the option value and the label.
					String[] choices = rs.getString("ListValues").split(",");
					openFormRow(c, as, translate(as, rs.getString("FieldLabel")));
					appendHtml(c, ("<select  "
							+ " name=\"" + rs.getString("FieldName") + "\" >"));
					for (String choice : choices) {
						choice = choice.trim();
						appendHtml(c, "<option value='" + encodeHtmlText(choice) + "'>" + encodeHtmlText(choice) + "</option>");
					}
					appendHtml(c, "</select>");
					closeFormRow(c, as);
				} else if (typex.equalsIgnoreCase("CHECKLIST")) {
					// A CHECKLIST field submits a hidden value that starts as ",". Checking box x
					// appends "x,", and unchecking replaces ",x," with ",". For example, checking
					// 0 and then 2 gives ",0,2,", and unchecking 0 leaves ",2,". The stored values
					// are choice indexes, not labels.
					String[] choices = rs.getString("ListValues").split(",");

					openFormRow(c, as, translate(as, rs.getString("FieldLabel")));
					// Adding idlabel to the hidden input's id keeps it distinct when several forms
					// on one page use the same field.
					appendHtml(c, (("<input type=\"hidden\" value=\",\" " + "name=\"" + rs.getString("FieldName") + "\" id=\"" + rs.getString("FieldName")
							+ "_"+idlabel+"\" " + "/>")));
					for (int x = 0; x < choices.length; x++) {
						appendHtml(c, (("<input cbig=\"1\" type=\"checkbox\" " + "value='" + x + ",'" + " onchange=\"" + "if(this.checked) $$('" + rs.getString("FieldName")
								+ "_"+idlabel+"').value+=this.value; " + "else $$('" + rs.getString("FieldName") + "_"+idlabel+"').value=$$$('" + rs.getString("FieldName")
								+ "_"+idlabel+"').replace(','+this.value,','); " + "\""
								+ " />" + " <label class=\"control-label2\">" + encodeHtmlText(choices[x]) + "</label><br/>")));
					}
					closeFormRow(c, as);
				}
				else if (typex.equalsIgnoreCase("TEXT")) {
					// TEXT fields become a two-row textarea with an empty starting value.
					appendTextArea(c, as, rs.getString("FieldName"), "", translate(as, rs.getString("FieldLabel")), null, false, new String[] { "rows", "2" });
				} else if (typex.equalsIgnoreCase("REAL")||typex.equalsIgnoreCase("DECIMAL")) {
					writeDecimalInput(c, as, rs.getString("FieldName"), "", translate(as, rs.getString("FieldLabel")));
				} else if (typex.equalsIgnoreCase("INT") ) {
					writeIntInput(c, as, rs.getString("FieldName"), "", translate(as, rs.getString("FieldLabel")));
				} else if (typex.equalsIgnoreCase("EMAIL")) {
					writeEmailInput(c, as, rs.getString("FieldName"), "", translate(as, rs.getString("FieldLabel")));
				} else if (typex.equalsIgnoreCase("MOBILE")) {
					writeMobileInput(c, as, rs.getString("FieldName"), "", translate(as, rs.getString("FieldLabel")));
				} else if (typex.equalsIgnoreCase("PICTURE")) {
					// PICTURE fields use the image picker, and their label is not passed through
					// translate.
					writePopupPicker(c, as, "imagepicker", rs.getString("FieldName"), rs.getString("FieldLabel"), new String[0]);
				} else {
					writeTextInput(c, as, rs.getString("FieldName"), "", translate(as, rs.getString("FieldLabel")), rs.getInt("Length"));

				}
			}

		}

	}
	
	// resultType: 1 = table cell, 2 = AFD element, 3 = JSON pair, 8 = comma-separated value
	public static void writeResultColumns(SessionSettings ss, StringBuilder sb, int resultType, ResultSetWrapper rs, String[] columns, String[] colx) {
		int maxx = lastAllowedIndex(columns);

		for (int x = 0; x < maxx; x++) {
			String display = "";
			switch (colx[x]) {
			case "1":
				// Code "1" reads the column as a rounded double and formats it with 2 decimal
				// places.
				display = formatDecimal(rs.getRoundedDouble(columns[x]), 2);
				break;
			case "2":
				display = rs.getString(columns[x]);
				// The check or cross icon appears only in table cells. Other output types keep the
				// raw column text.
				if (resultType == 1) {
					if (display.equals("1")) {
						display = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
					} else {
						display = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />";
					}
				}
				break;
			case "5":				
				
				display = rs.getString(columns[x]);

				// "1" means completed and "0" means in progress. Anything else, including "-1", is
				// shown as not yet.
				if (resultType == 1) {
					if (display.equals("1")) {
						display = "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />";
					} else if (display.equals("0")) {
						display = "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />";
					} else {
						display = "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
					}
				}
								
				break;
			case "3":
				display = formatTime(ss.timeZoneOffset, ss.getDateFormat(), rs.getString(columns[x]), "");
				break;
			case "4":
				display = formatDate(ss.timeZoneOffset, ss.getDateFormat(), rs.getString(columns[x]));
				break;
			case "6":
				display = formatDateTime(ss.timeZoneOffset,rs.getString(columns[x]));
				break;
			case "7":
				display = rs.getString(columns[x]);
				if (resultType == 1) {

					// In table cells the value is treated as a file name under res/img/items/ and
					// is HTML-encoded for the src attribute.
					display = "<img  alt=\"\" class=\"img-square ThumbImage\" src=\"res/img/items/" + encodeHtmlText(rs.getString(columns[x])) + "\" />";
				}
				break;
			default:
				// Only table cells HTML-encode plain text here. JSON and comma-separated output
				// use their own encoders below, and AFD output appends the value as it is.
				display = rs.getString(columns[x]);
				if (resultType == 1) {
					display = encodeHtmlText(display);
				}
				break;
			}

			if (resultType == 1) {
				appendHtml(sb, ("<td header=\"" + columns[x] + "\" type=\"" + colx[x] + "\" >" + display + "</td>"));
			}
			if (resultType == 2) {
				appendHtml(sb, ("<AFD dt=\"" + colx[x] + "\">" + display + "</AFD>"));
			}
			
			if (resultType == 3) {
				// Each JSON pair begins with a comma, so the caller's object must already hold a
				// member. For example, column "Qty" with value "5" appends ,"Qty" :"5" with a
				// space after each quoted part.
				appendHtml(sb, 
						"," 
						+ "\"" + escapeJson(columns[x]) + "\" "
						+ ":" 
						+ "\"" + escapeJson(display) + "\" ");
			}
			if (resultType == 8) {
				// Each value is prefixed with a comma, so the caller's row must already hold a
				// leading value.
				appendHtml(sb, "," +encodeValue(display));
			}
		}
	}

	/**
	 * Escapes the five HTML-special characters. For example, a<b & 'c' becomes a&lt;b &amp;
	 * &#39;c&#39;. String.valueOf turns a null input into the text "null".
	 */
	private static String encodeHtmlText(String s) {
		String v = String.valueOf(s);
		StringBuilder out = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char ch = v.charAt(i);
			switch (ch) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(ch);
			}
		}
		return out.toString();
	}


/**
 * ClauseID 4 returns extra search conditions, each starting with " and", for fields flagged
 * ShowSearch. ClauseID -2 returns a comma-separated SET list covering every custom field. Any
 * other ClauseID returns "".
 */
public static String buildCustomFieldClause(String uniqueTableName,int ClauseID,ResultSetWrapper saleItemRs,HttpServletRequest request,StringBuilder htmlCode, SessionSettings UserSettings,DbConnector db){
        String psqc="";
		switch(ClauseID){
			case 4:{
				String psqcCustomf="";
				int ii=0;
				String sql="SELECT * FROM `"+uniqueTableName+"_cust_fields`  where `ShowSearch`=1 order by `DisplayOrder` asc";
				ResultSetWrapper customfRs=db.query(sql);
				while(customfRs.next()){
					String dataType=customfRs.getString("DataType");
					ii++;
					// DATE fields filter on an inclusive range taken from FieldName_startDate and
					// FieldName_stopDate, and either bound may be missing. For example, for a
					// field DueOn where only DueOn_startDate is sent, the result gains " and
					// `DueOn` >= '<fDate value>'".
					if(dataType.equalsIgnoreCase("DATE") ){

					String suColName= customfRs.getString("FieldName")+"_startDate";
					String buColName= customfRs.getString("FieldName")+"_stopDate";

						if(isNotBlank(getRequestValue(request,suColName))){
							psqcCustomf+= " and  `"+ customfRs.getString("FieldName") +"` >= '"+ fDate(request,UserSettings, suColName) +"'";
						}
						if(isNotBlank(getRequestValue(request,buColName))){
							psqcCustomf+= " and  `"+ customfRs.getString("FieldName") +"` <= '"+ fDate(request,UserSettings, buColName) +"'";
						}

					}else if(dataType.equalsIgnoreCase("TIME")){
						// TIME fields use the _startTime and _stopTime parameters and format them
						// with fTime.
						String suColName= customfRs.getString("FieldName")+"_startTime";
						String buColName= customfRs.getString("FieldName")+"_stopTime";

						if(isNotBlank(getRequestValue(request,suColName))){
							psqcCustomf+= " and  `"+ customfRs.getString("FieldName") +"` >= '"+ fTime(request,UserSettings, suColName) +"'";
						}
						if(isNotBlank(getRequestValue(request,buColName))){
							psqcCustomf+= " and  `"+ customfRs.getString("FieldName") +"` <= '"+ fTime(request,UserSettings, buColName) +"'";
						}

					}else if(dataType.equalsIgnoreCase("DATETIME")){

						// DATETIME fields reuse the _startDate and _stopDate parameter names, but
						// format them with fDateAndTime.
						String suColName= customfRs.getString("FieldName")+"_startDate";
						String buColName= customfRs.getString("FieldName")+"_stopDate";

						if(isNotBlank(getRequestValue(request,suColName))){
							psqcCustomf+= " and  `"+ customfRs.getString("FieldName") +"` >= '"+ fDateAndTime(request,UserSettings, suColName) +"'";
						}
						if(isNotBlank(getRequestValue(request,buColName))){
							psqcCustomf+= " and  `"+ customfRs.getString("FieldName") +"` <= '"+ fDateAndTime(request,UserSettings, buColName) +"'";
						}
					}else if(dataType.equalsIgnoreCase("THREESTATES") || dataType.equalsIgnoreCase("BOOL")){

						// BOOL and THREESTATES fields match exactly. Every other type falls to the
						// LIKE substring match below.
						if(isNotBlank(getRequestValue(request,customfRs.getString("FieldName")))){
							psqcCustomf+= " and   `"+ customfRs.getString("FieldName") +"` = '"+ escapeSqlString(getRawParam(request,customfRs.getString("FieldName"))) +"' ";
						}
					}

					else{
						if(isNotBlank(getRequestValue(request,customfRs.getString("FieldName")))){
							psqcCustomf+= " and   `"+ customfRs.getString("FieldName") +"` LIKE '%"+ escapeSqlString(getRawParam(request,customfRs.getString("FieldName"))) +"%' ";

						}
					}


				}

				// The result begins with " and", so the caller must place it after an existing
				// WHERE condition.
				psqc=psqcCustomf;

			}break;

			case -2:{
				String vals1="";
				// Every custom field is included, visible or not. Blank values get defaults:
				// THREESTATES becomes -1, BOOL and DECIMAL become 0, and LIST becomes its first
				// choice. Anything still blank is set to NULL. For example, a blank BOOL field
				// Done and a TEXT field Note = "x" give `Done`='0',`Note`='x' once the trailing
				// comma is removed.
				ResultSetWrapper customfRs2=db.query("SELECT * FROM `"+uniqueTableName+"_cust_fields`");
				while(customfRs2.next()){
					String dataType=customfRs2.getString("DataType"),aVal="";

					if(dataType.equalsIgnoreCase("DATE") ){
						aVal=fDate(request,UserSettings,customfRs2.getString("FieldName"));
					}else if(dataType.equalsIgnoreCase("TIME") ){
						aVal=fTime(request,UserSettings,customfRs2.getString("FieldName"));
					}else if(dataType.equalsIgnoreCase("DATETIME")){
						aVal=fDateAndTime(request,UserSettings,customfRs2.getString("FieldName"));

					}else{

						aVal=getAttrString(request,customfRs2.getString("FieldName"));
					}


					if(isBlank(aVal) && dataType.equalsIgnoreCase("THREESTATES") ){
						aVal="-1";
					}

					if(isBlank(aVal) && (dataType.equalsIgnoreCase("BOOL") || dataType.equalsIgnoreCase("DECIMAL")) ){
						aVal="0";
					}

					if(isBlank(aVal) && dataType.equalsIgnoreCase("LIST")){
					try{
						// If reading or splitting ListValues throws, the catch leaves aVal blank,
						// so the column is set to NULL.
						aVal=customfRs2.getString("ListValues").split(",")[0];
					}catch(Exception ex){}
					}

					if(isNotBlank(aVal)){
						vals1+= "`"+customfRs2.getString("FieldName")+"`='"+ aVal +"',";
					}else{
						vals1+= "`"+customfRs2.getString("FieldName")+"`=NULL,";
					}

				}

				psqc=vals1;
				psqc=removeTrailing(psqc, ',');

			}break;

		}




        return psqc;
    }

    /**
     * Uses the session's picker table as the custom-field table name.
     */
    public static String[] customFieldColumnsAndValuesForSettings(int InsertWho,ResultSetWrapper saleItemRs,HttpServletRequest request,StringBuilder htmlCode, SessionSettings UserSettings,DbConnector db){
        return customFieldColumnsAndValues(UserSettings.getPickerTable(), InsertWho, saleItemRs, request, htmlCode, UserSettings, db);
    }

    /**
     * For InsertWho -1, returns column and value lists that each start with a comma, so they can
     * follow existing columns in an INSERT. For example, the result could be ",`Done`,`Note`" and
     * ",NULL,'x'". Blank values become NULL except for LIST, which takes its first choice. Other
     * InsertWho values return {",", ","}.
     */
    public static String[] customFieldColumnsAndValues(String uniqueTableName,int InsertWho,ResultSetWrapper saleItemRs,HttpServletRequest request,StringBuilder htmlCode, SessionSettings UserSettings,DbConnector db){
		String vals1=",";
		String cols1=",";
		switch(InsertWho){
		  case -1:{
				ResultSetWrapper customfRs2=db.query("SELECT * FROM `"+uniqueTableName+"_cust_fields`");
				while(customfRs2.next()){
					String dataType=customfRs2.getString("DataType"),aVal="";

					if(dataType.equalsIgnoreCase("DATE") ){
						aVal=fDate(request,UserSettings,customfRs2.getString("FieldName"));
					}else if(dataType.equalsIgnoreCase("TIME") ){
						aVal=fTime(request,UserSettings, customfRs2.getString("FieldName"));
					}else if(dataType.equalsIgnoreCase("DATETIME")){
						aVal=fDateAndTime(request,UserSettings, customfRs2.getString("FieldName"));

					}else{

						aVal=getAttrString(request,customfRs2.getString("FieldName"));
					}

					if(isBlank(aVal) && dataType.equalsIgnoreCase("LIST")){
					try{
						aVal=customfRs2.getString("ListValues").split(",")[0];
					}catch(Exception ex){}
					}
					if(isNotBlank(aVal)){
						vals1+= "'"+ aVal +"',";
					}else{
						vals1+= "NULL,";
					}

					// Every field adds exactly one column and one value, so the two lists always
					// stay the same length.
					cols1+= "`"+customfRs2.getString("FieldName")+"`,";
				}

				cols1=removeTrailing(cols1, ',');
				vals1=removeTrailing(vals1, ',');
			}break;
		}
    return new String[]{cols1,vals1} ;
    }

/**
 * Uses the session's picker table as the custom-field table name.
 */
public static boolean hasVisibleCustomFieldsForSettings(int ContentQuery,ResultSetWrapper saleItemRs,HttpServletRequest request,StringBuilder htmlCode, SessionSettings UserSettings,DbConnector db){
        return hasVisibleCustomFields(UserSettings.getPickerTable(), ContentQuery, saleItemRs, request, htmlCode, UserSettings, db);
    }

    /**
     * Reports whether any custom field has a given flag set. Code 22 checks ShowSearch, 33 checks
     * ShowOnPrintOut and 55 checks ShowView. Any other code returns false.
     */
    public static boolean hasVisibleCustomFields(String uniqueTableName,int ContentQuery,ResultSetWrapper saleItemRs,HttpServletRequest request,StringBuilder htmlCode, SessionSettings UserSettings,DbConnector db){
        boolean ret=false;
		switch(ContentQuery){
			case 22:{
				String sql="SELECT count(*) as `Rows` FROM `"+uniqueTableName+"_cust_fields`  where `ShowSearch`=1";
				ret=false;
				ResultSetWrapper customfRs=db.query(sql);
				customfRs.next();
				if(customfRs.getInt("Rows")>0){
					ret= true;
				}

			}break;
			case 33:{
				String sql="SELECT count(*) as `Rows` FROM `"+uniqueTableName+"_cust_fields`  where `ShowOnPrintOut`=1";
				ret=false;
				ResultSetWrapper customfRs=db.query(sql);
				customfRs.next();
				if(customfRs.getInt("Rows")>0){
					ret= true;
				}
			}break;

			case 55:{
				String sql="SELECT count(*) as `Rows` FROM `"+uniqueTableName+"_cust_fields`  where `ShowView`=1";
				ret=false;
				ResultSetWrapper customfRs=db.query(sql);
				customfRs.next();
				if(customfRs.getInt("Rows")>0) ret= true;
			}

		}
        return ret;
    }

    /**
     * Uses the session's picker table as the custom-field table name.
     */
    public static String[][] customFieldHeadersForSettings(int ContentQuery,ResultSetWrapper saleItemRs,HttpServletRequest request,StringBuilder htmlCode, SessionSettings UserSettings,DbConnector db){
        return customFieldHeaders(UserSettings.getPickerTable(), ContentQuery, saleItemRs, request, htmlCode, UserSettings, db);
    }

    /**
     * Codes 50 to 53 cover ShowView fields and codes 31 to 33 cover ShowOnPrintOut fields, both in
     * DisplayOrder. Each returns {fieldNames, types} and may append header markup to htmlCode. Any
     * other code returns null. The arrays are sized from getRowCount, so they hold one entry per
     * row read.
     */
    public static String[][] customFieldHeaders(String uniqueTableName,int ContentQuery,ResultSetWrapper saleItemRs,HttpServletRequest request,StringBuilder htmlCode, SessionSettings UserSettings,DbConnector db){
        String[][] ret = null;
		switch(ContentQuery){
			case 50:case 51:case 52: case 53:{
				String sql="SELECT `FieldLabel`,`FieldName`,`DataType`,`Length` FROM `"+uniqueTableName+"_cust_fields`  where `ShowView`=1 order by `DisplayOrder` asc";
				int ii=-1;
				ResultSetWrapper customfRs=db.query(sql);
				int size=customfRs.getRowCount();
				String[] cols=new String[size];
				String[] dataTypes=new String[size];
				while(customfRs.next()){
					String dataType=customfRs.getString("DataType");
					// Each field starts with st "0" and type code "0", the default text display in
					// writeResultColumns. This switch compares DataType case-sensitively, so a
					// lowercase value keeps "0".
					ii++;String  st="0";dataTypes[ii]="0";
                                    switch (dataType) {
                                        case "DATETIME":
                                            // The second array holds the colx codes that
                                            // writeResultColumns reads. TINYINT and BOOL map to
                                            // "2", THREESTATES to "5" and PICTURE to "7", while
                                            // their st stays "0".
                                            st = "4"; dataTypes[ii] = "4";
                                            break;
                                        case "DATE":
                                            st = "3"; dataTypes[ii] = "3";
                                            break;
                                        case "TIME":
                                            st = "6"; dataTypes[ii] = "6";
                                            break;
                                        case "INT":
                                            st = "1"; dataTypes[ii] = "1";
                                            break;
                                        case "INTEGER":
                                            st = "1"; dataTypes[ii] = "1";
                                            break;
                                        case "INTEGER UNSIGNED":
                                            st = "1"; dataTypes[ii] = "1";
                                            break;
                                        case "REAL":
                                            st = "1"; dataTypes[ii] = "1";
                                            break;
                                        case "DECIMAL":
                                            st = "1"; dataTypes[ii] = "1";
                                            break;
                                        case "TINYINT":
                                            st = "0"; dataTypes[ii] = "2";
                                            break;
                                        case "BOOL":
                                            st = "0"; dataTypes[ii] = "2";
                                            break;
                                        case "THREESTATES":
                                            st = "0"; dataTypes[ii] = "5";
                                            break;
                                        case "PICTURE":
                                            st = "0"; dataTypes[ii] = "7";
                                            break;
                                    }





					// Code 50 appends nothing and 51 appends an AFH header with st. Code 53
					// appends the label as a comma-prefixed CSV value, and 52 falls to the
					// translated th header.
					switch(ContentQuery){
						case 50:{
							appendHtml(htmlCode, "");
						}break;

						case 51:{
							appendHtml(htmlCode, "<AFH st=\"" + st + "\">" + customfRs.getString("FieldLabel") + "</AFH>");
						}break;

						case 53:{
							appendHtml(htmlCode, "," + CSVString(customfRs.getString("FieldLabel")));
						}break;

						default:{
							appendHtml(htmlCode, "<th class='remove_c_ifempty' st=\"" + st + "\" >" + fieldTransalated(UserSettings, customfRs.getString("FieldLabel")) + "</th>");
						}break;
					}



					cols[ii]=customfRs.getString("FieldName");
				}

				ret=new String[][]{cols,dataTypes};

			}break;

			// Code 31 appends untranslated AFH headers and 32 appends translated th headers with
			// st "0". Code 33 only collects the arrays. Here the second array holds the raw
			// DataType strings, not the numeric codes.
			case 31:case 32:case 33:{
				String sql="SELECT `FieldLabel`,`FieldName`,`DataType`,`Length` FROM `"+uniqueTableName+"_cust_fields`  where `ShowOnPrintOut`=1 order by `DisplayOrder` asc";
				int ii=-1;
				ResultSetWrapper customfRs=db.query(sql);
				int size=customfRs.getRowCount();
				String[] cols=new String[size];
				String[] dataTypes=new String[size];
				while(customfRs.next()){
					String dataType=customfRs.getString("DataType");
					ii++;

					if(ContentQuery==31){
						appendHtml(htmlCode, "<AFH>" + customfRs.getString("FieldLabel") + "</AFH>" );
					}else if(ContentQuery==32){
						appendHtml(htmlCode, "<th class='remove_c_ifempty' st=\"0\" >" + fieldTransalated(UserSettings, customfRs.getString("FieldLabel")) + "</th>");

					}
					cols[ii]=customfRs.getString("FieldName");
					dataTypes[ii]=dataType;

				}

				ret=new String[][]{cols,dataTypes};

			}break;

		}
		return ret;
    }


	/**
	 * Uses the default restriction list, which locationFilterValue sets to "35".
	 */
	public static String locationFilter(HttpServletRequest request, SessionSettings UserSettings,DbConnector db){
		return locationFilterValue(request, UserSettings, db, "");
	}

	/**
	 * A blank restriction list means "35", and "-1" turns the restriction off. A restricted user
	 * without access gets only their own location id, whatever the request asks for. Otherwise the
	 * multi-valued LocationID parameter is joined with commas and a leading comma is removed, then
	 * the single parameter is tried, and if neither is present the result is "".
	 */
	public static String locationFilterValue(HttpServletRequest request, SessionSettings UserSettings,DbConnector db,String LocationAccessRestVals){
		 String ret="";
		 if(isBlank(LocationAccessRestVals)) LocationAccessRestVals="35";

			if(!LocationAccessRestVals.equals("-1") && !UserSettings.isAccessAllowedCsv(LocationAccessRestVals)   ){
				ret= UserSettings.getLocationId()+"";
			}else if(isNotNull((Object) getParamValues(request, "LocationID")) ){
				ret= escapeSqlString(joinWith(",",getParamValues(request, "LocationID")));
				ret=removeLeading(ret, ',');
			}else  if( isNotNullString(getRequestValue(request,"LocationID"))   ){
				ret= escapeSqlString(getRawParam(request,"LocationID"));
			}

		return ret;
	}


    /**
     * Returns "" when startDate_time is absent, so the caller must handle an open start.
     */
    public static String startDateTime(HttpServletRequest request, SessionSettings UserSettings){
        return dateValueIfPresent(request, UserSettings, "startDate_time");
    }

    /**
     * An absent stopDate_time is replaced with the current time string, so the range ends now.
     */
    public static String stopDateTime(HttpServletRequest request, SessionSettings UserSettings){
        String ret=dateValueIfPresent(request, UserSettings, "stopDate_time");
         if( !isNotBlank(ret) ){
            ret=nowTimeString() ;
        }
        return ret;
    }

    /**
     * Formats the parameter with fTime when it is present. Otherwise it returns "".
     */
    public static String dateValueIfPresent(HttpServletRequest request,SessionSettings UserSettings,String fieldName){
        String ret="";
        if( isNotBlank(getRequestValue(request,fieldName) ) ){
            ret=fTime(request,UserSettings,fieldName);
        }
        return ret;
    }

    public static String startDate(HttpServletRequest request, SessionSettings UserSettings){
        return dateOrDefault(request, UserSettings, "startDate");
    }

    public static String stopDate(HttpServletRequest request, SessionSettings UserSettings){
        return dateOrDefault(request, UserSettings, "stopDate");
    }

    /**
     * Unlike the time variants, a missing date defaults to today's date string. A request with
     * neither date therefore covers the current day.
     */
    public static String dateOrDefault(HttpServletRequest request,SessionSettings UserSettings,String fieldName){
        String ret="";
        if( isNotBlank(getRequestValue(request,fieldName) )   ){
            ret=fDate(request,UserSettings,fieldName);
        }else{
            ret=nowDateString();
        }
        return ret;
    }

    public static void appendCategoryPicker(StringBuilder htmlCode,SessionSettings UserSettings,DbConnector db,String colName){
        appendCategoryPickerWithValue(htmlCode, UserSettings, db, colName, "");
    }

    /**
     * A blank selectedID becomes "1". The category name is looked up by id and passed with the id
     * to appendImageUpload as a prodcategorypicker. colName does not affect the output.
     */
    public static void appendCategoryPickerWithValue(StringBuilder htmlCode,SessionSettings UserSettings,DbConnector db,String colName,String selectedID){
        if(isBlank(selectedID)) selectedID="1";
        ResultSetWrapper RS=db.query("SELECT `Name` FROM `categories` where `CategoryID`="+ selectedID );
        RS.next();
        String name=RS.getString("Name");
        RS.close();
        appendImageUpload(htmlCode,UserSettings,"prodcategorypicker","CategoryID",selectedID,fieldTransalated(UserSettings,UserSettings.getItemCategoryLabel()),name );
    }

    public static void appendClassPicker(StringBuilder htmlCode,SessionSettings UserSettings,DbConnector db,String colName){
        appendClassPickerWithValue(htmlCode, UserSettings, db, colName, "");
    }

    /**
     * Same as the category picker, but it reads the class table and renders a prodclasspicker.
     */
    public static void appendClassPickerWithValue(StringBuilder htmlCode,SessionSettings UserSettings,DbConnector db,String colName,String selectedID){
        if(isBlank(selectedID)) selectedID="1";
        ResultSetWrapper RS=db.query("SELECT `Name` FROM `class` where `ClassID`="+ selectedID );
        RS.next();
        String name=RS.getString("Name");
        RS.close();
        appendImageUpload(htmlCode,UserSettings,"prodclasspicker","ClassID",selectedID,fieldTransalated(UserSettings,UserSettings.getItemClassLabel()),name );
    }

    /**
     * Acts only when classId is 0 and a name is given. It returns the id of the class with that
     * exact name, or inserts a new class and returns its last insert id. Any failure is swallowed
     * and the passed classId is returned. For example, (0, "Tools") returns the existing or new
     * id, while (7, "Tools") returns 7 without a query.
     */
    public static int classIdByName(DbConnector db,SessionSettings UserSettings,int classId,String className){
        if(classId == 0 && isNotBlank(className)) {

                try{
                     ResultSetWrapper RS=db.query("select `ClassID` from `class` where `Name`='"+ className +"'");
                    if(RS.next()) {classId=RS.getInt("ClassID");
                    }else{
                        if( db.update( "insert into `class` set `Name`='"+ className +"'" )>0){
				classId=db.getLastInsertId();
                        }
                    }RS.close();
                }catch(Exception e){
                 }

            }

        return classId;
    }

    /**
     * Same find-or-insert rule as classIdByName, applied to the categories table and CategoryID.
     */
    public static int categoryIdByName(DbConnector db,SessionSettings UserSettings,int categoryId,String categoryName){
        if(categoryId == 0 && isNotBlank(categoryName)) {

                try{
                    ResultSetWrapper RS=db.query("select `CategoryID` from `categories` where `Name`='"+ categoryName +"'");
                    if(RS.next()){
                        categoryId=RS.getInt("CategoryID");
                    }else{
                        if( db.update( "insert into `categories` set `Name`='"+ categoryName +"'" )>0){
				categoryId=db.getLastInsertId();
                        }
                    }RS.close();
                }catch(Exception e){
                 }

            }

        return categoryId;
    }

    /**
     * A BatchRefNo that already exists throws ConnectionException before anything is written.
     * Otherwise one batch row is inserted with an id from seq_next_val and UTC timestamps, and the
     * id returned is getLastSequenceValue. An empty invincID is stored as NULL.
     */
    public static int insertRawMaterialBatch(DbConnector db,SessionSettings UserSettings,int offLocId,String batRefNo,String aNotes,String invincID) throws ConnectionException{
        ResultSetWrapper RS=db.query("select `ID_` from `rawmaterialsused_b` where `BatchRefNo`='"+ batRefNo +"'");
        if(RS.next()){
            //BatchRef no already exist
            throw new ConnectionException("Record already exist with given Batch/Ref/Inv No: " + batRefNo );
        }
        String query="INSERT INTO `rawmaterialsused_b` (`ID_` ,`BatchRefNo`,`DateTime` ,`DateTime_` ,`DateEntry` ,`DateEntry_` ,`ANotes` ,`UserID` ,`InvoiceID` )VALUES (seq_next_val('rawmaterialsused_b') ,'"+ batRefNo +"',"+
					   "UTC_TIMESTAMP() , " +"UTC_TIMESTAMP() , " +
					    "'"+aNotes+"' , " + "'"+aNotes+"' , "+
						(invincID.isEmpty()?"NULL,":"'"+escapeSqlString(invincID)+"', ") + "" +
						"" + UserSettings.getUserId() +" ,"+ offLocId+")" ;

		 db.execute(query);
		 return db.getLastSequenceValue();

    }

    /**
     * Checks and deducts raw-material stock for one usage. The stock row is chosen by the optional
     * RID and StockID filters, the session location and, when users are attached to warehouses,
     * the user; the row with the most units wins. Both checks throw ConnectionException before any
     * write. After that the stock is decremented, the cost is added to ItemCost, a usage row is
     * linked to batchId, and its sequence id is returned.
     */
    public static int consumeRawMaterialStock(DbConnector db,SessionSettings UserSettings,DoubleCounter ItemCost,int batchId,String SID,String Stock_ID,double unitsUsed,String NoteVal) throws ConnectionException{

        Map<String,String> logicMap=new HashMap<>();
        if(isNotBlank(Stock_ID))logicMap.put("RID",Stock_ID);
        if(isNotBlank(SID))logicMap.put("StockID",SID);

        logicMap.put("LocationID",UserSettings.getLocationId()+"");
        if( UserSettings.getSettingInt("UsersAttachedToWareHouse") == 1){
			logicMap.put("AllowedUserID",UserSettings.getUserId()+"");
        }

        String sql="SELECT "+SqlBuilder.rawMaterialStockQuery(logicMap);

        ResultSetWrapper RS=db.query(sql+" order by `UnitsInStock` desc" );
        if(RS.next()){

        }else{
            // No matching stock row ends the call with a message naming the ids that were searched
            // and the location id.
            throw new ConnectionException(fieldTransalated(UserSettings,"The Specified "+UserSettings.getMaterialLabel()+" Stock Record Not Found. ")+ ( isNotBlank(Stock_ID)? 	UserSettings.getMaterialLabel()+"-ID: "+ Stock_ID : " " )+ ( isNotBlank(SID)? 	" Stock-ID: "+ SID : " " )+" in "+UserSettings.getOfficeLocationLabel()+"-ID: " + UserSettings.getLocationId() );
        }
        String stockrowID=RS.getString("ID");

        // Stock may not go below zero. For example, 10 units in stock with 12 used gives -2, which
        // throws. Using exactly 10 is allowed.
        if(  RS.getRoundedDouble(  "UnitsInStock") -unitsUsed  <0 ){
            throw new ConnectionException(    fieldTransalated(UserSettings, "The Specified "+UserSettings.getMaterialLabel()+" Stock")   + " ID: " + RS.getInt("ID") +  " "+UserSettings.getMaterialLabel()+": " +  RS.getString("RawMaterial") + " in "+UserSettings.getWareHouseLabel()+": "+   RS.getString("WareHouse")  +" " +  fieldTransalated(UserSettings,"does not have up to the specified")+ " "+ fieldTransalated(UserSettings, "Quantity")+":" +unitsUsed +". "+  fieldTransalated(UserSettings, "It has") +": "  + RS.getString("UnitsInStock") +" " + fieldTransalated(UserSettings, "Units") );
        }

        //-------save notification if behind stock level
        double stockLeft=RS.getRoundedDouble("UnitsInStock")-unitsUsed;
            // A notification with code 42 is sent when the remaining stock falls below
            // ReOderLevel. For example, 10 in stock, 4 used and a level of 8 leaves 6, which
            // triggers it. The notification goes out before the stock update runs.
            if(stockLeft < RS.getInt("ReOderLevel")){
                    AppHelper.sendNotification(UserSettings,db,42,
                                     "Units in stock:" +stockLeft+" of "+UserSettings.getMaterialLabel()+"-Stock-ID:" +RS.getInt("ID") +" "+UserSettings.getMaterialLabel()+": " +  RS.getString("RawMaterial") + " in "+UserSettings.getWareHouseLabel()+": "+   RS.getString("WareHouse")
                                     + "  is now below re-order level:" + RS.getInt("ReOderLevel")   );

            }

        // The update subtracts from the stored value in SQL instead of writing a value computed
        // here. It updates only the single row id that was read above.
        db.execute("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-" +unitsUsed+" "+
					     " WHERE `ID` ="+stockrowID+" ");

         // The cost added is units × UnitCostPrice × ToGCRate from the stock row. For example, 4
         // units at 2.5 with a rate of 1.2 add 12.
         ItemCost.add(unitsUsed  * RS.getRoundedDouble("UnitCostPrice") * RS.getRoundedDouble("ToGCRate")   );

        NoteVal=escapeSqlString(NoteVal);
        // The usage row copies the stock row's currency, rate and unit cost, so later reports can
        // use the cost at the time of use.
        String query="INSERT INTO `rawmaterialsused` set `ID`=seq_next_val('rawmaterialsused')" +
						",`BatchID`='"	+	batchId						+ "'"															+
						",`StockID`= '"	+	stockrowID							+ "'"			  										+
						",`Note` ='"	   +	  NoteVal						+ "'"	  										        	+
						",`Qty`='"		+	  unitsUsed						+ "' "															+
						",`Currency`='"	+	  RS.getInt("Currency")	+ "'"	  										+
						",`ToGCRate`="	+	  RS.getRoundedDouble("ToGCRate") + ""		  									+
						",`UnitCostPrice`='"+	  RS.getRoundedDouble("UnitCostPrice")						+ "'"	  										+
						" " ;


		db.execute(query);
		return db.getLastSequenceValue();



    }

    /**
     * Same as insertRawMaterialBatch, applied to the stock_used_b table: a duplicate BatchRefNo
     * throws before the insert, and the new sequence value is returned.
     */
    public static int insertStockUsedBatch(DbConnector db,SessionSettings UserSettings,int offLocId,String batRefNo,String aNotes,String invincID) throws ConnectionException{
        ResultSetWrapper RS=db.query("select `ID_` from `stock_used_b` where `BatchRefNo`='"+ batRefNo +"'");
        if(RS.next()){
            //BatchRef no already exist
            throw new ConnectionException("Record already exist with given Batch/Ref/Inv No: " + batRefNo );
        }
        String query="INSERT INTO `stock_used_b` (`ID_` ,`BatchRefNo`,`DateTime` ,`DateTime_` ,`DateEntry` ,`DateEntry_` ,`ANotes` ,`UserID` ,`InvoiceID` )VALUES (seq_next_val('stock_used_b') ,'"+ batRefNo +"',"+
					   "UTC_TIMESTAMP() , " +"UTC_TIMESTAMP() , " +
					    "'"+aNotes+"' , " + "'"+aNotes+"' , "+
						(invincID.isEmpty()?"NULL,":"'"+escapeSqlString(invincID)+"', ") + "" +
						"" + UserSettings.getUserId() +" ,"+ offLocId +")" ;


		 db.execute(query);
		 return db.getLastSequenceValue();

	}

}
