/*
 * Holds a label, an integer level and five long counters addressed by the numbers 1 to 5. The
 * counters start at zero and change only through addToCounter and subtractFromCounter, or are
 * cleared by reset; label and level survive a reset. The update methods ignore numbers outside 1
 * to 5, and getCounter returns 0 for them, so getCounter(6) is always 0.
 */
package app.error;

public class StatsCounter
{
  private String label = "";
  private int level = 0;
  private long counterOne = 0L;
  private long counterTwo = 0L;
  private long counterThree = 0L;
  private long counterFour = 0L;
  private long counterFive = 0L;
  
  /**
   * The level constructor leaves label empty and the label constructor leaves level at 0. The
   * explicit zeroing only repeats the field initializers.
   */
  public StatsCounter(int level)
  {
    this.level = level;
    this.counterOne = 0L;
    this.counterTwo = 0L;
    this.counterThree = 0L;
    this.counterFour = 0L;
    this.counterFive = 0L;
  }
  
  public StatsCounter(String label)
  {
    this.label = label;
    this.counterOne = 0L;
    this.counterTwo = 0L;
    this.counterThree = 0L;
    this.counterFour = 0L;
    this.counterFive = 0L;
  }
  
  public void reset()
  {
    this.counterOne = 0L;
    this.counterTwo = 0L;
    this.counterThree = 0L;
    this.counterFour = 0L;
    this.counterFive = 0L;
  }
  
  public int getLevel()
  {
    return this.level;
  }
  
  public void setLevel(int lvl)
  {
    this.level = lvl;
  }
  
  public String getLabel()
  {
    return this.label;
  }
  
  public void setLabel(String lbl)
  {
    this.label = lbl;
  }
  
  public long getCounter(int num)
  {
    switch (num)
    {
    case 1: 
      return this.counterOne;
    case 2: 
      return this.counterTwo;
    case 3: 
      return this.counterThree;
    case 4: 
      return this.counterFour;
    case 5: 
      return this.counterFive;
    }
    return 0L;
  }
  
  public void addToCounter(int num, long val)
  {
    switch (num)
    {
    case 1: 
      // Long addition wraps silently on overflow, and a negative val subtracts, so addToCounter(2,
      // -5) has the same effect as subtractFromCounter(2, 5).
      this.counterOne += val;
      break;
    case 2: 
      this.counterTwo += val;
      break;
    case 3: 
      this.counterThree += val;
      break;
    case 4: 
      this.counterFour += val;
      break;
    case 5: 
      this.counterFive += val;
    }
  }
  
  public void subtractFromCounter(int num, long val)
  {
    switch (num)
    {
    case 1: 
      this.counterOne -= val;
      break;
    case 2: 
      this.counterTwo -= val;
      break;
    case 3: 
      this.counterThree -= val;
      break;
    case 4: 
      this.counterFour -= val;
      break;
    case 5: 
      this.counterFive -= val;
    }
  }
}
