/*
 * Rebuilds the ledger from scratch. Inside one transaction it deletes all rows from the journal,
 * entry, balance, net-income and depreciation tables, then posts one opening journal per category
 * from current figures in the operational tables. Each category follows the same steps: sum a
 * column, skip the category when the total is 0, insert an account_journal row, read its ID back,
 * then add a debit entry and a credit entry for the same amount so the journal balances. Only the
 * session user with ID 1 gets past the first check, and the transaction is committed only after
 * every category has been processed.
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

@WebServlet(name = "Account_Journal_Initial", urlPatterns = { "/Account_Journal_Initial", "/Account_Journal_Initial.jsp" })
public class AccountJournalInitial extends AccountingReport {

	// Module code 515 is checked before the user ID test. The page buffer stays empty, so the
	// outcome is reported only through the session header or footer messages.
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnector db, SessionSettings session) {

		// 1. Session verification
		AppHelper.checkSession(request, response, session, db);

		// 2. Module verify
		AppHelper.checkModuleAccess(request, session, db, "515", true);

		AppHelper.getScriptName(request);
		StringBuilder apagebuffer = new StringBuilder();

		int rpmode = 0;

		try {
			// The exception is thrown before beginTransaction, so a refused user causes no
			// deletes.
			if (session.getUserId() != 1) {
				// only the one with id 1 is allowed
				throw new ConnectionException("Only User with ID: 1 can use this module");
			}
			double bal = 0;

			// This one date string is used as ValueDate for every opening journal, while
			// DateTimeEntry comes from the database's UTC_TIMESTAMP().
			String date = AppHelper.nowDateString();
			String description = "Current payable,receivable , stock balances,Bank Balances,Fixed assets etc";

			// All deletes and inserts below share this transaction and become permanent only
			// through commitSafely at the end.
			db.beginTransaction();

			// 1. empty the tables
			db.executeUpdate("delete from `account_bal`");
			db.executeUpdate("delete from `account_entries`");
			db.executeUpdate("delete from `account_journal`");
			db.executeUpdate("delete from `account_netincome`");
			// Clears the sequences_id row named account_journal, the same name seq_next_val is
			// called with for each new journal ID below.
			db.executeUpdate("delete FROM `sequences_id` where `Name`='account_journal'");
			// Accumulated depreciation is zeroed and its history deleted. This matches the opening
			// fixed-asset journal, which posts the full Amount values with depreciation ignored.
			db.executeUpdate("update `fixedassets` set `ApprDepr`=0");
			db.executeUpdate("delete from `fixedassets_depre`");

			// 2. Get the sum from the fixed assets register and post it
			// against the black hole account
			ResultSetWrapper rst_bal = db.query("select sum(`Amount`) as  `FixedAssets` from `fixedassets` where `Status`=1");
			// A SUM without GROUP BY always yields exactly one row, so next() is called without
			// checking its result.
			rst_bal.next();
			bal = rst_bal.getRoundedDouble("FixedAssets");
			if (bal != 0) {
				// bal is concatenated as a Java double, so a total of 1500 is written into the SQL
				// as '1500.0'.
				db.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal'),`TransactionAmount`='" + bal + "'"
						+ ",`Description`='All Fixed Assets with depreciation ignored'" + ",`ValueDate`='" + date + "'"
						+ ",`DateTimeEntry`=UTC_TIMESTAMP()");
				// The ID must be read right after its own insert, before the next journal insert,
				// because both entries below are linked to it.
				int jid = db.getLastSequenceInsertId();
				// 1. debit fixed assets
				insertEntry(db, session, jid, 1, 1, 0, bal, date);
				// 2. credit black hole
				insertEntry(db, session, jid, 15, 1, 1, bal, date);
			}

			// 2. Get the receivables from customers
			rst_bal = db.query("select sum(`CurrentBal`) as  `ReceiveAble` from `" + session.getPickerTable() + "`");
			rst_bal.next();
			// The customer total is negated before posting: a summed CurrentBal of -250 becomes an
			// opening amount of 250, and a sum of 0 skips the journal.
			bal = -1 * rst_bal.getRoundedDouble("ReceiveAble");

			if (bal != 0) {
				db.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal'),`TransactionAmount`='" + (bal) + "'"
						+ ",`Description`='Current Receivable: " + session.getCustomerLabel() + " net balances'" + ",`ValueDate`='" + date
						+ "'" + ",`DateTimeEntry`=UTC_TIMESTAMP()");
				int jid = db.getLastSequenceInsertId();
				// 1. debit customers
				insertEntry(db, session, jid, 2, 1, 0, bal, date);
				// 2. credit black hole
				insertEntry(db, session, jid, 15, 1, 1, bal, date);
			}

			// 3. Get the payables to suppliers
			rst_bal = db.query("select sum(`SCurrentBal`) as  `PayAbale` from `suppliers`");
			rst_bal.next();
			// Supplier balances are used with the sign they sum to. Here the fixed account is
			// debited and the supplier account credited, the reverse direction of the other
			// categories.
			bal = rst_bal.getRoundedDouble("PayAbale");
			if (bal != 0) {
				db.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal'),`TransactionAmount`='" + (bal) + "'"
						+ ",`Description`='Current Payble: " + session.getSupplierLabel() + " net balances'" + ",`ValueDate`='" + date + "'"
						+ ",`DateTimeEntry`=UTC_TIMESTAMP()");
				int jid = db.getLastSequenceInsertId();
				// 1. debit black hole
				insertEntry(db, session, jid, 15, 0, 0, bal, date);
				// 2. credit suppliers
				insertEntry(db, session, jid, 6, 1, 1, bal, date);
			}

			// 4. get the stock value current from stocks.
			rst_bal = db.query("SELECT sum(`UnitCostPrice`*`UnitsInStock`*`ToGCRate`) as `StockValue` from `stocks`");
			rst_bal.next();
			bal = rst_bal.getRoundedDouble("StockValue");
			if (bal != 0) {
				db.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal'),`TransactionAmount`='" + (bal) + "'"
						+ ",`Description`='Current Stock Value'" + ",`ValueDate`='" + date + "'"
						+ ",`DateTimeEntry`=UTC_TIMESTAMP()");
				int jid = db.getLastSequenceInsertId();
				// 1. debit stock
				insertEntry(db, session, jid, 3, 1, 0, bal, date);
				// 2. credit black hole
				insertEntry(db, session, jid, 15, 1, 1, bal, date);
			}

			// 4.1 get the raw material value current from stocks.
			rst_bal = db.query("SELECT sum(`UnitCostPrice`*`UnitsInStock`*`ToGCRate`) as `RawMStockValue` from `stocks_rawm`");
			rst_bal.next();
			bal = rst_bal.getRoundedDouble("RawMStockValue");
			if (bal != 0) {
				db.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal'),`TransactionAmount`='" + (bal) + "'"
						+ ",`Description`='Current Material Stock Value'" + ",`ValueDate`='" + date + "'"
						+ ",`DateTimeEntry`=UTC_TIMESTAMP()");
				int jid = db.getLastSequenceInsertId();
				// 1. debit raw material stock
				insertEntry(db, session, jid, 16, 1, 0, bal, date);
				// 2. credit black hole
				insertEntry(db, session, jid, 15, 1, 1, bal, date);
			}

			// 5 get the total bank Balance
			rst_bal = db.query("SELECT sum(`CurrentBal`*`ToGCRate`) as `BankBalance` from `bankacc`,`currency` where `bankacc`.`Currency`=`currency`.`ID`");
			rst_bal.next();
			bal = rst_bal.getRoundedDouble("BankBalance");

			if (bal != 0) {
				db.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal'),`TransactionAmount`='" + (bal) + "'"
						+ ",`Description`='Current Balances in Bank Accounts'" + ",`ValueDate`='" + date + "'"
						+ ",`DateTimeEntry`=UTC_TIMESTAMP()");
				int jid = db.getLastSequenceInsertId();
				// 1. debit Bank
				insertEntry(db, session, jid, 5, 1, 0, bal, date);
				// 2. credit black hole
				insertEntry(db, session, jid, 15, 1, 1, bal, date);
			}

			// 6 get the total current cash at hand basically post all cash
			// receipts and cash payments and get the difference
			rst_bal = db.query("SELECT sum(`Amount`*`ToGCRate`) as `TotalCashReceipts` from `receipts` where `PaymentMode`=0");
			rst_bal.next();

			double cash_receipts = rst_bal.getRoundedDouble("TotalCashReceipts");

			// approved cash expenses
			rst_bal = db.query("SELECT sum(`Amount`*`ToGCRate`) as `TotalCashExpenses` from `expensies` where `FundFrom`=0 AND `Approved`=1");
			rst_bal.next();

			double cash_expanse = rst_bal.getRoundedDouble("TotalCashExpenses");

			// cash that was banked
			rst_bal = db.query("SELECT sum(`Amount`*`ToGCRate`) as `TotalBankedCash` from `bankedcash` where `bankedcash`.`FundSource`=0");
			rst_bal.next();

			double cash_banked = rst_bal.getRoundedDouble("TotalBankedCash");

			// cash payment vouchers
			rst_bal = db.query("SELECT sum(`Amount`*`ToGCRate`) as `TotalCashPayment` from `pvoucher` where `Mode`=0");
			rst_bal.next();
			double cash_payment = rst_bal.getRoundedDouble("TotalCashPayment");

			// obtain the current cash balance.
			bal = cash_receipts - cash_expanse - cash_banked - cash_payment;
			if (bal != 0) {
				db.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal'),`TransactionAmount`='" + (bal) + "'"
						+ ",`Description`='Current Cash at Hand'" + ",`ValueDate`='" + date + "'"
						+ ",`DateTimeEntry`=UTC_TIMESTAMP()");
				int jid = db.getLastSequenceInsertId();
				// 1. debit cash
				insertEntry(db, session, jid, 4, 1, 0, bal, date);
				// 2. credit black hole
				insertEntry(db, session, jid, 15, 1, 1, bal, date);
			}

			// The submission is recorded inside the transaction, so it commits together with the
			// journals.
			AppHelper.recordFormSubmission(request, db, session);
			// commitSafely signals failure through its return value. Its errors become the footer
			// message, and no activity is logged.
			if (!db.commitSafely()) {
				throw new ConnectionException(db.getLastErrors());
			}
			// The activity is logged only after a successful commit.
			AppHelper.logActivity(request, session, db, AppHelper.translateText(session, "Made") + " " + AppHelper.translateText(session, "Journal Entries") + " for " + description);
			session.setHeaderBuffer(AppHelper.translate(session, "Specified") + " " + description + " " + AppHelper.translate(session, "Journal Entry") + " " + AppHelper.translate(session, "saved"));
		} catch (SQLException e) {
			// SQL failures are logged with the last executed query and this servlet's name.
			AppHelper.logSqlErrorNamed(db.getLastQuery(), e, session, getServletInfo());
		} catch (Exception ex) {
			session.setFooterBuffer(ex.getMessage());
		}

		AppHelper.writeOutput(request, response, db, session, AppHelper.translate(session, "Post Initial Journal Entry"), apagebuffer, rpmode);
	}

	// The returned name labels the SQL error logs written from this servlet.
	@Override
	public String getServletInfo() {
		return "Account_Journal_Initial";
	}

}
