/*
 * Holds MariaDB connection settings and a single JDBC connection that is opened lazily by
 * getConnection through connect. The connection comes either straight from DriverManager or from a
 * static pool that all instances share. Query methods wrap their results in ResultSetWrapper or
 * CachingResultSet, and update methods return counts. The try* variants return null or 0 and keep
 * the message in errorMessage or print it. beginTransaction turns autocommit off and sets a
 * savepoint; commit and rollback turn autocommit back on and clear inTransaction. The dump,
 * import, shutdown and upgrade methods build quoted client command lines and write them to the
 * stdin of a cmd.exe or bash process.
 */
package app.db;

import app.error.Base64Util;
import app.error.OperatingSystem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Date;

import javax.swing.JTextArea;

import lombok.SneakyThrows;

import org.mariadb.jdbc.MariaDbPoolDataSource;

public class DbConnector {

	/**
	 * Set by beginTransaction, and used by rollback as the point to return to.
	 */
	protected Savepoint savepoint;
	public Connection connection;
	public String host = "localhost", port = "3306", database = "";
	protected String password = null;
	public String driverClass = "org.mariadb.jdbc.Driver";
	public boolean useSocket = false;
	public String socketPath = "/var/lib/mysql/mysql.sock";
	public boolean usePool = false;
	/**
	 * Static, so the pool is built by whichever instance first connects with usePool set, from
	 * that instance's URL, user and password. Later instances reuse it whatever their own settings
	 * are, until closePool clears it.
	 */
	public static MariaDbPoolDataSource sharedPool = null;
	/**
	 * When empty, connect leaves the session time zone at the server default.
	 */
	public String timeZone = "";

	protected String user = "posrev";
	protected String lastError = null;
	/**
	 * Used only in queryTemporary, where it is mixed into the temporary table name.
	 */
	protected String tempSeed = null;

	protected String lastQuery = null;
	protected boolean inTransaction = false;

	/**
	 * Collects failure messages. executeBatch appends to it, while tryExecuteUpdate and
	 * tryExecuteBatch replace it.
	 */
	protected String errorMessage = "";

	public DbConnector() {
		resetConnection();
	}

	/**
	 * Host and database keep their field defaults, so connect selects no schema unless one is set
	 * later.
	 */
	public DbConnector(String port, String seed) {
		setConnectionInfo(port, seed);
	}

	public DbConnector(String host, String port, String database, String seed) {
		setConnectionParams(host, port, database, seed);
	}

	public DbConnector(String host, String port, String database, String seed, String timeZone) {
		setConnectionParamsFull(host, port, database, seed, timeZone);
	}

