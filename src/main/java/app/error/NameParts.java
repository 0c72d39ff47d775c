/*
 * Holds a three-part name with start and end positions, which stay 0 when the three-argument
 * constructor is used; there are no setters. joinParts separates the parts with single spaces, so
 * ("A", "", "C") gives "A  C", and a null part appears as "null".
 */
package app.error;

public class NameParts
{
  private int startPos = 0;
  private int endPos = 0;
  private String prefix = "";
  private String suffix = "";
  private String middle = "";
  
  public NameParts(String pre, String mid, String suf)
  {
    this.prefix = pre;
    this.middle = mid;
    this.suffix = suf;
  }
  
  public NameParts(int startpos, int endpos, String pre, String mid, String suf)
  {
    this.startPos = startpos;
    this.endPos = endpos;
    this.prefix = pre;
    this.middle = mid;
    this.suffix = suf;
  }
  
  public int getStartPos()
  {
    return this.startPos;
  }
  
  public int getEndPos()
  {
    return this.endPos;
  }
  
  public String joinParts()
  {
    return this.prefix + " " + this.middle + " " + this.suffix;
  }
  
  public String getMiddle()
  {
    return this.middle;
  }
}
