/*
 * Reads manhole records and splice counts through DatabaseAdapter content URIs and turns cursor
 * rows into ManholeModel or MarkerData objects. Each lookup opens its own adapter from the
 * caller's Context. findById and searchManholesNearLocation close their cursor and adapter before
 * returning.
 */
package au.com.velnelor.networks.jtrac.manholes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import au.com.velnelor.networks.jtrac.helpers.Manhole;
import au.com.velnelor.networks.jtrac.helpers.Splice;
import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.qtrac.util.BaseDao;
import au.com.velnelor.networks.qtrac.util.MarkerData;

import java.util.ArrayList;
import java.util.List;

public class ManholeDao extends BaseDao {

	@Override
	public String getTableName() {
		return "manholes";
	}
	
	/**
	 * Schema creation and upgrade are left empty, so this DAO only reads from the table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// unused
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// unused
	}
	
	
	/**
	 * Returns Manhole object for input manhole id
	 */
	public ManholeModel findById(Context context, String manholeID) {
		DatabaseAdapter dba = new DatabaseAdapter(context);

		ManholeModel manholeObj = null;

		// The selection matches the ID column, but the model's id is then read from the _id column
		// of the projection.
		Cursor cursor = dba.query(Manhole.Manholes.CONTENT_URI, Manhole.Manholes.MANHOLES_DIALOG_PROJECTION, "ID = ?", new String[] { String.valueOf(manholeID) }, null);

		// Only the first matching row is used; with no match the method returns null, which
		// callers must check.
		if (cursor.moveToFirst()) {
			manholeObj = new ManholeModel();

			manholeObj.setName(cursor.getString(cursor.getColumnIndex("NAME")));
			manholeObj.setName2(cursor.getString(cursor.getColumnIndex("NAME2")));
			manholeObj.setId(cursor.getString(cursor.getColumnIndex("_id")));
			manholeObj.setOwner(cursor.getString(cursor.getColumnIndex("OWNER")));
			manholeObj.setStatus(cursor.getString(cursor.getColumnIndex("STATUS")));
			manholeObj.setType(cursor.getString(cursor.getColumnIndex("TYPE")));
			manholeObj.setEo(cursor.getString(cursor.getColumnIndex("EO")));
			manholeObj.setLat(cursor.getDouble(cursor.getColumnIndex("GDA94_LAT")));
			manholeObj.setLon(cursor.getDouble(cursor.getColumnIndex("GDA94_LONG")));
		}

		cursor.close();
		dba.close();

		return manholeObj;
	}

	/**
	 * Returns no. of splices for a given manhole name
	 */
	public int countSplicesForManhole(Context context, String name) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		// Counts splice rows whose manhole column equals the given name, so splices are linked by
		// name rather than by id.
		return dba.count(Splice.Splices.CONTENT_URI, "manhole = ?", new String[] { String.valueOf(name) });
	}

	/**
	 * Searches and returns the list of markers for the 30 manholes closest to a given lat/lon
	 */	
	public List<MarkerData> searchManholesNearLocation(Context context, double latitude, double longitude) {
		String query = Manhole.buildDistanceQuery(latitude, longitude);

		// The limit is appended to the ordering expression, so rows come back nearest first and
		// there are at most 30 of them.
		String ORDER_BY = query + " ASC LIMIT 30";

		DatabaseAdapter dba = new DatabaseAdapter(context);
		Cursor c = dba.query(Manhole.Manholes.CONTENT_URI, Manhole.Manholes.MANHOLES_NEARBY_PROJECTION, "ID IS NOT NULL ", null, ORDER_BY);

		List<MarkerData> markerList = new ArrayList<MarkerData>();
		
		// loop through all returned rows, and add to our list
		c.moveToFirst();
		while (!c.isAfterLast()) {
			String rowId = c.getString(c.getColumnIndex("_id"));
			String name = c.getString(c.getColumnIndex("NAME"));
			double lat = c.getDouble(c.getColumnIndex("GDA94_LAT"));
			double lon = c.getDouble(c.getColumnIndex("GDA94_LONG"));

			// Blank or missing names get a placeholder so every marker has a label.
			if (name == null || name.isEmpty()) name = "un-named";

			// add marker only if both lat/lon exist
			if (lat != 0.0D && lon != 0.0D) {
				MarkerData markerData = new MarkerData(rowId, null, name, lat, lon);
				markerList.add(markerData);
			}
			c.moveToNext();
		}
		
		c.close();
		dba.close();
		
		return markerList;
	}

	
}
