/*
 * Keeps a string copy of every column value read or updated by column label, so repeated reads of
 * the current row come from a map instead of the wrapped result set. The update methods write only
 * to that map and updateRow does nothing, so an update is seen by later getters on the same row
 * but never reaches the wrapped set. Each overridden cursor move empties the map before
 * delegating, so cached values belong to one row. Numeric getters parse the cached text, so a
 * value stored through one type can be read back as another.
 */
package app.db;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class CachingResultSet extends ResultSetWrapper
{
	/**
	 * Values are stored as their string form (value + ""), and null is allowed through getString
	 * and updateString, so containsKey rather than get decides whether a read is a hit.
	 */
	private final HashMap<String, String> cache = new HashMap<>();

	private void clearCache()
	{
		cache.clear();
	}

	private String cachedNumber(String key)
	{
		String value = cache.get(key);
		// A key that maps to null, such as a SQL NULL read through getString or an
		// updateString(key, null), reads as 0 through every numeric getter.
		return value == null ? "0" : value;
	}

	@Override
	public void updateDouble(String key, double value)
	{
		cache.put(key, value + "");
	}

	@Override
	public void updateFloat(String key, float value)
	{
		cache.put(key, value + "");
	}

	@Override
	public void updateLong(String key, long value)
	{
		cache.put(key, value + "");
	}

	@Override
	public void updateInt(String key, int value)
	{
		cache.put(key, value + "");
	}

	@Override
	public void updateString(String key, String value)
	{
		cache.put(key, value);
	}

	@Override
	public void updateRow()
	{
		// updates are kept in the cache only
	}

	@Override
	public double getRoundedDouble(String key)
	{
		double val = 0.0;
		// Reading through a different getter parses the cached string. For example, a cached "1.5"
		// read by getInt() throws ArithmeticException.
		if (cache.containsKey(key))
			val = Double.parseDouble(cachedNumber(key));
		else
		{
			// Only a miss reaches the wrapped set. The result is stored, so a second call, or a
			// call through another getter, reads the cache.
			val = super.getRoundedDouble(key);
			cache.put(key, val + "");
		}
		return val;
	}

	@Override
	public double getDouble(String key)
	{
		if (cache.containsKey(key))
			return Double.parseDouble(cachedNumber(key));

		double value = super.getDouble(key);
		cache.put(key, value + "");
		return value;
	}

	@Override
	public float getRoundedFloat(String key)
	{
		float val = 0.0f;
		if (cache.containsKey(key))
			val = Float.parseFloat(cachedNumber(key));
		else
		{
			val = super.getRoundedFloat(key);
			cache.put(key, val + "");
		}
		return val;
	}

	@Override
	public float getFloat(String key)
	{
		if (cache.containsKey(key))
			return Float.parseFloat(cachedNumber(key));

		float value = super.getFloat(key);
		// A float 0.1f is stored as "0.1", so a later getDouble on the same key parses 0.1 rather
		// than the wider double value of that float.
		cache.put(key, value + "");
		return value;
	}

	@Override
	public int getInt(String key)
	{
		// BigDecimal accepts the exponent form that doubles print. A cached "1.0E10" gives
		// 10000000000 from getLong, while getInt throws because the value does not fit in an int.
		if (cache.containsKey(key))
			return new BigDecimal(cachedNumber(key)).intValueExact();

		int value = super.getInt(key);
		cache.put(key, value + "");
		return value;
	}

	@Override
	public long getLong(String key)
	{
		if (cache.containsKey(key))
			return new BigDecimal(cachedNumber(key)).longValueExact();

		long value = super.getLong(key);
		cache.put(key, value + "");
		return value;
	}

	@Override
	public String getString(String key)
	{
		if (cache.containsKey(key))
			return cache.get(key);

		String value = super.getString(key);
		cache.put(key, value);
		return value;
	}

	public CachingResultSet(ResultSet resultSet)
	{
		super(resultSet);
	}

	// Moving the cursor discards the cached values
	@Override
	public void beforeFirst()
	{
		// The cache is cleared before the move, so it is empty even when the move fails or lands
		// on no row.
		clearCache();
		super.beforeFirst();
	}

	@Override
	public void afterLast() throws SQLException
	{
		clearCache();
		super.afterLast();
	}

	@Override
	public boolean first()
	{
		clearCache();
		return super.first();
	}

	@Override
	public boolean last() throws SQLException
	{
		clearCache();
		return super.last();
	}

	@Override
	public boolean next()
	{
		clearCache();
		return super.next();
	}
}
