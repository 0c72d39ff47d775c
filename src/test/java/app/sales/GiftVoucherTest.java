/*
 * Walks gift vouchers through creation, topping up and viewing, against a bank account made
 * through its own creation page. Vouchers of 100 and 200 and a top-up of 50 must all reach the
 * bank lodgement table, so the lodgements sum to 350. The first voucher's ledger holds 100 then
 * 50, and its balance is 150.
 */
package app.sales;

import app.PageHarness;
import app.finance.BankAccountCreateServlet;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Gift vouchers: created and topped up against a bank lodgement, then viewed with their ledger. */
class GiftVoucherTest extends PageHarness {

    @Test
    void vouchersAreLodgedToTheBankAndKeepALedger() {
        // Emptying the lodgement table makes the sum of 350 below count only this test's vouchers.
        for (String t : new String[]{"gift_voucher", "gift_voucher_ledger", "bankedcash"}) {
            db.executeUpdate("delete from `" + t + "`");
        }
        db.executeUpdate("delete from `bankacc` where `ID`>1"); // bank account 1 ships with the schema
        login("6", "7", "8", "9", "36", "37", "38", "118", "119", "272", "273");
        render(new BankAccountCreateServlet(), "POST", "rpMode", "4", "BankName", "First Bank", "AccName", "Tills", "AccNumber", "0011",
                "AccType", "Current", "Currency", "0", "CurrentBal", "0");
        // The account id is auto-assigned, so it is read back by the account name.
        String bank = value("select `ID` from `bankacc` where `AccName`='Tills'");

        // An empty code is refused before any voucher is stored.
        String noCode = render(new GiftVoucherCreate(), "POST", "rpMode", "4", "Code", "", "Amount", "100", "BankAccID", bank, "BankCurrency", "0");
        assertTrue(noCode.contains("Code not provided"), noCode);
        String page = render(new GiftVoucherCreate(), "POST", "rpMode", "4", "Code", "GV-100", "Amount", "100", "BankAccID", bank, "BankCurrency", "0");
        assertEquals("100", value("select round(`Balance`) from `gift_voucher` where `Code`='GV-100'"), page);
        render(new GiftVoucherCreate(), "POST", "rpMode", "4", "Code", "GV-200", "Amount", "200", "BankAccID", bank, "BankCurrency", "0");
        // A top-up names the voucher by its serial number SN, not by its code.
        String sn = value("select `SN` from `gift_voucher` where `Code`='GV-100'");
        String added = render(new GiftVoucherAddFunds(), "POST", "rpMode", "4", "ID", sn, "Amount", "50", "BankAccID", bank, "BankCurrency", "0");
        assertEquals("150", value("select round(`Balance`) from `gift_voucher` where `SN`=" + sn), added);
        assertEquals("100,50", value("select group_concat(round(`Amount`) order by `STN`) from `gift_voucher_ledger` where `GV_SN`=" + sn));
        assertEquals("350", value("select round(sum(`Amount`)) from `bankedcash`"));

        assertTrue(render(new GiftVoucherViewServlet(), "GET", "rpMode", "1").contains("GV-200"));
        assertTrue(render(new GiftVoucherLedgerServlet(), "GET", "rpMode", "1", "ID", sn).contains("150"));
        // rpMode 2 gives the ledger as XML with two-decimal attributes; the 50 top-up row carries
        // the running balance of 150.
        String xml = render(new GiftVoucherLedgerServlet(), "GET", "rpMode", "2", "ID", sn);
        assertTrue(xml.contains("Amount=\"50.00\" Balance=\"150.00\""), xml);
    }
}
