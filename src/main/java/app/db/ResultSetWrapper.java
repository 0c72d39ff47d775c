/*
 * Wraps a JDBC result set so queries can be read without checked exceptions. The cursor moves, the
 * common getters and close() use Lombok's @SneakyThrows, which rethrows the driver's SQLException
 * as is but undeclared, while the rest of the ResultSet interface passes straight through and
 * still declares it. Every call goes to the one delegate held in resultSet, so the wrapper keeps
 * no cursor or row state of its own and a move made through any method is seen by all the others.
 * On top of the delegation it adds row counting that puts the cursor back, null-free and JSON text
 * readers, a forgiving int reader, aliases of getDouble and getFloat, rounded numeric readers, and
 * a close that also closes the producing statement.
 */
package app.db;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * The result set DbConnector's queries return. It delegates every ResultSet call to the driver's
 * result set; the reads and cursor moves used everywhere throw their SQLException unchecked, and
 * a few convenience readers are added. Closing it also closes the statement that produced it,
 * since DbConnector leaves that statement open.
 */
@SuppressWarnings("deprecation")
public class ResultSetWrapper implements ResultSet {

	/**
	 * Decimal places kept by getRoundedDouble() and getRoundedFloat(). Enough for exchange rates,
	 * while the binary noise of sums and float columns (12.499999999999998) goes away.
	 */
	protected static final int ROUNDING_SCALE = 8;

	/**
	 * The driver's result set that every call is forwarded to; it is the only state, so this
	 * wrapper's cursor position is exactly the delegate's. Being protected, subclasses can call
	 * the driver directly and handle SQLException themselves.
	 */
	protected final ResultSet resultSet;

	/**
	 * The result set is taken without a check; a null here only shows up as a NullPointerException
	 * on the first forwarded call.
	 */
	public ResultSetWrapper(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	// ---- cursor ----

	@Override
	@SneakyThrows
	public boolean next() {
		// Returns false once the cursor has passed the last row, and at once for an empty result.
		// The SQLException is hidden from the signature, so a caller that wants to catch it has to
		// catch Exception: a catch of SQLException around a call that declares none does not
		// compile.
		return resultSet.next();
	}

	@Override
	@SneakyThrows
	public boolean first() {
		// Moves to the first row and returns false when there is none. Like beforeFirst() and the
		// moves in getRowCount(), it needs a scrollable result set; on a TYPE_FORWARD_ONLY one
		// JDBC drivers throw SQLException, which comes out here unchecked.
		return resultSet.first();
	}

	@Override
	@SneakyThrows
	public void beforeFirst() {
		// Leaves the cursor before the first row, so the next call to next() lands on row 1.
		resultSet.beforeFirst();
	}

	/**
	 * Moves back before the first row, so the rows can be read again with next().
	 */
	public void resetCursor() {
		// Only forwards to beforeFirst() and does not run the query again, so the same rows are
		// read a second time. A forward-only result set makes it throw.
		beforeFirst();
	}

	/**
	 * Number of rows in the result. The cursor is put back where it was.
	 */
	@SneakyThrows
	public int getRowCount() {
		// isAfterLast() has to be read first. getRow() returns 0 both before the first row and
		// after the last, so the row number alone cannot tell which of the two positions to
		// restore.
		boolean afterLast = resultSet.isAfterLast();
		int row = resultSet.getRow();
		// last() jumps to the final row, and that row's number is the count; on an empty result
		// last() returns false and the count is 0. Example: with the cursor on row 3 of 10, row is
		// 3, last() moves to row 10, getRow() gives 10, and absolute(3) below puts the cursor back
		// on row 3.
		int count = resultSet.last() ? resultSet.getRow() : 0;
		// Restores whichever of three positions the cursor had: after the last row; before the
		// first (row 0 without afterLast, which also covers an empty result); or on a numbered
		// row.
		if (afterLast)
			resultSet.afterLast();
		else if (row == 0)
			resultSet.beforeFirst();
		else
			resultSet.absolute(row);
		return count;
	}

	public int pageIndex() {
		// Returns the total row count from getRowCount(), with the same cursor save and restore,
		// not a position within the rows.
		return getRowCount();
	}

	// ---- closing ----

	/**
	 * Closes the result set and the statement that produced it.
	 */
	@Override
	@SneakyThrows
	public void close() {
		// The statement is fetched before the result set is closed, because JDBC methods called on
		// a closed result set throw SQLException. getStatement() returns null for result sets that
		// no statement produced, such as those from DatabaseMetaData, hence the null check below.
		Statement statement = resultSet.getStatement();
		// If this close throws, the exception leaves the method before the statement is reached,
		// and the statement stays open.
		resultSet.close();
		// Once both are closed, any later read through this wrapper throws the driver's
		// SQLException.
		if (statement != null)
			statement.close();
	}

	public void refreshRows() {
		// Closes the result set and its statement exactly as close() does; the wrapper cannot be
		// read afterwards.
		close();
	}

	public void release() {
		// Forwards to close(), so the statement is closed as well.
		close();
	}

	public void closeAll() {
		// Also just close(): it closes this result set and the one statement that produced it,
		// nothing more.
		close();
	}

	// ---- readers ----

	@Override
	@SneakyThrows
	public String getString(String columnLabel) {
		// A SQL NULL gives null here, and formatValue(String) turns it into an empty string. An
		// unknown label throws the driver's SQLException, unchecked.
		return resultSet.getString(columnLabel);
	}

	@Override
	@SneakyThrows
	public String getString(int columnIndex) {
		// Columns are numbered from 1 as in JDBC, so index 0 is rejected by the driver.
		return resultSet.getString(columnIndex);
	}

	/**
	 * The column's text for display: a NULL value gives "".
	 */
	public String formatValue(String columnLabel) {
		// Only NULL is replaced; the SQLException for an unknown label still propagates from
		// getString.
		String value = getString(columnLabel);
		return value == null ? "" : value;
	}

	/**
	 * The current row as a JSON object of column label to text; NULL values are left out.
	 */
	@SneakyThrows
	public String formatValue() {
		JSONObject row = new JSONObject();
		// Reads the cursor's current row, so it must be called after next() has returned true;
		// with no current row the driver throws.
		ResultSetMetaData meta = resultSet.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++)
			row.put(meta.getColumnLabel(i), resultSet.getString(i));
		// The keys in the text need not follow the column order, because JSONObject keeps its keys
		// in a hash map.
		return row.toString();
	}

