/*
 * Stores crash and exception Records in the SQLite table crashtable and caps how many are kept.
 * Rows with tag=11 are exceptions, grouped by msg and et, with a ct counter of occurrences. Rows
 * with tag=10 are crashes, kept up to a configured maximum. Each synchronized method opens the
 * database through DBHelper, closes it in finally, and passes failures to
 * CrashExceptionHandler.reportException instead of throwing. The upload-count methods raise a
 * per-row counter and delete rows whose counter reaches the limit.
 */
package panda0.natalia.crasher.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import panda0.natalia.crasher.android.CrashExceptionHandler;
import panda0.natalia.crasher.android.conf.ParamPref;

public class CrashDB {

	private Context context;
	private DBHelper dbHelper = null;

	public CrashDB(Context c) {
		this.context = c;
		this.initDB();
	}

	public void initDB() {
		if (dbHelper == null) {
			// Database name and schema version 14 go to DBHelper, which owns table creation and
			// upgrades.
			dbHelper = new DBHelper(context, "CrashReporter.db", 14);
		}
	}

	/**
	 * Returns the total occurrences across exception rows, not the number of rows; rows with ct 3
	 * and 2 give 5.
	 */
	public synchronized int excptionSumOfCT() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int sum = 0;
		try {
			db = dbHelper.getWritableDatabase();
			cursor = db.rawQuery(
					"SELECT sum(ct) FROM crashtable where tag=11", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				sum = cursor.getInt(cursor.getColumnIndex("sum(ct)"));
			}
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return sum;
	}

