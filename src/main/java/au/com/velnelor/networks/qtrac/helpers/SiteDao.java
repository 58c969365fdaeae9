/*
 * Reads site and car-park records from the local database through DatabaseAdapter and turns cursor
 * rows into SiteModel, CarPark or MarkerData objects. Each public method opens its own
 * DatabaseAdapter and closes it before returning, so calls share no state and need no set order.
 * The id lookups share one private query and differ only in whether asSite also copies the
 * address, key, access and safety columns. The nearby searches sort by a distance expression built
 * from the given point, keep at most 30 rows, and drop rows with a zero latitude or longitude.
 * importSqlite swaps the sites table for a copy from another database file and reports failure as
 * a message.
 */
package au.com.velnelor.networks.qtrac.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import au.com.velnelor.networks.qtrac.util.MarkerData;

import java.util.ArrayList;
import java.util.List;

public class SiteDao {
	/**
	 * Shallow load: only id, name, coordinates, site code and number, JV number and cell id are
	 * filled.
	 */
	public SiteModel findById(Context context, long siteId) {
		return findById(context, siteId, false);
	}

	public SiteModel findByIdDeep(Context context, long siteId) {
		return findById(context, siteId, true);
	}

	/**
	 * Returns null when no row matches; when several match, only the first is read.
	 */
	private SiteModel findById(Context context, long siteId, boolean deepLoad) {
		SiteModel site = null;
		Cursor cursor = null;
		DatabaseAdapter dba = new DatabaseAdapter(context);

		try	{
			cursor = dba.query(Site.Sites.CONTENT_URI,
					Site.Sites.SITE_DIALOG_PROJECTION,
					Site.Sites.ID + " = " + siteId,
					null, null);

			if (cursor != null && cursor.moveToFirst()) {
		        // The deep path reads columns such as OHS and key number, so
		        // SITE_DIALOG_PROJECTION must include them as well as the shallow ones.
		        site = asSite(cursor, new SiteModel(), deepLoad);
			}

		} finally {

			if (cursor != null) {
				cursor.close();
			}

			// Done in finally so the adapter is released even when the query throws.
			dba.close();
		}

		return site;
	}

	public SiteModel findBySiteCode(Context context, String siteCode) {
		SiteModel site = null;
		Cursor cursor = null;
		DatabaseAdapter dba = new DatabaseAdapter(context);

		try	{
			cursor = dba.query(Site.Sites.CONTENT_URI,
					Site.Sites.SITE_DIALOG_PROJECTION,
					Site.Sites.SITE_CODE + " = \"" + siteCode + "\"",
					null, null);

			if (cursor != null && cursor.moveToFirst()) {
		        // Lookups by code always load shallow.
		        site = asSite(cursor, new SiteModel(), false);
			}

		} finally {

			if (cursor != null) {
				cursor.close();
			}

			dba.close();
		}

		return site;
	}

	/**
	 * Fills the caller's SiteModel from the cursor's current row and returns that same object. A
	 * null site name becomes an empty string, other null text columns pass through as null, and
	 * coordinates are read as double and narrowed to float.
	 */
	public SiteModel asSite(Cursor cursor, SiteModel site, boolean deepLoad) {
		site.setId(cursor.getLong(cursor.getColumnIndex(Site.Sites._ID)));
		String siteName = cursor.getString(cursor.getColumnIndex(Site.Sites.SITE_NAME));
		site.setSiteName(siteName == null ? "" : siteName);
		site.setLatitude((float)cursor.getDouble(cursor.getColumnIndex(Site.Sites.GDA94_LAT)));
		site.setLongitude((float)cursor.getDouble(cursor.getColumnIndex(Site.Sites.GDA94_LONG)));
		site.setSiteCode(cursor.getString(cursor.getColumnIndex(Site.Sites.SITE_CODE)));
		site.setSiteNo(cursor.getString(cursor.getColumnIndex(Site.Sites.SITE_NO)));
		site.setJvnumber(cursor.getString(cursor.getColumnIndex(Site.Sites.JV_NUMBER)));
		site.setSiteCellId(cursor.getString(cursor.getColumnIndex(Site.Sites.CELL_ID)));
		
		if (deepLoad)  {
			site.setType(cursor.getString(cursor.getColumnIndex(Site.Sites.SITE_TYPE)));
			site.setAddress(cursor.getString(cursor.getColumnIndex(Site.Sites.STREET_ADDRESS)));
			site.setSuburb(cursor.getString(cursor.getColumnIndex(Site.Sites.SUBURB)));
			site.setState(cursor.getString(cursor.getColumnIndex(Site.Sites.STATE)));
			site.setPostcode(cursor.getString(cursor.getColumnIndex(Site.Sites.POSTCODE)));
			
			site.setKeyNumber(cursor.getString(cursor.getColumnIndex(Site.Sites.KEY_NUMBER)));
			site.setKeyType(cursor.getString(cursor.getColumnIndex(Site.Sites.KEY_TYPE)));
			site.setAccessDetails(cursor.getString(cursor.getColumnIndex(Site.Sites.ACCESS_DETAILS)));
			site.setAccessHazard(cursor.getString(cursor.getColumnIndex(Site.Sites.ACCESS_HAZARD)));
			site.setSiteContact(cursor.getString(cursor.getColumnIndex(Site.Sites.SITE_CONTACT)));
			site.setBuildingSecurity(cursor.getString(cursor.getColumnIndex(Site.Sites.BUILDING_SECURITY)));
			site.setComments(cursor.getString(cursor.getColumnIndex(Site.Sites.GENERAL_COMMENTS)));
			site.setOhs(cursor.getString(cursor.getColumnIndex(Site.Sites.OHS)));
		}

		return site;
	}

