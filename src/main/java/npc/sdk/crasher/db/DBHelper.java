/*
 * Opens the crash SQLite database and creates crashtable, with one column for each Record field
 * plus the counters, under the name and version the caller gives.
 */
package npc.sdk.crasher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The crash store: table crashtable, _id first (CrashDB reads column 0 of SELECT *).
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS crashtable (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT,"
				+ " time INTEGER, tag TEXT, dei TEXT, pro TEXT, mach TEXT, oti TEXT, msg TEXT, nwt TEXT, act TEXT,"
				+ " et TEXT, log TEXT, csc TEXT, cpun TEXT, uuid TEXT, crashed_num INTEGER,"
				+ " max_upload_num INTEGER, ct INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, and every stored report with it, then recreates the
		// table empty.
		db.execSQL("DROP TABLE IF EXISTS crashtable");
		onCreate(db);
	}
}
