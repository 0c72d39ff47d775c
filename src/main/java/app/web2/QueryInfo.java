package app.web2;

/**
 * Paging state of one listing query. AppHelper.createPager() fills it from the request and the
 * session; a listing puts selectHint() right after its SELECT and limitClause at the end of
 * its SQL, and AppHelper's page navigation helpers then read the totals back with FOUND_ROWS().
 */
public class QueryInfo {

	/** Page size for app-client or small-screen sessions that set no maximum of their own. */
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

	/**
	 * What goes between SELECT and the column list: SQL_CALC_FOUND_ROWS while paging, so that the
	 * totals can be read with FOUND_ROWS() afterwards.
	 */
	public String selectHint() {
		// FOUND_ROWS() is only meaningful after a SELECT with SQL_CALC_FOUND_ROWS. Without paging
		// there is no hint and no totals are read.
		return noPaging ? "" : "SQL_CALC_FOUND_ROWS ";
	}

	/**
	 * All five aliases below return selectHint(); a change to the hint reaches every caller.
	 */
	public String getSelectClause() {
		return selectHint();
	}

	public String getSelectHints() {
		return selectHint();
	}

	public String getSelectPrefix() {
		return selectHint();
	}

	public String selectClause() {
		return selectHint();
	}

	public String selectPrefix() {
		return selectHint();
	}
}