	public String importSqlite(Context context, String file) {
		String rc = null;
		DatabaseAdapter dba = new DatabaseAdapter(context);
		SQLiteDatabase db = dba.getWritableDatabase();

		try {
			// ATTACH runs before beginTransaction, since SQLite refuses to attach a database while
			// a transaction is open.
			db.execSQL("ATTACH DATABASE ? as sitesXXXX", new Object[] { file });
			db.beginTransaction();
			// Drop and create share one transaction, so a failed copy rolls back and leaves the
			// old sites table in place.
			db.execSQL("drop table if exists sites");
			db.execSQL("create table sites as select * from sitesXXXX.sites");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.w("QTrac", e);
			// Null means success; any non-null value is the error text shown to the caller.
			rc = e.getLocalizedMessage();
		} finally {
			// the attach may fail before the transaction was begun, and close the db when the file is no database
			if (db.isOpen() && db.inTransaction()) {
				// Without a prior setTransactionSuccessful this rolls the drop back.
				db.endTransaction();
			}
			db.close();
		}

		return rc;
	}

	public List<CarPark> searchWilsonPointsNearLocation(Context context, double latitude, double longitude) {
		// The limit applies before the zero-coordinate filter below, so fewer than 30 car parks
		// can come back.
		String sortOption = CarParkDao.buildDistanceQuery(latitude, longitude) + " ASC LIMIT 30";

		DatabaseAdapter dba = new DatabaseAdapter(context);
			
	    // The selection "1=1" matches every row; only the sort and limit narrow the result.
	    Cursor managedCursor = dba.query(
	    		CarParkDao.CarParkColumns.CONTENT_URI,
	            CarParkDao.CarParkColumns.CARPARK_ALL_PROJECTION,
	    		"1=1",
	    		null,
	    		sortOption);
	    
	    List<CarPark> carParkList = new ArrayList<CarPark>();
	    
	    // On an empty cursor moveToFirst fails, isAfterLast is true, and an empty list is
	    // returned.
	    managedCursor.moveToFirst();
	    while (!managedCursor.isAfterLast()) {
	    	CarPark cP = CarParkDao.asCarPark(managedCursor, new CarPark());

	    	// A car park with latitude 0 or longitude 0 is treated as having no position and is
	    	// skipped.
	    	if (cP.getLatitude()  != 0.0D && cP.getLongitude() != 0.0D) {
	    		carParkList.add(cP);
	    	}

	    	managedCursor.moveToNext();
	    }
	    managedCursor.close();

	    dba.close();

	    return carParkList;
	}

	public List<MarkerData> searchSitesNearLocation(Context context, double latitude, double longitude) {
		String sortOption = Site.Sites.buildDistanceQuery(latitude, longitude) + " ASC LIMIT 30";

		StringBuilder s = new StringBuilder();
		s.append(Site.Sites.SITE_CODE + " IS NOT NULL");
		// The appended text is joined straight onto the filter, so it must start with its own AND.
		s.append(Site.Sites.getPermissionAnd(context));

		DatabaseAdapter dba = new DatabaseAdapter(context);

	    Cursor managedCursor = dba.query(
		    		Site.Sites.CONTENT_URI,
		            Site.Sites.SITE_NEARBY_PROJECTION,
		    		s.toString(),
		    		null,
		    		sortOption);

		List<MarkerData> markerList = new ArrayList<MarkerData>();

	    managedCursor.moveToFirst();
	    while (!managedCursor.isAfterLast()) {
	    	// The id is read as text because MarkerData stores it as a String.
	    	String id = managedCursor.getString(managedCursor.getColumnIndex(Site.Sites._ID));
	    	String code = managedCursor.getString(managedCursor.getColumnIndex(Site.Sites.SITE_CODE));
	    	double lat = managedCursor.getDouble(managedCursor.getColumnIndex(Site.Sites.GDA94_LAT));
	    	double lon = managedCursor.getDouble(managedCursor.getColumnIndex(Site.Sites.GDA94_LONG));
	    	String site_name = managedCursor.getString(managedCursor.getColumnIndex(Site.Sites.SITE_NAME));

	    	if (lat != 0.0D && lon != 0.0D) {
	    		MarkerData mapMarker = new MarkerData();
	    		mapMarker.setId(id);
	    		mapMarker.setCode(code);
	    		mapMarker.setLat(lat);
	    		mapMarker.setLon(lon);
	    		mapMarker.setInfo(site_name);

	    		markerList.add(mapMarker);
	    	}

	    	managedCursor.moveToNext();
	    }
	    managedCursor.close();

	    dba.close();

	    return markerList;

	}

}
