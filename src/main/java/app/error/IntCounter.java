/*
 * Mutable int accumulator with an optional name, ordered by value only; compareTo accepts only
 * IntCounter arguments. Arithmetic follows Java int rules, so add, multiply and increment wrap
 * around on overflow.
 */
package app.error;

public class IntCounter implements Comparable
{

    private String name = null;
    private int value = 0;

    public IntCounter()
    {}

    public IntCounter(int value)
    {
        this.value = value;
    }

    public void add(int amount)
    {
        value += amount;
    }

    public void subtract(int amount)
    {
        value -= amount;
    }

    public void multiply(int amount)
    {
        value *= amount;
    }

    public void increment()
    {
        value++;
    }

    public void decrement()
    {
        value--;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    public int getValue()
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

    public int compareWith(IntCounter counter)
    {
        return compareValues(value, counter.getValue());
    }

    /**
     * Compares instead of subtracting: value1 - value2 overflows for Integer.MIN_VALUE and 1,
     * giving a positive result and inverting the order.
     */
    public int compareValues(int value1, int value2)
    {
        return (value1 < value2 ? -1
                : (value1 == value2 ? 0 : 1));
    }

    @Override
    public int compareTo(Object target)
    {
        return compareWith((IntCounter) target);
    }
}
