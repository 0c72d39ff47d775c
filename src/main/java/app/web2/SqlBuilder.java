package app.web2;

import java.util.Map;

/**
 * Names the shared helpers use for SqlQueries' builders. Each returns what follows "SELECT ":
 * the columns, the FROM and the WHERE built from the filter map.
 */
public class SqlBuilder {

	/** A user's account row with staff profile and access checks; filter "UID". */
	public static String build(Map<String, String> params) {
		return SqlQueries.selectUsersWithPasswords(params);
	}

	/** Warehouses with their office location. */
	public static String buildSelectBody(Map<String, String> params) {
		return SqlQueries.warehousesSelect(params);
	}

	/** Product stock rows with product, warehouse and supplier columns. */
	public static String buildStockSelect(Map<String, String> params) {
		return SqlQueries.stockQuery(params);
	}

	/** Raw-material stock rows with material, warehouse and supplier columns. */
	public static String rawMaterialStockQuery(Map<String, String> params) {
		return SqlQueries.buildRawmStocksQuery(params);
	}

	/** Expense subcategories with their category name; ends in a WHERE clause. */
	public static String expenseCategorySelect() {
		// Takes no filter map; the caller appends its own conditions after the WHERE.
		return SqlQueries.selectExpenseSubCategories();
	}

	/** Stock units of the product stock rows changed since "LastUpdate". */
	public static String stockUnitsQuery(Map<String, String> params) {
		return SqlQueries.productStockQuery(params);
	}

	/** Product stock rows with their selling price and currency. */
	public static String pricedStockQuery(Map<String, String> params) {
		// Same builder and filters as stockUnitsQuery: both names return identical SQL, so
		// changing one changes the other.
		return SqlQueries.productStockQuery(params);
	}
}
