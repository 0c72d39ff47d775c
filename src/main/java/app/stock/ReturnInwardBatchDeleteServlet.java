/*
 * Cancels a whole return-inward batch. Without a revert flag it shows the batch report and a
 * confirmation form. With revert set on mode 4 or 5 it deletes every still-editable intake in the
 * batch: for each one it takes the returned quantity off its stock row, clears the stock's
 * latest-intake markers when that intake was the latest, and removes the intake's journals. It
 * then copies the batch and its intakes into the deleted tables, removes them, and removes the
 * batch journals. A linked customer journal and payment voucher are reverted by dispatching to
 * their own handlers, and the commit happens only after both report success.
 */
package app.stock;

import app.db.DbConnector;
import app.db.ResultSetWrapper;
import app.error.ConnectionException;
import app.ledger.AccountingReport;
import app.session.SessionSettings;
import app.voucher.PVoucherDeleteServlet;
import app.web2.AppHelper;
import app.web2.BaseServlet;
import app.web2.CapturingResponse;
import app.web2.DefaultReport;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Both the bare path and the .jsp path reach this servlet, so links written in either form resolve
 * here.
 */
@WebServlet(name = "StockIntakeReturnInwardDelBatch", urlPatterns = { "/StockIntakeReturnInwardDelBatch", "/StockIntakeReturnInwardDelBatch.jsp" })
public class ReturnInwardBatchDeleteServlet extends BaseServlet {

