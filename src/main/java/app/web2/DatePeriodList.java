package app.web2;

import app.db.DbConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

/**
 * Splits a date range into report periods (hours, days, weeks, months, quarters, halves, years or
 * the whole range) with a label, start and end for each, plus static date helpers. Dates are
 * yyyy-MM-dd text; hourly periods are "yyyy-MM-dd HH:00:00" to "yyyy-MM-dd HH:59:59". A date
 * given as an SQL function such as UTC_DATE() is read from the database.
 */
public class DatePeriodList {

	/** Grouping codes, as offered by AppHelper.buildFrequencyOptions. */
	public static final int DAILY = 0, WEEKLY = 1, MONTHLY = 2, QUARTERLY = 3, HALF_YEARLY = 4, YEARLY = 5, WHOLE_PERIOD = 6, HOURLY = 7;

	private static final DateTimeFormatter MONTH_LABEL = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH);

	private List<String> labels = new ArrayList<>();
	private List<String> startDates = new ArrayList<>();
	private List<String> endDates = new ArrayList<>();

	public DatePeriodList(String startDate, String endDate, int grouping, DbConnector db) {
		this(startDate, endDate, grouping, false, db);
	}

	/**
	 * With compare set the periods are labelled by position (1, 2, 3 ... or the hour for hourly
	 * grouping) so that rows line up across the ranges being compared; otherwise by their dates.
	 */
	public DatePeriodList(String startDate, String endDate, int grouping, boolean compare, DbConnector db) {
		LocalDate start = toDate(startDate, db);
		LocalDate end = toDate(endDate, db);
		// Hourly grouping ignores any time part of the bounds. Every hour of every day from start
		// to end is listed, e.g. two days give 48 periods.
		if (grouping == HOURLY) {
			for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
				for (int h = 0; h < 24; h++) {
					String hour = String.format("%02d", h);
					// With compare, labels repeat each day ("00:00" ... "23:00") so that the same
					// hour lines up across days.
					labels.add(compare ? hour + ":00" : d + " " + hour + ":00");
					startDates.add(d + " " + hour + ":00:00");
					endDates.add(d + " " + hour + ":59:59");
				}
			}
			return;
		}
		LocalDate periodStart = start;
		while (!periodStart.isAfter(end)) {
			// The last period is cut at the range end, and the first starts at the range start.
			// For example, monthly over 2024-01-15 to 2024-03-10 gives Jan 15–31, Feb 1–29, Mar
			// 1–10.
			LocalDate periodEnd = periodEnd(periodStart, grouping, end);
			if (periodEnd.isAfter(end)) periodEnd = end;
			// The size is read before the add, so position labels start at 1.
			labels.add(compare ? String.valueOf(labels.size() + 1) : label(periodStart, periodEnd, grouping));
			startDates.add(periodStart.toString());
			endDates.add(periodEnd.toString());
			// Each period starts the day after the last one ended, so no day is skipped or counted
			// twice.
			periodStart = periodEnd.plusDays(1);
		}
	}

	private static LocalDate periodEnd(LocalDate d, int grouping, LocalDate end) {
		switch (grouping) {
		case WEEKLY:
			// Weeks end on Sunday. A Wednesday start gives a short first week to the coming
			// Sunday.
			return d.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
		case MONTHLY:
			return d.with(TemporalAdjusters.lastDayOfMonth());
		case QUARTERLY:
			return quarterStart(d).plusMonths(3).minusDays(1);
		case HALF_YEARLY:
			// The first half ends June 30, the second December 31.
			return LocalDate.of(d.getYear(), d.getMonthValue() <= 6 ? 6 : 12, d.getMonthValue() <= 6 ? 30 : 31);
		case YEARLY:
			return d.with(TemporalAdjusters.lastDayOfYear());
		case WHOLE_PERIOD:
			return end;
		default:
			// Daily and any unknown code give one-day periods.
			return d;
		}
	}

	private static String label(LocalDate start, LocalDate end, int grouping) {
		switch (grouping) {
		case MONTHLY:
			return start.format(MONTH_LABEL);
		case QUARTERLY:
			// May gives (5-1)/3+1 = Q2.
			return "Q" + ((start.getMonthValue() - 1) / 3 + 1) + " " + start.getYear();
		case HALF_YEARLY:
			return "H" + (start.getMonthValue() <= 6 ? 1 : 2) + " " + start.getYear();
		case YEARLY:
			return String.valueOf(start.getYear());
		case WEEKLY:
		case WHOLE_PERIOD:
			// Weeks can be partial, so their label is the date range.
			return formatRange(start.toString(), end.toString());
		default:
			return start.toString();
		}
	}

	public String[] getLabels() {
		return labels.toArray(new String[0]);
	}

	public String[] getStartDates() {
		return startDates.toArray(new String[0]);
	}

	public String[] getEndDates() {
		return endDates.toArray(new String[0]);
	}

	public void clear() {
		labels.clear();
		startDates.clear();
		endDates.clear();
	}

	/** "start - end", or the one date when both are the same. */
	public static String formatRange(String startDate, String endDate) {
		if (startDate.equals(endDate)) return startDate;
		return startDate + " - " + endDate;
	}

	/** The range of the same number of days that ends the day before startDate. */
	public static String[] previousPeriod(String startDate, String endDate, DbConnector db) {
		LocalDate start = toDate(startDate, db);
		LocalDate end = toDate(endDate, db);
		// Counts the days between the two dates, not including the end. For 2024-03-10..2024-03-16
		// that is 6, giving 2024-03-03..2024-03-09, the same seven days.
		long days = ChronoUnit.DAYS.between(start, end);
		LocalDate previousEnd = start.minusDays(1);
		return new String[] { previousEnd.minusDays(days).toString(), previousEnd.toString() };
	}

	public static String addDays(String date, int days, DbConnector db) {
		return toDate(date, db).plusDays(days).toString();
	}

	/** Whether the first date (or date and time) comes before the second. */
	public static boolean isBefore(String first, String second) {
		LocalDateTime a = toDateTime(first);
		LocalDateTime b = toDateTime(second);
		// Unparsable text falls back to plain text comparison.
		if (a == null || b == null) return first.compareTo(second) < 0;
		return a.isBefore(b);
	}

	/** Whether the first date (or date and time) comes after the second. */
	public static boolean isAfter(String first, String second) {
		return isBefore(second, first);
	}

	/** Whether both texts fall on the same calendar day (any time part is ignored). */
	public static boolean isSameDay(String first, String second) {
		LocalDateTime a = toDateTime(first);
		LocalDateTime b = toDateTime(second);
		// When either side does not parse, only identical text counts as the same day.
		if (a == null || b == null) return first != null && first.equals(second);
		return a.toLocalDate().equals(b.toLocalDate());
	}

	/** The ranges are read in the constructor; nothing stays open to release. */
	public void close() {
	}

	/** This and last week, month, quarter and year, for today's date on the database server. */
	public static DateRange loadDateRanges(DbConnector db) {
		LocalDate today = today(db, false);
		DateRange r = new DateRange();
		r.today = today.toString();
		// Weeks run Monday to Sunday here, matching the Sunday ends of the weekly periods.
		LocalDate weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		r.thisWeekStart = weekStart.toString();
		r.thisWeekEnd = weekStart.plusDays(6).toString();
		r.lastWeekStart = weekStart.minusWeeks(1).toString();
		r.lastWeekEnd = weekStart.minusDays(1).toString();
		LocalDate monthStart = today.withDayOfMonth(1);
		r.thisMonthStart = monthStart.toString();
		r.thisMonthEnd = monthStart.plusMonths(1).minusDays(1).toString();
		r.lastMonthStart = monthStart.minusMonths(1).toString();
		r.lastMonthEnd = monthStart.minusDays(1).toString();
		LocalDate quarterStart = quarterStart(today);
		r.thisQuarterStart = quarterStart.toString();
		r.thisQuarterEnd = quarterStart.plusMonths(3).minusDays(1).toString();
		r.lastQuarterStart = quarterStart.minusMonths(3).toString();
		r.lastQuarterEnd = quarterStart.minusDays(1).toString();
		LocalDate yearStart = today.withDayOfYear(1);
		r.thisYearStart = yearStart.toString();
		r.thisYearEnd = yearStart.plusYears(1).minusDays(1).toString();
		r.lastYearStart = yearStart.minusYears(1).toString();
		r.lastYearEnd = yearStart.minusDays(1).toString();
		return r;
	}

	private static LocalDate quarterStart(LocalDate d) {
		// August gives (8-1)/3*3+1 = 7, July 1.
		return LocalDate.of(d.getYear(), (d.getMonthValue() - 1) / 3 * 3 + 1, 1);
	}

	/** yyyy-MM-dd or yyyy-MM-dd HH:mm[:ss] text; null for anything else. */
	private static LocalDateTime toDateTime(String text) {
		if (text == null) return null;
		String t = text.trim();
		try {
			// Exactly ten characters is a bare date. Anything else has its space turned into 'T'
			// for ISO parsing.
			if (t.length() == 10) return LocalDate.parse(t).atStartOfDay();
			return LocalDateTime.parse(t.replace(' ', 'T'));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The date of the text. UTC_DATE(), UTC_TIMESTAMP() and blank give the database's UTC date,
	 * CURDATE(), NOW() and the like its local date; other text is converted by the database.
	 */
	@SneakyThrows
	private static LocalDate toDate(String text, DbConnector db) {
		LocalDateTime parsed = toDateTime(text);
		if (parsed != null) return parsed.toLocalDate();
		String t = text == null ? "" : text.trim().toUpperCase(Locale.ROOT);
		if (t.isEmpty() || t.startsWith("UTC_DATE") || t.startsWith("UTC_TIMESTAMP")) return today(db, false);
		if (t.startsWith("CURDATE") || t.startsWith("CURRENT_DATE") || t.startsWith("NOW") || t.startsWith("SYSDATE") || t.startsWith("CURRENT_TIMESTAMP")) return today(db, true);
		Connection connection = db.getConnection();
		// The text is bound as a parameter and the database's DATE() reads it. A NULL result ends
		// in the exception below.
		try (PreparedStatement ps = connection.prepareStatement("SELECT DATE(?)")) {
			ps.setString(1, text.trim());
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next() && rs.getString(1) != null) return LocalDate.parse(rs.getString(1));
			}
		}
		throw new IllegalArgumentException("Not a date: " + text);
	}

	@SneakyThrows
	private static LocalDate today(DbConnector db, boolean serverLocal) {
		try (PreparedStatement ps = db.getConnection().prepareStatement(serverLocal ? "SELECT CURDATE()" : "SELECT UTC_DATE()");
				ResultSet rs = ps.executeQuery()) {
			// SELECT CURDATE()/UTC_DATE() always returns one row.
			rs.next();
			return LocalDate.parse(rs.getString(1));
		}
	}

	/** The day name ("Monday") of each period's first day, in period order. */
	public String[] getValues() {
		String[] values = new String[startDates.size()];
		for (int i = 0; i < values.length; i++) {
			// Start dates are always yyyy-MM-dd text or "yyyy-MM-dd HH:00:00", which parse
			// locally, so no database is needed.
			values[i] = dayName(startDates.get(i), null);
		}
		return values;
	}

	/** The day name ("Monday") of a date (or date and time). */
	public static String dayName(String date, DbConnector db) {
		return toDate(date, db).getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH);
	}

	/** The last day of the month of a date, as yyyy-MM-dd. */
	public static String lastDayOfMonth(String date, DbConnector db) {
		return toDate(date, db).with(TemporalAdjusters.lastDayOfMonth()).toString();
	}
}
