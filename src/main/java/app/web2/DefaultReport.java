package app.web2;

import java.util.Map;

import app.session.SessionSettings;

/**
 * The report queries the shared pages use, under the names they call them by. Each returns what
 * follows "SELECT ", built by one of SqlQueries' builders.
 */
public class DefaultReport extends SqlQueries {

	/** Customers whose birthday is today ("MonthDay" as MM-dd), with their contact columns. */
	public static String customerBirthdayQuery(Map<String, String> params) {
		return customerListQuery(params);
	}

	/** Staff whose birthday is today ("MonthDay" as MM-dd), with their contact columns. */
	public static String staffBirthdayQuery(Map<String, String> params) {
		return selectBirthdaysOnDay(params);
	}

	/** Sub-modules with their module, group and menu, for the menu tree. */
	public static String menuColumns(String schemaName) {
		return selectSubModulesWithGroups(schemaName);
	}

	/** Modules with their group and menu, for listing a user's privileges. */
	public static String buildAccessFilter(String schemaName) {
		return selectModulesWithGroups(schemaName);
	}

	/** A user's account with staff profile, office location and department. */
	public static String buildColumns(Map<String, String> params) {
		return selectUsersWithPasswords(params);
	}

	/** Service bookings with customer, staff and service names. */
	public static String getSelectSql(Map<String, String> params, SessionSettings settings) {
		return buildServiceBookingQuery(params, settings);
	}

	/** Company budgets with their location, for the dashboard. */
	public static String defaultFilter() {
		return companyBudgetSelect();
	}
}
