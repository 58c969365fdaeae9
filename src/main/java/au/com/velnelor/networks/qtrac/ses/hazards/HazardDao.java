/*
 * Reads and writes the hazards table through DatabaseAdapter's content URI: lists hazards for a
 * site code with highest risk first, loads one by row id, deletes by id, and maps cursor rows into
 * Hazard objects. Each query or delete opens its own DatabaseAdapter and closes it, along with any
 * cursor, before returning. Query errors are logged rather than thrown, so callers see null.
 * onCreate and onUpgrade define the table schema, and importSqlite replaces the whole table with
 * the hazards table from another SQLite file.
 */
package au.com.velnelor.networks.qtrac.ses.hazards;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.qtrac.util.BaseDao;

import java.util.ArrayList;
import java.util.List;

public class HazardDao extends BaseDao {

    private static final String TAG = "HazardDao";

    /**
     * Highest risk first.
     */
    private static final String SORT_ORDER = "risk DESC";

    public String getTableName() {
        return TABLE_NAME;
    };

    /**
     * Column names shared by the CREATE TABLE statement, the query selections and asHazard; the
     * private constructor stops instantiation.
     */
    public final static class HazardColumns implements BaseColumns {
        private HazardColumns() {
        }

        public final static Uri CONTENT_URI = Uri.parse("content://" + DatabaseAdapter.AUTHORITY + "/hazards");

        // Table column names
        public static final String ID = "id";
        public static final String HAZARD_ID = "hazard_id";
        public static final String SITE_CODE = "site_code";
        public static final String SITE_NO = "site_no";
        public static final String CELL_ID = "cellid";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String COMMENT = "comment";
        public static final String RISK = "risk";
        public static final String REPORTER_NAME = "reporter_name";
        public static final String QTRAC_INSPECTION_ID = "qtrac_inspection_id";

        /**
         * asHazard looks columns up by name, so the order here does not matter, but every name it
         * reads must be listed.
         */
        public static final String[] HAZARD_ALL_PROJECTION = { ID, HAZARD_ID, SITE_CODE, SITE_NO, CELL_ID, LATITUDE, LONGITUDE, COMMENT, RISK, REPORTER_NAME,
                QTRAC_INSPECTION_ID };
    }

    public static final String TABLE_NAME = "hazards";

    /**
     * A shared instance; HazardActivity builds its own HazardDao instead.
     */
    public static final HazardDao Instance = new HazardDao();