	public void setUser(String name) {
		this.user = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	protected void resetConnection() {
		this.connection = null;
	}

	protected void setConnectionInfo(String port, String seed) {
		this.connection = null;
		this.tempSeed = seed;
		this.port = port;
	}

	protected void setConnectionParams(String host, String port, String database, String seed) {
		this.connection = null;
		this.host = host;
		this.port = port;
		this.database = database;
		this.tempSeed = seed;
	}

	protected void setConnectionParamsFull(String host, String port, String database, String seed, String timeZone) {
		this.connection = null;
		this.host = host;
		this.port = port;
		this.database = database;
		this.tempSeed = seed;
		this.timeZone = timeZone;
	}

	// Reports the current connection's validity; reconnects only when the check itself fails
	public boolean checkConnection() {
		boolean valid = false;
		if (connection != null) {
			try {
				valid = connection.isValid(1);
				return valid;
			} catch (Exception e) {
			}
		}
		// Reached with no connection or when isValid threw. Any half-open connection is closed and
		// a reconnect is tried with its errors swallowed, and the result is a fresh validity check
		// with a one-second timeout.
		disconnect();
		connection = null;
		try {
			connect();
		} catch (Exception e) {
		}
		try {
			valid = connection != null && connection.isValid(1);
		} catch (Exception e) {
		}
		return valid;
	}

	// Opens a connection, from the shared pool when enabled, unless one is already open
	@SneakyThrows
	protected void connect() {
		// Returns at once when a connection exists, so host, port or database changes made after
		// connecting take effect only once the field is null again.
		if (connection != null)
			return;

		try {
			String url = "jdbc:" + "mariadb" + "://" + this.host + ":" + this.port + "/";
			if (useSocket) {
				// allowMultiQueries lets one string carry several ';'-separated statements, which
				// createUser's single call depends on.
				url += "?localSocket=" + socketPath + "&allowMultiQueries=true";

			} else {
				url += "?allowMultiQueries=true";
			}

			if (!usePool) {
				Class.forName(driverClass);
				connection = DriverManager.getConnection(url, user, getDefaultPassword());
			} else {
				if (sharedPool == null) {

					System.out.println(DbConnector.getTimestamp() + " -- Creating DB POOL object now");

					// The pool options are appended with '&' because the URL already has a '?'
					// part. The pool keeps between 3 and 100 connections and waits 2 seconds for a
					// login.
					sharedPool = new MariaDbPoolDataSource(url + "&registerJmxPool=false&staticGlobal=true" + "&minPoolSize=3&maxPoolSize=100");

					sharedPool.setUser(user);
					sharedPool.setPassword(getDefaultPassword());
					sharedPool.setLoginTimeout(2);// in seconds
				}
				try {
					connection = sharedPool.getConnection();
				} catch (SQLException e) {
					// If the pool fails, the code falls back to a direct connection with the same
					// URL and credentials, so usePool alone does not make connect fail.
					System.out.println(DbConnector.getTimestamp() + " " + "pool.getConnection() -- " + e.getMessage());
					System.out.println(DbConnector.getTimestamp() + " -- fall back to direct db connection");

					Class.forName(driverClass);
					connection = DriverManager.getConnection(url, user, getDefaultPassword());
				}
			}
			// Errors from setting the time zone or the database are swallowed, so a connection can
			// come back with the server's time zone or with no default schema.
			if (!timeZone.isEmpty()) {
				try {
					setTimeZone(timeZone);
				} catch (Exception x) {
				}
			}
			if (!this.database.isEmpty()) {
				try {
					// useDatabase calls getConnection, which re-enters connect; the connection
					// field is already set, so that inner call returns at once.
					useDatabase(this.database);
				} catch (Exception x) {
				}
			}
		} catch (ClassNotFoundException e) {
			// @SneakyThrows lets this SQLException, and the ones from DriverManager, leave the
			// method without a throws clause.
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Nulling the static makes the next pooled connect build a new pool. Connections already taken
	 * from the old pool stay in their owners' fields.
	 */
	public static void closePool() {
		if (sharedPool != null) {
			System.out.println(DbConnector.getTimestamp() + " -- Closing the DB Pool");
			sharedPool.close();
			sharedPool = null;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		closeConnection();
		super.finalize();
	}

	/**
	 * The field is nulled even when close throws, so the next connect opens a fresh connection.
	 */
	public void closeConnection() {
		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (Exception e) {
			connection = null;
		}
	}

	public void disconnect() {
		closeConnection();
	}

	public Connection getConnection() {
		// Every query, update and transaction-start path goes through here, so the first use of an
		// instance opens the connection.
		connect();
		return connection;
	}

	public void useDatabase(String database) throws SQLException {
		this.database = database;
		// A database named a`b becomes USE `a``b`.
		String sql = "USE `" + escapeIdentifier(database) + "` ";
		getConnection().createStatement().execute(sql);
	}

	public void setTimeZone(String timeZone) throws SQLException {
		// The zone is stored first, so a later reconnect applies it again through connect.
		this.timeZone = timeZone;
		String sql = "SET time_zone =" + "'" + escapeLiteral(this.timeZone) + "'";
		getConnection().createStatement().execute(sql);
	}

	// Doubles backticks so the value stays inside a quoted identifier
	private static String escapeIdentifier(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("`", "``");
	}

	// Wraps the value in single quotes so bash passes it on as one word
	private static String bashQuote(String value) {
		// String.valueOf turns null into the word null. An empty value is returned unquoted, so it
		// adds no word to the command.
		String text = String.valueOf(value);
		if (text.isEmpty()) {
			return text;
		}
		// it's becomes 'it'\''s': the quote closes, an escaped quote follows, and then the quote
		// reopens.
		return "'" + text.replace("'", "'\\''") + "'";
	}

	// Wraps the value in double quotes so cmd.exe passes it on as one word
	private static String cmdQuote(String value) {
		String text = String.valueOf(value);
		if (text.isEmpty()) {
			return text;
		}
		// 50% becomes "50"^%"". The % sits outside the quotes behind a caret, so cmd does not
		// expand it as a variable reference.
		return "\"" + text.replace("\"", "\"\"").replace("%", "\"^%\"") + "\"";
	}

	// Escapes backslashes and single quotes so the value stays inside a quoted literal
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		// O'Brien becomes O''Brien. Backslashes are doubled because MariaDB treats them as escapes
		// inside string literals by default.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	public static String getTimestamp() {
		// UTC time in LocalDateTime.toString form, not local time.
		LocalDateTime now = LocalDateTime.now(Clock.systemUTC());
		return now.toString();
	}

	public void logConnectionId() {
		// Uses the connection field directly without calling connect. With no connection, the
		// failure is swallowed along with every other error.
		try (Statement stmt = this.connection.createStatement()) {
			ResultSetWrapper rs = new ResultSetWrapper(stmt.executeQuery("SELECT CONNECTION_ID()"));
			rs.next();
			System.out.println(DbConnector.getTimestamp() + " -- Coonection Number:" + rs.getLong(1));
		} catch (Exception E) {
		}
	}

	/**
	 * On any failure this prints the message and returns null.
	 */
	public ResultSetWrapper tryQueryWithFetchSize(String query, int fetchSize) {
		ResultSetWrapper resultSet = null;
		try {
			resultSet = queryWithFetchSize(query, fetchSize);
		} catch (Exception ae) {
			System.out.println("SQL EXcptions\n" + ae.getMessage());
		}
		return resultSet;
	}

	public ResultSetWrapper tryQuery(String query) {
		ResultSetWrapper resultSet = null;
		try {
			resultSet = query(query);
		} catch (Exception ae) {
			System.out.println("SQL EXcptions\n" + ae.getMessage());
		}
		return resultSet;
	}

	public ResultSetWrapper queryWithFetchSize(String query, int fetchSize) throws SQLException {
		this.setLastQuery(query);
		// The statement is left open, because closing it would close the result set returned to
		// the caller.
		Statement stmt = getConnection().createStatement();
		stmt.setFetchSize(fetchSize);
		ResultSetWrapper rs = new ResultSetWrapper(stmt.executeQuery(query));
		return rs;
	}

	@SneakyThrows
	public ResultSetWrapper query(String query) {
		this.setLastQuery(query);
		ResultSet rs = getConnection().createStatement().executeQuery(query);
		ResultSetWrapper wrapper = new ResultSetWrapper(rs);
		return wrapper;
	}

	public ResultSetWrapper queryUpdatable(String query) throws SQLException {
		this.setLastQuery(query);
		// The scrollable type is what countRows needs for its last() and beforeFirst() calls, and
		// the updatable concurrency lets callers write through the rows.
		Statement stmt = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		ResultSetWrapper rs = new ResultSetWrapper(stmt.executeQuery(query));
		return rs;
	}

	// Copies the query's result into a temporary table with an added auto-increment key and reads it back
	public ResultSetWrapper queryTemporary(String query) throws SQLException {
		this.setLastQuery(query);
		// Hash of seed, milliseconds and a random number. Math.abs of Integer.MIN_VALUE stays
		// negative, which still gives a valid name inside backticks.
		String fresh_tmp_name = "temp_" + Math.abs(((this.tempSeed + new Date().getTime() + (Math.random())).hashCode()));
		// CREATE TEMPORARY TABLE ... SELECT: the table exists only for this connection's session.
		String sql = "CREATE TEMPORARY TABLE `" + fresh_tmp_name + "` " + query;
		this.executeUpdate(sql);
		// The added key column has the same name as the table. It gives each row a primary key,
		// which an updatable result set needs to write changes back.
		this.executeUpdate("ALTER TABLE `" + fresh_tmp_name + "` ADD `" + fresh_tmp_name + "` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY");
		String query_get_tmp = "select * from `" + fresh_tmp_name + "`";
		Statement stmt = this.getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		ResultSetWrapper rs = null;
		rs = new ResultSetWrapper(stmt.executeQuery(query_get_tmp));
		return rs;
	}

	@SneakyThrows
	public CachingResultSet queryCaching(String query) {
		this.setLastQuery(query);
		// Reads by column label on this set are kept in memory until the cursor moves.
		CachingResultSet rs = new CachingResultSet(getConnection().createStatement().executeQuery(query));
		return rs;
	}

	protected final String getDefaultPassword() {
		if (this.password == null) {
			// When no password was set, a fixed default is built from a hex string by hexToBytes
			// and decoded with the platform charset.
			return new String( hexToBytes("706479307064793070647930") );
		} else {
			return password;
		}
	}

	public int getLastInsertId() {
		int lastId = this.fetchLastInsertId();
		return lastId;
	}

	@SneakyThrows
	public int fetchLastInsertId() {
		// LAST_INSERT_ID is kept per connection, so this must run on the same connection as the
		// insert; a pooled or reopened connection gives a different value.
		ResultSet rs = this.query("SELECT LAST_INSERT_ID() as `ID`");
		rs.first();
		return rs.getInt("ID");
	}

	@SneakyThrows
	public int getLastSequenceInsertId() {
		// Reads a session user variable, so it reflects only statements that set it on this same
		// connection.
		ResultSet rs = this.query("select @last_sequence_insert_id as `ID`");
		rs.first();
		return rs.getInt("ID");
	}

	/**
	 * The last sequence ID of this session (@last_sequence_insert_id), as after an insert that
	 * took its ID from seq_next_val().
	 */
	public int getLastSequenceValue() {
		return getLastSequenceInsertId();
	}

	/**
	 * Replaces this.connection with a direct root connection with no password and runs every
	 * statement in one multi-statement call. Any exception returns false and no detail is kept.
	 * The grant pattern `name%` covers every database whose name starts with nameddb, e.g. shop
	 * and shop_test.
	 */
	public boolean createUser(String username, String password, String nameddb) {
		// random password assigned to the connecting "root" account
		String password_gen = Base64Util.randomString(15);
		String query = " CREATE USER '" + escapeLiteral(username) + "'@'localhost' IDENTIFIED BY '" + escapeLiteral(password) + "'; " + " GRANT ALL PRIVILEGES ON `" + escapeIdentifier(nameddb) + "%` . * TO '" + escapeLiteral(username)
				+ "'@'localhost' ;" + " CREATE USER 'shutdown'@'localhost'; "
				+ " GRANT SHUTDOWN ON * . * TO 'shutdown'@'localhost' WITH MAX_QUERIES_PER_HOUR 0 MAX_CONNECTIONS_PER_HOUR 0 MAX_UPDATES_PER_HOUR 0 MAX_USER_CONNECTIONS 0 ;"
				+ " SET PASSWORD = PASSWORD('" + password_gen + "');";
		try {
			Class.forName("org.mariadb.jdbc.Driver");
			connection = java.sql.DriverManager.getConnection("jdbc:mysql" + "://" + this.host + ":" + this.port + "/?allowMultiQueries=true",
					"root", "");
			this.executeStatementUpdateCount(query);
			return true;
		} catch (SQLException s) {
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

	@SneakyThrows
	public int executeUpdate(String query) {
		int updateCount = 0;
		// A null or blank query returns 0 without opening a connection.
		if (query != null && !query.trim().isEmpty()) {
			this.setLastQuery(query);
			Statement stmt = getConnection().createStatement();
			updateCount = stmt.executeUpdate(query);
			stmt.close();
		}
		return updateCount;
	}

	/**
	 * Runs an INSERT, UPDATE, DELETE or DDL statement and returns its update count.
	 */
	public int execute(String query) {
		return executeUpdate(query);
	}

	public int update(String query) {
		return executeUpdate(query);
	}

	public ResultSetWrapper executeQuery(String query) {
		return query(query);
	}

	public int tryExecuteUpdate(String query) {
		// On failure the message replaces errorMessage and 0 is returned, the same as for a
		// statement that changed no rows.
		int updateCount = 0;
		this.setLastQuery(query);

		try {
			Statement stmt = getConnection().createStatement();
			updateCount = stmt.executeUpdate(query);
			stmt.close();
		} catch (Exception ex) {
			errorMessage = ex.getMessage();

		}
		return updateCount;
	}

	/**
	 * executeBatch already catches per statement. This catches what escapes it, such as a null
	 * entry's NullPointerException, and then returns null.
	 */
	public int[] tryExecuteBatch(String[] queries) {
		int updateCount[] = null;
		try {
			updateCount = executeBatch(queries);
		} catch (Exception ex) {
			errorMessage = ex.getMessage();
		}
		return updateCount;
	}

	/**
	 * Each non-blank entry runs as its own statement, in order, so one failure does not stop the
	 * rest; a failed entry counts 0. Counts are joined as "n;" text, then split and parsed. Counts
	 * 2 and 0 give "2;0;" and then [2, 0]. If every entry is blank, "" splits to one empty piece,
	 * giving [-3].
	 */
	public int[] executeBatch(String[] queries) {
		int updateCount[] = null;
		String countResult = "";
		int numResults = 0;
		for (String query : queries) {
			if (!query.trim().equalsIgnoreCase("")) {
				numResults++;
				int updateCounti = 0;
				try {
					updateCounti = executeUpdate(query.trim());
				} catch (Exception ex) {
					errorMessage += ex.getMessage();
				}
				countResult += "" + updateCounti + ";";
			}
		}
		String results[] = countResult.split(";");
		updateCount = new int[results.length];
		int i = 0;
		for (String result : results) {
			// -3 marks a count that could not be parsed
			updateCount[i] = -3;
			try {
				updateCount[i] = Integer.parseInt(result);
			} catch (Exception ex) {
			}
			i++;
		}
		return updateCount;
	}

	/**
	 * Sends every non-blank entry as one JDBC batch. Unlike executeBatch, a failing statement
	 * makes executeBatch throw instead of counting 0.
	 */
	public int[] addAndExecuteBatch(String[] queries) throws SQLException {
		int updateCount[] = null;
		Statement stmt = getConnection().createStatement();
		int numResults = 0;
		for (String query : queries) {
			if (!query.trim().equalsIgnoreCase("")) {
				numResults++;
				stmt.addBatch(query.trim());
			}
		}
		updateCount = stmt.executeBatch();
		return updateCount;
	}

	public int executeStatement(String query) {
		int executeUpdateResult = 0;
		try {
			executeUpdateResult = executeStatementUpdateCount(query);
		} catch (SQLException ex) {
			ex.printStackTrace(System.out);
		}
		return executeUpdateResult;
	}

	public int executeStatementUpdateCount(String query) throws SQLException {
		int updateCount = -1;
		Statement stmt = getConnection().createStatement();
		boolean status = stmt.execute(query);
		// The boolean from execute is ignored. getUpdateCount gives -1 when the first result is a
		// result set, and for a multi-statement string only the first result's count is returned.
		updateCount = stmt.getUpdateCount();
		stmt.close();
		return updateCount;
	}

	public int[] executeScript(String query, String delimiter) {
		if (delimiter == null)
			delimiter = ";";
		// The delimiter is a regular expression for String.split, so characters such as | or .
		// need escaping, and a ';' inside a string literal also splits.
		String[] queries = query.split(delimiter);
		return executeBatch(queries);
	}

	public int[] tryExecuteScript(String query) {
		return tryExecuteScriptWithDelimiter(query, null);
	}

	public int[] tryExecuteScriptWithDelimiter(String query, String delimiter) {
		int updateCount[] = null;
		try {
			updateCount = executeScript(query, delimiter);
		} catch (Exception ex) {
			System.out.println("SQL EXcptions\n" + ex.getMessage());
		}
		return updateCount;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void beginTransaction() throws SQLException {
		// Uses the connection field directly, so a connection must already be open;
		// startTransaction opens one first. The savepoint marks the start, so rollback undoes
		// everything after it.
		connection.setAutoCommit(false); // Begin Transaction
		savepoint = connection.setSavepoint();
		inTransaction = true;
	}

	/**
	 * Begins a transaction, opening the connection first if none is open yet.
	 */
	@SneakyThrows
	public void startTransaction() {
		getConnection();
		beginTransaction();
	}

	/**
	 * Commits like commitSafely(): false after a failed commit, which is rolled back, with the
	 * cause in getLastError().
	 */
	public boolean commitTransaction() {
		return commitSafely();
	}

	public boolean commitSafely() {
		try {
			commit();
			return true;
		} catch (Exception e) {
			// safe Rollback
			lastError = e.getMessage();
			try {
				rollback();
			} catch (Exception etest) {
				// mute ex
			}
			return false;
		}

	}

	public void commit() throws SQLException {
		// With no connection, both commit and rollback return without clearing inTransaction.
		if (connection == null) {
			return;
		}
		connection.commit();
		// Turning autocommit back on ends transaction mode for later statements on this
		// connection.
		connection.setAutoCommit(true);
		inTransaction = false;
	}

	public void rollback() throws SQLException {
		if (connection == null) {
			return;
		}
		connection.rollback(this.savepoint);
		connection.setAutoCommit(true); // Reset
		this.inTransaction = false;
	}

	/**
	 * The message of the last failed commit.
	 */
	public String getLastError() {
		return lastError;
	}

	public String getLastErrors() {
		// A null lastError prints as the word null.
		return lastError + " " + this.errorMessage;
	}

	public void rollbackPendingTransaction() throws SQLException {
		rollbackIfInTransaction("");
	}

	public void rollbackIfInTransaction(String location) throws SQLException {
		// Acts only while the flag set by beginTransaction is still set, and prints errorMessage
		// before rolling back.
		if (this.inTransaction) {
			System.out.println(LocalDateTime.now(Clock.systemUTC()) + " :: " + location + " - In transaction mode rolling back un-finished transactions\nUserError:" +
					 errorMessage + " \n\n");
			this.rollback();
		}
	}

	public void setErrorMessage(String umsg) {
		// Ignored outside a transaction, so the message that rollbackIfInTransaction prints is one
		// set during the transaction or one left by an earlier try* failure.
		if (this.inTransaction)
			this.errorMessage = umsg;
	}

	public boolean isInTransaction() {
		return inTransaction;
	}

	protected void setLastQuery(String query) {
		this.lastQuery = query;
	}

	public String getLastQuery() {
		if (this.lastQuery == null)
			return "";
		return this.lastQuery;
	}

	protected final byte[] hexToBytes(String hexString) {
		if (hexString == null) {
			return null;
		}
		// Each pair of hex digits makes one byte, e.g. "ff" parses to 255 and the cast gives -1.
		// An odd last digit is ignored and a non-hex pair throws NumberFormatException.
		if ((hexString.length() < 2)) {
			return null;
		}

		byte[] hexString2byte = new byte[hexString.length() / 2];
		for (int i = 0; i < hexString2byte.length; i++) {
			hexString2byte[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
		}
		return hexString2byte;
	}

	// Feeds the commands to cmd.exe started in destDir
	protected void runCmdCommands(JTextArea TA, boolean Verbose, String destDir, String[] commands, boolean printProcessOutputStream) {
		Process process;
		try {
			// Commands are written to the shell's stdin, one per line, so a cd changes the
			// directory for the commands after it and the final exit ends the shell.
			ProcessBuilder pb = new ProcessBuilder("cmd.exe");
			pb.directory(new File(destDir));
			// Merging stderr into stdout means drainOutput reads both, and the separate error
			// stream is empty.
			pb.redirectErrorStream(true);
			process = pb.start();
			BufferedWriter stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
			for (String cmd : commands) {
				try {
					stdin.write(cmd);
					stdin.newLine();
					stdin.flush();
				} catch (IOException e) {
					if (Verbose)
						System.out.println(e);
				}
			}
			// Waiting only when asked. The merged output is read and discarded until the shell
			// exits, so a command that prints a lot cannot block the wait.
			if (printProcessOutputStream) {
				try {
					drainOutput(process);
					process.waitFor();
				} catch (InterruptedException sie) {
					Thread.currentThread().interrupt();
				}
			}
			// Reached right away when not waiting, so with printProcessOutputStream false the
			// shell may still be running the commands, as in upgradeDatabase.
			process.getErrorStream().close();
		} catch (IOException ioe) {
			System.out.println("Error Occured at call to runExternal:\n" + ioe.getMessage());
		}
	}

	// Feeds the commands to /bin/bash started in destDir
	protected void runBashCommands(JTextArea TA, boolean Verbose, String destDir, String[] commands, boolean printProcessOutputStream) {
		Process process;
		try {
			ProcessBuilder pb = new ProcessBuilder("/bin/bash");
			pb.directory(new File(destDir));
			pb.redirectErrorStream(true);
			process = pb.start();
			BufferedWriter stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
			for (String cmd : commands) {
				try {
					if (Verbose)
						System.out.println(cmd.replaceAll(" -p\\S*", " -p****"));
					stdin.write(cmd);
					stdin.newLine();
					stdin.flush();
				} catch (IOException e) {
					if (Verbose)
						System.out.println(e);
				}
			}
			if (printProcessOutputStream) {
				try {
					drainOutput(process);
					process.waitFor();
				} catch (InterruptedException sie) {
					Thread.currentThread().interrupt();
				}
			}
			process.getErrorStream().close();
		} catch (IOException ioe) {
			System.out.println("Error Occured at call to runExternal:\n" + ioe.getMessage());
		}

	}

	// Reads the process output until end of stream so its pipe never fills
	private static void drainOutput(Process process) throws IOException {
		InputStream out = process.getInputStream();
		byte[] buf = new byte[8192];
		// Blocks until the shell closes its output, which happens when it exits after the final
		// exit command.
		while (out.read(buf) != -1) {
		}
	}

	public int countRows(ResultSet resultSet) throws SQLException {
		int numRows = 0;
		if (resultSet == null) {
			return 0;
		}
		// The set must be scrollable. The cursor is left before the first row, so callers can
		// iterate from the start; an empty set gives 0 and the cursor is not moved.
		if (resultSet.last()) {
			numRows = resultSet.getRow(); // row number of the last row (row count)
			resultSet.beforeFirst(); // Move back to BeforeFirst after use
		}
		return numRows;
	}

	public int getRowCount(ResultSetWrapper rs) {
		return rs.getRowCount();
	}

	public void dumpDatabase(OperatingSystem OS, JTextArea TA, boolean Verbose, String destDir, String myH, String datFil) {
		// Uses this connector's port, user, password and database, with force and socket both on.
		this.dumpDatabaseWithOptions(OS, TA, Verbose, destDir, myH, datFil, this.port, this.user, this.getDefaultPassword(), this.database, true, true);
	}

	public void dumpDatabaseWithOptions(OperatingSystem OS, JTextArea TA, boolean Verbose, String destDir, String myH, String datFil, String dbPort, String username,
			String password, String dbName, boolean force, boolean useSocket) {
		// Operating systems other than Windows and Linux do nothing.
		switch (OS) {
		case Windows:
				// Dumps data only, without CREATE statements or triggers, using full column lists.
				// --single-transaction reads a consistent snapshot without table locks. The
				// password follows -p with no space, which the client needs for an inline
				// password.
				runCmdCommands(TA, Verbose, destDir, new String[] {
					"cd " + cmdQuote(myH)
					, "mysqldump.exe -u " + cmdQuote(username) + " -p" + cmdQuote(password) + " --port=" + cmdQuote(dbPort) + " --skip-triggers" //
					+ " --no-create-info -y --add-locks=" + false //
					+ " --complete-insert=" + true + " --disable-keys=" + false //
					+ " --skip-comments" //
					+ " --single-transaction" + " --quick" + " --lock-tables=" + false //
					+ (force ? " --force " : " ") //
					+ cmdQuote(dbName) + " > " + cmdQuote(datFil) //
					, "exit"
					}, true);
				break;
		case Linux:
				runBashCommands(TA, Verbose, destDir, new String[] { //
					"cd " + bashQuote(myH)
					, (useSocket ? "./" : "") + "mysqldump -u " + bashQuote(username) + " -p" + bashQuote(password) //
					+ (useSocket ? " --socket=" + bashQuote(myH + "../mysql.sock") : "") //
					+ " --port=" + bashQuote(dbPort) + " --skip-triggers" //
					+ " --no-create-info -y --add-locks=" + false //
					+ " --complete-insert=" + true + " --disable-keys=" + false //
					+ " --skip-comments" //
					+ " --single-transaction" + " --quick" + " --lock-tables=" + false //
					+ (force ? " --force " : " ") //
					+ bashQuote(dbName) + " > " + bashQuote(datFil)
					, "exit" //
					}, true);
				break;
		default:
			break;
		}
	}

	public void dumpTable(OperatingSystem OS, JTextArea TA, boolean Verbose, String destDir, String myH, String dbName, String tblNam, String datFil) {
		switch (OS) {
		case Windows:
			// The table name follows the database name, so only that table's rows are dumped, and
			// --compact leaves out the extra header statements.
			runCmdCommands(TA, Verbose, destDir, new String[] { //
				"cd " + cmdQuote(myH)
				, "mysqldump.exe -u " + cmdQuote(this.user) + " -p" + cmdQuote(this.getDefaultPassword()) + " --port=" + cmdQuote(this.port) //
				+ " --no-create-info -y --add-locks=" + false //
				+ " --complete-insert=" + true + " --compact=" + true //
				+ " " + cmdQuote(dbName) //
				+ " " + cmdQuote(tblNam) + " > " + cmdQuote(datFil) //
				, "exit" //
				}, true);
			break;
		case Linux:
			runBashCommands(TA, Verbose, destDir, new String[] { //
				"cd " + bashQuote(myH)
				, "./mysqldump -u " + bashQuote(this.user) + " -p" + bashQuote(this.getDefaultPassword()) + " --socket=" + bashQuote(myH + "../mysql.sock") + " --port=" + bashQuote(this.port) + " --no-create-info -y --add-locks=" + false
						+ " --complete-insert=" + true + " --compact=" + true //
				+ " " + bashQuote(dbName) + " " + bashQuote(tblNam) + " > " + bashQuote(datFil)
				, "exit" //
				}, true); 
			break;
		default:
			break;
		}
	}

	public void importSqlFile(OperatingSystem OS, JTextArea TA, boolean Verbose, String destDir, String myH, String fileName) {
		switch (OS) {
		case Windows:
			// Feeds the file into this.database through stdin redirection, and --force keeps going
			// past SQL errors.
			runCmdCommands(TA, Verbose, destDir, new String[] { //
				"cd " + cmdQuote(myH)
				, "mysql.exe -u " + cmdQuote(this.user) + " -p" + cmdQuote(this.getDefaultPassword()) + " --port=" + cmdQuote(this.port) + " --force " //
				+ " " + cmdQuote(this.database) //
				+ " < " + cmdQuote(fileName) //
				, "exit" //
				}, true);
			break;
		case Linux:
			runBashCommands(TA, Verbose, destDir, new String[] { //
				"cd " + bashQuote(myH)
				, "./mysql -u " + bashQuote(this.user) + " -p" + bashQuote(this.getDefaultPassword()) + " --socket=" + bashQuote(myH + "../mysql.sock") + " --port=" + bashQuote(this.port)
						+ " --force " + " " + bashQuote(this.database) + " < " + bashQuote(fileName) //
				, "exit" //
				}, true);
			break;
		default:
			break;
		}
	}

	public void shutdownServer(OperatingSystem OS, JTextArea TA, boolean Verbose, String destDir, String myH) {
		switch (OS) {
		case Windows:
			// Logs in as the passwordless shutdown account that createUser creates with only the
			// SHUTDOWN privilege.
			runCmdCommands(TA, Verbose, destDir, new String[] { //
				"cd " + cmdQuote(myH)
				, "mysqladmin.exe -u shutdown --port=" + cmdQuote(this.port) + " shutdown"
				, "exit" //
				}, true);
			break;
		case Linux:
			runBashCommands(TA, Verbose, destDir, new String[] { //
				"cd " + bashQuote(myH)
				, "./mysqladmin -u shutdown  --socket=" + bashQuote(myH + "../mysql.sock") + " --port=" + bashQuote(this.port) + " shutdown" //
				, "exit" //
				}, true);
			break;
		default:
			break;
		}
	}

	public void shutdownServerAsUser(OperatingSystem OS, JTextArea TA, boolean Verbose, String destDir, String myH) {
		switch (OS) {
		case Windows:
			// Same as shutdownServer, but logs in with this connector's user and password.
			runCmdCommands(TA, Verbose, destDir, new String[] { //
				"cd " + cmdQuote(myH)
				, "mysqladmin.exe -u " + cmdQuote(this.user) + " -p" + cmdQuote(this.getDefaultPassword()) + " --port=" + cmdQuote(this.port) + " shutdown"
				, "exit" //
				}, true);
			break;
		case Linux:
			runBashCommands(TA, Verbose, destDir, new String[] { //
				"cd " + bashQuote(myH)
				, "./mysqladmin -u " + bashQuote(this.user) + " -p" + bashQuote(this.getDefaultPassword()) + " --socket=" + bashQuote(myH + "../mysql.sock") + " --port=" + bashQuote(this.port) + " shutdown" //
				, "exit" //
				}, true);
			break;
		default:
			break;
		}
	}

	public void upgradeDatabase(OperatingSystem OS, JTextArea TA, boolean Verbose, String destDir, String myH) {
		switch (OS) {
		case Windows:
			// Passes false, so this returns without waiting for the upgrade to finish.
			runCmdCommands(TA, Verbose, destDir, new String[] { //
				"cd " + cmdQuote(myH)
				, "mysql_upgrade.exe --force -u " + cmdQuote(this.user) + " -p" + cmdQuote(this.getDefaultPassword()) + " --port=" + cmdQuote(this.port) + "" //
				, "exit" //
				}, false);
			break;
		case Linux:
				runBashCommands(TA, Verbose, destDir, new String[] { //
					"cd " + bashQuote(myH)
					, "./mysql_upgrade --force -u " + bashQuote(this.user) + " -p" + bashQuote(this.getDefaultPassword()) + " --socket=" + bashQuote(myH + "../mysql.sock") + " --port=" + bashQuote(this.port) + "" //
					, "exit" //
					}, false);
				break;
		default:
			break;
		}
	}

	/** rollbackIfInTransaction for an error handler: a failed rollback is printed, not thrown. */
	public void rollbackSafely(String location) {
		try {
			rollbackIfInTransaction(location);
		} catch (SQLException e) {
			System.out.println(LocalDateTime.now(Clock.systemUTC()) + " :: " + location + " - rollback failed: " + e.getMessage());
		}
	}
}
