/*
 * Keeps one process-wide SQLite connection to a database file named by DATABASE_NAME under the
 * app's databases directory, and maps query results onto plain Java objects by reflection. init
 * builds the shared instance. Its initialization first puts a database file in place, either
 * copied from an older external-storage location or unzipped from a bundled raw resource, and then
 * opens it. Each query method calls ensureDb, which retries that initialization while no
 * connection is open, and then runs the SQL text taken from an SQLQuery. Result columns become
 * camel-case property names, which are matched to field types and setters and copied into new
 * instances row by row.
 */
package com.evririo.android.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import com.evririo.android.library.io.FileManager;
import com.evririo.android.library.log.Logger;
import com.evririo.android.library.reflection.ReflectionUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.valdalia.R;

public class DatabaseClient {
	
	private final static double PI = 3.14159265;
	private final static double EARTH_RADIUS = 6371; // Km
	public final static String DATABASE_NAME = "sqlite";
	/**
	 * Shared instance returned by every init call until destroy sets it back to null.
	 */
	private static DatabaseClient sharedInstance = null;
	
	private final Context context;
	/**
	 * Open connection, assigned only by connect; it stays null when initialization failed, which
	 * ensureDb checks before each query.
	 */
	private SQLiteDatabase db;

	/**
	 * Prefers the data directory from ApplicationInfo and falls back to a path built from the
	 * package name; both results end with a slash so DATABASE_NAME can be appended directly.
	 */
	public static String getDatabaseDir(Context context) {
		ApplicationInfo appInfo = context.getApplicationInfo();
		String databaseDir = null;
		if (appInfo != null) {
			databaseDir = appInfo.dataDir+"/databases/";
			Logger.i("databaseDir from applicationInfo = "+databaseDir);
		}
		else {
			databaseDir = "/data/data/" + context.getPackageName() + "/databases/";
			Logger.i("databaseDir hardcoded = "+databaseDir);
		}
		
	    return databaseDir;
	}
	
	/**
	 * Builds the external-storage cache path where the database file may already sit. mkdirs
	 * returns false when the directory already exists, so the .nomedia marker is written only when
	 * the directory is first created, and the NOT created log also covers the already-existing
	 * case.
	 */
	private static String getOldDatabaseDir(Context context) {
		String cacheDir = 
				Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" 
				+ context.getPackageName() + "/cache/";
		
		File cacheDirFile = new File(cacheDir);
		if (cacheDirFile.mkdirs()) {
			Logger.i(cacheDir + " created");
			File f = new File(cacheDir,".nomedia");
			try {
				f.createNewFile();
			} 
			catch (IOException e) {
				Logger.e("Failed creating .nomedia file");
			}
		}
		else {
			Logger.i(cacheDir + " NOT created!");
		}
		
		return cacheDir;
	}

	/**
	 * An IOException from initialize is only logged, so the instance can exist with db still null;
	 * ensureDb retries later.
	 */
	private DatabaseClient(Context context, boolean overwriteDatabase) {
		this.context = context;
        try {
			initialize(overwriteDatabase);
		}
        catch (IOException e) {
			Logger.e(e.getMessage());
		}
	}
	
	public static DatabaseClient init(Context context) {
		return DatabaseClient.init(context, false);
	}
	
	/**
	 * Context and overwriteDatabase matter only while no shared instance exists; later calls
	 * return the existing instance and ignore both arguments, so overwriting needs destroy first.
	 */
	public static DatabaseClient init(Context context, boolean overwriteDatabase) {
	    if (sharedInstance == null) {
	    	sharedInstance = new DatabaseClient(context, overwriteDatabase);
	    	Logger.d("returning new sharedInstance");
	    }
	    else {
	    	Logger.d("returning existing sharedInstance");
	    }
		
	    return sharedInstance;
	}
	
	/**
	 * Flat-plane approximation: the longitude difference is scaled by cos(yLat), both legs are
	 * multiplied by the 6371 km radius, and the hypotenuse is returned. With equal longitudes x is
	 * 0, so the result is 6371 times the absolute latitude difference.
	 */
	public static Double calculateDistance(Double xLat, Double xLon, Double yLat, Double yLon) {
		double x = EARTH_RADIUS * (xLon - yLon) * Math.cos(yLat);
		double y = EARTH_RADIUS * (xLat - yLat);
		double z = Math.sqrt(Math.pow(x, 2.0) + Math.pow(y, 2.0));
		
		return z;
	}
	
