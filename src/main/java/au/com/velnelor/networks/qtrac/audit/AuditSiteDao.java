/*
 * Defines and creates the audit_sites table, then reads or removes its rows through
 * DatabaseAdapter, using the content URI built from the table name. onCreate and onUpgrade run
 * against a raw SQLiteDatabase during schema setup. findBySiteCode and delete each open their own
 * DatabaseAdapter from a Context and close it before returning. Rows come back as SiteAuditModel
 * objects carrying id, name, code and address.
 */
package au.com.velnelor.networks.qtrac.audit;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.qtrac.util.BaseDao;

/**
 * The audit_sites table: site audits not yet created on the server (see UploadAuditFromDbService).
 */
public class AuditSiteDao extends BaseDao {
	private static final String TAG = "AuditSiteDao";
	public static final String TABLE_NAME = "audit_sites";
	/**
	 * A shared instance, so callers can reach this table's schema hooks and queries without
	 * building their own.
	 */
	public static final AuditSiteDao Instance = new AuditSiteDao();

	public static final class AuditSiteColumns {
		private AuditSiteColumns() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseAdapter.AUTHORITY + "/" + TABLE_NAME);

		public static final String ID = "id";
		public static final String SITE_NAME = "site_name";
		public static final String SITE_CODE = "site_code";
		public static final String SITE_ADDRESS = "site_address";

		/**
		 * Projection used by findBySiteCode; each value is then read by column name, not by
		 * position, so the order here does not decide which field gets which value.
		 */
		public static final String[] AUDIT_SITE_ALL = { ID, SITE_NAME, SITE_CODE, SITE_ADDRESS };
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "Creating table " + TABLE_NAME);
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
		// SQLite assigns the id on insert; the other columns are TEXT with no constraints, so
		// several rows may share a site code.
		sql.append(AuditSiteColumns.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sql.append(AuditSiteColumns.SITE_NAME).append(" TEXT, ");
		sql.append(AuditSiteColumns.SITE_CODE).append(" TEXT, ");
		sql.append(AuditSiteColumns.SITE_ADDRESS).append(" TEXT");
		sql.append(");");
		db.execSQL(sql.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		// Steps through each version after oldVersion and creates the table only when a step
		// reaches 15: 14→16 creates it once, while 15→16 or 16→17 create nothing.
		for (int version = oldVersion + 1; version <= newVersion; version++) {
			if (version == 15) {
				onCreate(db);
			}
		}
	}

	/**
	 * Returns the first row whose site_code matches, or null when none does; with duplicate codes,
	 * the query decides which row comes first.
	 */
	public SiteAuditModel findBySiteCode(Context context, String siteCode) {
		SiteAuditModel model = null;
		DatabaseAdapter dba = new DatabaseAdapter(context);
		Cursor cursor = null;
		try {
			cursor = dba.query(AuditSiteColumns.CONTENT_URI, AuditSiteColumns.AUDIT_SITE_ALL,
					AuditSiteColumns.SITE_CODE + " = ?", new String[] { siteCode }, null);
			if (cursor.moveToFirst()) {
				model = new SiteAuditModel(cursor.getLong(cursor.getColumnIndex(AuditSiteColumns.ID)),
						cursor.getString(cursor.getColumnIndex(AuditSiteColumns.SITE_NAME)),
						cursor.getString(cursor.getColumnIndex(AuditSiteColumns.SITE_CODE)),
						cursor.getString(cursor.getColumnIndex(AuditSiteColumns.SITE_ADDRESS)));
			}
		} finally {
			// The cursor and the adapter are closed even when the query or a column read throws,
			// so neither is left open after a failure.
			if (cursor != null) {
				cursor.close();
			}
			dba.close();
		}
		return model;
	}

	/**
	 * Removes the row with this id; an id that matches no row deletes nothing.
	 */
	public void delete(Context context, String id) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		dba.delete(AuditSiteColumns.CONTENT_URI, AuditSiteColumns.ID + " = ?", new String[] { id });
		dba.close();
	}
}
