/*
 * Holds a three-part name plus an integer code and score, each of which stays 0 unless passed to a
 * constructor; there are no setters. joinParts returns head, mid and tail separated by single
 * spaces, so ("A", "B", "C") gives "A B C", and a null part appears as the text "null".
 */
package app.error;

public class NameRecord
{
  private int code = 0;
  private String head = "";
  private String tail = "";
  private String mid = "";
  private int score = 0;
  
  public NameRecord(String pre, String mid, String suf)
  {
    this.head = pre;
    this.mid = mid;
    this.tail = suf;
  }
  
  public NameRecord(int code, String pre, String mid, String suf)
  {
    this.code = code;
    this.head = pre;
    this.mid = mid;
    this.tail = suf;
  }
  
  public NameRecord(int code, String pre, String mid, String suf, int score)
  {
    this.code = code;
    this.head = pre;
    this.mid = mid;
    this.tail = suf;
    this.score = score;
  }
  
  public int getCode()
  {
    return this.code;
  }
  
  public String joinParts()
  {
    return this.head + " " + this.mid + " " + this.tail;
  }
  
  public String getMid()
  {
    return this.mid;
  }
  
  public int getScore()
  {
    return this.score;
  }
}