	/**
	 * Creates the databases directory if needed. Only when overwriting or when no file exists yet
	 * does it place a file, preferring a copy from the old external location over unpacking the
	 * bundled archive. connect runs in every case, so with overwriteDatabase false an existing
	 * file is opened as it is.
	 */
	private void initialize(boolean overwriteDatabase) throws IOException {
		String databaseDir = getDatabaseDir(context);
		
		long t1 = System.currentTimeMillis();
		FileManager fm = new FileManager();
		if (!fm.fileExists(databaseDir)) {
			Logger.d("DatabaseClient.initialize: create " + databaseDir + " directory");
			fm.createDirectory(databaseDir);
		}
		
		boolean databaseFileExists = fm.fileExists(databaseDir + DATABASE_NAME);
		
		if (overwriteDatabase || !databaseFileExists) {
			// Looking up the old location may create that cache directory as a side effect.
			String oldDatabaseDir = getOldDatabaseDir(context);
			if (fm.fileExists(oldDatabaseDir + DATABASE_NAME)) {
				Logger.w("copying old DB to new location START");
				FileManager.copyFile(oldDatabaseDir + DATABASE_NAME, databaseDir + DATABASE_NAME);
				Logger.w("copying old DB to new location STOP");
			}
			else {
				Logger.d("DatabaseClient.initialize: unzip and copy database file START");
				InputStream is = context.getResources().openRawResource(R.raw.sqlite);
				FileManager.unzipArchive(is, databaseDir);
				Logger.d("DatabaseClient.initialize: unzip and copy database STOP");
			}
		}
		
		connect(databaseDir + DATABASE_NAME);
		long t2 = System.currentTimeMillis();
		Logger.d("DatabaseClient.initialize TIME: " + (t2 - t1));
	}
	
	/**
	 * Lazy retry used by most public methods: a failed initialization from the constructor gets
	 * another attempt, without overwriting, on the next call.
	 */
	private void ensureDb() {
		if (db == null) {
			try {
				initialize(false);
			} catch (IOException e) {
				Logger.e(e.getMessage());
			}
		}
	}
	
	/**
	 * Opens the file read-write and sets a Polish locale on the connection. On SQLiteException the
	 * assignment never happens, so db keeps its previous value and false is returned.
	 */
	private boolean connect(String databaseFilePath) {
		long t1 = System.currentTimeMillis();
		boolean result = true;
		
		try {
			this.db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
			Locale locale = new Locale("pl", "PL");
			this.db.setLocale(locale);
		}
		catch (SQLiteException sqle) {
			result = false;
			Logger.e(sqle.getMessage());
		}
		
		long t2 = System.currentTimeMillis();
		Logger.d("DatabaseClient.connect TIME: " + (t2 - t1));
		
		return result;
	}
	
	public void disconnect() {
		long t1 = System.currentTimeMillis();
		if (db != null && db.isOpen()) {
			db.close();
		}
		long t2 = System.currentTimeMillis();
		Logger.d("DatabaseClient.disconnect TIME: " + (t2 - t1));
	}
	
	/**
	 * Closes the connection and clears the shared instance, so the next init builds a fresh one
	 * and honours overwriteDatabase again.
	 */
	public static void destroy() {
		if (sharedInstance != null) {
			sharedInstance.disconnect();
			sharedInstance = null;
		}
	}
	
