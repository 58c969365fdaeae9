/*
 * Stores car parks in a local SQLite table and maps them between CarPark objects, ContentValues
 * rows and cursors. Deletes and counts go through DatabaseAdapter with CarParkColumns.CONTENT_URI.
 * The bulk insert instead writes straight to the writable database inside one transaction. Table
 * creation and upgrades run through the onCreate and onUpgrade hooks from BaseDao, and
 * buildDistanceQuery supplies an SQL expression for ordering rows by closeness to a point.
 */
package au.com.velnelor.networks.qtrac.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import au.com.velnelor.networks.qtrac.util.BaseDao;

import java.util.List;

public class CarParkDao extends BaseDao {
	public static final String TABLE_NAME = "carpark";
	
	/**
	 * Binds the id as a parameter, so an id with no matching row deletes nothing; each call opens
	 * and closes its own DatabaseAdapter.
	 */
	public void delete(Context context, String id) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		final String[] whereArgs = new String[] { id };
		dba.delete(CarParkColumns.CONTENT_URI, CarParkColumns.ID + " = ?",
				whereArgs);
		dba.close();
	}

	/**
	 * Deletes by the model's numeric id, then sets its id to -1, which no AUTOINCREMENT key takes.
	 */
	public void delete(Context context, CarPark carPark) {
		this.delete(context, carPark.getId() + "");
		carPark.setId(-1);
	}
	private static final String TAG = "CarParkDao";
	public static final CarParkDao Instance = new CarParkDao();
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	/**
	 * Leaves out the id column so that insertAll lets SQLite assign a fresh AUTOINCREMENT key to
	 * every inserted row.
	 */
	private static ContentValues asContentValuesNoId(CarPark model) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(CarParkColumns.ADDRESS, model.getAddress());
		contentValues.put(CarParkColumns.COMPANY, model.getCompany());
		contentValues.put(CarParkColumns.HEIGHT_RESTRICTION, model.getHeightRestriction_m());
		contentValues.put(CarParkColumns.HOURS, model.getHours());
		contentValues.put(CarParkColumns.INSTRUCTIONS, model.getInstructions());
		contentValues.put(CarParkColumns.LATITUDE, model.getLatitude());
		contentValues.put(CarParkColumns.LONGITUDE, model.getLongitude());
		contentValues.put(CarParkColumns.NAME, model.getName());
		contentValues.put(CarParkColumns.STATE, model.getState());

		return contentValues;
	}
	/**
	 * Includes the model's id, so rows written from these values keep the key the object already
	 * carries.
	 */
	public ContentValues asContentValues(CarPark model) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(CarParkColumns.ID, model.getId());
		contentValues.put(CarParkColumns.ADDRESS, model.getAddress());
		contentValues.put(CarParkColumns.COMPANY, model.getCompany());
		contentValues.put(CarParkColumns.HEIGHT_RESTRICTION, model.getHeightRestriction_m());
		contentValues.put(CarParkColumns.HOURS, model.getHours());
		contentValues.put(CarParkColumns.INSTRUCTIONS, model.getInstructions());
		contentValues.put(CarParkColumns.LATITUDE, model.getLatitude());
		contentValues.put(CarParkColumns.LONGITUDE, model.getLongitude());
		contentValues.put(CarParkColumns.NAME, model.getName());
		contentValues.put(CarParkColumns.STATE, model.getState());

		return contentValues;
	}
	/**
	 * Fills and returns the given model from the cursor's current row. The id is read from _id,
	 * which this table only supplies through the id AS _id alias in CARPARK_ALL_PROJECTION, so the
	 * cursor must come from such a projection.
	 */
	public static CarPark asCarPark(Cursor cursor, CarPark model) {
		model.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
		model.setAddress(cursor.getString(cursor
				.getColumnIndex(CarParkColumns.ADDRESS)));
		model.setCompany(cursor.getString(cursor
				.getColumnIndex(CarParkColumns.COMPANY)));
		model.setHeightRestriction_m(cursor.getString(cursor
				.getColumnIndex(CarParkColumns.HEIGHT_RESTRICTION)));
		model.setHours(cursor.getString(cursor
				.getColumnIndex(CarParkColumns.HOURS)));
		model.setLatitude(cursor.getDouble(cursor
				.getColumnIndex(CarParkColumns.LATITUDE)));
		model.setLongitude(cursor.getDouble(cursor
				.getColumnIndex(CarParkColumns.LONGITUDE)));
		model.setInstructions(cursor.getString(cursor
				.getColumnIndex(CarParkColumns.INSTRUCTIONS)));
		model.setName(cursor.getString(cursor
				.getColumnIndex(CarParkColumns.NAME)));
		model.setState(cursor.getString(cursor
				.getColumnIndex(CarParkColumns.STATE)));
		return model;
	}

	/**
	 * Walks each version after oldVersion up to newVersion; only step 15 acts, creating the table.
	 * From 13 to 16 it visits 14, 15 and 16 and creates the table once, while from 15 to 16 it
	 * creates nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion);

		int version = oldVersion + 1;
		while (version <= newVersion) {
			switch (version) {
			case 15:
				Log.d(TAG, "Upgrade at " + newVersion + " add new table "
						+ TABLE_NAME);
				onCreate(db);
				break;
			}
			version++;
		}
	}	
	/**
	 * Column order matches CARPARK_ALL_PROJECTION, and id is an autoincrementing integer key.
	 */
	public static String getOnCreateTableSql() {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
		sql.append(CarParkColumns.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");	
		sql.append(CarParkColumns.COMPANY).append(" TEXT, ");
		sql.append(CarParkColumns.NAME).append(" TEXT, ");		
		sql.append(CarParkColumns.ADDRESS).append(" TEXT, ");
		sql.append(CarParkColumns.LATITUDE).append(" REAL, ");	
		sql.append(CarParkColumns.LONGITUDE).append(" REAL, ");
		sql.append(CarParkColumns.STATE).append(" TEXT, ");
		sql.append(CarParkColumns.INSTRUCTIONS).append(" TEXT, ");
		sql.append(CarParkColumns.HEIGHT_RESTRICTION).append(" TEXT, ");
		sql.append(CarParkColumns.HOURS).append(" TEXT ");
		
		sql.append(");");
		return sql.toString();
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("QTrac", "Creating table " + TABLE_NAME);
		db.execSQL(getOnCreateTableSql());
	}
	public static void insertAll(Context context,
			List<CarPark> carParks) {
 
		DatabaseAdapter dba = new DatabaseAdapter(context);
		SQLiteDatabase db = dba.getWritableDatabase();
 
		try {
			// One transaction covers the whole list, so the batch commits together, and nothing
			// commits if an exception escapes before setTransactionSuccessful.
			db.beginTransaction();
			for (CarPark carPark : carParks) {
				ContentValues value = CarParkDao.asContentValuesNoId(carPark);
				if (value != null) {
					db.insert(CarParkDao.TABLE_NAME, null, value);
				}
 			}
			db.setTransactionSuccessful();
		} finally {
			// endTransaction commits only when setTransactionSuccessful ran and otherwise rolls
			// back; the database is closed once the transaction ends.
			if (db != null && db.inTransaction()) {
				db.endTransaction();
				db.close();
			}
		}
 	}
	/**
	 * The always-true 1=1 selection counts every row.
	 */
	public static Integer count(final Context context) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		Integer c = dba.count(CarParkColumns.CONTENT_URI, "1=1", null);
		dba.close();
		return c;
	}
	/**
	 * A null selection deletes all car park rows.
	 */
	public static void deleteAllCarParks(Context context) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		dba.delete(CarParkColumns.CONTENT_URI,
				null, null);
		dba.close();
	}
	/**
	 * Builds an SQL expression rather than a query: squared difference in degrees, good for ORDER
	 * BY but not a distance in metres. For point (-33.0, 151.0) and a row at (-33.1, 151.2) it
	 * gives 0.01 + 0.04 = 0.05.
	 */
	public static String buildDistanceQuery(double latitude, double longitude) {
		StringBuilder s = new StringBuilder();
		// Squared distance from the given point; rows without coordinates sort last (999999)
		s.append("case when ");
		s.append(CarParkColumns.LATITUDE);
		s.append(" is null then 999999 when ");
		s.append(CarParkColumns.LONGITUDE);
		s.append(" is null then 999999 else ((");
		s.append(latitude);
		s.append(" - ");
		s.append(CarParkColumns.LATITUDE);
		s.append(") * (");
		s.append(latitude);
		s.append(" - ");
		s.append(CarParkColumns.LATITUDE);
		s.append(")");
		s.append(" +(");
		s.append(longitude);
		s.append("- ");
		s.append(CarParkColumns.LONGITUDE);
		s.append(") * (");
		s.append(longitude);
		s.append(" - ");
		s.append(CarParkColumns.LONGITUDE);
		s.append(")) end");
		 
		return s.toString();
	}
	public static final class CarParkColumns implements BaseColumns {
		private CarParkColumns() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://"	+ DatabaseAdapter.AUTHORITY + "/" + TABLE_NAME);
		public static final String[] CARPARK_ALL_PROJECTION = {
			CarParkColumns.ID +" AS _id",
			CarParkColumns.COMPANY,
			CarParkColumns.NAME,
			CarParkColumns.ADDRESS,
			CarParkColumns.LATITUDE,
			CarParkColumns.LONGITUDE,
			CarParkColumns.STATE,
			CarParkColumns.INSTRUCTIONS,
			CarParkColumns.HEIGHT_RESTRICTION,
			CarParkColumns.HOURS
 		};

		/**
		 * The key column is named id rather than BaseColumns._ID, which is why the projection
		 * aliases it to _id.
		 */
		public static final String ID = "id";	
		public static final String COMPANY = "company";
		public static final String NAME = "name";		
		public static final String ADDRESS = "address";
		public static final String LATITUDE = "latitude";	
		public static final String LONGITUDE = "longitude";
		public static final String STATE = "state";
		public static final String INSTRUCTIONS = "instructions";
		public static final String HEIGHT_RESTRICTION = "height_restriction";
		public static final String HOURS = "hours";

	}
}
