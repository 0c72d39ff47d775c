/*
 * Shows and saves which accounts each transaction type posts to: a debit account, an optional
 * second debit, a credit account and an optional second credit. The default branch reads the
 * active typed accounts once and then all mapping rows. It builds a form with one row per mapping,
 * and the form posts back with rpMode 5. Modes 4 and 5 read the posted parallel arrays and derive
 * each side's posting mode from its account's base type. They then update each mapping row and
 * commit. Modes 1 and 2 add nothing to the page.
 */
package app.ledger;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.session.SessionSettings;
import app.web2.AppHelper;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;

@WebServlet(
  	name = "Account_Mapping",
  	urlPatterns = {
    	"/Account_Mapping",
    	"/Account_Mapping.jsp"
  	})
public class AccountMappingServlet extends AccountingReport {

	@Override
	public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnector db, final SessionSettings settings) {
		// The session and module access are checked before any parameter is read or any row is
		// written.
		AppHelper.checkSession(request, response, settings, db);
		AppHelper.checkModuleAccess(request,settings, db, "509",true);
		final String scriptName = AppHelper.getScriptName(request);
		final StringBuilder builder = new StringBuilder();
		// Modes 4 and 5 save the form and modes 1 and 2 output an empty body. Any other value,
		// including a missing parameter, renders the editing form.
		final int mode = AppHelper.getIntParam(request, "rpMode");
		switch (mode) {
		case 1:
		case 2:
			{
				break;
			}
		case 4:// fallthrough
		case 5:
			{
				try {
					if (false) throw new SQLException();
					AppHelper.loadSessionSettings(request,db, settings);
					// The five arrays are parallel, so index i of each one describes the same
					// mapping row. The form keeps them aligned by always emitting a Debit2[] and
					// Credit2[] input for every row. Each array must have at least as many entries
					// as ids; otherwise the indexing throws and the generic catch shows the
					// exception message in the footer.
					final String[] ids = AppHelper.getParamValues(request,"JournalType[]");
					final String[] debits = AppHelper.getParamValues(request,"Debit[]");
					final String[] debits2 = AppHelper.getParamValues(request,"Debit2[]");
					final String[] credits = AppHelper.getParamValues(request,"Credit[]");
					final String[] credits2 = AppHelper.getParamValues(request,"Credit2[]");
					for(int i=0; i<ids.length; i++) {
						int id = AppHelper.parseIntStripped(ids[i]);
						// A zero id stops the whole loop at that row. The exception lands in the
						// generic handler, so the commit, the activity log and the success header
						// are all skipped.
						if(id == 0) throw new ConnectionException("Invalid Journal-type-id");
						int debit = AppHelper.parseIntStripped(debits[i]);
						int credit = AppHelper.parseIntStripped(credits[i]);
						int debit2 = AppHelper.parseIntStripped(debits2[i]);
						int credit2 = AppHelper.parseIntStripped(credits2[i]);
						int sign;
						int dbx,cbx;
						dbx=cbx=-1;
						int dbx_basetype = 0;
						// The base type is looked up only for a nonzero account, and a zero
						// account keeps base type 0. Debit2 and Credit2 are never looked up, so
						// only the primary accounts decide the stored modes.
						if(debit!=0) {
							ResultSetWrapper rs_d = db.query("SELECT `accounttypes`.`BaseType` FROM `accounts`,`accounttypes` where `accounts`.`ID`="+debit+" and `accounts`.`AccountType`=`accounttypes`.`TypeID`");
							rs_d.next();
							dbx_basetype = rs_d.getInt("BaseType");
							rs_d.refreshRows();
						}
						int cbx_basetype = 0;
						if(credit!=0) {
							ResultSetWrapper rs_c = db.query("SELECT `accounttypes`.`BaseType` FROM `accounts`,`accounttypes` where `accounts`.`ID`="+credit+" and `accounts`.`AccountType`=`accounttypes`.`TypeID`");
							rs_c.next();
							cbx_basetype = rs_c.getInt("BaseType");
							rs_c.refreshRows();
						}
						// posting mode of each side follows the base type of its account
						sign = baseTypeSign(true, dbx_basetype);
						dbx=sign;
						sign = baseTypeSign(false, cbx_basetype);
						cbx=sign;

						String sql = "update `account_mapping` set ";

						// All six columns are written on every update. A second slot that was
						// posted as the hidden value -1 is therefore stored back as -1 and stays
						// disabled.
						sql += " `Debit`="+debit+" ,`Debit2`="+debit2+" ,`DebitMode`="+dbx+" ,`Credit`="+credit+" ,`Credit2`="+credit2+" ,`CreditMode`="+cbx ;

						sql += " where `JournalType`="+id;

						db.executeUpdate(sql);

					}
					// The commit, the activity log entry and the success header are reached only
					// after every posted row has been updated without an exception.
					AppHelper.prepareCommit(request, db, settings);
					AppHelper.logActivity(request, settings,db,AppHelper.translateForLog(settings,"Updated")+" "+AppHelper.translateForLog(settings,"Account - Transaction Mapping"));
					settings.setHeaderBuffer(AppHelper.translate(settings,"Account - Transaction Mapping")+" "+AppHelper.translate(settings,"updated"));
				}catch (final SQLException e) {
					// SQL errors are logged together with the last query the connector ran.
					AppHelper.logSqlError(db.getLastQuery(),e,settings, getServletInfo());
				} catch(Exception e)  {
					settings.setFooterBuffer(e.getMessage());
				}
				// Messages are appended on both the success path and the failure path, because the
				// buffers filled above are printed here.
				AppHelper.appendMessages(builder, settings,null);
			}
			break;
		default:
			{
				// The hidden rpMode value of 5 makes a submit of this form go to the save branch.
				AppHelper.writeFormHeader(builder,settings,scriptName,new String[]{"rpMode","5"});
				// This account list is read once and rewound with beforeFirst for each lookup
				// below. Each scan runs over the whole list, so the last matching account wins. An
				// id with no match, such as 0, leaves the label and the type name empty.
				ResultSetWrapper rs_a = db.query("SELECT `accounts`.*,`accounttypes`.`TypeName` FROM `accounts`,`accounttypes` where  `Status`=1 and `AccountType`!=0 and `accounts`.`AccountType`=`accounttypes`.`TypeID`");
				// The script creates the account picker popup if it does not exist yet. The cells
				// below open it through ga_sAS, which the account picker page defines.
				AppHelper.appendString(builder,"<script type=\"text/javascript\">if(!pU[\"accountpicker\"])        {        pU.create_accountpicker();\n        }</script>"
						+ "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >"
						+ "<thead>"
						+ "<tr>"
						+ "<th  st=\"0\">"+AppHelper.translate(settings,"Transaction Type")+"</th>"
						+ "<th st=\"0\" colspan='2' class='center'>"+AppHelper.translate(settings,"Accounts to Debit")+"</th>"
						+ "<th st=\"0\" colspan='2' class='center bl1'>"+AppHelper.translate(settings,"Accounts to Credit")+"</th>"
						+ "</tr>"
						+ "</thead>"
						+ "<tbody>"
						);
				ResultSetWrapper rs_m = db.query("SELECT * FROM `account_mapping` order by `TypeDescription`  asc");
				while(rs_m.next()) {
					// The hidden JournalType[] input gives the save branch the row ids in the same
					// order as the account inputs.
					AppHelper.appendString(builder,"<tr>"
							+ "<td>"+AppHelper.escapeHtml(rs_m.getString("TypeDescription"))+"<input type='hidden' name='JournalType[]' value='"+AppHelper.escapeHtml(rs_m.getString("JournalType"))+"'>"+"</td>"
							);
					String debit_descr = "";
					String debit_type = "";
					rs_a.beforeFirst();
					while(rs_a.next()) {
						if(rs_m.getInt("Debit")==rs_a.getInt("ID")) {
							debit_descr = AppHelper.escapeHtml(rs_a.getString("Name")+" - "+rs_a.getString("Code"));
							debit_type = AppHelper.escapeHtml(AppHelper.escapeJsString(rs_a.getString("TypeName")));
						}
					}
					// The type name is JS-escaped and then HTML-escaped because it sits in a JS
					// string inside an HTML attribute. altdata points at the span whose id is
					// built from the script name, the journal type and a suffix. For example,
					// journal type 7 gives the span id ending popuppickerdesc7_D; the other slots
					// use _D2, _C and _C2.
					AppHelper.appendString(builder,
							"<td title=\"Click to select an account\" class=\"link\" onclick=\"ga_sAS(this,'"+debit_type+"')\" ><input name=\"Debit[]\" value=\""+rs_m.getInt("Debit")+"\" class=\"hidden-accessible\"  setaltdata=\"1\"  altdata=\"#"+scriptName+"popuppickerdesc"+rs_m.getString("JournalType")+"_D\"  /><span id=\""+scriptName+"popuppickerdesc"+rs_m.getString("JournalType")+"_D\" class=\"popuppickerdesc\" default=\""+debit_descr+"\" >"+debit_descr+"</span></td>");
					String debit2_descr = "";
					String debit2_type = "";
					// A Debit2 of -1 marks the slot as unused. It gets only a hidden -1 input and
					// no picker, so it round-trips unchanged through a save.
					if(rs_m.getInt("Debit2")!=-1) {
						rs_a.beforeFirst();
						while(rs_a.next()) {
							if(rs_m.getInt("Debit2")==rs_a.getInt("ID")) {
								debit2_descr = AppHelper.escapeHtml(rs_a.getString("Name")+" - "+rs_a.getString("Code"));
								debit2_type = AppHelper.escapeHtml(AppHelper.escapeJsString(rs_a.getString("TypeName")));
							}
						}
						AppHelper.appendString(builder,
								"<td title=\"Click to select an account\" class=\"link\" onclick=\"ga_sAS(this,'"+debit2_type+"')\" ><input name=\"Debit2[]\" value=\""+rs_m.getInt("Debit2")+"\" class=\"hidden-accessible\"  setaltdata=\"1\"  altdata=\"#"+scriptName+"popuppickerdesc"+rs_m.getString("JournalType")+"_D2\"  /><span id=\""+scriptName+"popuppickerdesc"+rs_m.getString("JournalType")+"_D2\" class=\"popuppickerdesc\" default=\""+debit2_descr+"\" >"+debit2_descr+"</span></td>");
					}else {
						AppHelper.appendString(builder,"<td><input type='hidden' name=\"Debit2[]\" value=\"-1\"/></td>");
					}

					String credit_descr = "";
					String credit_type = "";
					rs_a.beforeFirst();
					while(rs_a.next()) {
						if(rs_m.getInt("Credit")==rs_a.getInt("ID")) {
							credit_descr = AppHelper.escapeHtml(rs_a.getString("Name")+" - "+rs_a.getString("Code"));
							credit_type = AppHelper.escapeHtml(AppHelper.escapeJsString(rs_a.getString("TypeName")));
						}
					}
					AppHelper.appendString(builder,
							"<td title=\"Click to select an account\" class=\"link bl1\" onclick=\"ga_sAS(this,'"+credit_type+"')\" ><input name=\"Credit[]\" value=\""+rs_m.getInt("Credit")+"\" class=\"hidden-accessible\"  setaltdata=\"1\"  altdata=\"#"+scriptName+"popuppickerdesc"+rs_m.getString("JournalType")+"_C\"  /><span id=\""+scriptName+"popuppickerdesc"+rs_m.getString("JournalType")+"_C\" class=\"popuppickerdesc\" default=\""+credit_descr+"\" >"+credit_descr+"</span></td>");
					String credit2_descr = "";
					String credit2_type = "";
					// The same -1 rule applies to the second credit slot, whose label span uses
					// the suffix _C2.
					if(rs_m.getInt("Credit2")!=-1) {
						rs_a.beforeFirst();
						while(rs_a.next()) {
							if(rs_m.getInt("Credit2")==rs_a.getInt("ID")) {
								credit2_descr = AppHelper.escapeHtml(rs_a.getString("Name")+" - "+rs_a.getString("Code"));
								credit2_type = AppHelper.escapeHtml(AppHelper.escapeJsString(rs_a.getString("TypeName")));
							}
						}
						AppHelper.appendString(builder,
								"<td title=\"Click to select an account\" class=\"link\" onclick=\"ga_sAS(this,'"+credit2_type+"')\" ><input name=\"Credit2[]\" value=\""+rs_m.getInt("Credit2")+"\" class=\"hidden-accessible\"  setaltdata=\"1\"  altdata=\"#"+scriptName+"popuppickerdesc"+rs_m.getString("JournalType")+"_C2\"  /><span id=\""+scriptName+"popuppickerdesc"+rs_m.getString("JournalType")+"_C2\" class=\"popuppickerdesc\" default=\""+credit2_descr+"\" >"+credit2_descr+"</span></td>");
					} else {
						AppHelper.appendString(builder,"<td><input type='hidden' name=\"Credit2[]\" value=\"-1\"/></td>");
					}


					AppHelper.appendString(builder,"</tr>");
				}
				// Both result sets are refreshed once every row has been written.
				rs_a.refreshRows();
				rs_m.refreshRows();
				AppHelper.appendFooterHtml(builder,settings,scriptName);
			}

		}
		// Output is written for every mode with the same translated title, after whatever the
		// chosen branch put into builder.
		AppHelper.writeOutput(request,response,db,
				settings,
				AppHelper.translate(settings,"Manage Account-Transaction Mapping"),
				builder,
				mode,false);
	}

	@Override
	public String getServletInfo() {
		return "Account_Mapping";
	}
}