	@Override
	@SneakyThrows
	public int getInt(String columnLabel) {
		// Under JDBC a SQL NULL reads as 0; wasNull() tells it apart from a stored 0.
		return resultSet.getInt(columnLabel);
	}

	@Override
	@SneakyThrows
	public int getInt(int columnIndex) {
		return resultSet.getInt(columnIndex);
	}

	/**
	 * Like getInt(), but a column that is missing or not numeric also reads as 0.
	 */
	public int getIntOrZero(String columnLabel) {
		try {
			// The same read as getInt, but the exception is caught here instead of rethrown. A
			// label not in the result or text the driver cannot convert gives 0, as NULL already
			// does through the driver, and so does any other SQLException, such as one from a
			// closed result set.
			return resultSet.getInt(columnLabel);
		} catch (SQLException e) {
			return 0;
		}
	}

	@Override
	@SneakyThrows
	public long getLong(String columnLabel) {
		return resultSet.getLong(columnLabel);
	}

	@Override
	@SneakyThrows
	public long getLong(int columnIndex) {
		return resultSet.getLong(columnIndex);
	}

	@Override
	@SneakyThrows
	public double getDouble(String columnLabel) {
		// NULL reads as 0.0. The aliases below all read through this method, so they share its
		// behaviour for NULL and for unknown labels.
		return resultSet.getDouble(columnLabel);
	}

	@Override
	@SneakyThrows
	public double getDouble(int columnIndex) {
		return resultSet.getDouble(columnIndex);
	}

	/**
	 * This and the other aliases down to scoreOf return getDouble unchanged, with no rounding;
	 * only getRoundedDouble rounds.
	 */
	public double getDoubleValue(String columnLabel) {
		return getDouble(columnLabel);
	}

