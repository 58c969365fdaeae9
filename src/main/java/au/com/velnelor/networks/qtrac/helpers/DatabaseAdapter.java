/*
 * A content provider that serves one SQLite database, with each table reachable at its own URI. A
 * static UriMatcher turns each table path into an integer code, and getType, query, insert,
 * update, delete and count all switch on that code. The inner helper's onCreate and onUpgrade only
 * set flags. The helper's createDatabase, which both constructors call right after building the
 * helper, acts on those flags. On a new install it copies a seed file from a raw resource over the
 * database and then has the DAO singletons add further tables. On an upgrade it either replaces
 * the file (from versions below 10) or lets each DAO migrate in place. The db field is shared by
 * the operations, and each call reassigns it.
 */
package au.com.velnelor.networks.qtrac.helpers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import au.com.velnelor.networks.markers.MarkerDao;
import au.com.velnelor.networks.qtrac.AppPreferenceManager;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.audit.AuditSiteDao;
import au.com.velnelor.networks.qtrac.audit.AuditSiteImageDao;
import au.com.velnelor.networks.qtrac.ses.hazards.HazardDao;
import au.com.velnelor.networks.whs.dao.QuestionAttachmentDao;
import au.com.velnelor.networks.whs.dao.TemplateDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseAdapter extends ContentProvider {

	/**
	 * The matcher is built from this value once, when the class loads, so reassigning it at run
	 * time does not change which URIs match.
	 */
	public static String AUTHORITY = "au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter";
	/**
	 * One MIME type covers every table; getType returns it for each matched code.
	 */
	private static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.au.com.velnelor.networks.qtrac.helpers.provider";

	public static final String TABLE_SITES = "sites";

	private static final String TABLE_MANHOLES = "manholes";
	private static final String TABLE_SPLICES = "splices";
	private static final String TABLE_MARKERS = "markers";

	private static final String TABLE_SETTINGS = "settings";
	private static final String TABLE_MESSAGES = "messages";

	private static final String TABLE_TEMPLATES = "templates";
	private static final String TABLE_SECTIONS = "sections";
	private static final String TABLE_QUESTIONS = "questions";
	public static final String TABLE_QUESTION_ATTACHMENTS = "questionAttachments";
	private static final String TABLE_HAZARDS = "hazards";
	private static final String TABLE_AUDIT_SITES = "audit_sites";
	private static final String TABLE_AUDIT_IMAGES = "audit_images";
	private static final String TABLE_CARPARK = "carpark";

	/**
	 * Match codes returned by sUriMatcher. Each is paired with one table name in the static block
	 * and must stay unique, because every switch below dispatches on it.
	 */
	private static final int SETTINGS = 0;
	private static final int MESSAGES = 1;
	private static final int SITES = 2;
	private static final int MANHOLES = 3;
	private static final int SPLICES = 4;
	private static final int TEMPLATES = 5;
	private static final int SECTIONS = 6;
	private static final int QUESTIONS = 7;
	private static final int QUESTION_ATTACHMENTS = 8;
	private static final int HAZARDS = 9;
	private static final int MARKERS = 10;
	private static final int AUDIT_SITES = 11;
	private static final int AUDIT_SITE_IMAGES = 12;
	private static final int CARPARK = 13;

	/**
	 * Passed to SQLiteOpenHelper; raising it makes the next open call onUpgrade, which
	 * createDatabase then turns into a file replacement or DAO migrations.
	 */
	private static final int DATABASE_VERSION = 19;

	/**
	 * With NO_MATCH, match() returns -1 for an unregistered URI, which every switch sends to its
	 * default branch and an IllegalArgumentException.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private static final String DATABASE_NAME = "qtrac.db";
	/**
	 * Scratch file that upgradeTo10 fills from the seed resource before renaming it over
	 * DATABASE_NAME.
	 */
	private static final String TEMPDB_NAME = "tempdb";

	/**
	 * Reassigned by delete, insert, insertReturnId, query and update; close() closes whichever
	 * connection was stored last.
	 */
	private SQLiteDatabase	db;
	/**
	 * Set by the context constructor or by onCreate, and used to reach the ContentResolver for
	 * change notifications.
	 */
	private Context			mContext;

	private DatabaseHelper dbHelper;
	private static final String TAG = "Database Adapter";

	static {
		sUriMatcher.addURI(AUTHORITY, TABLE_SETTINGS, SETTINGS);
		sUriMatcher.addURI(AUTHORITY, TABLE_MESSAGES, MESSAGES);
		sUriMatcher.addURI(AUTHORITY, TABLE_SITES, SITES);
		sUriMatcher.addURI(AUTHORITY, TABLE_MANHOLES, MANHOLES);
		sUriMatcher.addURI(AUTHORITY, TABLE_SPLICES, SPLICES);
		sUriMatcher.addURI(AUTHORITY, TABLE_MARKERS, MARKERS);
		sUriMatcher.addURI(AUTHORITY, TABLE_TEMPLATES, TEMPLATES);
		sUriMatcher.addURI(AUTHORITY, TABLE_SECTIONS, SECTIONS);
		sUriMatcher.addURI(AUTHORITY, TABLE_QUESTIONS, QUESTIONS);
		sUriMatcher.addURI(AUTHORITY, TABLE_QUESTION_ATTACHMENTS, QUESTION_ATTACHMENTS);
		sUriMatcher.addURI(AUTHORITY, TABLE_HAZARDS, HAZARDS);
		sUriMatcher.addURI(AUTHORITY, TABLE_AUDIT_SITES, AUDIT_SITES);
		sUriMatcher.addURI(AUTHORITY, TABLE_AUDIT_IMAGES, AUDIT_SITE_IMAGES);
		sUriMatcher.addURI(AUTHORITY, TABLE_CARPARK, CARPARK);
	}

	/**
	 * Platform-created instances use this constructor; mContext and dbHelper stay null until
	 * onCreate runs.
	 */
	public DatabaseAdapter() {
		//	Call from content provider
	}

	/**
	 * Lets app code use the adapter directly, outside the provider lifecycle, where getContext()
	 * returns null. Failure to copy the seed file surfaces as SQLException. The null check always
	 * passes in a fresh instance.
	 */
	public DatabaseAdapter(Context context) {
		this.mContext = context;
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(mContext);
			try {
				dbHelper.createDatabase();
			}
			catch (IOException e) {
				throw new SQLException("Unable to create database", e);
			}
		}
	}

	/**
	 * Every matched code yields the same directory type, SETTINGS included; an unknown path throws
	 * rather than returning null.
	 */
	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
			case SETTINGS:
			case MESSAGES:
			case SITES:
			case MANHOLES:
			case SPLICES:
			case TEMPLATES:
			case SECTIONS:
			case QUESTIONS:
			case QUESTION_ATTACHMENTS:
			case MARKERS:
			case AUDIT_SITES:
			case AUDIT_SITE_IMAGES:
			case CARPARK:
			case HAZARDS:
				return CONTENT_TYPE;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Opening the database here fires the helper's onCreate or onUpgrade, after which the seed
	 * copy or migration runs. An IOException becomes an Error, which stops the provider; otherwise
	 * the method returns true.
	 */
	@Override
	public boolean onCreate() {
		mContext = getContext();
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(mContext);
			try {
				dbHelper.createDatabase();
			}
			catch (IOException e) {
				throw new Error("Unable to create database");
			}
		}
		return true;
	}

	/**
	 * Returns the helper's connection itself, the same one that query cursors read from.
	 */
	@SuppressWarnings("unused")
	public SQLiteDatabase getWritableDatabase() {
		return dbHelper.getWritableDatabase();
	}

	/**
	 * where and whereArgs go straight to SQLiteDatabase.delete, so a null where removes every row
	 * of the table, and the return value is the number of rows removed. SETTINGS and MESSAGES
	 * match the URI but reach the default branch and throw.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		db = dbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
			case SITES:
				count = db.delete(TABLE_SITES, where, whereArgs);
				Log.d(TAG, count + " record/s deleted");
				break;
			case MANHOLES:
				count = db.delete(TABLE_MANHOLES, where, whereArgs);
				Log.d(TAG, count + " record/s deleted");
				break;
			case SPLICES:
				count = db.delete(TABLE_SPLICES, where, whereArgs);
				Log.d(TAG, count + " record/s deleted");
				break;
			case TEMPLATES:
				count = db.delete(TABLE_TEMPLATES, where, whereArgs);
				Log.d(TAG, count + " record/s deleted");
				break;
			case SECTIONS:
				count = db.delete(TABLE_SECTIONS, where, whereArgs);
				Log.d(TAG, count + " record/s deleted");
				break;
			case QUESTIONS:
				count = db.delete(TABLE_QUESTIONS, where, whereArgs);
				Log.d(TAG, count + " record/s deleted");
				break;
			case QUESTION_ATTACHMENTS:
				count = db.delete(TABLE_QUESTION_ATTACHMENTS, where, whereArgs);
				Log.d(TAG, count + " record/s deleted");
				break;
			case HAZARDS:
				count = db.delete(TABLE_HAZARDS, where, whereArgs);
				Log.d(TAG, count + " record/s deleted");
				break;
			case MARKERS:
				count = db.delete(TABLE_MARKERS, where, whereArgs);
				Log.d(TAG, count + " record/s deleted");
				break;
			case AUDIT_SITES:
				count = db.delete(TABLE_AUDIT_SITES, where, whereArgs);
				Log.d(TAG, count + " record/s deleted");
				break;
			case AUDIT_SITE_IMAGES:
				count = db.delete(TABLE_AUDIT_IMAGES, where, whereArgs);
				Log.d(TAG, count + " record/s deleted");
				break;
			case CARPARK:
				count = db.delete(TABLE_CARPARK, where, whereArgs);
				Log.d(TAG, count + " record/s deleted");
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers of the table URI are notified even when nothing was deleted.
		mContext.getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * The caller's values are copied before use, and a null argument becomes an empty set. The
	 * second argument to db.insert names a nullColumnHack column, so empty values still insert a
	 * row with that column set to null. Only messages, sites, manholes, splices, templates,
	 * sections, questions, markers, audit_sites and audit_images are accepted.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		}
		else {
			values = new ContentValues();
		}
		db = dbHelper.getWritableDatabase();
		long	rowId;
		switch (sUriMatcher.match(uri)) {
			case MESSAGES:
				// Keep the messages table capped by dropping the oldest entry
				long count = DatabaseUtils.queryNumEntries(db, TABLE_MESSAGES);
				Log.d(TAG, count + " record/s in the messages table");
				// Example: with 500 rows present, the row with the smallest id is deleted first,
				// so the table holds 500 again after the insert. Only one row is removed per
				// insert.
				if (count >= 500) {
					Cursor c = db.query(TABLE_MESSAGES, new String[] { "min(id)" }, null, null, null, null, null);
					c.moveToFirst();
					long oldestId = c.getInt(0);
					db.delete(TABLE_MESSAGES, "id = ?", new String[] { Long.toString(oldestId) });
					c.close();
				}
				rowId = db.insert(TABLE_MESSAGES, "rawmessage", values);
				break;
			case SITES:
				rowId = db.insert(TABLE_SITES, "site_name", values);
				break;
			case MANHOLES:
				rowId = db.insert(TABLE_MANHOLES, "NAME", values);
				break;
			case SPLICES:
				rowId = db.insert(TABLE_SPLICES, "NAME", values);
				break;
			case TEMPLATES:
				rowId = db.insert(TABLE_TEMPLATES, "templateName", values);
				break;
			case SECTIONS:
				rowId = db.insert(TABLE_SECTIONS, "name", values);
				break;
			case QUESTIONS:
				rowId = db.insert(TABLE_QUESTIONS, "question", values);
				break;
			case MARKERS:
				rowId = db.insert(TABLE_MARKERS, "NAME", values);
				break;
			case AUDIT_SITES:
				rowId = db.insert(TABLE_AUDIT_SITES, "site_code", values);
				break;
			case AUDIT_SITE_IMAGES:
				rowId = db.insert(TABLE_AUDIT_IMAGES, "site_code", values);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// An adapter made for one call closes its database; the provider keeps its own open for its cursors
		if (getContext() == null) {
			db.close();
		}

		// db.insert returns -1 when the row cannot be written, which leads to the SQLException
		// below. On success the row URI, such as sites/42, is returned and its observers are told.
		if (rowId > 0) {
			Uri noteUri = ContentUris.withAppendedId(uri, rowId);
			mContext.getContentResolver().notifyChange(noteUri, null);
			return noteUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Returns the raw row id instead of a URI. A -1 from db.insert is passed back instead of
	 * throwing, and no change notification is sent. Only templates, sections, questions and
	 * question attachments are accepted, and null values throw before the database is opened.
	 */
	public long insertReturnId(Uri uri, ContentValues values) {
		if (values == null) {
			throw new SQLException("nothing to insert row into " + uri);
		}
		db = dbHelper.getWritableDatabase();
		long rowId;
		switch (sUriMatcher.match(uri)) {
			case TEMPLATES:
				rowId = db.insert(TABLE_TEMPLATES, "templateName", values);
				break;
			case SECTIONS:
				rowId = db.insert(TABLE_SECTIONS, "name", values);
				break;
			case QUESTIONS:
				rowId = db.insert(TABLE_QUESTIONS, "question", values);
				break;
			case QUESTION_ATTACHMENTS:
				rowId = db.insert(TABLE_QUESTION_ATTACHMENTS, "lowResolutionUri", values);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The database is closed after every call; the next call reopens it through the helper.
		db.close();
		return rowId;
	}

	/**
	 * Builds a single-table query with no grouping or having. Projection, selection, selectionArgs
	 * and sortOrder pass through unchanged, so a null projection returns every column. SETTINGS
	 * matches the URI but throws here.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
			case MESSAGES:
				qb.setTables(TABLE_MESSAGES);
				break;
			case SITES:
				qb.setTables(TABLE_SITES);
				break;
			case MANHOLES:
				qb.setTables(TABLE_MANHOLES);
				break;
			case SPLICES:
				qb.setTables(TABLE_SPLICES);
				break;
			case TEMPLATES:
				qb.setTables(TABLE_TEMPLATES);
				break;
			case SECTIONS:
				qb.setTables(TABLE_SECTIONS);
				break;
			case QUESTIONS:
				qb.setTables(TABLE_QUESTIONS);
				break;
			case QUESTION_ATTACHMENTS:
				qb.setTables(TABLE_QUESTION_ATTACHMENTS);
				break;
			case HAZARDS:
				qb.setTables(TABLE_HAZARDS);
				break;
			case MARKERS:
				qb.setTables(TABLE_MARKERS);
				break;
			case AUDIT_SITES:
				qb.setTables(TABLE_AUDIT_SITES);
				break;
			case AUDIT_SITE_IMAGES:
				qb.setTables(TABLE_AUDIT_IMAGES);
				break;
			case CARPARK:
				qb.setTables(TABLE_CARPARK);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// The connection is left open because the returned cursor reads rows from it lazily.
		db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Registering the request URI lets loaders requery when delete or update notify that same
		// table URI.
		c.setNotificationUri(mContext.getContentResolver(), uri);
		return c;
	}

	/**
	 * Returns the number of rows changed, and a null where updates every row. Only messages,
	 * sites, manholes, splices, templates, sections, questions, question attachments and markers
	 * are accepted.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		db = dbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
			case MESSAGES:
				count = db.update(TABLE_MESSAGES, values, where, whereArgs);
				break;
			case SITES:
				count = db.update(TABLE_SITES, values, where, whereArgs);
				break;
			case MANHOLES:
				count = db.update(TABLE_MANHOLES, values, where, whereArgs);
				break;
			case SPLICES:
				count = db.update(TABLE_SPLICES, values, where, whereArgs);
				break;
			case TEMPLATES:
				count = db.update(TABLE_TEMPLATES, values, where, whereArgs);
				break;
			case SECTIONS:
				count = db.update(TABLE_SECTIONS, values, where, whereArgs);
				break;
			case QUESTIONS:
				count = db.update(TABLE_QUESTIONS, values, where, whereArgs);
				break;
			case QUESTION_ATTACHMENTS:
				count = db.update(TABLE_QUESTION_ATTACHMENTS, values, where, whereArgs);
				break;
			case MARKERS:
				count = db.update(TABLE_MARKERS, values, where, whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		mContext.getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Builds the SQL text by pasting selection in, and selectionArgs bind any ? placeholders it
	 * holds. Example: a sites URI with "site_name = ?" and {"A"} runs select count(id) from sites
	 * where (site_name = ?). Only the audit tables count every row when selection is null. The
	 * result is the single value in the first row. It opens a local connection, not the field, so
	 * close() does not reach it.
	 */
	public int count(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c;
		switch (sUriMatcher.match(uri)) {
			case MESSAGES:
				c = db.rawQuery("select count(id) from " + TABLE_MESSAGES + " where " + selection, selectionArgs);
				break;
			case SITES:
				c = db.rawQuery("select count(id) from " + TABLE_SITES + " where (" + selection + ")", selectionArgs);
				break;
			case MANHOLES:
				c = db.rawQuery("select count(id) from " + TABLE_MANHOLES + " where (" + selection + ")", selectionArgs);
				break;
			case SPLICES:
				c = db.rawQuery("select count(id) from " + TABLE_SPLICES + " where (" + selection + ")", selectionArgs);
				break;
			case TEMPLATES:
				c = db.rawQuery("select count(id) from " + TABLE_TEMPLATES + " where (" + selection + ")", selectionArgs);
				break;
			case SECTIONS:
				c = db.rawQuery("select count(id) from " + TABLE_SECTIONS + " where (" + selection + ")", selectionArgs);
				break;
			case QUESTIONS:
				c = db.rawQuery("select count(id) from " + TABLE_QUESTIONS + " where (" + selection + ")", selectionArgs);
				break;
			case QUESTION_ATTACHMENTS:
				c = db.rawQuery("select count(id) from " + TABLE_QUESTION_ATTACHMENTS + " where (" + selection + ")", selectionArgs);
				break;
			case MARKERS:
				c = db.rawQuery("select count(id) from " + TABLE_MARKERS + " where (" + selection + ")", selectionArgs);
				break;
			case AUDIT_SITES:
				if (selection == null) {
					c = db.rawQuery("select count(id) from " + TABLE_AUDIT_SITES, selectionArgs);
					break;
				}
				c = db.rawQuery("select count(id) from " + TABLE_AUDIT_SITES + " where " + selection, selectionArgs);
				break;
			case AUDIT_SITE_IMAGES:
				if (selection == null) {
					c = db.rawQuery("select count(id) from " + TABLE_AUDIT_IMAGES, selectionArgs);
					break;
				}
				c = db.rawQuery("select count(id) from " + TABLE_AUDIT_IMAGES + " where " + selection, selectionArgs);
				break;
			case CARPARK:
				c = db.rawQuery("select count(id) from " + TABLE_CARPARK + " where " + selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		c.moveToFirst();
		return c.getInt(0);
	}

	/**
	 * dbHelper is kept after closing, so a later call reopens a connection through it.
	 */
	public void close() {
		if (db != null) {
			db.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	/**
	 * Wraps SQLiteOpenHelper so that opening a connection only records whether the database was
	 * created or upgraded. createDatabase then does the work after the open has finished,
	 * overwriting the file and opening and closing its own connections.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * The connection most recently opened by the helper's own methods; close() closes it.
		 */
		private SQLiteDatabase mydb = null;
		private int newDBVer;
		private int oldDBVer;

		/**
		 * Set during the open inside createDatabase; an open calls at most one of onCreate and
		 * onUpgrade, so at most one flag is set per open.
		 */
		private boolean createDatabase = false;
		private boolean upgradeDatabase = false;
		/**
		 * Directory of DATABASE_NAME with a trailing slash, so file names can be appended
		 * directly.
		 */
		private String DB_PATH;

		private final Context mHelperContext;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.mHelperContext = context;
			DB_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
		}

		/**
		 * The new empty database is left untouched; createDatabase later copies the seed file over
		 * it.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "onCreate()");
			createDatabase = true;
		}

		/**
		 * Only records the versions. When this returns, SQLiteOpenHelper stores newVersion as the
		 * database's version, so the next open will not call onUpgrade again.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			oldDBVer = oldVersion;
			newDBVer = newVersion;
			upgradeDatabase = true;
		}

		/**
		 * Must run right after construction: the first open and close fire onCreate or onUpgrade,
		 * and the flags then choose the branch. Example: a new install copies the seed over
		 * qtrac.db and creates every extra table. Going from version 9 to 19 replaces the file
		 * through upgradeTo10 and creates the same tables. Going from 12 to 19 runs the DAO
		 * migrations, including the car park and audit ones because 12 < 15 and templates because
		 * 12 < 16. With neither flag set, nothing happens.
		 */
		public void createDatabase() throws IOException {

			// This open is what sets the flags; it is closed before the file is overwritten.
			mydb = this.getReadableDatabase();
			mydb.close();

			if (createDatabase) {
				Log.d(TAG, "createDatabase() Copy Database");
				copyDatabase(DATABASE_NAME);

				Log.d(TAG, "Create Messages table");
				createMessagesTable();
				createWHSTables();
				createMarkersTable();
				createAuditTables();
				createCarParksTable();

				Log.d(TAG, "Create Database - done");
			}
			else {
				if (upgradeDatabase) {
					Log.d(TAG, "createDatabase() upgrading from " + oldDBVer + " to " + newDBVer);
					if (oldDBVer < 10) {
						upgradeTo10();
						// the database is now a new copy: it gets the tables a new install creates
						createMessagesTable();
						createWHSTables();
						createMarkersTable();
						createAuditTables();
						createCarParksTable();
					}
					// oldDBVer is not changed by the branch above, so a database below version 10
					// never reaches these migrations. Each DAO receives both versions and chooses
					// its own steps.
					if (oldDBVer >= 10) {
						mydb = getReadableDatabase();

						QuestionAttachmentDao.QuestionAttachmentsDao.Instance.onUpgrade(mydb, oldDBVer, newDBVer);
						MessagesDao.Instance.onUpgrade(mydb, oldDBVer, newDBVer);

						// Hazard and marker tables migrate only when the preference says hazards
						// are in use.
						if (AppPreferenceManager.useHazards()) {
							HazardDao.Instance.onUpgrade(mydb, oldDBVer, newDBVer);
							MarkerDao.Instance.onUpgrade(mydb, oldDBVer, newDBVer);
						}
						if (oldDBVer < 15) {
							CarParkDao.Instance.onUpgrade(mydb, oldDBVer, newDBVer);
							AuditSiteDao.Instance.onUpgrade(mydb, oldDBVer, newDBVer);
							AuditSiteImageDao.Instance.onUpgrade(mydb, oldDBVer, newDBVer);
						}
						if (oldDBVer < 16) {
							TemplateDao.Instance.onUpgrade(mydb, oldDBVer, newDBVer);
						}
						mydb.close();
					}
				}
			}
		}

		/**
		 * Copies the seed resource into the tempdb file, opens qtrac.db and attaches the copy
		 * under the name tempdb. It then deletes qtrac.db and renames tempdb to take its place.
		 * Clearing upgradeDatabase stops this replacement from running again within the same
		 * createDatabase call.
		 */
		private void upgradeTo10() throws IOException {
			Log.d(TAG, "upgradeTo10() Upgrade Database to 10");
			copyDatabase(TEMPDB_NAME);

			mydb = SQLiteDatabase.openDatabase(DB_PATH + DATABASE_NAME, null, 0);
			mydb.execSQL("ATTACH DATABASE '" + DB_PATH + TEMPDB_NAME + "' as " + TEMPDB_NAME);

			File dbFile = new File(DB_PATH + DATABASE_NAME);
			if (dbFile.exists()) {
				dbFile.delete();
			}
			File tempFile = new File(DB_PATH + TEMPDB_NAME);
			if (tempFile.exists()) {
				tempFile.renameTo(new File(DB_PATH + DATABASE_NAME));
			}
			upgradeDatabase = false;
		}

		/**
		 * Streams the raw resource sites over DB_PATH plus dbname, replacing any existing file,
		 * 1024 bytes at a time. Errors are logged and rethrown, and both streams are closed in
		 * finally, with failures to close only printed.
		 */
		private void copyDatabase(String dbname) throws IOException {

			Log.d(TAG, "Copy new database to " + dbname);

			InputStream input = null;
			OutputStream output = null;
			String outFileName = DB_PATH + dbname;

			try {
				input = mHelperContext.getResources().openRawResource(R.raw.sites);
				output = new FileOutputStream(outFileName);
				byte[] buffer = new byte[1024];
				int length;
				// read returns -1 at the end of the stream, so the loop writes only the bytes each
				// read actually filled.
				while ((length = input.read(buffer)) > 0) {
					output.write(buffer, 0, length);
				}
				output.flush();

			}
			catch (Exception e) {
				Log.e(TAG, "Copy new database error " + e.getMessage());
				throw e;
			}
			finally {
				if (input != null) {
					try { input.close(); }
					catch (IOException ioe) { ioe.printStackTrace(); }
				}
				if (output != null) {
					try { output.close(); }
					catch (IOException ioe) { ioe.printStackTrace(); }
				}
			}
		}

		/**
		 * Each table-creating method opens a writable connection, builds its table, and closes
		 * that connection before returning.
		 */
		private void createMessagesTable() {
			mydb = this.getWritableDatabase();
			MessagesDao.Instance.onCreate(mydb);
			mydb.close();
		}

		/**
		 * Templates, sections and questions are created first, each on its own connection, then
		 * question attachments and hazards share one connection.
		 */
		private void createWHSTables() {
			createTemplatesTable();
			createSectionsTable();
			createQuestionsTable();
			mydb = this.getWritableDatabase();
			QuestionAttachmentDao.QuestionAttachmentsDao.Instance.onCreate(mydb);
			HazardDao.Instance.onCreate(mydb);
			mydb.close();
		}

		private void createAuditTables() {
			mydb = this.getWritableDatabase();
			AuditSiteDao.Instance.onCreate(mydb);
			AuditSiteImageDao.Instance.onCreate(mydb);
			mydb.close();
		}

		private void createTemplatesTable() {
			mydb = this.getWritableDatabase();
			TemplateDao.Instance.onCreate(mydb);
			mydb.close();
		}

		/**
		 * The table has a local autoincrement _id alongside a separate id column, and template_id
		 * and ordering are plain integers with no constraint. CREATE TABLE without IF NOT EXISTS
		 * throws SQLException if the table already exists.
		 */
		private void createSectionsTable() {
			Log.d(TAG, "Creating Table: " + TABLE_SECTIONS);
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(TABLE_SECTIONS).append(" (");
			sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sql.append("template_id").append(" INTEGER, ");
			sql.append("id").append(" INTEGER, ");
			sql.append("name").append(" TEXT, ");
			sql.append("version").append(" TEXT, ");
			sql.append("ordering").append(" INTEGER ");
			sql.append(");");
			mydb = getWritableDatabase();
			mydb.execSQL(sql.toString());
			mydb.close();
		}

		/**
		 * Same pattern as sections: a local _id, a separate id, a plain section_id integer, and a
		 * CREATE TABLE that throws SQLException if the table already exists.
		 */
		private void createQuestionsTable() {
			Log.d(TAG, "Creating Table: " + TABLE_QUESTIONS);
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(TABLE_QUESTIONS).append(" (");
			sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sql.append("section_id").append(" INTEGER, ");
			sql.append("id").append(" INTEGER, ");
			sql.append("comment").append(" TEXT, ");
			sql.append("version").append(" TEXT, ");
			sql.append("hazardSource").append(" TEXT, ");
			sql.append("activityType").append(" TEXT, ");
			sql.append("question").append(" TEXT, ");
			sql.append("risk").append(" INTEGER, ");
			sql.append("inputType").append(" TEXT, ");
			sql.append("answer").append(" TEXT, ");
			sql.append("validAnswers").append(" TEXT, ");
			sql.append("ordering").append(" INTEGER, ");
			sql.append("numberOfAttachment").append(" INTEGER ");
			sql.append(");");
			mydb = getWritableDatabase();
			mydb.execSQL(sql.toString());
			mydb.close();
		}

		private void createMarkersTable() {

			Log.d(TAG, "Creating Table: " + TABLE_MARKERS);
			mydb = this.getWritableDatabase();
			MarkerDao.Instance.onCreate(mydb);
			mydb.close();
		}

		private void createCarParksTable() {

			Log.d(TAG, "Creating Table: " + TABLE_CARPARK);
			mydb = this.getWritableDatabase();
			CarParkDao.Instance.onCreate(mydb);
			mydb.close();
		}

		/**
		 * Tests only that the file is present, not whether it holds a usable database.
		 */
		private boolean checkDatabaseExists() {

			File dbFile = new File(DB_PATH + DATABASE_NAME);
			return dbFile.exists();
		}

		/**
		 * Closes the helper's last connection before SQLiteOpenHelper closes the one it manages.
		 */
		@Override
		public synchronized void close() {

			if (mydb != null) {
				mydb.close();
			}
			super.close();
		}
	}

}
