/*
 * Defines and creates the audit_images table, one row per photo or comment with its owner id, site
 * code and image text, and removes rows by id through DatabaseAdapter. The schema hooks take a raw
 * SQLiteDatabase during setup, while delete opens and closes its own adapter from a Context.
 */
package au.com.velnelor.networks.qtrac.audit;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.qtrac.util.BaseDao;

/**
 * The audit_images table: audit photos and comments not yet sent. An empty owner_id means
 * the audit itself has not been created on the server yet (see UploadAuditFromDbService).
 */
public class AuditSiteImageDao extends BaseDao {
	private static final String TAG = "AuditSiteImageDao";
	public static final String TABLE_NAME = "audit_images";
	/**
	 * Shared instance used to reach this table's schema hooks and its delete method.
	 */
	public static final AuditSiteImageDao Instance = new AuditSiteImageDao();

	public static final class AuditSiteImageColumns {
		private AuditSiteImageColumns() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseAdapter.AUTHORITY + "/" + TABLE_NAME);

		public static final String ID = "id";
		public static final String COMMENT = "comment";
		public static final String OWNER_ID = "owner_id";
		public static final String SITE_CODE = "site_code";
		public static final String IMAGE = "image";

		/**
		 * Full column list, in table order, for queries against this table.
		 */
		public static final String[] AUDIT_SITE_IMAGE_ALL = { ID, COMMENT, OWNER_ID, SITE_CODE, IMAGE };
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
		sql.append(AuditSiteImageColumns.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sql.append(AuditSiteImageColumns.COMMENT).append(" TEXT, ");
		sql.append(AuditSiteImageColumns.OWNER_ID).append(" TEXT, ");
		sql.append(AuditSiteImageColumns.SITE_CODE).append(" TEXT, ");
		// The image column is TEXT, so callers must hand in the image already turned into a
		// string.
		sql.append(AuditSiteImageColumns.IMAGE).append(" TEXT");
		sql.append(");");
		db.execSQL(sql.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		// Creates the table only when the upgrade passes through version 15; an upgrade that
		// starts at or after 15 leaves it untouched.
		for (int version = oldVersion + 1; version <= newVersion; version++) {
			if (version == 15) {
				onCreate(db);
			}
		}
	}

	/**
	 * Deletes the row whose id equals the given string; a string that matches no row changes
	 * nothing.
	 */
	public void delete(Context context, String id) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		dba.delete(AuditSiteImageColumns.CONTENT_URI, AuditSiteImageColumns.ID + " = ?", new String[] { id });
		dba.close();
	}
}
