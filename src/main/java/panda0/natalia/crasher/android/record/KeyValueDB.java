/*
 * Keeps one process-wide SQLite helper over KeyValue.db, where each table maps a text key to a
 * text value. useTable picks the table for every later read and write, and that choice is state
 * shared by all callers of the single instance. store inserts or replaces by key, and
 * getAllKVRecord returns the rows in rowid order.
 */
package panda0.natalia.crasher.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A small key/value store in SQLite, one table per use: KeyValue (the game's saves) and payTable
 * (orders and whether they were verified).
 */
public class KeyValueDB extends SQLiteOpenHelper {
	/**
	 * Fixed table list: onCreate creates each of these tables, and useTable accepts only these
	 * names.
	 */
	static final List<String> TABLES = Arrays.asList("KeyValue", "payTable");
	private static KeyValueDB instance;
	/**
	 * Starts on KeyValue and is shared by everyone holding the singleton.
	 */
	private String table = "KeyValue";

	private KeyValueDB(Context context) {
		super(context, "KeyValue.db", null, 1);
	}

	public static synchronized KeyValueDB getInstance(Context context) {
		if (instance == null) {
			// Only the application context is kept, so the singleton does not hold on to an
			// activity.
			instance = new KeyValueDB(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String t : TABLES) {
			db.execSQL("CREATE TABLE " + t + " (key TEXT PRIMARY KEY, value TEXT)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void useTable(String name) {
		if (!TABLES.contains(name)) {
			throw new IllegalArgumentException("no table " + name);
		}
		table = name;
	}

	public synchronized KVRecord getKVRecord(String key) {
		Cursor c = getReadableDatabase().query(table, new String[] { "key", "value" }, "key=?",
				new String[] { key }, null, null, null);
		try {
			// key is the primary key, so at most one row matches; no match gives null.
			return c.moveToFirst() ? new KVRecord(c.getString(0), c.getString(1)) : null;
		} finally {
			c.close();
		}
	}

	public synchronized void store(String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("value", value);
		// REPLACE deletes the old row for the key and inserts a new one, so a key stored again
		// usually gets a new rowid and moves to the end of getAllKVRecord's order.
		getWritableDatabase().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized List<KVRecord> getAllKVRecord() {
		List<KVRecord> list = new ArrayList<KVRecord>();
		Cursor c = getReadableDatabase().query(table, new String[] { "key", "value" }, null, null, null, null,
				"rowid");
		try {
			while (c.moveToNext()) {
				list.add(new KVRecord(c.getString(0), c.getString(1)));
			}
		} finally {
			c.close();
		}
		return list;
	}
}
