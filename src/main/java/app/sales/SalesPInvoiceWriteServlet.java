package app.sales;

/** The proforma invoice writer (Sales_PInvoiceWrite) under the name the storefront dispatches to. */
public class SalesPInvoiceWriteServlet extends SalesInvoiceWriteServlet2 {
}
