/*
 * Persists crash and exception records in crashtable of a SQLite database opened through DBHelper,
 * with the tag column splitting rows into 10 and 11. storeSubmit caps tag 10 rows at
 * maxCrashAnnalNum, storeException merges repeated tag 11 rows by counting them in ct and then
 * trims the oldest, and the incrUploadNum methods drop rows once their upload counter reaches the
 * same limit. The query and update methods are synchronized on the instance, each opens and closes
 * its own handle, and errors go to CrashExceptionHandler.reportException while the method returns
 * its default value.
 */
package npc.sdk.crasher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import npc.sdk.crasher.CrashExceptionHandler;
import npc.sdk.crasher.conf.ParamPref;

public class CrashDB {

	private Context context_;
	/**
	 * Created once in initDB and reused by every method; each method opens a database from it and
	 * closes it before returning.
	 */
	private DBHelper db_helper=null;
	
	public CrashDB(Context context) {
		context_=context;
		initDB();
	}

	public void initDB() {
		if(db_helper==null)
			db_helper=new DBHelper(context_,"CrashReporter.db",14);
	}
	
	/**
	 * Sums ct over tag 11 rows, so a record stored once and repeated twice adds 3. The aggregate
	 * query returns one row; a failure is reported and gives 0.
	 */
	public synchronized int excptionSumOfCT(){
		int res=0;
		SQLiteDatabase db=null;
		Cursor c=null;
		try{
		   db=db_helper.getWritableDatabase();
		   c=db.rawQuery("SELECT sum(ct) FROM crashtable where tag=11", null);
		   if(c.getCount()>0){
			   c.moveToFirst();
			   res=c.getInt(c.getColumnIndex("sum(ct)"));
		   }
		}catch(Exception e){CrashExceptionHandler.reportException(e);}
		finally{
			if(db!=null)db.close();
			if(c!=null)c.close();
		}
		return res;
	}
	
	/**
	 * A tag 11 row with the same msg and et values as the record counts as a duplicate: its ct is
	 * incremented and its time overwritten with record.b(), the value toSaveCV writes to time.
	 * Only a fresh insert returns true, so an updated duplicate returns false.
	 */
	public synchronized boolean storeException(Record record){
		boolean b=false;
        SQLiteDatabase db=null;
        Cursor c = null;
        ContentValues cv = null;
        try {
			db = db_helper.getWritableDatabase();
			c = db
					.rawQuery(
							"SELECT _id FROM crashtable where tag=11 and msg=? and et=?",
							new String[] { String.valueOf(record.h()),
									String.valueOf(record.k()) });
			if (c.getCount() > 0) {
				c.moveToFirst();
				db.execSQL("update crashtable set ct=ct+1" + " , time="
						+ record.b() + " where _id="
						+ c.getInt(0));
			} else {
				cv = toSaveCV(record);
				long a = db.insert("crashtable", null, cv);
				if (a != -1)
					b = true;
			}
			// Runs inside the try and under the lock on both paths, so its exceptions are reported
			// the same way.
			removeOldestException();
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (cv != null)
				cv.clear();
			if (db != null)
				db.close();	
		    if(c!=null)
				c.close();
		}
		return b;
	}

	/**
	 * Compares the summed ct with ParamPref.e and, when over, deletes only the row with the
	 * smallest time, using that row's first column as its _id. With a sum of 12 and a limit of 10,
	 * one row goes even though the excess is 2.
	 */
	private void removeOldestException() {
		int diff = excptionSumOfCT() - ParamPref.e(context_);
		if (diff > 0) {
			SQLiteDatabase db = db_helper.getWritableDatabase();
			Cursor c = db
					.rawQuery(
							"SELECT * FROM crashtable where tag=11"
									+ " ORDER BY time ASC", null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				int d = c.getInt(0);
				db.execSQL("Delete From crashtable where _id=" + d);
			}
			if(c!=null)
				c.close();
		}
	}

	/**
	 * When the tag 10 count equals maxCrashAnnalNum, one row is deleted before the insert, so 5
	 * stored with a limit of 5 stays at 5. The deleted row is the first one the unordered query
	 * returns, and only equality is checked, so a table already above the limit is not reduced.
	 */
	public synchronized boolean storeSubmit(Record record){
		boolean b=false;
		SQLiteDatabase db=null;
    	ContentValues cv = null;
		Cursor c=null;
		try{
 			db = db_helper.getWritableDatabase();
 			c = db.rawQuery("SELECT * FROM crashtable where tag=10",null);
 			c.moveToFirst();
 			if(c.getCount() == ParamPref.maxCrashAnnalNum(context_)){
 				int d = c.getInt(0);
 				db.execSQL("Delete From crashtable where _id=" + d);
 			}
 			cv = toSaveCV(record);
 			long a = db.insert("crashtable", null, cv);
 			if (a != -1)
 				b = true;
 		}catch(Exception e){CrashExceptionHandler.reportException(e);}
 		finally{
 			if (cv != null) cv.clear();
 			if (db != null)db.close();
 			if(c!=null)
 				c.close();
 		}
 				
		return b;
	}
	
	// Returns all stored exception records (tag=11)
	public synchronized List<Record> getAllExceptions(){
		List<Record> listRecord = new ArrayList<Record>();
		SQLiteDatabase db=null; 
		Cursor c=null;
		try{
	    	db=db_helper.getWritableDatabase();
	    	c=db.rawQuery("SELECT * FROM crashtable where tag=11", null);
			if(c.getCount()>0){
				c.moveToFirst();
				do{
					listRecord.add(	readRecord(c));
				}while(c.moveToNext());
			}
		}catch(Exception e){
			CrashExceptionHandler.reportException(e);
		}
		finally{
			if(db!=null)db.close();
			if(c!=null)c.close();
		}
		return listRecord;
	}
	
