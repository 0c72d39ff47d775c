/*
 * Holds one customer's name, latest balance and per-bucket overdue totals for the aging summary.
 */
package app.sales;

public class CustomerAgingBucket {
    public String customerName = null;
    public double currentBalance = 0;
    public double agingAmounts[] = null;

    public CustomerAgingBucket(int nBuckets) {
        agingAmounts = new double[nBuckets];
    }

}
