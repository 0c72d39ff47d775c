/*
 * Mutable double accumulator with an optional name, ordered by value alone so counters can be
 * sorted; the name plays no part in comparison. compareTo casts its argument, so comparing with
 * anything other than a DoubleCounter throws ClassCastException.
 */
package app.error;

public class DoubleCounter implements Comparable
{

    private String name = null;
    private double value = 0;

    public DoubleCounter()
    {}

    public DoubleCounter(double value)
    {
        this.value = value;
    }

    public void add(double amount)
    {
        value += amount;
    }

    public void subtract(double amount)
    {
        value -= amount;
    }

    public void multiply(double amount)
    {
        value *= amount;
    }

    public void setValue(double value)
    {
        this.value = value;
    }

    public double getValue()
    {
        return value;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public int compareWith(DoubleCounter counter)
    {
        return compareValues(value, counter.getValue());
    }

    /**
     * Three-way result from relational tests; if either value is NaN both tests are false and the
     * result is 1, while 0.0 and -0.0 compare equal.
     */
    public int compareValues(double value1, double value2)
    {
        return (value1 < value2 ? -1 : (value1 == value2 ? 0 : 1));
    }

    @Override
    public int compareTo(Object target)
    {
        return compareWith((DoubleCounter) target);
    }
}
