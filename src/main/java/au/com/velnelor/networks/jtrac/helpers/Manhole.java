package au.com.velnelor.networks.jtrac.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;

/**
 * Provides manholes capability.
 *
 */
public class Manhole {

	public static final String TABLE_NAME = "manholes";
	
	public static final class Manholes implements BaseColumns {
        
		private Manholes() {}

		/**
		 * The MANHOLES table columns
		 */
		public static final String ID = "ID";
		public static final String OWNER = "OWNER";
		public static final String NAME = "NAME";
		public static final String NAME2 = "NAME2";
		public static final String STATUS = "STATUS";
		public static final String TYPE = "TYPE";
		public static final String EO = "EO";
		public static final String GDA94_LAT = "GDA94_LAT";
		public static final String GDA94_LONG = "GDA94_LONG";
        
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseAdapter.AUTHORITY + "/manholes" );
        
        /**
         * The default sort order for this table
         * By default, sort on the name
         */
        public static final String DEFAULT_SORT_ORDER = "NAME COLLATE NOCASE";
        
        /**
         * Cursor columns
         */
        
        // Maps ID to _id, and lists the other columns as needed by the list adapter
        public static final String[] MANHOLES_LIST_PROJECTION = { 
         	ID + " AS " + _ID,
            NAME, NAME2, OWNER, STATUS, TYPE, EO
        };
        
        // Maps ID to _id, and lists the other columns of a selected manhole
        public static final String[] MANHOLES_SELECTED_PROJECTION = { 
         	ID + " AS " + _ID,
            NAME, NAME2, OWNER, STATUS, TYPE, EO
        };

        /**
         * Adds the coordinates for the dialog view.
         */
        public static final String[] MANHOLES_DIALOG_PROJECTION = {
         	ID + " AS " + _ID,
            NAME, NAME2, OWNER, STATUS, TYPE, EO,
            GDA94_LAT, GDA94_LONG
        };
        
        public static final String[] MANHOLES_NEARBY_PROJECTION = {
         	ID + " AS " + _ID,
            NAME, NAME2, GDA94_LAT, GDA94_LONG
        };
        
        
    } // Manholes.class
	
	/**
	 * Builds an SQL expression for the squared distance in degrees from the given point, with no
	 * square root, so it only serves for ordering. For example, offsets of 0.01 and 0.02 give
	 * 0.0001 + 0.0004 = 0.0005.
	 */
	public static String buildDistanceQuery(double latitude, double longitude) {
		StringBuilder buffer = new StringBuilder();
     	buffer.append("case when ");
     	buffer.append(Manholes.GDA94_LAT);
     	// A row with either coordinate null scores 999999, so it sorts after any real distance.
     	buffer.append(" is null then 999999 when ");
     	buffer.append(Manholes.GDA94_LONG);
     	buffer.append(" is null then 999999 else ((");
     	buffer.append(latitude);
     	buffer.append(" - ");
		buffer.append(Manholes.GDA94_LAT);
     	buffer.append(") * (");   
     	buffer.append(latitude);
     	buffer.append(" - ");
		buffer.append(Manholes.GDA94_LAT);
     	buffer.append(") +(");     
     	buffer.append(longitude);
     	buffer.append("- ");
		buffer.append(Manholes.GDA94_LONG);
     	buffer.append(") * (");
     	buffer.append(longitude);
     	buffer.append(" - ");
		buffer.append(Manholes.GDA94_LONG);
     	buffer.append(")) end");
     	return buffer.toString();
	}
	
    /**
     * Replaces the manholes table with the one in the given SQLite file. Returns null on success,
     * or the error message on failure.
     */
    public String importSqlite(Context context, String backupFilename) {
		String errors = null;
	    DatabaseAdapter databaseAdapter = new DatabaseAdapter(context);
	    SQLiteDatabase db = databaseAdapter.getWritableDatabase();
		try {
    		// SQLite does not allow ATTACH inside a transaction, so this runs before
    		// beginTransaction.
    		db.execSQL("ATTACH DATABASE ? as manholesXXXX", new Object[] { backupFilename });
    		   
    		db.beginTransaction();   

                // The drop and copy share one transaction, so a failed copy rolls back and keeps
                // the old table.
                db.execSQL("drop table if exists manholes");
                db.execSQL("create table manholes as select * from manholesXXXX.manholes");

    		db.setTransactionSuccessful();
    	} catch (Exception e) {
    		Log.w("QTrac", e);
    		errors = e.getLocalizedMessage();
    	} finally {
    		// The attach may fail before the transaction is started, and close the db when the file is no database
    		if (db.isOpen() && db.inTransaction()) {
    			db.endTransaction();
    		}
    		db.close();
    	}
		return errors;
	}
}
