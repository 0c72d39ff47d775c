/*
 * Declares a ResultSet extension that adds operations for refreshing rows and resetting the
 * cursor, paging queries (page size, page count, current page index), text and label reads by
 * column index or name, value formatting, and numeric accessors that return double or float.
 * Several of the numeric accessors take either a column index or a column name, and some take a
 * second int argument. Only some methods declare SQLException, so the name-based ratio, score,
 * weight and rate reads and both formatValue forms cannot throw it as a checked exception.
 */
package app.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract interface ExtendedResultSet extends ResultSet
{
  public abstract void refreshRows();
  
  public abstract void resetCursor();
  
  public abstract int sizeOfPage();
  
  public abstract int pageCount();
  
  public abstract int pageIndex();
  
  public abstract String readText(int paramInt)
    throws SQLException;
  
  public abstract String readText(String paramString)
    throws SQLException;
  
  public abstract String readLabel(int paramInt)
    throws SQLException;
  
  public abstract String readLabel(String paramString)
    throws SQLException;
  
  public abstract String formatValue(int paramInt);
  
  public abstract String formatValue(String paramString);
  
  public abstract double ratioAt(int paramInt1, int paramInt2)
    throws SQLException;
  
  public abstract double ratioFor(String paramString, int paramInt);
  
  public abstract double scoreOf(String paramString);
  
  public abstract double totalAt(int paramInt)
    throws SQLException;
  
  public abstract float weightAt(int paramInt1, int paramInt2)
    throws SQLException;
  
  public abstract float weightFor(String paramString, int paramInt);
  
  public abstract float rateAt(int paramInt)
    throws SQLException;
  
  public abstract float rateFor(String paramString);
}