	/**
	 * Compares numerically: a stored DATABASE_VERSION of "2" parses to 2.0 and matches an argument
	 * of 2.0. A missing parameter, a non-numeric value or a query failure all give false.
	 */
	public boolean checkDatabaseVersion(Double databaseVersion) {
		boolean result = true;
		
		try {
			String currentDatabaseVersion = getParameter("DATABASE_VERSION");
			if (currentDatabaseVersion == null || !databaseVersion.equals(Double.valueOf(currentDatabaseVersion))) {
				result = false;
				Logger.d("DatabaseClient.checkDatabaseVersion versions are different: version=" + databaseVersion + ", currentVersion=" + currentDatabaseVersion);
			}
		}
		catch (NumberFormatException nfe) {
			result = false;
			Logger.e(nfe.getMessage());
		}
		catch (SQLiteException sqle) {
			result = false;
			Logger.e(sqle.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Returns the value column of the first parameters row whose name matches, or null when none
	 * matches; the name is passed as a bound argument, not spliced into the SQL.
	 */
	public String getParameter(String name) {
		ensureDb();
		long t1 = System.currentTimeMillis();
		String value = null;
		String select = "select _id, value from parameters where name = ?";
		Logger.d("DatabaseClient.getParameter SQL: " + select);
		Cursor c = db.rawQuery(select, new String[] { name });
		if (c.moveToFirst()) {
			value = c.getString(c.getColumnIndex("value"));
		}
		c.close();
		long t2 = System.currentTimeMillis();
		Logger.d("DatabaseClient.getParameter TIME: " + (t2 - t1));
		
		return value;
	}
	
	/**
	 * Column names, field types and setters are resolved once from the cursor and reused for every
	 * row. classInstance needs an accessible no-argument constructor. A row whose instance cannot
	 * be created is logged and skipped, so the list can be shorter than the cursor count.
	 */
	public <T> List<T> executeQuery(SQLQuery query, Class<T> classInstance) {
		ensureDb();
		long t1 = System.currentTimeMillis();
		
		Logger.d("DatabaseClient.executeQuery SQL: " + query.getQuery());
		
		Cursor c = db.rawQuery(query.getQuery(), null);
		c.moveToFirst();
		
		String[] propertyNames = createArrayOfPropertyNames(c);
		String[] propertyTypes = createArrayOfPropertyTypes(propertyNames, classInstance);
		Method[] setters = ReflectionUtil.createArrayOfSetterMethods(classInstance, propertyNames);
				
		ArrayList<T> result = new ArrayList<T>();
		
		for (int i = 0; i < c.getCount(); i++) {
			try {
				T element = classInstance.newInstance();
				c.moveToPosition(i);
				
				setObjectProperties(element, c, propertyNames, propertyTypes, setters);

				result.add(element);
			} catch (IllegalAccessException e) {
				Logger.e(e.getMessage());
			} catch (InstantiationException e) {
				Logger.e(e.getMessage());
			}
		}
		
		c.close();
		
		long t2 = System.currentTimeMillis();
		Logger.d("DatabaseClient.executeQuery TIME: " + (t2 - t1) + ", count=" + result.size());
		
		return result;
	}
	
	/**
	 * Maps only the first row; returns null when the query yields no rows or the instance cannot
	 * be created.
	 */
	public <T> T executeSingleRowQuery(SQLQuery query, Class<T> classInstance) {
		ensureDb();
		long t1 = System.currentTimeMillis();
		
		Logger.d("DatabaseClient.executeSingleRowQuery SQL: " + query.getQuery());
		
		T result = null;
		Cursor c = db.rawQuery(query.getQuery(), null);
		if (c.moveToFirst()) {
			String[] propertyNames = createArrayOfPropertyNames(c);
			String[] propertyTypes = createArrayOfPropertyTypes(propertyNames, classInstance);
			Method[] setters = ReflectionUtil.createArrayOfSetterMethods(classInstance, propertyNames);
					
			try {
				result = classInstance.newInstance();
				
				setObjectProperties(result, c, propertyNames, propertyTypes, setters);
			} catch (IllegalAccessException e) {
				Logger.e("",e);
			} catch (InstantiationException e) {
				Logger.e("",e);
			}
		}
		
		c.close();
		
		long t2 = System.currentTimeMillis();
		Logger.d("DatabaseClient.executeSingleRowQuery TIME: " + (t2 - t1));
		
		return result;
	}
	
	/**
	 * Reads the first column of the first row as an int, giving 0 when the query returns no rows.
	 */
	public Integer executeCount(SQLQuery query) {
		ensureDb();
		long t1 = System.currentTimeMillis();
		
		Logger.d("DatabaseClient.executeSingleRowQuery SQL: " + query.getQuery());
		
		Integer result = 0;
		Cursor c = db.rawQuery(query.getQuery(), null);
		if (c.moveToFirst()) {
			result = c.getInt(0);
		}
		
		c.close();
		
		long t2 = System.currentTimeMillis();
		Logger.d("DatabaseClient.executeSingleRowQuery TIME: " + (t2 - t1));
		
		return result;
	}
	
	public void execute(SQLQuery query) {
		ensureDb();
		long t1 = System.currentTimeMillis();
		
		Logger.d("DatabaseClient.execute SQL: " + query.getQuery());
		
		db.execSQL(query.getQuery());
		
		long t2 = System.currentTimeMillis();
		Logger.d("DatabaseClient.execute TIME: " + (t2 - t1));
	}
	
	/**
	 * Takes the highest rowid in the table, which is 0 for an empty table.
	 */
	public long getLastInsertId(String table) {
		ensureDb();
		long result = 0;
		String select = "SELECT rowid FROM " + table + " ORDER BY rowid DESC LIMIT 1";
		Logger.d("DatabaseClient.getLastInsertId SQL: " + select);
		Cursor c = db.rawQuery(select, null);
		if (c != null) {
			if (c.moveToFirst()) {
				result = c.getLong(0);
			}
			c.close();
		}
		
		return result;
	}
	
	/**
	 * propertyTypes and setters are indexed by cursor column position, so they must be built from
	 * this cursor's column order. Columns without a setter are skipped. An SQL NULL is passed to
	 * the setter as null whatever the type, and an unrecognised type string, including the empty
	 * one given to unknown fields, sets nothing. For Boolean only the integer 1 maps to true; 0, 2
	 * or any other value maps to false.
	 */
	private void setObjectProperties(Object element, Cursor c, String[] propertyNames, String[] propertyTypes, Method[] setters) {
		for (String columnName : c.getColumnNames()) {
			int columnIndex = c.getColumnIndex(columnName);
			String fieldType = propertyTypes[columnIndex];
			Method setter = setters[columnIndex];
			
			if (fieldType == null || setter == null) {
				continue;
			}
			
			if (c.isNull(columnIndex)) {
				ReflectionUtil.invokeSetter(setter, element, null);
			}
			else if (fieldType.equalsIgnoreCase("String")) {
				ReflectionUtil.invokeSetter(setter, element, c.getString(columnIndex));
			}
			else if (fieldType.equalsIgnoreCase("Double")) {
				ReflectionUtil.invokeSetter(setter, element, c.getDouble(columnIndex));
			}
			else if (fieldType.equalsIgnoreCase("Integer") || fieldType.equalsIgnoreCase("int")) {
				ReflectionUtil.invokeSetter(setter, element, c.getInt(columnIndex));
			}
			else if (fieldType.equalsIgnoreCase("Long")) {
				ReflectionUtil.invokeSetter(setter, element, c.getLong(columnIndex));
			}
			else if (fieldType.equalsIgnoreCase("Boolean")) {
				if (c.getInt(columnIndex) == 1) {
					ReflectionUtil.invokeSetter(setter, element, true);
				}
				else {
					ReflectionUtil.invokeSetter(setter, element, false);
				}
			}
		}
	}
	
	private String[] createArrayOfPropertyNames(Cursor c) {
    	long t1 = System.currentTimeMillis();
    	
    	String[] propertyNames = new String[c.getColumnCount()];
		for (int i = 0; i < c.getColumnCount(); i++) {
			propertyNames[i] = getPropertyNameForColumn(c.getColumnName(i));
		}
		
		return propertyNames;
	}
	
	/**
	 * Fields that ReflectionUtil cannot resolve get an empty string instead of null, so no entry
	 * of the result is null.
	 */
	private String[] createArrayOfPropertyTypes(String[] propertyNames, Class<? extends Object> classInstance) {
    	long t1 = System.currentTimeMillis();
    	
    	String[] types = new String[propertyNames.length];
    	
    	for (int i = 0; i < propertyNames.length; i++) {
			String type = ReflectionUtil.getFieldType(propertyNames[i], classInstance);
			if (type == null) {
				types[i] = "";
			}
			else {
				types[i] = type;
			}
		}
    	
		return types;
	}
	
	// Converts a column name such as "_first_name_" into the property name "firstName"
	private String getPropertyNameForColumn(String columnName) {
		if (columnName == null || columnName.length() == 0)
			return "";
		
		String propertyName = columnName;
		
		while (propertyName.startsWith("_")) {
			propertyName = propertyName.substring(1,propertyName.length());
		}
		
		// Trailing underscores go first, so every remaining underscore is followed by a character
		// and substring(idx, idx+2) stays in bounds.
		while (propertyName.endsWith("_")) {
			propertyName = propertyName.substring(0,propertyName.length()-1);
		}
		
		while (true) {
			int idx = propertyName.indexOf("_");
			
			if (idx == -1) {
				break;
			}
			
			String replaced = propertyName.substring(idx, idx+2);
			// replace swaps every occurrence of that two-character pair at once, so "a_b_b"
			// becomes "aBB" in one pass. Each pass removes at least one underscore, so the loop
			// ends.
			propertyName = propertyName.replace(replaced, replaced.replace("_","").toUpperCase());
		}
		
		return propertyName;
	}
	
	/**
	 * Tries an update first and inserts only when no row matched; a null where clause makes the
	 * update touch every row.
	 */
	public void insertOrUpdate(String tableName, ContentValues values, String whereClause) {
		ensureDb();
		int updatedRows = db.update(tableName, values, whereClause, null);
		if (updatedRows == 0) {
			db.insert(tableName, null, values);
		}
	}
	
	public void beginTransaction() {
		ensureDb();
		db.beginTransaction();
	}
	
	/**
	 * Marks the transaction successful before ending it. rollbackTransaction ends without that
	 * mark, so the changes made since beginTransaction are discarded.
	 */
	public void commitTransaction() {
		ensureDb();
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	public void rollbackTransaction() {
		ensureDb();
		db.endTransaction();
	}

	/**
	 * Returns the first column of the first row as a Long, or null when there are no rows. It does
	 * not call ensureDb, so db must already be open.
	 */
	public Long executeSingleLongValueQuery(SQLQuery select) {
		Long result = null;
		Cursor c = db.rawQuery(select.getQuery(), null);
		if (c != null) {
			if (c.moveToFirst()) {
				result = c.getLong(0);
			}
			c.close();
		}
		return result;
	}
}