	public double getAmount(String columnLabel) {
		return getDouble(columnLabel);
	}

	public double getDecimal(String columnLabel) {
		return getDouble(columnLabel);
	}

	public double getNumber(String columnLabel) {
		return getDouble(columnLabel);
	}

	public double getNumericValue(String columnLabel) {
		return getDouble(columnLabel);
	}

	public double readDouble(String columnLabel) {
		return getDouble(columnLabel);
	}

	public double scoreOf(String columnLabel) {
		return getDouble(columnLabel);
	}

	/**
	 * Reads by position instead of label, so the index counts from 1 in select-list order.
	 */
	public double scoreAt(int columnIndex) {
		return getDouble(columnIndex);
	}

	/**
	 * The column's value rounded half-up to ROUNDING_SCALE decimal places.
	 */
	public double getRoundedDouble(String columnLabel) {
		// Example: a SUM that reads as 12.499999999999998 comes back as 12.5.
		return round(getDouble(columnLabel));
	}

	/**
	 * Same rounding for a column read by position.
	 */
	public double getRoundedDouble(int columnIndex) {
		return round(getDouble(columnIndex));
	}

	private static double round(double value) {
		// BigDecimal.valueOf throws NumberFormatException for NaN and infinities, so those are
		// passed through unchanged instead of failing the read.
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		// BigDecimal.valueOf goes through Double.toString, so it starts from the shortest decimal
		// text of the double rather than its exact binary value. Trace: in 12.499999999999998 the
		// ninth decimal is 9, so setScale(8, HALF_UP) rounds up to 12.50000000, and doubleValue()
		// gives 12.5. A value with eight or fewer decimals, such as 0.1, comes back unchanged, and
		// half-up rounds a tie away from zero, so -0.123456785 becomes -0.12345679.
		return BigDecimal.valueOf(value).setScale(ROUNDING_SCALE, RoundingMode.HALF_UP).doubleValue();
	}

	@Override
	@SneakyThrows
	public float getFloat(String columnLabel) {
		// NULL reads as 0.0f. The float aliases below return this value as is, without rounding.
		return resultSet.getFloat(columnLabel);
	}

	@Override
	@SneakyThrows
	public float getFloat(int columnIndex) {
		return resultSet.getFloat(columnIndex);
	}

	/**
	 * getFloatValue, readFloat and getRate all forward to getFloat unchanged.
	 */
	public float getFloatValue(String columnLabel) {
		return getFloat(columnLabel);
	}

	public float readFloat(String columnLabel) {
		return getFloat(columnLabel);
	}

	public float getRate(String columnLabel) {
		return getFloat(columnLabel);
	}

	/**
	 * The column read as getRoundedDouble() does, then narrowed to a float.
	 */
	public float getRoundedFloat(String columnLabel) {
		// The rounding is done on the double first; narrowing to float then keeps only about seven
		// significant digits. So all eight decimals survive only for small magnitudes: 1.23456789
		// stays as it is as a double but becomes 1.2345679 as a float.
		return (float) getRoundedDouble(columnLabel);
	}

	@Override
	@SneakyThrows
	public boolean getBoolean(String columnLabel) {
		// NULL reads as false. Unlike this label form, getBoolean(int) further down declares
		// SQLException, so callers must handle it there.
		return resultSet.getBoolean(columnLabel);
	}

	@Override
	@SneakyThrows
	public byte getByte(String columnLabel) {
		// NULL reads as 0; getByte(int) below is the checked form.
		return resultSet.getByte(columnLabel);
	}

	@Override
	@SneakyThrows
	public ResultSetMetaData getMetaData() {
		// Unchecked here, unlike the plainly delegated methods; formatValue() takes its column
		// count and labels from this same metadata.
		return resultSet.getMetaData();
	}

	// ---- plain delegation of the rest of ResultSet ----

	@Override
	public boolean absolute(int row) throws SQLException {
		// Like every method from here on, it declares SQLException. Rows count from 1, and under
		// JDBC a negative number counts back from the last row; getRowCount() uses the delegate's
		// absolute to put a saved row back.
		return resultSet.absolute(row);
	}

