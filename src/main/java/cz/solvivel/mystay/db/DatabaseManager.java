package cz.solvivel.mystay.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * App-wide holder of the one DatabaseHelper and its open database. The helper handed out always
 * has that database set, so its raw-SQL methods can run. After closeDatabase() the next call
 * opens the database again and sets it on the helper.
 */
public class DatabaseManager {

	private static DatabaseManager instance;

	private final DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;

	private DatabaseManager(DatabaseHelper helper) {
		mDatabaseHelper = helper;
	}

	public static synchronized void initializeInstance(DatabaseHelper helper) {
		if (instance == null) {
			instance = new DatabaseManager(helper);
		}
	}

	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class.getSimpleName()
					+ " is not initialized, call initializeInstance(..) first.");
		}
		return instance;
	}

	/**
	 * Returns the helper with the open database set on it.
	 */
	public static synchronized DatabaseHelper getHelper() {
		DatabaseManager manager = getInstance();
		manager.openDatabase();
		return manager.mDatabaseHelper;
	}

	/**
	 * Returns the open writable database, opening it again when it was closed.
	 */
	public static synchronized SQLiteDatabase getDatabase() {
		return getInstance().openDatabase();
	}

	private synchronized SQLiteDatabase openDatabase() {
		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = mDatabaseHelper.getWritableDatabase();
			mDatabaseHelper.setDatabase(mDatabase);
		}
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
	}
}
