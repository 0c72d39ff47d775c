/*
 * Holds one named string setting with an enabled flag, bound at construction to the
 * InvoicePrintRenderer that owns it.
 */
package app.sales;

public class NamedSetting {
    public String name;
    public String value;
    public boolean enabled;
    final InvoicePrintRenderer owner;

    public NamedSetting(InvoicePrintRenderer powner, String pname, String pvalue, boolean penabled) {
        owner = powner;
        name = null;
        value = null;
        enabled = false;
        name = pname;
        value = pvalue;
        enabled = penabled;
    }
}