    /**
     * Returns an empty list when nothing matches. On an exception it logs it and returns whatever
     * list had been built so far, or null if none.
     */
    public List<Hazard> findBySiteCode(Context context, String siteCode) {
        DatabaseAdapter dba = new DatabaseAdapter(context);
        Cursor cursor = null;
        List<Hazard> hazards = null;
        try {
            cursor = dba.query(HazardColumns.CONTENT_URI, HazardColumns.HAZARD_ALL_PROJECTION, HazardColumns.SITE_CODE + " = ?",
                    new String[] { String.valueOf(siteCode) }, SORT_ORDER);
            // moveToFirst is false on an empty cursor, which falls to the empty-list branch.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                hazards = new ArrayList<Hazard>(cursor.getCount());
                do {
                    Hazard hazard = asHazard(cursor, new Hazard());
                    hazards.add(hazard);
                } while (cursor.moveToNext());
            }
            else {
                hazards = new ArrayList<Hazard>(0);
            }

        } catch (Exception e) {
            Log.e("QTrac", "exception " + e);
        } finally {
            if (cursor != null)
                cursor.close();
            dba.close();
        }
        return hazards;
    }

    public Hazard findById(Context context, long id) {
        DatabaseAdapter dba = new DatabaseAdapter(context);
        Cursor cursor = null;
        Hazard hazard = null;
        try {
            // Only the first row is read; id is the primary key, so at most one row can match.
            cursor = dba.query(HazardColumns.CONTENT_URI, HazardColumns.HAZARD_ALL_PROJECTION, HazardColumns.ID + " = " + id, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                hazard = new Hazard();
                hazard = asHazard(cursor, new Hazard());
            }
        } catch (Exception e) {
            Log.e("QTrac", "exception " + e);
        } finally {
            if (cursor != null)
                cursor.close();
            dba.close();
        }
        return hazard;
    }

    public void delete(Context context, Hazard hazard) {
        // The numeric id becomes the string selection argument of the other overload.
        delete(context, "" + hazard.getId());
        // Marks the object as no longer stored, whether or not a row actually matched.
        hazard.setId(-1);
    }

    public void delete(Context context, String id) {
        DatabaseAdapter dba = new DatabaseAdapter(context);
        String[] selectionArgs = { id };
        // Removes every row whose id equals the argument; zero matches is not an error.
        dba.delete(HazardColumns.CONTENT_URI, HazardColumns.ID + " = ?", selectionArgs);
        dba.close();
    }

    /**
     * Fills the given model from the cursor's current row without moving the cursor, and returns
     * that same model.
     */
    private Hazard asHazard(Cursor cursor, Hazard model) {
        model.setId(cursor.getLong(cursor.getColumnIndex(HazardColumns.ID)));
        model.setHazardId(cursor.getLong(cursor.getColumnIndex(HazardColumns.HAZARD_ID)));
        model.setSiteCode(cursor.getString(cursor.getColumnIndex(HazardColumns.SITE_CODE)));
        model.setSiteNo(cursor.getString(cursor.getColumnIndex(HazardColumns.SITE_NO)));
        model.setCellId(cursor.getString(cursor.getColumnIndex(HazardColumns.CELL_ID)));
        model.setLatitude(cursor.getFloat(cursor.getColumnIndex(HazardColumns.LATITUDE)));
        model.setLongitude(cursor.getFloat(cursor.getColumnIndex(HazardColumns.LONGITUDE)));
        model.setComment(cursor.getString(cursor.getColumnIndex(HazardColumns.COMMENT)));
        model.setRisk(cursor.getInt(cursor.getColumnIndex(HazardColumns.RISK)));
        model.setReporterName(cursor.getString(cursor.getColumnIndex(HazardColumns.REPORTER_NAME)));
        model.setQtracInspectionId(cursor.getLong(cursor.getColumnIndex(HazardColumns.QTRAC_INSPECTION_ID)));

        return model;
    }

    /**
     * id is an autoincrement primary key; hazard_id holds a separate number with no constraint.
     */
    public void onCreate(SQLiteDatabase db) {
        Log.d("QTrac", "Creating table " + TABLE_NAME);

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
        sql.append(HazardColumns.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append(HazardColumns.HAZARD_ID).append(" INTEGER, ");
        sql.append(HazardColumns.SITE_CODE).append(" TEXT, ");
        sql.append(HazardColumns.SITE_NO).append(" TEXT, ");
        sql.append(HazardColumns.CELL_ID).append(" TEXT, ");
        sql.append(HazardColumns.LATITUDE).append(" REAL, ");
        sql.append(HazardColumns.LONGITUDE).append(" REAL, ");
        sql.append(HazardColumns.COMMENT).append(" TEXT, ");
        sql.append(HazardColumns.RISK).append(" INTEGER, ");
        sql.append(HazardColumns.REPORTER_NAME).append(" TEXT, ");
        sql.append(HazardColumns.QTRAC_INSPECTION_ID).append(" INTEGER ");
        sql.append(");");

        db.execSQL(sql.toString());
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each version step is visited in turn: from 10 to 13 the switch sees 11, 12 and 13, and
        // only 12 creates the table. Starting at 12 or later never creates it here.
        Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Upgrades are done in order, regardless of oldVersion
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            switch (version) {
            case 12:
                Log.d(TAG, "Upgrade at " + newVersion + " add new table " + TABLE_NAME);
                onCreate(db);
            default:
                // No upgrades for this version
            }
        }
    }

    /**
     * Returns null on success, or the exception's localized message on failure.
     */
    public String importSqlite(Context context, String sqliteFile) {
        String rc = null;
        DatabaseAdapter dba = new DatabaseAdapter(context);
        SQLiteDatabase db = dba.getWritableDatabase();
        try {
            // The file is attached before the transaction begins, because SQLite does not allow
            // ATTACH inside a transaction.
            db.execSQL("ATTACH DATABASE \'" + sqliteFile + "\' as hazardsXXXX");
            db.beginTransaction();
            db.execSQL("drop table if exists hazards");
            db.execSQL("create table hazards as select * from hazardsXXXX.hazards");
            // Marks the drop and copy to be committed by endTransaction in finally; if a step
            // throws first, endTransaction rolls back and the old table stays.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w("QTrac", e);
            rc = e.getLocalizedMessage();
        }

        finally {
            // the attach may fail before the transaction was begun, and close the db when the file is no database
            if (db.isOpen() && db.inTransaction()) {
                db.endTransaction();
            }
            db.close();
        }
        return rc;
    }

}
