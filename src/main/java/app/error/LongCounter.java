/*
 * Mutable long accumulator with an optional name, ordered by value only for sorting; it has no
 * value constructor, so each instance starts at 0. compareTo casts, so other types throw
 * ClassCastException.
 */
package app.error;

public class LongCounter implements Comparable
{

    private String name = null;
    private long value = 0;

    public void add(long amount)
    {
        value += amount;
    }

    public void subtract(long amount)
    {
        value -= amount;
    }

    public void multiply(long amount)
    {
        value *= amount;
    }

    public void increment()
    {
        value += 1;
    }

    public void decrement()
    {
        value -= 1;
    }

    public void setValue(long value)
    {
        this.value = value;
    }

    public long getValue()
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

    public int compareWith(LongCounter counter)
    {
        return compareValues(value, counter.getValue());
    }

    /**
     * Relational tests rather than subtraction, since Long.MIN_VALUE - 1 overflows to a positive
     * long and would reverse the sign.
     */
    public int compareValues(long value1, long value2)
    {
        return (value1 < value2 ? -1 : (value1 == value2 ? 0 : 1));
    }

    @Override
    public int compareTo(Object target)
    {
        return compareWith((LongCounter) target);
    }
}