	@Override
	public void afterLast() throws SQLException {
		// Puts the cursor after the last row; isAfterLast() then reports true, which is how
		// getRowCount() recognises and keeps this position.
		resultSet.afterLast();
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		resultSet.cancelRowUpdates();
	}

	@Override
	public void clearWarnings() throws SQLException {
		resultSet.clearWarnings();
	}

	@Override
	public void deleteRow() throws SQLException {
		resultSet.deleteRow();
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		// Maps a label to its 1-based index, the same index the int overloads take.
		return resultSet.findColumn(columnLabel);
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException {
		return resultSet.getArray(columnLabel);
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException {
		return resultSet.getArray(columnIndex);
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return resultSet.getAsciiStream(columnLabel);
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return resultSet.getAsciiStream(columnIndex);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		// This overload, its int twin and getUnicodeStream are deprecated in ResultSet; calling
		// them on the delegate is what the class-level @SuppressWarnings("deprecation") keeps from
		// warning.
		return resultSet.getBigDecimal(columnLabel, scale);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return resultSet.getBigDecimal(columnLabel);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		return resultSet.getBigDecimal(columnIndex, scale);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return resultSet.getBigDecimal(columnIndex);
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return resultSet.getBinaryStream(columnLabel);
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return resultSet.getBinaryStream(columnIndex);
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		return resultSet.getBlob(columnLabel);
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		return resultSet.getBlob(columnIndex);
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		return resultSet.getBoolean(columnIndex);
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		return resultSet.getByte(columnIndex);
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		return resultSet.getBytes(columnLabel);
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		return resultSet.getBytes(columnIndex);
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return resultSet.getCharacterStream(columnLabel);
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return resultSet.getCharacterStream(columnIndex);
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		return resultSet.getClob(columnLabel);
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		return resultSet.getClob(columnIndex);
	}

	@Override
	public int getConcurrency() throws SQLException {
		return resultSet.getConcurrency();
	}

	@Override
	public String getCursorName() throws SQLException {
		return resultSet.getCursorName();
	}

	@Override
	public Date getDate(String columnLabel, Calendar x) throws SQLException {
		return resultSet.getDate(columnLabel, x);
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		return resultSet.getDate(columnLabel);
	}

	@Override
	public Date getDate(int columnIndex, Calendar x) throws SQLException {
		return resultSet.getDate(columnIndex, x);
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		return resultSet.getDate(columnIndex);
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return resultSet.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException {
		return resultSet.getFetchSize();
	}

	@Override
	public int getHoldability() throws SQLException {
		return resultSet.getHoldability();
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return resultSet.getNCharacterStream(columnLabel);
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return resultSet.getNCharacterStream(columnIndex);
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		return resultSet.getNClob(columnLabel);
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		return resultSet.getNClob(columnIndex);
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		return resultSet.getNString(columnLabel);
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		return resultSet.getNString(columnIndex);
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return resultSet.getObject(columnLabel, type);
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return resultSet.getObject(columnLabel, map);
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		return resultSet.getObject(columnLabel);
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return resultSet.getObject(columnIndex, type);
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return resultSet.getObject(columnIndex, map);
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		return resultSet.getObject(columnIndex);
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		return resultSet.getRef(columnLabel);
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		return resultSet.getRef(columnIndex);
	}

	@Override
	public int getRow() throws SQLException {
		// Returns 0 when there is no current row, both before the first and after the last row,
		// which is why getRowCount() also checks isAfterLast().
		return resultSet.getRow();
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		return resultSet.getRowId(columnLabel);
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		return resultSet.getRowId(columnIndex);
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return resultSet.getSQLXML(columnLabel);
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return resultSet.getSQLXML(columnIndex);
	}

	@Override
	public short getShort(String columnLabel) throws SQLException {
		return resultSet.getShort(columnLabel);
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		return resultSet.getShort(columnIndex);
	}

	@Override
	public Statement getStatement() throws SQLException {
		// The same statement that close() closes. Under JDBC, closing that statement directly also
		// closes this result set.
		return resultSet.getStatement();
	}

	@Override
	public Time getTime(String columnLabel, Calendar x) throws SQLException {
		return resultSet.getTime(columnLabel, x);
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		return resultSet.getTime(columnLabel);
	}

	@Override
	public Time getTime(int columnIndex, Calendar x) throws SQLException {
		return resultSet.getTime(columnIndex, x);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		return resultSet.getTime(columnIndex);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar x) throws SQLException {
		return resultSet.getTimestamp(columnLabel, x);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return resultSet.getTimestamp(columnLabel);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar x) throws SQLException {
		return resultSet.getTimestamp(columnIndex, x);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return resultSet.getTimestamp(columnIndex);
	}

	@Override
	public int getType() throws SQLException {
		return resultSet.getType();
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException {
		return resultSet.getURL(columnLabel);
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		return resultSet.getURL(columnIndex);
	}

	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return resultSet.getUnicodeStream(columnLabel);
	}

	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return resultSet.getUnicodeStream(columnIndex);
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return resultSet.getWarnings();
	}

	@Override
	public void insertRow() throws SQLException {
		resultSet.insertRow();
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		return resultSet.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		return resultSet.isBeforeFirst();
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reports true after close() or any of its aliases has run.
		return resultSet.isClosed();
	}

	@Override
	public boolean isFirst() throws SQLException {
		return resultSet.isFirst();
	}

	@Override
	public boolean isLast() throws SQLException {
		return resultSet.isLast();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return resultSet.isWrapperFor(iface);
	}

	@Override
	public boolean last() throws SQLException {
		return resultSet.last();
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		resultSet.moveToCurrentRow();
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		// Positions on the insert row: set its columns with the update methods, call insertRow(),
		// then moveToCurrentRow() to return.
		resultSet.moveToInsertRow();
	}

	@Override
	public boolean previous() throws SQLException {
		return resultSet.previous();
	}

	@Override
	public void refreshRow() throws SQLException {
		resultSet.refreshRow();
	}

	@Override
	public boolean relative(int rows) throws SQLException {
		return resultSet.relative(rows);
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		return resultSet.rowDeleted();
	}

	@Override
	public boolean rowInserted() throws SQLException {
		return resultSet.rowInserted();
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		return resultSet.rowUpdated();
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		resultSet.setFetchDirection(direction);
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		resultSet.setFetchSize(rows);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return resultSet.unwrap(iface);
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		// The update methods from here on change the current row only inside the result set, and
		// under JDBC they throw on a result set not opened as CONCUR_UPDATABLE; updateRow() or
		// insertRow() writes the changes to the database.
		resultSet.updateArray(columnLabel, x);
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		resultSet.updateArray(columnIndex, x);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		resultSet.updateAsciiStream(columnLabel, x, length);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		resultSet.updateAsciiStream(columnLabel, x, length);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		resultSet.updateAsciiStream(columnLabel, x);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		resultSet.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		resultSet.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		resultSet.updateAsciiStream(columnIndex, x);
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		resultSet.updateBigDecimal(columnLabel, x);
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		resultSet.updateBigDecimal(columnIndex, x);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		resultSet.updateBinaryStream(columnLabel, x, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		resultSet.updateBinaryStream(columnLabel, x, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		resultSet.updateBinaryStream(columnLabel, x);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		resultSet.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		resultSet.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		resultSet.updateBinaryStream(columnIndex, x);
	}

	@Override
	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		resultSet.updateBlob(columnLabel, x, length);
	}

	@Override
	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		resultSet.updateBlob(columnLabel, x);
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		resultSet.updateBlob(columnLabel, x);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		resultSet.updateBlob(columnIndex, x, length);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		resultSet.updateBlob(columnIndex, x);
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		resultSet.updateBlob(columnIndex, x);
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		resultSet.updateBoolean(columnLabel, x);
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		resultSet.updateBoolean(columnIndex, x);
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException {
		resultSet.updateByte(columnLabel, x);
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		resultSet.updateByte(columnIndex, x);
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		resultSet.updateBytes(columnLabel, x);
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		resultSet.updateBytes(columnIndex, x);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
		resultSet.updateCharacterStream(columnLabel, x, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		resultSet.updateCharacterStream(columnLabel, x, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		resultSet.updateCharacterStream(columnLabel, x);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		resultSet.updateCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		resultSet.updateCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		resultSet.updateCharacterStream(columnIndex, x);
	}

	@Override
	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
		resultSet.updateClob(columnLabel, x, length);
	}

	@Override
	public void updateClob(String columnLabel, Reader x) throws SQLException {
		resultSet.updateClob(columnLabel, x);
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		resultSet.updateClob(columnLabel, x);
	}

	@Override
	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		resultSet.updateClob(columnIndex, x, length);
	}

	@Override
	public void updateClob(int columnIndex, Reader x) throws SQLException {
		resultSet.updateClob(columnIndex, x);
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		resultSet.updateClob(columnIndex, x);
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException {
		resultSet.updateDate(columnLabel, x);
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		resultSet.updateDate(columnIndex, x);
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException {
		resultSet.updateDouble(columnLabel, x);
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		resultSet.updateDouble(columnIndex, x);
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException {
		resultSet.updateFloat(columnLabel, x);
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		resultSet.updateFloat(columnIndex, x);
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException {
		resultSet.updateInt(columnLabel, x);
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		resultSet.updateInt(columnIndex, x);
	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException {
		resultSet.updateLong(columnLabel, x);
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		resultSet.updateLong(columnIndex, x);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		resultSet.updateNCharacterStream(columnLabel, x, length);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		resultSet.updateNCharacterStream(columnLabel, x);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		resultSet.updateNCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		resultSet.updateNCharacterStream(columnIndex, x);
	}

	@Override
	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
		resultSet.updateNClob(columnLabel, x, length);
	}

	@Override
	public void updateNClob(String columnLabel, Reader x) throws SQLException {
		resultSet.updateNClob(columnLabel, x);
	}

	@Override
	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		resultSet.updateNClob(columnLabel, x);
	}

	@Override
	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		resultSet.updateNClob(columnIndex, x, length);
	}

	@Override
	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		resultSet.updateNClob(columnIndex, x);
	}

	@Override
	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		resultSet.updateNClob(columnIndex, x);
	}

	@Override
	public void updateNString(String columnLabel, String x) throws SQLException {
		resultSet.updateNString(columnLabel, x);
	}

	@Override
	public void updateNString(int columnIndex, String x) throws SQLException {
		resultSet.updateNString(columnIndex, x);
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException {
		resultSet.updateNull(columnLabel);
	}

	@Override
	public void updateNull(int columnIndex) throws SQLException {
		resultSet.updateNull(columnIndex);
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		resultSet.updateObject(columnLabel, x, scaleOrLength);
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {
		resultSet.updateObject(columnLabel, x);
	}

	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		resultSet.updateObject(columnIndex, x, scaleOrLength);
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		resultSet.updateObject(columnIndex, x);
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		resultSet.updateRef(columnLabel, x);
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		resultSet.updateRef(columnIndex, x);
	}

	@Override
	public void updateRow() throws SQLException {
		// Writes the updated columns of the current row. Under JDBC, moving the cursor before this
		// call drops the pending updates, as cancelRowUpdates() does.
		resultSet.updateRow();
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		resultSet.updateRowId(columnLabel, x);
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		resultSet.updateRowId(columnIndex, x);
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		resultSet.updateSQLXML(columnLabel, x);
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		resultSet.updateSQLXML(columnIndex, x);
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException {
		resultSet.updateShort(columnLabel, x);
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		resultSet.updateShort(columnIndex, x);
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException {
		resultSet.updateString(columnLabel, x);
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		resultSet.updateString(columnIndex, x);
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {
		resultSet.updateTime(columnLabel, x);
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		resultSet.updateTime(columnIndex, x);
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		resultSet.updateTimestamp(columnLabel, x);
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		resultSet.updateTimestamp(columnIndex, x);
	}

	@Override
	public boolean wasNull() throws SQLException {
		// Refers to the last column read through any getter, so it must be called right after that
		// read and before the next. The getters that turn NULL into zero or false, such as getInt,
		// getDouble and getBoolean, need it to tell NULL from a stored value.
		return resultSet.wasNull();
	}
}
