/*
 * Mutable row of up to eight strings in public fields named by position, plus an int index. Each
 * String-only constructor fills the leading fields from its arguments in order and leaves the rest
 * null. index stays -1 in every constructor except the (int, String) form, which sets only index
 * and first. That means new RowValues("a", "b") leaves index at -1, while new RowValues(3, "a")
 * sets index to 3 and second stays null.
 */
package app.error;

public class RowValues
{
  public String first = null;
  public String second = null;
  public String third = null;
  public String fourth = null;
  public String fifth = null;
  public String sixth = null;
  public String seventh = null;
  public String eighth = null;
  public int index = -1;
  
  public RowValues() {}
  
  public RowValues(int i, String f) {
    this.first = f;
    this.index = i;
  }
  
  public RowValues(String f, String s) {
    this.first = f;
    this.second = s;
  }
  
  public RowValues(String f, String s, String t) {
    this.first = f;
    this.second = s;
    this.third = t;
  }
  
  public RowValues(String f, String s, String t, String f2) {
    this.first = f;
    this.second = s;
    this.third = t;
    this.fourth = f2;
  }
  
  public RowValues(String f, String s, String t, String f2, String f3) {
    this.first = f;
    this.second = s;
    this.third = t;
    this.fourth = f2;
    this.fifth = f3;
  }
  
  public RowValues(String f, String s, String t, String f2, String f3, String f4) {
    this.first = f;
    this.second = s;
    this.third = t;
    this.fourth = f2;
    this.fifth = f3;
    this.sixth = f4;
  }
  
  public RowValues(String f, String s, String t, String f2, String f3, String f4, String f5) {
    this.first = f;
    this.second = s;
    this.third = t;
    this.fourth = f2;
    this.fifth = f3;
    this.sixth = f4;
    this.seventh = f5;
  }
  
  public RowValues(String f, String s, String t, String f2, String f3, String f4, String f5, String f6) {
    this.first = f;
    this.second = s;
    this.third = t;
    this.fourth = f2;
    this.fifth = f3;
    this.sixth = f4;
    this.seventh = f5;
    this.eighth = f6;
  }
}
