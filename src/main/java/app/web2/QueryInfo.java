package app.web2;

/**
 * Paging state of one listing query. AppHelper.createPager() fills it from the request and the
 * session; a listing puts selectColumns() right after its SELECT and limitClause at the end of
 * its SQL, and AppHelper's page navigation helpers then read the totals back with FOUND_ROWS().
 */
public class QueryInfo {

	/** Page size for read-only or locked sessions that set no maximum of their own. */
	public int defaultLimit = 100;
	/** Largest page size; the session's "maxallowedrecords" replaces it. */
	public int maxLimit = 1000;
	public int rowLimit = 0;
	public int startRow = 0;
	public int endRow = 0;
	public int totalRecords = 0;
	/** Set when paging is disabled: no LIMIT, no totals. */
	public boolean noPaging = false;
	/** True once the totals are known and there are more rows than one page holds. */
	public boolean hasMore = false;
	public boolean computed = false;
	/** " limit start,rows", or "" when not paging. */
	public String limitClause = "";

	// Other names callers use for the fields above. syncAliases() copies the values into them.

	/** startRow */
	public int offset = 0;
	/** rowLimit */
	public int pageSize = 0;
	/** totalRecords */
	public int totalRows = 0;
	/** endRow */
	public int pageEnd = 0;
	/** hasMore */
	public boolean paged = false;
	/** noPaging */
	public boolean hidden = false;
	/** limitClause */
	public String suffix = "", tail = "", tailClause = "", tailSql = "", sqlSuffix = "", pagingClause = "", fromClause = "", orderBy = "",
			orderClause = "", whereClause = "", limit = "";

	/**
	 * Copies the paging values into their other names. Call it after the fields above change.
	 */
	public void syncAliases() {
		offset = startRow;
		pageSize = rowLimit;
		totalRows = totalRecords;
		pageEnd = endRow;
		paged = hasMore;
		hidden = noPaging;
		suffix = tail = tailClause = tailSql = sqlSuffix = pagingClause = fromClause = orderBy = orderClause = whereClause = limit = limitClause;
	}

	/**
	 * What goes between SELECT and the column list: SQL_CALC_FOUND_ROWS while paging, so that the
	 * totals can be read with FOUND_ROWS() afterwards.
	 */
	public String selectColumns() {
		return noPaging ? "" : "SQL_CALC_FOUND_ROWS ";
	}

	public String columns() {
		return selectColumns();
	}

	public String getColumns() {
		return selectColumns();
	}

	public String getSelectClause() {
		return selectColumns();
	}

	public String getSelectColumns() {
		return selectColumns();
	}

	public String getSelectFields() {
		return selectColumns();
	}

	public String getSelectHints() {
		return selectColumns();
	}

	public String getSelectPrefix() {
		return selectColumns();
	}

	public String selectClause() {
		return selectColumns();
	}

	public String selectHint() {
		return selectColumns();
	}

	public String selectList() {
		return selectColumns();
	}

	public String selectPrefix() {
		return selectColumns();
	}
}
