/*
 * Reads splice rows through a DatabaseAdapter and turns them into SpliceModel, ManholeModel and
 * MarkerData objects. The lookup methods build an adapter from the given Context, query a content
 * URI, copy columns out of the cursor by name, then close the cursor and the adapter. onCreate and
 * onUpgrade are empty, so this DAO never creates or migrates its table.
 */
package au.com.velnelor.networks.jtrac.splices;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import au.com.velnelor.networks.jtrac.helpers.Manhole;
import au.com.velnelor.networks.jtrac.helpers.Splice;
import au.com.velnelor.networks.jtrac.manholes.ManholeModel;
import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.qtrac.util.BaseDao;
import au.com.velnelor.networks.qtrac.util.MarkerData;

import java.util.ArrayList;
import java.util.List;

public class SpliceDao extends BaseDao {

	/** Table Name */
	@Override
	public String getTableName() {
		return "splices";
	}

	/**
	 * Returns the first splice whose _id matches, or null when none does.
	 */
	public SpliceModel findById(Context context, String id) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		Cursor cursor = null;
		SpliceModel splice = null;
		try {
			cursor = dba.query(Splice.Splices.CONTENT_URI,
					Splice.Splices.SPLICES_DIALOG_PROJECTION, "_id = ?",
					new String[] { String.valueOf(id) }, null);
			if (cursor != null && cursor.moveToFirst()) {
				splice = asSplice(cursor, new SpliceModel());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dba.close();
		}
		return splice;
	}

	/** Create Method */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Fills the given model in place and returns that same object; the cursor must be on a row,
	 * and its projection must contain every column read here.
	 */
	public SpliceModel asSplice(Cursor cursor, SpliceModel splice) {
		splice.setId(cursor.getString(cursor.getColumnIndex("_id")));
		splice.setName(cursor.getString(cursor.getColumnIndex("NAME")));
		splice.setAddress(cursor.getString(cursor.getColumnIndex("ADDRESS")));
		splice.setTown(cursor.getString(cursor.getColumnIndex("TOWN")));
		splice.setBs(cursor.getString(cursor.getColumnIndex("BS")));
		splice.setRsCode(cursor.getString(cursor.getColumnIndex("RS_CODE")));
		splice.setRsComments(cursor.getString(cursor.getColumnIndex("RS_COMMENTS")));
		splice.setModel(cursor.getString(cursor.getColumnIndex("MODEL")));
		splice.setManhole(cursor.getString(cursor.getColumnIndex("MANHOLE")));
		splice.setOwner(cursor.getString(cursor.getColumnIndex("OWNER")));
		splice.setEo(cursor.getString(cursor.getColumnIndex("EO")));
		splice.setGenComments(cursor.getString(cursor
				.getColumnIndex("GEN_COMMENTS")));
		splice.setHighProfile(cursor.getString(cursor
				.getColumnIndex("HIGH_PROFILE")));
		splice.setName(cursor.getString(cursor.getColumnIndex("NAME")));
		// Coordinates are stored as double but narrowed to float, keeping only about seven
		// significant digits.
		splice.setLatitude((float) cursor.getDouble(cursor
				.getColumnIndex("GDA94_LAT")));
		splice.setLongitude((float) cursor.getDouble(cursor
				.getColumnIndex("GDA94_LONG")));
		return splice;
	}

	/** Upgrade Method */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Do nothing
	}

	/**
	 * Looks up a manhole by exact NAME and returns only its id and name, or null when no row
	 * matches.
	 */
	public ManholeModel getManholeForSplice(Context context, String name) {
		ManholeModel manhole = null;
		Cursor cursor;
		DatabaseAdapter dba = new DatabaseAdapter(context);

		// String.valueOf turns a null name into the text "null", so a null argument searches for
		// that literal name.
		String[] nameArgs = new String[] { String.valueOf(name) };
		// The count runs first, and the cursor is opened only when at least one row exists.
		int count = dba.count(Manhole.Manholes.CONTENT_URI, "NAME = ?", nameArgs);
		if (count > 0) {
			cursor = dba.query(Manhole.Manholes.CONTENT_URI,
					Manhole.Manholes.MANHOLES_SELECTED_PROJECTION, "NAME = ?",
					nameArgs, null);
			if (cursor.moveToFirst()) {
				manhole = new ManholeModel();
				manhole.setId(cursor.getString(cursor.getColumnIndex("_id")));
				manhole.setName(cursor.getString(cursor.getColumnIndex("NAME")));
			}
			cursor.close();			
		}
		dba.close();
		
		return manhole;
	}

	/**
	 * Counts splices whose NAME or MANHOLE starts with the given text, ignoring case; a null name
	 * leaves both the selection and its arguments null.
	 */
	public int getSpliceCountMatchingName(Context context, String spliceName) {

		StringBuilder buffer = null;
		String[] args = null;
		if (spliceName != null) {
			buffer = new StringBuilder();

			buffer.append("ID");
			buffer.append(" IS NOT NULL AND ");

			buffer.append("( UPPER(");
			buffer.append("NAME");
			buffer.append(") GLOB ? OR ");
			buffer.append("UPPER(");
			buffer.append("MANHOLE");
			buffer.append(") GLOB ?)");

			// Both sides are upper-cased and GLOB is used, so "ab" becomes "AB*" and matches
			// "ABC12". Any *, ? or [ typed by the user also acts as a wildcard.
			args = new String[] { spliceName.toUpperCase() + "*",
					spliceName.toUpperCase() + "*" };
		}

		DatabaseAdapter dba = new DatabaseAdapter(context);

		return (dba.count(Splice.Splices.CONTENT_URI, buffer == null ? null
				: buffer.toString(), args));
	}

	/**
	 * Returns up to 30 splices ordered by the distance expression from buildDistanceQuery, nearest
	 * first.
	 */
	public List<MarkerData> searchSplicesNearLocation(Context context,
			double latitude, double longitude) {

		// build SQL to order by distance
		String order_by = Splice.Splices.buildDistanceQuery(latitude,
				longitude) + " ASC LIMIT 30";

		// open database and query the database
		DatabaseAdapter dba = new DatabaseAdapter(context);
		Cursor cursor = dba.query(Splice.Splices.CONTENT_URI,
				Splice.Splices.SPLICES_NEARBY_PROJECTION,
				"ID IS NOT NULL ", null, order_by);

		List<MarkerData> markerList = new ArrayList<MarkerData>();
		// step through results
		cursor.moveToFirst();
		// On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
		// runs.
		while (!cursor.isAfterLast()) {
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			String name = cursor.getString(cursor.getColumnIndex("NAME"));
			double lat = cursor.getDouble(cursor
					.getColumnIndex("GDA94_LAT"));
			double lon = cursor.getDouble(cursor
					.getColumnIndex("GDA94_LONG"));

			// Rows with either coordinate exactly zero are dropped after the LIMIT, so the list
			// can hold fewer than 30 markers.
			if (!(lat == 0D || lon == 0D)) { // ignore zero coordinates
				MarkerData markerData = new MarkerData(id, null, name, lat, lon);
				markerList.add(markerData);
			}

			cursor.moveToNext();
		}

		cursor.close();
		dba.close();

		return markerList;

	}

}