	@Override
	public void renderPage(
	    HttpServletRequest request,
	    HttpServletResponse response,
	    DbConnector dbconn,
	    SessionSettings sett)
	{
	// Any throwable from the body, including the session, access and blank-id checks, reaches the
	// outer catch and is rethrown unchecked.
	try{
	AppHelper.checkSession(request, response, sett, dbconn);
	AppHelper.checkModuleAccess(request, sett, dbconn, "136", true);

	String currentFileName=AppHelper.getScriptName(request);
	String errorMessage="";
	StringBuilder mainArea=new StringBuilder();
	// rpMode picks the branch: 1 to 3 add nothing, 4 and 5 run the delete, and any other value
	// shows the confirmation form, which carries rpMode 4.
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
	// Deletion runs only when revert is true, and the CSRF token is checked before any query, so a
	// plain mode 4 request writes an empty body.
	if(AppHelper.isTrueString(AppHelper.getRequestValue(request, "revert"))){
		AppHelper.checkCsrfToken(request, dbconn, sett);

		int batchId=AppHelper.getAbsIntParam(request, "BatchID");

		//the intakes of the batch to be deleted, only while still editable
		Map<String,String> flds = new HashMap<String,String>();

flds.put("BatchID", batchId+"");

        // Users without access to module 135 or 138, other than user 1, are limited to their own
        // location, so another location's batch reads as not found.
        if(!(sett.isAccessAllowedCsv("135,138")) && (sett.getUserId()!=1)){
            flds.put("LocationID", sett.getLocationId()+"");
        }

            // Editable=1 together with the StockIntakeEditLimit setting keeps intakes outside the
            // edit limit out of the result, so they are never deleted.
            flds.put("Editable","1");

        		String query=DefaultReport.stockIntakeSelect(sett.getSettingOrZero("StockIntakeEditLimit"), false, flds,sett);

			ResultSetWrapper recordset=dbconn.query("SELECT " + query);

			// An empty result covers both a missing batch and one no longer editable; the message
			// names both cases.
			if(!recordset.next()){
			recordset.refreshRows();
			throw new ConnectionException("Return Inward record:" + batchId + " not found or its no longer editable");
			}
			// The reference, journal and voucher ids are read from the first row only and treated
			// as values shared by the whole batch.
			String batchrefno =  recordset.getString("BatchRefNo");
			int journalid =  recordset.getInt("JournalID");
			int paymentvoucherid =  recordset.getInt("PVoucherID");

		// The transaction starts after the lookup, so a not-found error leaves nothing open.
		dbconn.beginTransaction();

 // The existence check consumed the first row, so the cursor is rewound to process every intake,
 // that one included.
 recordset.beforeFirst();

 while(recordset.next()){
			int ChildRecID = recordset.getInt("StockID");
		          boolean ret=false;
			int intakeId = recordset.getInt("ID");
		 ResultSetWrapper stockRecord = dbconn.query("select * from `stocks` where `ID`="+ChildRecID);//fetch   from db

			if(!stockRecord.next()){
			throw new ConnectionException("The Associated Stock Record Not Found");
			}
                  //this intake is the latest one recorded on the stock
                  if((AppHelper.intEquals(intakeId , stockRecord.getInt("LastSID")))){
                    ret=true;
                    }

				double extraItems=0.0;
				double issueAmt=recordset.getRoundedDouble("Qty");
				// Refuses when the stock holds fewer units than were returned: Qty 10 with 6 in
				// stock gives 4 > 0 and aborts, while equal values pass and leave the stock at
				// zero.
				if((issueAmt-stockRecord.getRoundedDouble("UnitsInStock"))>0){
				throw new ConnectionException("Some part of the product in that stock/"+ sett.getWareHouseLabel() +" has been sold and thus return inwards can not be deleted");
				}
				// The quantity is negated so that the SET clause adds a negative amount, e.g.
				// UnitsInStock+(-10.0).
				double reduceBy=-issueAmt;

			String updateQuery="UPDATE `stocks` SET ";
			String setQuery;
				if(!ret){
                    // DateOfChange becomes this intake's own DateRegistered.
                    setQuery=updateQuery + "`UnitsInStock` =`UnitsInStock`+(" + reduceBy + ")," + "`DateOfChange`=date('" + recordset.getString("DateRegistered") + "')";
                }else{
                    setQuery=updateQuery + "`UnitsInStock` =`UnitsInStock`+(" + reduceBy + ")," + "`LastSID` = NULL," + "`LastStockDate` = NULL";
                }
				dbconn.executeUpdate(setQuery + " WHERE `ID` =" + ChildRecID + " ");
            // Journals of types 20 and 21 are removed by intake id here; types 46 and 47 are
            // removed by batch id after the loop.
            AccountingReport.removeJournal(dbconn, sett, 0, intakeId, 20);
            AccountingReport.removeJournal(dbconn, sett, 0, intakeId, 21);
}
		recordset.refreshRows();

		//keep a copy of the batch in the deleted tables, then remove it
		dbconn.executeUpdate("insert into `stockintakes_d` select * from `stockintakes` where `BatchID`="+ batchId);
		dbconn.executeUpdate("insert into `stockintakes_b_d` select * from `stockintakes_b` where `ID_`="+ batchId);
		// The deletes come after both copies, because the copy statements select the same rows
		// these statements remove.
		dbconn.executeUpdate("delete from `stockintakes`   WHERE `BatchID` =" + batchId + " ");
		dbconn.executeUpdate("delete  from `stockintakes_b` where `ID_`="+batchId+"");
            AccountingReport.removeJournal(dbconn, sett, 0, batchId, 46);
            AccountingReport.removeJournal(dbconn, sett, 0, batchId, 47);

		//revert the customer journal inside the same transaction
if(journalid>0 && dbconn.query("SELECT `ID` from  `journals` where `ID`="+journalid).next()){
	    AppHelper.logDebug(sett, "calling for deletion of customer journal");
// These attributes are the inputs to the revert handler; the voucher branch sets the same names
// again, overwriting ID_ and Reason.
request.setAttribute("ign_pre_called_amodule", true);
request.setAttribute("TransactionCommit", false);
request.setAttribute("ID_", journalid);
request.setAttribute("Reason", "Return-Inward Cancled/Deleted");
request.setAttribute("revertjournal", "true");
request.setAttribute("nosavedeleted", "true");
// The handler writes into a separate CapturingResponse, and its content is not read afterwards.
CapturingResponse capturingResponse=new CapturingResponse();
        dispatchQuietlyByName(request, capturingResponse, dbconn, sett,"/Cust_TransRevert6.jsp", "sales.Cust_TransRevert6");

		// The result is logged; a failed revert stops the commit.
		boolean ts=AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"));
		AppHelper.logDebug(sett, "Transaction Status:"+ts);
		if(!ts){
		throw new ConnectionException("The customer journal:" + journalid + " could not be reverted");
		}
}
		//revert the payment voucher inside the same transaction
if(paymentvoucherid>0 && dbconn.query("SELECT `ID` from  `pvoucher` where `ID`="+paymentvoucherid).next()){
		AppHelper.logDebug(sett, "calling for deletion of paymentvoucher");
request.setAttribute("ign_pre_called_amodule", true);
request.setAttribute("TransactionCommit", false);
request.setAttribute("ID_", paymentvoucherid);
request.setAttribute("Reason", "Return-Inward Cancled/Deleted");
request.setAttribute("revertpvoucher", "true");
request.setAttribute("nosavedeleted", "true");
CapturingResponse capturingResponse=new CapturingResponse();
        // Unlike the journal revert, this target is dispatched by class reference rather than by
        // class name.
        dispatchQuietly(request, capturingResponse, dbconn, sett,"/PVoucher_Del.jsp", PVoucherDeleteServlet.class);

        boolean ts=AppHelper.isTrueObject(request.getAttribute("TransactionSuccess"));
		AppHelper.logDebug(sett, "Transaction Status:"+ts);
		if(!ts){
		throw new ConnectionException("The payment voucher:" + paymentvoucherid + " could not be reverted");
		}
}

// The form submission is recorded before the commit, so it is saved with the deletions.
AppHelper.recordFormSubmission(request, dbconn, sett);

			// commitSafely signals failure by returning false, which is turned into an exception
			// carrying the connection's last errors.
			boolean commitSuccessField=dbconn.commitSafely();

			if(commitSuccessField){
				// The activity log, notification 12 and header message happen only after a
				// successful commit.
				AppHelper.logActivity(request, sett, dbconn, AppHelper.translateRaw(sett,"Deleted") + " " + AppHelper.translateRaw(sett,"Return") + " " + AppHelper.translateRaw(sett,"Inward") + " " + AppHelper.translateRaw(sett,"with") + " BatchID:" + batchId + " " + AppHelper.translateRaw(sett,"Batch/Ref") + ":" +batchrefno  + "");
				AppHelper.sendNotification(sett, dbconn, 12, AppHelper.translateRaw(sett,"Deleted") + " " + AppHelper.translateRaw(sett,"Return") + " " + AppHelper.translateRaw(sett,"Inward") + " " + AppHelper.translateRaw(sett,"with") + " BatchID:" + batchId + " " + AppHelper.translateRaw(sett,"Batch/Ref") + ":" +batchrefno  + "");
				sett.setHeaderBuffer("Return Inward with BatchID: '" + batchId + "'  Deleted");
				recordset.refreshRows();
			}else{
			throw new ConnectionException(dbconn.getLastErrors());
			}
	}
	 } catch(SQLException e2){
		 // SQL errors are logged with the last query; other errors are logged and their message is
		 // shown in the footer. The page is still written afterwards.
		 AppHelper.logSqlErrorNamed(dbconn.getLastQuery(), e2, sett, getServletInfo());
	 } catch( Exception e2){
		 AppHelper.logException(e2, sett);
	     sett.setFooterBuffer(e2.getMessage());
	 }
		 break;
	 default://confirmation form for the revert
	 {
String idField=AppHelper.getStringParam(request, "BatchID");
    if(AppHelper.isBlank(idField)){
    // A blank BatchID throws out of the switch to the outer catch, which rethrows it unchecked.
    throw new ConnectionException(" Record Not Found");
    }

//show the batch report so the user sees what is to be reverted
    CapturingResponse capturingResponse=new CapturingResponse(response);
    // The printer servlet's output is captured and copied into mainArea above the form.
    dispatchToClass(request, capturingResponse, dbconn, sett,"/StockIntakeReturnInwardPrinter.jsp", StockIntakeReturnInwardPrinter.class);

		AppHelper.appendString(mainArea, capturingResponse.getContent());
		AppHelper.appendString(mainArea, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
        AppHelper.hiddenFormFields(mainArea, currentFileName,sett);
		// The BatchID is escaped for &, double quote and < so it stays inside the value attribute.
		AppHelper.appendString(mainArea, "<input  type=\"hidden\" name=\"BatchID\" value=\"" + idField.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"/>"    + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>" + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Cancel/Revert\"    />" + "</form>");
		break;
	 }
	}

				// Writes mainArea for every mode; in the delete modes it is empty and the outcome
				// travels in the header or footer buffers.
				AppHelper.writeOutput(request, response, dbconn, sett, AppHelper.translate(sett,"Cancel  Returned-Stock Record"), mainArea, rpMode);
	} catch(Throwable thrown){
		throw sneakyThrow(thrown);
	}
	}

@Override
public String getServletInfo() {
    // This name also tags SQL error logs from the catch above.
    return "StockIntakeReturnInwardDelBatch";
}

//rethrows checked exceptions without declaring them
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site and erased at run time, so the cast never
    // fails and the original throwable propagates unchanged.
    throw (T) thrown;
}
}
