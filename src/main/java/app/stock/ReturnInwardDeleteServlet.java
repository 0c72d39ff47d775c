/*
 * Cancels a single return-inward intake. Without revert it looks up the still-editable intake and
 * shows its details, a note that the related payment voucher is left unchanged, and a confirmation
 * form. With revert on mode 4 or 5 it deletes that intake inside a transaction, finds the stock's
 * newest remaining intake to reset LastSID or DateOfChange, takes the returned quantity off the
 * stock, drops the batch header once the batch is empty, and removes the intake's journals before
 * committing. Any failure is logged, rolled back and shown in the footer.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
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

/**
 * Both the bare path and the .jsp path map here.
 */
@WebServlet(name = "StockIntakeReturnInwardDel", urlPatterns = { "/StockIntakeReturnInwardDel", "/StockIntakeReturnInwardDel.jsp" })
public class ReturnInwardDeleteServlet extends BaseServlet {

	@Override
	public void renderPage(
	    HttpServletRequest request,
	    HttpServletResponse response,
	    DbConnector dbconn,
	    SessionSettings sett)
	{
	try{
	AppHelper.checkSession(request, response, sett, dbconn);
	AppHelper.checkModuleAccess(request, sett, dbconn, "136", true);

	String currentFileName=AppHelper.getScriptName(request);
	String errorMessage="";
	StringBuilder mainArea=new StringBuilder();
	// Modes 1 to 3 add nothing, 4 and 5 run the delete, and any other value shows the confirmation
	// form, which carries rpMode 4.
	int rpMode = AppHelper.getIntParam(request ,"rpMode");
	switch(rpMode) {
	case 1:
		break;
	case 2:
		break;
	case 3:
		break;
	case 4:
	case 5:
try{
	// Nothing changes unless revert is true, and the CSRF token is checked before the record is
	// read.
	if(AppHelper.isTrueString(AppHelper.getRequestValue(request, "revert"))){
		AppHelper.checkCsrfToken(request, dbconn, sett);

		// The ID stays a string: it is matched against LastSID as text and parsed to an integer
		// only for journal removal.
		String idField=AppHelper.getStringParam(request, "ID");
		if(AppHelper.isBlank(idField)){
		throw new ConnectionException(" Record Not Found");
		}

		//the source record to be deleted, only while it is still editable
		Map<String,String> flds = new HashMap<String,String>();
		flds.put("ID", idField);

        // Users without access to module 135 or 138, other than user 1, see only their own
        // location's records.
        if(!(sett.isAccessAllowedCsv("135,138")) && (sett.getUserId()!=1)){
            flds.put("LocationID", sett.getLocationId()+"");
        }

            // With Editable=1 and the StockIntakeEditLimit setting, intakes past the limit are not
            // returned and so cannot be deleted.
            flds.put("Editable","1");

		String query=DefaultReport.stockIntakeSelect(sett.getSettingOrZero("StockIntakeEditLimit"), false, flds,sett);

		ResultSetWrapper recordset=dbconn.query("SELECT "+ query);
			if(!recordset.next()){
			throw new ConnectionException("Return Inward record:" + idField + " not found or its no longer editable");
			}
			String product=recordset.getString("Product");
		// The transaction opens only after the record is found, and both catch blocks roll it
		// back.
		dbconn.beginTransaction();
		int inIssuableQty = 0;
		String batchrefno =  recordset.getString("BatchRefNo");
		int ref2 =  recordset.getInt("BatchID");
		    boolean ret=false;

		ResultSetWrapper stockRecord = dbconn.query("select * from `stocks` where `ID`="+recordset.getInt("StockID"));//fetch   from db
			if(!stockRecord.next()){
			throw new ConnectionException("The Associated Stock Record Not Found");
			}
			int ChildRecID=stockRecord.getInt("ID");
		    //the deleted intake is the latest one recorded on this stock
		    if(AppHelper.stringsEqual(idField, stockRecord.getString("LastSID"))){
		    ret=true;
		    }

			double unitsInStock=stockRecord.getRoundedDouble("UnitsInStock");
			double extraItems=0.0;
			double issueAmt=recordset.getRoundedDouble("Qty");

			// Refuses when fewer units remain than were returned: Qty 5 with 3 in stock gives 2 >
			// 0 and aborts.
			if((issueAmt-unitsInStock)>0){
			throw new ConnectionException("Some part of the product in that stock/"+ sett.getWareHouseLabel() +" has been sold and thus return inwards can not be deleted");
			}
			double issueBal=unitsInStock-issueAmt;
			double reduceBy=-issueAmt;

			// The intake is deleted before the next query so that the search for the latest intake
			// sees only the ones that remain.
			dbconn.executeUpdate("delete from `stockintakes`   WHERE `ID` =" + recordset.getInt("ID") + " ");
			String checkLast="";
			// Joins each remaining intake of this stock to its batch header and keeps the highest
			// ID, the newest remaining intake.
			ResultSetWrapper lastIntake=dbconn.query("select `stockintakes`.*,`stockintakes_b`.* from `stockintakes`,`stockintakes_b` where `StockID`=" + ChildRecID + " and  `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` order by `ID` desc limit 1 ");
			if(lastIntake.next()){
			checkLast=lastIntake.getString("ID");
			}
			double checkLastQty=0.0;
			// checkLast stays empty when no intake remains, and Qty is then not read.
			if(AppHelper.isNotBlank(checkLast)){
			checkLastQty=lastIntake.getRoundedDouble("Qty");
			}

		String updateQuery="UPDATE `stocks` SET ";
		String setQuery;
			// Three cases: not the latest intake updates DateOfChange from the newest remaining
			// intake; latest with none left clears LastSID and LastStockDate; latest with others
			// left moves LastSID to the newest remaining, e.g. deleting 42 with 37 left sets
			// LastSID to 37.
			if(!ret){
			setQuery=updateQuery + "`UnitsInStock` =`UnitsInStock`+(" + reduceBy + ")," + "`DateOfChange`=date('" + lastIntake.getString("DateRegistered") + "'),";
			}else if( AppHelper.isBlank(checkLast)){
			setQuery=updateQuery + "`UnitsInStock` =`UnitsInStock`+(" + reduceBy + ")," + "`LastSID` = NULL," + "`LastStockDate` = NULL";
			}else{
			setQuery=updateQuery + "`UnitsInStock` =`UnitsInStock`+(" + reduceBy + ")," + "`LastSID` = '" + lastIntake.getString("ID") + "',";
			}
			// Two of the branches end with a comma, which is trimmed here before WHERE is
			// appended.
			dbconn.executeUpdate(AppHelper.trimTrailing(setQuery, ',') + " WHERE `ID` =" + ChildRecID + " ");

		 // The count is taken after the delete, so 0 means this was the batch's last intake.
		 ResultSetWrapper batchCount = dbconn.query("select count(*) as `data`   from `stockintakes` where `BatchID`="+ref2+"" );//fetch   from db
			batchCount.next();
			//drop the batch header once no intake is left in it
			if(batchCount.getInt("data")==0){
			// The header is removed only with its last intake; otherwise it stays for the intakes
			// still in the batch.
			dbconn.executeUpdate("delete  from `stockintakes_b` where `ID_`="+ref2+"");
			}

            // Journals of types 20 and 21 are removed by the intake id parsed from the request
            // text.
            AccountingReport.removeJournal(dbconn, sett, 0, AppHelper.parseIntStripped(idField), 20);
            AccountingReport.removeJournal(dbconn, sett, 0, AppHelper.parseIntStripped(idField), 21);

// Recorded before the commit, so it is saved with the deletion.
AppHelper.recordFormSubmission(request, dbconn, sett);

			// A false return becomes an exception, whose catch rolls back and shows the
			// connection's errors.
			boolean commitSuccessField=dbconn.commitSafely();

			if(commitSuccessField){
				// The activity log, notification 12 and header message follow only a successful
				// commit.
				AppHelper.logActivity(request, sett, dbconn, AppHelper.translateRaw(sett,"Deleted") + " " + AppHelper.translateRaw(sett,"Return") + " " + AppHelper.translateRaw(sett,"Inward") + " " + AppHelper.translateRaw(sett,"with") + " ID:" + idField + " " + AppHelper.translateRaw(sett,sett.getProductLabel()) + ":" + product   + " " + AppHelper.translateRaw(sett,"of") + " " + AppHelper.translateRaw(sett,"Stock") + " " + AppHelper.translateRaw(sett,"Record") + ": " + ChildRecID + " " + AppHelper.translateRaw(sett,"in") + " " + AppHelper.translateRaw(sett,"Batch/Ref") + ":" +batchrefno  + "");
				AppHelper.sendNotification(sett, dbconn, 12, AppHelper.translateRaw(sett,"Deleted") + " " + AppHelper.translateRaw(sett,"Return") + " " + AppHelper.translateRaw(sett,"Inward") + " " + AppHelper.translateRaw(sett,"with") + " ID:" + idField + " " + AppHelper.translateRaw(sett,sett.getProductLabel()) + ":" + product   + " " + AppHelper.translateRaw(sett,"of") + " " + AppHelper.translateRaw(sett,"Stock") + " " + AppHelper.translateRaw(sett,"Record") + ": " + ChildRecID + " " + AppHelper.translateRaw(sett,"in") + " " + AppHelper.translateRaw(sett,"Batch/Ref") + ":" +batchrefno  + "");
				sett.setHeaderBuffer("Return Inward with ID: '" + idField + "'  Deleted");
			}else{
			throw new ConnectionException(dbconn.getLastErrors());
			}
		batchCount.refreshRows();
	}
	 } catch(SQLException e2){
		 // Both catch paths roll back, so a failure after beginTransaction undoes the delete and
		 // the stock update together.
		 AppHelper.logSqlErrorNamed(dbconn.getLastQuery(), e2, sett, getServletInfo());
		 dbconn.rollbackSafely(getServletInfo());
	 } catch( Exception e2){
		 AppHelper.logException(e2, sett);
		 dbconn.rollbackSafely(getServletInfo());
	     sett.setFooterBuffer(e2.getMessage());
	 }
		 break;
	 default://confirmation form for the revert
	 {
// The confirmation view applies the same location and editable filters as the delete, so it shows
// only records the delete would accept.
String idField=AppHelper.getStringParam(request, "ID");
    if(AppHelper.isBlank(idField)){
    throw new ConnectionException(" Record Not Found");
    }
				Map<String,String> flds = new HashMap<String,String>();

flds.put("ID", idField);

        if(!(sett.isAccessAllowedCsv("135,138")) && (sett.getUserId()!=1)){
            flds.put("LocationID", sett.getLocationId()+"");
        }

            flds.put("Editable","1");

        		String query=DefaultReport.stockIntakeSelect(sett.getSettingOrZero("StockIntakeEditLimit"), false, flds,sett);

         String sqt="SELECT " + query;
         ResultSetWrapper recordset=dbconn.query(sqt);

				if(!recordset.next()){
				throw new ConnectionException("The Specified Record Not Found or its no longer editable");
				}
						// Every database text passes through escapeHtml before entering the table,
						// and Qty is formatted to two decimals.
						AppHelper.appendString(mainArea, "<table class=\"table table-condensed table-striped\">" + "<tbody>" + "<tr><td>" + AppHelper.translate(sett,"Record ID") + ": </td><td>" + escapeHtml(recordset.getString("ID")) + "</td></tr>" + "<tr><td>" + AppHelper.translate(sett,"Stock ID") + ": </td><td>" + escapeHtml(recordset.getString("StockID")) + "</td></tr>" + "<tr><td>" + sett.getProductLabel() + ":</td><td>" + escapeHtml(recordset.getString("Product"))  + "</td></tr>" + "<tr><td>" + AppHelper.translate(sett,"Batch/Ref-No") + ": </td><td>" + escapeHtml(recordset.getString("BatchRefNo")) + "</td></tr>" + "<tr><td>" + AppHelper.translate(sett,"Date Returned") + ": </td><td>" + escapeHtml(recordset.getString("DatePurchased"))  + "</td></tr>" + "<tr><td>" + sett.getWareHouseLabel() + ":</td><td>" + escapeHtml(recordset.getString("WareHouse"))  + "</td></tr>" + "<tr><td>" + sett.getCustomerLabel() + ":</td><td>" + escapeHtml(recordset.getString("CustomerName"))   + "</td></tr>" + "<tr><td>" + sett.getOfficeLocationLabel() + ":</td><td>" + escapeHtml(recordset.getString("OfficeLocation"))   + "</td></tr>" + "<tr><td>" + AppHelper.translate(sett,"Quantity") + ": </td><td>" + AppHelper.formatNumber(recordset.getRoundedDouble("Qty"), 2)  + "</td></tr>" + "<tr><td>" + AppHelper.translate(sett,"Remarks") + ": </td><td>" + escapeHtml(recordset.getString("Notes")) + "</td></tr>" + "</tbody>" + "</table>");
// This path removes no payment voucher or customer journal, so the user is told to balance the
// account with a debit note.
AppHelper.appendString(mainArea, "<div class=\"callout callout-info\">Note that the Payment-Voucher/Refund registered when this stock  was returned will not be updated. To balance the "+sett.getCustomerLabel()+"'s account, you may have to write a DEBIT  "+sett.getFundNoteLabel()+" for the "+sett.getCustomerLabel()+"</div>");

							AppHelper.appendString(mainArea, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
							AppHelper.hiddenFormFields(mainArea, currentFileName,sett);
								// The hidden ID comes from the fetched record, not from the
								// request, so the form posts back the record that was shown.
								AppHelper.appendString(mainArea, "<input  type=\"hidden\" name=\"ID\" value=\"" + escapeHtml(recordset.getString("ID")) + "\"/>"     + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>" + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />" + "</form>");
		break;
	 }
	}

				AppHelper.writeOutput(request, response, dbconn, sett, AppHelper.translate(sett,"Cancel  Returned-Stock Record"), mainArea, rpMode);
	} catch(Throwable thrown){
		throw sneakyThrow(thrown);
	}
	}

@Override
public String getServletInfo() {
    return "StockIntakeReturnInwardDel";
}

//encodes a text value for use in HTML content and quoted attributes
private static String escapeHtml(String value) {
    // String.valueOf turns null into the text null instead of failing, and & is replaced first so
    // the entities added afterwards are not escaped twice.
    return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
}

//rethrows checked exceptions without declaring them
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException and erased at run time, so the cast never fails and
    // checked exceptions leave renderPage unchanged.
    throw (T) thrown;
}
}
