/*
 * Maps the markers SQLite table to and from Java. It declares the table's name, content URI and
 * column names, and builds the table on create or when an upgrade crosses version 14. It reads
 * rows into Marker objects or MarkerData lists through a DatabaseAdapter that each lookup opens
 * and closes itself. findById and asMarker share MARKERS_LIST_PROJECTION, whose ID-as-_id alias is
 * the column asMarker reads back. The nearby search pairs the shorter nearby projection with
 * buildDistanceQuery as its sort order.
 */
package au.com.velnelor.networks.markers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.qtrac.util.BaseDao;
import au.com.velnelor.networks.qtrac.util.MarkerData;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to handle all the "markers" table access
*/
public class MarkerDao extends BaseDao {
    private static final String TAG = "MarkerDao";

    /**
     * Shared instance; the constructor stays public, so callers may also create their own.
     */
    public static final MarkerDao Instance = new MarkerDao();
    public MarkerDao(){}

    @Override
    public String getTableName() {
        return MarkerTable.TABLE_NAME;
    }

   /**
    * This class is used to store the "markers" table information
   */
    public static final class MarkerTable implements BaseColumns {

        public static final String TABLE_NAME = "markers";
        
        /**
         * Content URI that DatabaseAdapter queries are addressed to, formed from the adapter's
         * authority followed by the table name.
         */
        public static final Uri CONTENT_URI = 
            Uri.parse("content://" + DatabaseAdapter.AUTHORITY + "/" + TABLE_NAME);
        
        /**
         * The default sort order for this table
        */
        public static final String DEFAULT_SORT_ORDER = "NAME COLLATE NOCASE";

        /**
         * These names are also the SQL identifiers used in onCreate, so renaming one changes the
         * generated schema and no longer matches tables already created under the old name.
         */
        public static final String ID = "ID";
        public static final String NAME = "NAME";
        public static final String DEPTH = "DEPTH";
        public static final String OFFSET = "OFFSET";
        public static final String PROPERTY_OFFSET = "PROPERTY_OFFSET";
        public static final String LENGTH = "LENGTH";
        public static final String TYPE= "TYPE";
        public static final String GPS_NORTHING = "GPS_NORTHING";
        public static final String GPS_EASTING = "GPS_EASTING";
        public static final String SYMBOL = "SYMBOL";
        public static final String ROTATION = "ROTATION";
        public static final String GDA94_LAT = "GDA94_LAT";
        public static final String GDA94_LONG = "GDA94_LONG";
        
        /**
         * The list of column names used in the Markers List on the UI
        */
        public static final String[] MARKERS_LIST_PROJECTION = new String[] {
            ID + " AS _id" /* alias used by CursorAdapter in ListView */,
            NAME,
            DEPTH,
            OFFSET,
            PROPERTY_OFFSET,
            LENGTH,
            TYPE,
            GPS_NORTHING,
            GPS_EASTING,
            SYMBOL,
            ROTATION,
            GDA94_LAT,
            GDA94_LONG
        };
        
        /**
         * Slimmer projection holding only the columns searchMarkersNearLocation reads, with the
         * same _id alias as the list projection.
         */
        public static final String[] MARKERS_NEARBY_PROJECTION = new String[] {
            ID + " AS _id" /* alias used by CursorAdapter in ListView */,
            NAME,
            TYPE,
            GDA94_LAT,
            GDA94_LONG
        };
        
        /*
         * helper method to build a distance query clause
         */
        public static String buildDistanceQuery(double latitude, double longitude) {
            // Builds a SQL expression for the squared planar distance in degrees between each row
            // and the given point, usable only as a sort key, not as a real distance. Rows missing
            // either coordinate score 999999, so they sort after typical positions. Example: from
            // (-27.0, 153.0), a marker at (-27.1, 153.2) scores 0.1*0.1 + 0.2*0.2 = 0.05.
            StringBuilder query = new StringBuilder();
            
            query.append("case when ");
            query.append(MarkerTable.GDA94_LAT);
            query.append(" is null then 999999 when ");
            query.append(MarkerTable.GDA94_LONG);
            query.append(" is null then 999999 else ((");
            // The coordinates are written into the SQL as decimal text by StringBuilder rather
            // than bound as arguments, so the expression is complete on its own wherever it is
            // placed.
            query.append(latitude);
            query.append(" - ");
            query.append(MarkerTable.GDA94_LAT);            
            query.append(") * (");
            query.append(latitude);
            query.append(" - ");
            query.append(MarkerTable.GDA94_LAT);
            query.append(") +(");
            query.append(longitude);
            query.append("- ");
            query.append(MarkerTable.GDA94_LONG);
            query.append(") * (");
            query.append(longitude);
            query.append(" - ");
            query.append(MarkerTable.GDA94_LONG);
            query.append(")) end");
            
            return query.toString();
        }
    }
    
