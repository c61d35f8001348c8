/*
 * Holds an SQL template with named placeholders written as [:name] and builds the runnable text by
 * splicing SQL literals in for them. Each typed setter turns a value into a literal (a quoted
 * string, a number, 1 or 0, or NULL), and bind records it and rebuilds query from the untouched
 * template. A name is bound only once; setSql and resetParams clear the bindings so values can be
 * set again. setParamsFromObject and setParamsFromHashMap bind many names at once from an object's
 * fields or a map's entries.
 */
package com.evririo.android.library.database;

import com.evririo.android.library.log.Logger;
import com.evririo.android.library.reflection.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class SQLQuery {
	
	/**
	 * sql keeps the template unchanged; query holds the text after substitution, which
	 * DatabaseClient runs.
	 */
	private String sql;
	private String query;
	private Field[] fields;
	private String[] properties;
	private Method[] getters;
	private final HashMap<String, String> bindings = new HashMap<String, String>();
	
	public SQLQuery() {
		;
	}
	
	public SQLQuery(String sql) {
		super();
		this.sql = sql;
		this.query = sql;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
		this.query = sql;
		bindings.clear();
	}

	public String getQuery() {
		return query;
	}
	
	/**
	 * The first value for a name wins: later calls with the same name do nothing until the
	 * bindings are cleared.
	 */
	private void bind(String param, String literal) {
		if (!bindings.containsKey(param)) {
			bindings.put(param, literal);
			query = substitute();
		}
	}
	
	// Replaces every bound placeholder of the original sql in a single pass
	private String substitute() {
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true) {
			int start = sql.indexOf("[:", pos);
			if (start < 0) {
				break;
			}
			int end = sql.indexOf(']', start + 2);
			if (end < 0) {
				break;
			}
			String literal = bindings.get(sql.substring(start + 2, end));
			// An unbound placeholder is copied as it stands by moving past its "[:" only, so with
			// only a bound to 5, "a=[:a] and b=[:b]" becomes "a=5 and b=[:b]". Literals go
			// straight into the builder and are never rescanned, so a value containing "[:x]" is
			// not substituted.
			if (literal == null) {
				sb.append(sql, pos, start + 2);
				pos = start + 2;
			}
			else {
				sb.append(sql, pos, start).append(literal);
				pos = end + 1;
			}
		}
		sb.append(sql.substring(pos));
		return sb.toString();
	}
	
	public void setStringValue(String param, String value) {
		if (value == null) {
			setNullValue(param);
		}
		else {
			// Doubles each single quote, so O'Neil becomes 'O''Neil'.
			bind(param, "'" + value.replaceAll("'", "''") + "'");
		}
	}
	
	public void setNullValue(String param) {
		bind(param, "NULL");
	}
	
	/**
	 * A null Double goes through String.valueOf(Object) and binds the text null, which SQL reads
	 * as NULL. The Integer, Long and Object setters behave the same way.
	 */
	public void setDoubleValue(String param, Double value) {
		bind(param, String.valueOf(value));
	}
	
	public void setIntegerValue(String param, Integer value) {
		bind(param, String.valueOf(value));
	}
	
	public void setLongValue(String param, Long value) {
		bind(param, String.valueOf(value));
	}
	
	public void setBooleanValue(String param, Boolean value) {
		if (value == null) {
			setNullValue(param);
		}
		else {
			bind(param, value ? "1" : "0");
		}
	}
	
	public void setValue(String param, Object value) {
		bind(param, String.valueOf(value));
	}
	
	/**
	 * Fields, their names and their getters are cached from the first object's class and reused on
	 * later calls. serialVersionUID is skipped, a null getter result binds NULL, and fields of
	 * types other than String, Double, Integer, Long and Boolean are left unbound.
	 */
	public void setParamsFromObject(Object object) {
		if (fields == null) {
			fields = ReflectionUtil.createArrayOfFields(object.getClass());
		}
		if (properties == null) {
			properties = new String[fields.length];
			for (int i = 0; i < fields.length; i++) {
				properties[i] = fields[i].getName();
			}
		}
		if (getters == null) {
			getters = ReflectionUtil.createArrayOfGetterMethods(object.getClass(), properties);
		}
		
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			if (f.getName().equals("serialVersionUID")) {
				continue;
			}
			
			String fieldType = f.getType().getSimpleName();
			
			if (object != null) {
				Object value = ReflectionUtil.invokeGetter(getters[i], object);
				if (value == null) {
					setNullValue(f.getName());
					continue;
				}
				else if (fieldType.equalsIgnoreCase("String")) {
					setStringValue(f.getName(), (String)value);
				}
				else if (fieldType.equalsIgnoreCase("Double")) {
					setDoubleValue(f.getName(), (Double)value);
				}
				else if (fieldType.equalsIgnoreCase("Integer")) {
					setIntegerValue(f.getName(), (Integer)value);
				}
				else if (fieldType.equalsIgnoreCase("Long")) {
					setLongValue(f.getName(), (Long)value);
				}
				else if (fieldType.equalsIgnoreCase("Boolean")) {
					setBooleanValue(f.getName(), (Boolean)value);
				}
			}
		}
	}
	
	/**
	 * Binds each entry by the runtime type of its value; Boolean and other value types are left
	 * unbound.
	 */
	public void setParamsFromHashMap(HashMap<String,Object> params) {
		if (params != null) {
			for (String key : params.keySet()) {
				Object value = params.get(key);
				if (value == null) {
					Logger.d("SQLQuery.setParamsFromProperties: " + key + " = NULL");
				}
				else {
					Logger.d("SQLQuery.setParamsFromProperties: " + key + " = " + value.toString());
				}
				if (value == null) {
					setNullValue(key);
				}
				else if (value instanceof String) {
					setStringValue(key, (String)value);
				}
				else if (value instanceof Double) {
					setDoubleValue(key, (Double)value);
				}
				else if (value instanceof Integer) {
					setIntegerValue(key, (Integer)value);	
				}
				else if (value instanceof Long) {
					setLongValue(key, (Long)value);
				}				
			}
		}
	}
	
	/**
	 * Restores query to the raw template and clears the bindings, so the same placeholders can
	 * take new values.
	 */
	public void resetParams() {
		this.query = new String(this.sql);
		bindings.clear();
	}
}
