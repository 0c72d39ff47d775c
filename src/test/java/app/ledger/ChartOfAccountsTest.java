/*
 * Builds an account group and accounts through the create servlets and maps journal type 7. It
 * then checks the account picker's filtering and escaping before and after a rename, and the group
 * list.
 */
package app.ledger;

import app.PageHarness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ChartOfAccountsTest extends PageHarness {

    @Test
    void accountsGroupsMappingAndPicker() {
        db.executeUpdate("delete from `accounts` where `ID`>28"); // the shipped chart stays
        // All groups are emptied, so 'Banks' is the only group.
        db.executeUpdate("delete from `accountgroups`");
        login("508", "509");
        render(new AccountGroupCreateServlet(), "POST", "rpMode", "4", "GroupName", "Banks", "AccountType", "6");
        String group = value("select `ID` from `accountgroups` where `GroupName`='Banks'");
        render(new AccountCreateServlet(), "POST", "rpMode", "4", "Code", "1010", "Name", "Main Bank", "AccountType", "6", "AccountGroup", group);
        render(new AccountCreateServlet(), "POST", "rpMode", "4", "Code", "4000", "Name", "Sales", "AccountType", "14");
        // An empty name is refused, so only two accounts exist above the shipped 28.
        String page = render(new AccountCreateServlet(), "POST", "rpMode", "4", "Code", "4001", "Name", "");
        assertTrue(page.contains("not provided"), page);
        assertEquals("2", value("select count(*) from `accounts` where `ID`>28"));
        assertEquals(group, value("select `AccountGroup` from `accounts` where `Code`='1010'"));

        String bank = value("select `ID` from `accounts` where `Code`='1010'");
        String sales = value("select `ID` from `accounts` where `Code`='4000'");
        // Each array field carries one value per mapped journal type, here only type 7.
        render(new AccountMappingServlet(), "POST", "rpMode", "4", "JournalType[]", "7", "Debit[]", bank, "Debit2[]", "-1",
                "Credit[]", sales, "Credit2[]", "-1");
        // an asset is debited upward (1), revenue credited upward (1)
        assertEquals(bank + ",1," + sales + ",1", value("select concat_ws(',',`Debit`,`DebitMode`,`Credit`,`CreditMode`) from `account_mapping` where `JournalType`=7"));

        String picker = render(new AccountPickerServlet(), "GET", "rpMode", "1", "Name", "Bank");
        // The filter 'Bank' keeps Main Bank, and the '>Sales<' check looks for Sales as a whole
        // cell text.
        assertTrue(picker.contains("Main Bank") && !picker.contains(">Sales<"), picker);
        // The new name contains an apostrophe and an ampersand to test storage and escaping.
        render(new AccountEditServlet(), "POST", "rpMode", "5", "ID", bank, "Code", "1010", "Name", "O'Brien & Sons Bank", "AccountGroup", group);
        // The name is stored as typed, while the picker below shows it escaped.
        assertEquals("O'Brien & Sons Bank", value("select `Name` from `accounts` where `ID`=" + bank));
        picker = render(new AccountPickerServlet(), "GET", "rpMode", "1", "Name", "Bank");
        assertTrue(picker.contains("O&#39;Brien &amp; Sons Bank"), picker);
        String groups = render(new AccountGroupViewServlet(), "GET", "rpMode", "1");
        assertTrue(groups.contains("Banks"), groups);
    }
}
