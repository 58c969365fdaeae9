package au.com.velnelor.networks.qtrac.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;

public abstract class BaseDao {

	/**
	 * Subclass should have a unique TABLE_NAME
	 */
	public abstract String getTableName();
	
	public abstract void onCreate(SQLiteDatabase db);
	
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public String importSqlite(Context context, String qliteFilename) {
		
		// Stays null on success; otherwise holds the error message for the caller.
		String rc = null;
		DatabaseAdapter dba = new DatabaseAdapter(context);
		SQLiteDatabase db = dba.getWritableDatabase();
		
		try {
			// ATTACH runs before beginTransaction because SQLite refuses to attach inside a
			// transaction. The file must hold a table with this same name.
			db.execSQL("ATTACH DATABASE ? as " + getTableName() + "XXXX", new Object[] { qliteFilename });
			db.beginTransaction();
			
			db.execSQL("drop table if exists " + getTableName());
			// Create-as-select copies columns and rows only, not keys or indexes.
			db.execSQL("create table " + getTableName() + " as select * from " + getTableName() + "XXXX." + getTableName());
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.w("QTrac", e);
			rc = e.getLocalizedMessage();
		} finally {
			// the attach may fail before the transaction was begun, and close the db when the file is no database
			if (db.isOpen() && db.inTransaction()) {
				db.endTransaction();
			}
			db.close();
		}
		
		return rc;
	}
}