    /**
     * Retrieves the Marker data from the database table
     * based on the passed in marker id.
     * 
     * @param context
     * @param markerId
     * @return
     */
    public Marker findById(Context context, String markerId) {
        // A fresh adapter is opened per call, and the finally block closes both the cursor and the
        // adapter even if the query or mapping throws.
        DatabaseAdapter dba = new DatabaseAdapter(context);
        Cursor cursor = null;
        Marker marker = null;
        try {
            cursor = dba.query(MarkerDao.MarkerTable.CONTENT_URI, 
                MarkerDao.MarkerTable.MARKERS_LIST_PROJECTION, 
                "_id = ?", new String[] { markerId }, null);
            // Only the first matching row is mapped; with no match, or a null cursor, the method
            // returns null.
            if (cursor != null && cursor.moveToFirst()) {
                marker = asMarker(cursor, new Marker());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dba.close();
        }
        return marker;
    }

    /**
     * Copies one cursor row into the given model and returns that same model. The cursor must
     * carry the _id alias and every list-projection column, otherwise getColumnIndex returns -1
     * for the missing one.
     */
    private Marker asMarker( Cursor c, Marker model ){
        model.setId(c.getLong(c.getColumnIndex("_id")));
        model.setName(c.getString(c.getColumnIndex(MarkerTable.NAME)));
        model.setDepth(c.getDouble(c.getColumnIndex(MarkerTable.DEPTH)));
        model.setOffset(c.getDouble(c.getColumnIndex(MarkerTable.OFFSET)));
        model.setPropertyOffset(c.getDouble(c.getColumnIndex(MarkerTable.PROPERTY_OFFSET)));
        model.setLength(c.getDouble(c.getColumnIndex(MarkerTable.LENGTH)));
        model.setType(c.getString(c.getColumnIndex(MarkerTable.TYPE)));
        model.setGpsNorthing(c.getString(c.getColumnIndex(MarkerTable.GPS_NORTHING)));
        model.setGpsEasting(c.getString(c.getColumnIndex(MarkerTable.GPS_EASTING)));
        model.setSymbol(c.getString(c.getColumnIndex(MarkerTable.SYMBOL)));
        // Rotation and both coordinates are narrowed from REAL to float on the model, and a null
        // column reads as 0.
        model.setRotation((float)c.getDouble(c.getColumnIndex(MarkerTable.ROTATION)));
        model.setLatitude((float)c.getDouble(c.getColumnIndex(MarkerTable.GDA94_LAT)));
        model.setLongitude((float)c.getDouble(c.getColumnIndex(MarkerTable.GDA94_LONG)));
        
        return model;
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion);
        // Applies each version step from oldVersion+1 through newVersion in turn, and only step 14
        // does work here. Example: upgrading 12 to 15 visits 13, 14 and 15 and creates the table
        // once, at 14, while upgrading 14 to 15 leaves it alone.
        for (int i = (oldVersion + 1); i <= newVersion; i++) {

            switch (i) {
            /*
             * the markers table is added at version 14
             */
            case 14:
                Log.d(TAG, "Upgrade at " + newVersion + " add new table markers");
                // Reuses onCreate, so a table built during an upgrade has the same columns as one
                // from a fresh install.
                this.onCreate(db);
            break;
            default:
                break;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();

        sql.append("CREATE TABLE ").append(this.getTableName()).append(" (");
        // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows, so an id handed to
        // findById or MarkerData never comes to name a different marker.
        sql.append(MarkerTable.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append(MarkerTable.NAME).append(" TEXT, ");
        sql.append(MarkerTable.DEPTH).append(" REAL, ");
        sql.append(MarkerTable.OFFSET).append(" REAL, ");
        sql.append(MarkerTable.PROPERTY_OFFSET).append(" REAL, ");
        sql.append(MarkerTable.LENGTH).append(" REAL, ");
        sql.append(MarkerTable.TYPE).append(" TEXT, ");
        sql.append(MarkerTable.GPS_NORTHING).append(" TEXT, ");
        sql.append(MarkerTable.GPS_EASTING).append(" TEXT, ");
        sql.append(MarkerTable.SYMBOL).append(" TEXT, ");
        sql.append(MarkerTable.ROTATION).append(" REAL, ");
        sql.append(MarkerTable.GDA94_LAT).append(" REAL, ");
        sql.append(MarkerTable.GDA94_LONG).append(" REAL ");
        sql.append(");");

        db.execSQL(sql.toString());        
    }
    
    /**
     * Retrieves the markers nearest to the passed in location,
     * skipping those without a usable position.
     * 
     * @param context
     * @param latitude
     * @param longitude
     * @return
     */
    public List<MarkerData> searchMarkersNearLocation(Context context, double latitude, double longitude) {
        
        // The LIMIT rides on the sort string, capping the result at the 30 closest rows. Rows
        // later skipped for lacking a position still count toward those 30, so fewer may be
        // returned.
        String order = MarkerTable.buildDistanceQuery(latitude, longitude) + " ASC LIMIT 30";

        /*
         * now get the nearest markers based on the given location
         */
        DatabaseAdapter dba = new DatabaseAdapter( context );
        // The selection only requires a non-null ID, so every row is a candidate before sorting.
        Cursor cursor = dba.query(MarkerTable.CONTENT_URI, 
            MarkerTable.MARKERS_NEARBY_PROJECTION, 
            MarkerTable.ID + " IS NOT NULL ", null, order );

        List<MarkerData> markerList = null;
        String name, id;
        double dLat = 0, dLon = 0;
        markerList = new ArrayList<MarkerData>();
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();

        while( !cursor.isAfterLast() ){
            id = cursor.getString(cursor.getColumnIndex("_id"));
            name = cursor.getString(cursor.getColumnIndex(MarkerTable.NAME));
            // Blank or null names fall back to the type, so a nameless row of type "Pit" is listed
            // as "unamed (Pit)".
            if(name == null || name.isEmpty()){
                String type = cursor.getString(cursor.getColumnIndex(MarkerTable.TYPE));                
                name = "unamed ("+type+")";
            }
            dLat = cursor.getDouble(cursor.getColumnIndex(MarkerTable.GDA94_LAT));
            dLon = cursor.getDouble(cursor.getColumnIndex(MarkerTable.GDA94_LONG));

            // Rows whose latitude or longitude is 0 are left out, which includes null columns read
            // as 0, since they give no point to place.
            if( !(dLat == 0 || dLon == 0) ){
                MarkerData markerData = new MarkerData(id, null, name, dLat, dLon);
                markerList.add(markerData);
            }

            cursor.moveToNext();
        }
        cursor.close();
        dba.close();

        return markerList;
    }
}
