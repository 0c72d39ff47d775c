package app.error;

import java.util.Arrays;

/**
 * Running totals for one currency (or one group): numbered columns 1, 2, 3 ... each summing the
 * amounts added to it. Reports keep one per currency id in a map and write the sums at the end.
 */
public class CurrencyTotals
{

    private int currencyId = 0;
    /**
     * Starts with 8 columns, indexes 0 to 7; add() grows it as needed.
     */
    private double[] totals = new double[8];
    /** How many amounts were added since the last clear. */
    private int count = 0;

    public CurrencyTotals(int currencyId)
    {
        this.currencyId = currencyId;
    }

    /** A currency given as text; numeric text is its id, any other text gives id 0. */
    public CurrencyTotals(String currency)
    {
        this(toId(currency));
    }

    /**
     * The text is trimmed first, so " 12 " gives 12. Null or non-numeric text such as "abc" ends
     * in the catch and gives 0.
     */
    private static int toId(String currency)
    {
        try
        {
            return Integer.parseInt(currency.trim());
        } catch (Exception e)
        {
            return 0;
        }
    }

    public int currencyId()
    {
        return currencyId;
    }

    public int getCurrencyId()
    {
        return currencyId;
    }

    public int getCurrency()
    {
        return currencyId;
    }

    public int currency()
    {
        return currencyId;
    }

    /** Adds amount to column index; columns grow as needed. */
    public void add(int index, double amount)
    {
        // The index must not be negative: only indexes past the end are handled here.
        if (index >= totals.length)
        {
            // Grows to at least index + 1 and at least double the length. For example, index 20 on
            // 8 columns gives 21, and index 9 gives 16.
            totals = Arrays.copyOf(totals, Math.max(index + 1, totals.length * 2));
        }
        totals[index] += amount;
        // Counts amounts added, not columns, so two adds to one column count 2.
        count++;
    }

    /** The sum of column index; 0 for a column nothing was added to. */
    public double getTotal(int index)
    {
        if (index < 0 || index >= totals.length)
        {
            return 0;
        }
        return totals[index];
    }

    public double total(int index)
    {
        return getTotal(index);
    }

    public double amountAt(int index)
    {
        return getTotal(index);
    }

    public double getAmount(int index)
    {
        return getTotal(index);
    }

    public double get(int index)
    {
        return getTotal(index);
    }

    public double getValue(int index)
    {
        return getTotal(index);
    }

    public double valueAt(int index)
    {
        return getTotal(index);
    }

    /** Number of amounts added since the last clear; 0 means nothing to report. */
    public int count()
    {
        return count;
    }

    /** Sets every column back to 0; the currency id stays. */
    public void clear()
    {
        // The array keeps its grown length.
        Arrays.fill(totals, 0);
        count = 0;
    }

    public void reset()
    {
        clear();
    }

    /**
     * Moves to the group or currency id: the columns are cleared only when id differs from the
     * current one, so calling it before each add keeps summing within the same group.
     */
    public void reset(int id)
    {
        // The same id keeps the sums. Switching to another id and back again starts from zero.
        if (id != currencyId)
        {
            clear();
            currencyId = id;
        }
    }

    /** Called once the sums have been written; leaves the totals empty. */
    public void finish()
    {
        clear();
    }

    public void addAmount(int index, double amount) { add(index, amount); }
    public void begin(int id) { reset(id); }
    public void put(int index, double amount) { add(index, amount); }
    public void resetTotals() { reset(); }
}