	/**
	 * Returns true only when a new row was inserted. A row matching both msg and et instead gets
	 * ct increased and time replaced, and result stays false.
	 */
	public synchronized boolean storeException(Record record) {
		boolean result = false;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ContentValues cv_save = null;
		try {
			db = dbHelper.getWritableDatabase();
			cursor = db.rawQuery(
					"SELECT _id FROM crashtable where tag=11 and msg=? and et=?",
					new String[] { String.valueOf(record.h()),
							String.valueOf(record.k()) });
			if (cursor.getCount() > 0) {
				// record exists, update 'ct'
				cursor.moveToFirst();
				int _id = cursor.getInt(0);
				String sql = "update crashtable set ct=ct+1 , time="
						+ record.b() + " where _id=" + _id;
				db.execSQL(sql);
			} else {
				// record has not existed, insert a new "record"
				cv_save = this.toSaveCV(record);
				long _id = db.insert("crashtable", null, cv_save);
				if (_id != -1) {
					result = true;
				}
			}
			// Runs after both the update and the insert branch, so the cap is checked on every
			// store.
			removeOldestException();
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {

			if (cv_save != null) {
				cv_save.clear();
			}
			if (db != null) {
				db.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * If the summed ct is above the ParamPref.e limit, deletes the one exception row with the
	 * oldest time. One call removes at most one row, so with limit 10, a sum of 12 and an oldest
	 * row with ct 1, the sum left is 11.
	 */
	private void removeOldestException() {
		int sum = this.excptionSumOfCT();
		if (sum > ParamPref.e(context)) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			db = dbHelper.getWritableDatabase();
			cursor = db.rawQuery(
					"SELECT * FROM crashtable where tag=11 ORDER BY time ASC",
					null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int _id = cursor.getInt(0);
				String sql = "Delete From crashtable where _id=" + _id;
				db.execSQL(sql);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Stores a crash row without grouping duplicates. When the crash row count already equals
	 * maxCrashAnnalNum, the first row of the unordered query is deleted before the insert, so the
	 * count stays at the cap.
	 */
	public synchronized boolean storeSubmit(Record record) {
		boolean result = false;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ContentValues cv_save = null;
		try {
			db = dbHelper.getWritableDatabase();
			cursor = db.rawQuery("SELECT * FROM crashtable where tag=10", null);
			cursor.moveToFirst();

			if (cursor.getCount() == ParamPref.maxCrashAnnalNum(context)) {
				int _id = cursor.getInt(0);
				String sql = "Delete From crashtable where _id=" + _id;
				db.execSQL(sql);
			}
			cv_save = this.toSaveCV(record);
			long _id = db.insert("crashtable", null, cv_save);
			if (_id != -1) {
				result = true;
			}
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (cv_save != null) {
				cv_save.clear();
			}
			if (db != null) {
				db.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns the exception rows as Records. The list is empty when there are none or when the
	 * query fails.
	 */
	public synchronized List<Record> getAllExceptions() {
		List<Record> listRecords = new ArrayList<Record>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getWritableDatabase();
			cursor = db.rawQuery("SELECT * FROM crashtable where tag=11", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					Record record = readRecord(cursor);
					listRecords.add(record);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return listRecords;
	}

	/**
	 * Same as getAllExceptions but for every row, crashes included.
	 */
	public synchronized List<Record> getAll() {
		List<Record> listRecords = new ArrayList<Record>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM crashtable", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					Record record = readRecord(cursor);
					listRecords.add(record);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return listRecords;
	}

	/**
	 * Column names must match those written by toSaveCV. The int and String overloads of a, b and
	 * d take different columns, so the argument type decides which field is set.
	 */
	private Record readRecord(Cursor cursor) {
		Record record = new Record();
		record.a(cursor.getInt(cursor.getColumnIndex("_id")));
		record.a(cursor.getString(cursor.getColumnIndex("type")));
		record.b(cursor.getString(cursor.getColumnIndex("time")));
		record.setTAG(cursor.getString(cursor.getColumnIndex("tag")));
		record.d(cursor.getString(cursor.getColumnIndex("dei")));
		record.e(cursor.getString(cursor.getColumnIndex("pro")));
		record.f(cursor.getString(cursor.getColumnIndex("mach")));
		record.g(cursor.getString(cursor.getColumnIndex("oti")));
		record.h(cursor.getString(cursor.getColumnIndex("msg")));
		record.i(cursor.getString(cursor.getColumnIndex("nwt")));
		record.j(cursor.getString(cursor.getColumnIndex("act")));
		record.k(cursor.getString(cursor.getColumnIndex("et")));
		record.l(cursor.getString(cursor.getColumnIndex("log")));
		record.m(cursor.getString(cursor.getColumnIndex("csc")));
		record.n(cursor.getString(cursor.getColumnIndex("cpun")));
		record.o(cursor.getString(cursor.getColumnIndex("uuid")));
		record.b(cursor.getInt(cursor.getColumnIndex("crashed_num")));
		record.c(cursor.getInt(cursor.getColumnIndex("max_upload_num")));
		record.d(cursor.getInt(cursor.getColumnIndex("ct")));
		return record;
	}

	/**
	 * Empties the table and resets its AUTOINCREMENT counter in sqlite_sequence, so new _id values
	 * start again from 1.
	 */
	public synchronized void clearAndReset() {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();
			db.execSQL("delete from crashtable;");
			db.execSQL("update sqlite_sequence set seq=0 where name='crashtable';");
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Deletes only exception rows; crash rows stay.
	 */
	public synchronized void delelteAllExcptions() {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();
			db.execSQL("DELETE FROM crashtable where tag=11");
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Raises max_upload_num on exception rows only. The delete then applies to rows of any tag
	 * whose count has reached maxCrashAnnalNum, so with limit 3 a row at 2 becomes 3 and is
	 * removed.
	 */
	public synchronized void incrUploadNumOfExcptions() {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();
			db.execSQL("UPDATE crashtable set max_upload_num=max_upload_num+1 where tag=11");
			db.execSQL("DELETE FROM crashtable where max_upload_num>="
					+ ParamPref.maxCrashAnnalNum(context));
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Same as incrUploadNumOfExcptions, but every row's counter is raised.
	 */
	public synchronized void incrUploadNumOfAll() {
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();
			db.execSQL("UPDATE crashtable set max_upload_num=max_upload_num+1");
			db.execSQL("DELETE FROM crashtable where max_upload_num>="
					+ ParamPref.maxCrashAnnalNum(context));
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * ct starts at 1 so a first occurrence counts once in excptionSumOfCT. _id is left out and
	 * assigned by the database on insert.
	 */
	private ContentValues toSaveCV(Record record) {
		ContentValues cv = new ContentValues();
		cv.put("type", record.a());
		cv.put("time", record.b());
		cv.put("tag", record.getTAG());
		cv.put("dei", record.d());
		cv.put("pro", record.e());
		cv.put("mach", record.f());
		cv.put("oti", record.g());
		cv.put("msg", record.h());
		cv.put("nwt", record.i());
		cv.put("act", record.j());
		cv.put("et", record.k());
		cv.put("log", record.l());
		cv.put("csc", record.m());
		cv.put("cpun", record.n());
		cv.put("uuid", record.q());
		cv.put("crashed_num", record.o());
		cv.put("max_upload_num", record.p());
		cv.put("ct", 1);
		return cv;
	}

}