	/**
	 * Returns rows of every tag in the order the unordered query yields; an empty table or a
	 * failure gives an empty list.
	 */
	public synchronized List<Record> getAll(){
		List<Record> listRecord = new ArrayList<Record>();
		SQLiteDatabase db=null; Cursor c=null;
		try{
	    	db=db_helper.getReadableDatabase();
	    	c=db.rawQuery("SELECT * FROM crashtable", null);
			if(c.getCount()>0){
				c.moveToFirst();
				do{
					listRecord.add(	readRecord(c));
				}while(c.moveToNext());
			}
		}catch(Exception e){
			CrashExceptionHandler.reportException(e);
		}
		finally{
			if(db!=null)db.close();
			if(c!=null)c.close();
		}
		return listRecord;
	}
	
	/**
	 * Looks up each column by name, so column order in the table does not matter; ct is read back
	 * from the table rather than fixed at 1 as in toSaveCV.
	 */
	private Record readRecord(Cursor c){
		Record r=new Record();
		r.a(c.getInt(c.getColumnIndex("_id")));
		r.setB(c.getString(c.getColumnIndex("type")));
		r.setTime(c.getString(c.getColumnIndex("time")));
		r.setTAG(c.getString(c.getColumnIndex("tag")));
		r.setAppInfo(c.getString(c.getColumnIndex("dei")));
		r.setPro(c.getString(c.getColumnIndex("pro")));
		r.setDeviceStatu(c.getString(c.getColumnIndex("mach")));
		r.g(c.getString(c.getColumnIndex("oti")));
		r.h(c.getString(c.getColumnIndex("msg")));
		r.setJ(c.getString(c.getColumnIndex("nwt")));
		r.setK(c.getString(c.getColumnIndex("act")));
		r.setL(c.getString(c.getColumnIndex("et")));
		r.setM(c.getString(c.getColumnIndex("log")));
		r.setN(c.getString(c.getColumnIndex("csc")));
		r.n(c.getString(c.getColumnIndex("cpun")));
		r.setS(c.getString(c.getColumnIndex("uuid")));
		r.b(c.getInt(c.getColumnIndex("crashed_num")));
		r.c(c.getInt(c.getColumnIndex("max_upload_num")));
		r.setR(c.getInt(c.getColumnIndex("ct")));
		return r;
	}
	
	public synchronized void clearAndReset(){
		SQLiteDatabase db = null;
		try {
			db = db_helper.getReadableDatabase();
			db.execSQL("delete from crashtable;");
			// Resets the AUTOINCREMENT counter for crashtable so ids start again from 1 after the
			// wipe.
			db.execSQL("update sqlite_sequence set seq=0 where name='crashtable';");
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		} finally {
			if (db != null) db.close();
		}
	}
	
	public synchronized void delelteAllExcptions(){
		SQLiteDatabase db=null;
		try{
		   db=db_helper.getReadableDatabase();
		   db.execSQL("DELETE FROM crashtable where tag=11");
		}catch(Exception e){CrashExceptionHandler.reportException(e);}
		finally{
			if(db!=null)db.close();
		}
	}
	
	public synchronized void incrUploadNumOfExcptions(){
		SQLiteDatabase db=null;
		try{
		   db=db_helper.getReadableDatabase();
		   db.execSQL("UPDATE crashtable set max_upload_num=max_upload_num+1 where tag=11");
		   // Although only tag 11 rows were bumped, this delete covers rows of every tag whose
		   // max_upload_num has reached maxCrashAnnalNum; with a limit of 3, a row at 2 becomes 3
		   // and is removed.
		   db.execSQL("DELETE FROM crashtable where max_upload_num>="+ParamPref.maxCrashAnnalNum(context_));
		}catch(Exception e){CrashExceptionHandler.reportException(e);}
		finally{
			if(db!=null)db.close();
		}
	}
	
	public synchronized void incrUploadNumOfAll(){
		SQLiteDatabase db=null;
		try{
		   db=db_helper.getReadableDatabase();
		   // Counts an upload for every row, not only tag 11, before deleting those at or above
		   // the limit.
		   db.execSQL("UPDATE crashtable set max_upload_num=max_upload_num+1");
		   db.execSQL("DELETE FROM crashtable where max_upload_num>="+ParamPref.maxCrashAnnalNum(context_));
		}catch(Exception e){CrashExceptionHandler.reportException(e);}
		finally{
			if(db!=null)db.close();
		}
	}
	
	private ContentValues toSaveCV(Record r){
		ContentValues cv=new ContentValues();
		cv.put("type", r.a());
		cv.put("time", r.b());
		cv.put("tag",r.getTAG());
		cv.put("dei",r.getAppInfo());
        cv.put("pro",r.e());
        cv.put("mach",r.f());
        cv.put("oti",r.g());
        cv.put("msg",r.h());
        cv.put("nwt",r.i());
        cv.put("act",r.j());
        cv.put("et",r.k());
        cv.put("log",r.l());
        cv.put("csc",r.m());
        cv.put("cpun",r.n());
        cv.put("uuid",r.q());
        cv.put("crashed_num",r.o());
        cv.put("max_upload_num",r.p());
        // Every new row starts with ct 1; storeException raises it for repeats, and
        // excptionSumOfCT adds these counts.
        cv.put("ct", 1);
        return cv;
	}
}
