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
		// Returns exactly what customerListQuery builds, so a change there also changes this
		// birthday query.
		return customerListQuery(params);
	}

	/** Staff whose birthday is today ("MonthDay" as MM-dd), with their contact columns. */
	public static String staffBirthdayQuery(Map<String, String> params) {
		// Every alias in this class only forwards its arguments, so output and parameter rules are
		// those of the SqlQueries builder it calls.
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

	// ---- the names the stock pages call
	public static String productStockSql(Map<String, String> m) { return stockQuery(m); }
	/**
	 * productListSql, productSelectBody and productsSelect all return productsQuery, so the three
	 * names always give the same text.
	 */
	public static String productListSql(Map<String, String> m) { return productsQuery(m); }
	public static String productSelectBody(Map<String, String> m) { return productsQuery(m); }
	public static String productsSelect(Map<String, String> m) { return productsQuery(m); }
	public static String selectEditable(String days, Map<String, String> m) { return prodParticipansSelect(days, m); }
	public static String stockTransferSelect(String days, Map<String, String> m) { return buildStockTransferQuery(days, m); }
	/**
	 * Six names here and above (productStockSql, buildStockSelect, buildStockFilter,
	 * buildStockRecordQuery, buildStockQueryFields, select) all return stockQuery.
	 */
	public static String buildStockSelect(Map<String, String> m) { return stockQuery(m); }
	public static String buildStockFilter(Map<String, String> m) { return stockQuery(m); }
	public static String buildStockRecordQuery(Map<String, String> m) { return stockQuery(m); }
	public static String buildStockQueryFields(Map<String, String> m) { return stockQuery(m); }
	public static String select(Map<String, String> m) { return stockQuery(m); }
	public static String stockAdjustmentSelect(String days, Map<String, String> m) { return stockAdjustmentQuery(days, m); }
	public static String stockBinSelect(Map<String, String> m) { return stockBinQuery(m); }
	public static String buildBinQuantityQuery(Map<String, String> m) { return stockBinQuery(m); }
	public static String limitedQueryWithFlag(String days, boolean detailed, Map<String, String> m) { return stockIntakeBatchQuery(days, detailed, m); }
	public static String buildPurchaseQuery(boolean columns, String days, boolean detailed, Map<String, String> m) { return buildStockIntakeItemSql(columns, days, detailed, m); }
	public static String stockIntakeSql(String days, boolean detailed, Map<String, String> m) { return stockIntakeItemQuery(days, detailed, m); }
	public static String stockIntakeQuery(String days, Map<String, String> m) { return defaultStockIntakeItemQuery(days, m); }
	/**
	 * days may be any object and is passed as String.valueOf(days), so null becomes "null";
	 * detailed is always false.
	 */
	public static String buildStockIntakeQuery(Object days, Map<String, String> m) { return stockIntakeItemQuery(String.valueOf(days), false, m); }
	public static String buildReturnQuery(Map<String, String> m) { return stockReturnedQuery(m); }
	public static String buildWarehouseFilter(Map<String, String> m) { return warehousesSelect(m); }
	public static String buildWarehouseQuery(Map<String, String> m) { return warehousesSelect(m); }
	public static String buildWareHouseWhereClause(Map<String, String> m) { return warehousesSelect(m); }
	public static String buildProductSalesQuery(boolean viewUserName, boolean detailed, Map<String, String> m, SessionSettings settings) { return buildProductItemsQuery(viewUserName, detailed, m, settings); }
	public static String buildFromClause(boolean cost, boolean columns, boolean viewUserName, boolean detailed, Map<String, String> m, SessionSettings settings) { return buildProductItemsDetailQuery(cost, columns, viewUserName, detailed, m, settings); }
	public static String buildCoreQuery(boolean columns, String days, Map<String, String> m) { return buildStockUsedQuery(columns, days, m); }
	public static String buildEditClause(String days, Map<String, String> m) { return buildDetailedStockUsedQuery(days, m); }
	/**
	 * selectWithLimit and buildEditClause both return buildDetailedStockUsedQuery.
	 */
	public static String selectWithLimit(String days, Map<String, String> m) { return buildDetailedStockUsedQuery(days, m); }
}
