package app.web2;

/**
 * Today's date, and the start and end dates (yyyy-MM-dd) of the current and the previous week, month, quarter and
 * year, as DatePeriodList.loadDateRanges reads them for today's date. Weeks run Monday to Sunday.
 */
public class DateRange {

	/**
	 * This is the database server's UTC date; every other field is derived from it.
	 */
	public String today;
	public String thisWeekStart;
	public String thisWeekEnd;
	public String thisMonthStart;
	public String thisMonthEnd;
	public String thisQuarterStart;
	public String thisQuarterEnd;
	public String thisYearStart;
	public String thisYearEnd;

	/**
	 * Each last* range is the whole period before the current one, e.g. lastMonthEnd is the day
	 * before thisMonthStart.
	 */
	public String lastWeekStart;
	public String lastWeekEnd;
	public String lastMonthStart;
	public String lastMonthEnd;
	public String lastQuarterStart;
	public String lastQuarterEnd;
	public String lastYearStart;
	public String lastYearEnd;
}
