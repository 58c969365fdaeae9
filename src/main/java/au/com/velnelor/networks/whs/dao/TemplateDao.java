/*
 * Stores and loads Template records in a local SQLite table named templates, reached through
 * DatabaseAdapter at CONTENT_URI. Saving goes through asContentValues and create, which inserts
 * the template row, takes its generated row id and then has SectionDao save each section under
 * that id. Reading runs query cursors that asTemplate maps back into Template objects. findById
 * and findByTitle also load the sections, while the two shallow finders return templates without
 * them. Each method opens its own DatabaseAdapter and closes it before returning, so no connection
 * is shared between calls.
 */
package au.com.velnelor.networks.whs.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.qtrac.util.BaseDao;
import au.com.velnelor.networks.whs.model.Section;
import au.com.velnelor.networks.whs.model.Template;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class TemplateDao.
 */
public class TemplateDao extends BaseDao {
	
	/** The Constant TAG. */
	private static final String TAG = "TemplateDao";

	/** The Constant Instance. */
	public static final TemplateDao Instance = new TemplateDao();

	/** The Constant TABLE_TEMPLATES. */
	public static final String TABLE_TEMPLATES = "templates";

	/** The Constant DEFAULT_SORT_ORDER. */
	public static final String DEFAULT_SORT_ORDER = TemplateColumns.TEMPLATENAME + " COLLATE NOCASE";
	
	/** The Constant REVERSE_CREATED_SORT_ORDER. **/
	public static final String REVERSE_CREATED_SORT_ORDER = TemplateColumns._ID + " DESC";

	/** The Constant CONTENT_URI. */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ DatabaseAdapter.AUTHORITY + "/" + TABLE_TEMPLATES);
	
	/** The Constant TEMPLATES_LIST_PROJECTION. */
	public static final String[] TEMPLATES_LIST_PROJECTION = new String[] {
		TemplateColumns._ID,
		TemplateColumns.ID,
		TemplateColumns.TEMPLATETITLE,
		TemplateColumns.TEMPLATEDESCRIPTION,
		TemplateColumns.TEMPLATECREATIONDATE,
		TemplateColumns.STATUS,
		TemplateColumns.PROGRESS,
		TemplateColumns.COMPLETION,
		TemplateColumns.SITECODE,
	};

	/** The Constant TEMPLATES_ALL_PROJECTION. */
	public static final String[] TEMPLATES_ALL_PROJECTION = new String[] {
		TemplateColumns._ID,
		TemplateColumns.ID,
		TemplateColumns.TEMPLATENAME,
		TemplateColumns.TEMPLATEDESCRIPTION,
		TemplateColumns.TEMPLATEVERSION,
		TemplateColumns.TEMPLATETITLE,
		TemplateColumns.TEMPLATECREATIONDATE,
		TemplateColumns.PROGRESS,
		TemplateColumns.STATUS,
		TemplateColumns.COMPLETION,
		TemplateColumns.LATITUDE ,
		TemplateColumns.LONGITUDE ,
		TemplateColumns.SITECELLID,
		TemplateColumns.SITENAME,
		TemplateColumns.SITENO,
		TemplateColumns.SITECODE,
	};
	
	/**
	 * The Class TemplateColumns.
	 */
	public final static class TemplateColumns implements BaseColumns {

		/**
		 * Instantiates a new template columns.
		 */
		private TemplateColumns() {
		}
		
		/** The Constant _ID. */
		public final static String _ID = "_id";
		
		/** The Constant ID. */
		public final static String ID = "id";
		
		/** The Constant TEMPLATECREATORID. */
		public final static String TEMPLATECREATORID = "templateCreatorId";
		
		/** The Constant TEMPLATECREATOREMAIL. */
		public final static String TEMPLATECREATOREMAIL = "templateCreatorEmail";
		
		/** The Constant TEMPLATECREATORUSERNAME. */
		public final static String TEMPLATECREATORUSERNAME = "templateCreatorUsername";
		
		/** The Constant TEMPLATECREATORFULLNAME. */
		public final static String TEMPLATECREATORFULLNAME = "templateCreatorFullname";
		
		/** The Constant TEMPLATECREATOREMPLOYEEID. */
		public final static String TEMPLATECREATOREMPLOYEEID = "templateCreatorEmployeeId";
		
		/** The Constant TEMPLATECREATIONDATE. */
		public final static String TEMPLATECREATIONDATE = "templateCreationDate";
		
		/** The Constant TEMPLATEMODIFIERID. */
		public final static String TEMPLATEMODIFIERID = "templateModifierId";
		
		/** The Constant TEMPLATEMODIFIEREMAIL. */
		public final static String TEMPLATEMODIFIEREMAIL = "templateModifierEmail";
		
		/** The Constant TEMPLATEMODIFIERUSERNAME. */
		public final static String TEMPLATEMODIFIERUSERNAME = "templateModifierUsername";
		
		/** The Constant TEMPLATEMODIFIERFULLNAME. */
		public final static String TEMPLATEMODIFIERFULLNAME = "templateModifierFullname";
		
		/** The Constant TEMPLATEMODIFIEREMPLOYEEID. */
		public final static String TEMPLATEMODIFIEREMPLOYEEID = "templateModifierEmployeeId";
		
		/** The Constant TEMPLATEMODIFIEDDATE. */
		public final static String TEMPLATEMODIFIEDDATE = "templateModifiedDate";
		
		/** The Constant TEMPLATETITLE. */
		public final static String TEMPLATETITLE = "templateTitle";				
		
		/** The Constant TEMPLATEID. */
		public final static String TEMPLATEID = "templateId";
		
		/** The Constant ORIGINTEMPLATEID. */
		public final static String ORIGINTEMPLATEID = "originTemplateId";
		
		/** The Constant TEMPLATEDESCRIPTION. */
		public final static String TEMPLATEDESCRIPTION = "templateDescription";
						
		/** The Constant TEMPLATEKEY. */
		public final static String TEMPLATEKEY = "templateKey";
		
		/** The Constant TEMPLATENAME. */
		public final static String TEMPLATENAME = "templateName";
		
		/** The Constant TEMPLATEVERSION. */
		public final static String TEMPLATEVERSION = "templateVersion";
		
		/** The Constant STATUS. */
		public final static String STATUS = "status";
		
		/** The Constant PROGRESS. */
		public final static String PROGRESS = "progress";
		
		/** The COMPLETION. */
		public final static String COMPLETION = "complete";
		
		/** The Constant LATITUDE. */
		public final static String LATITUDE = "latitude";
		
		/** The Constant LONGITUDE. */
		public final static String LONGITUDE = "longitude";
		
		/** The Constant SITECELLID. */
		public final static String SITECELLID = "siteCellId";
		
		/** The Constant SITENAME. */
		public final static String SITENAME = "siteName";
		
		/** The SITENO. */
		public final static String SITENO = "siteNo";
		
		/** The SITECODE. */
		public final static String SITECODE = "siteCode";

	}
	
	/**
	 * Gets the order by for created by desc.
	 *
	 * @return the order by for created by desc
	 */
	public static final String getOrderByForCreatedByDesc() {
		// Builds an ORDER BY fragment that sorts by templateCreationDate as a point in time rather
		// than as text. SQLite substr is 1-based, so characters 7-10, 4-5, 1-2 and 12-16 are
		// reassembled as year-month-day hour:minute, which strftime('%s') turns into seconds since
		// the epoch. This expects a stored layout of two-digit day, two-digit month, four-digit
		// year, then time from position 12. A value in any other shape gives NULL, and SQLite
		// places NULLs last in a DESC sort.
		StringBuilder rc = new StringBuilder();
		rc.append(" strftime( '%s'" + ", " + "substr(");
		rc.append(TemplateColumns.TEMPLATECREATIONDATE).append(",7,4)||'-'||substr(");
		rc.append(TemplateColumns.TEMPLATECREATIONDATE).append(",4,2)||'-'||substr(");
		rc.append(TemplateColumns.TEMPLATECREATIONDATE).append(",1,2) || ' ' || substr(");
		rc.append(TemplateColumns.TEMPLATECREATIONDATE).append(", 12, 5)) DESC");
		return rc.toString();
	}

	/* (non-Javadoc)
	 * @see au.com.velnelor.networks.qtrac.util.BaseDao#getTableName()
	 */
	@Override
	public String getTableName() {
		// This is the same constant that CONTENT_URI and the CREATE TABLE statement are built
		// from, so all three name one table.
		return TABLE_TEMPLATES;
	}
	
	/**
	 * Gets the on create table sql.
	 *
	 * @return the on create table sql
	 */
	public static String getOnCreateTableSql() {
		// Builds the full current schema, including the complete column that onUpgrade adds for
		// older databases, so a fresh table already has every column asTemplate reads. Apart from
		// the two id columns, every column is TEXT, including status, progress and complete, which
		// the finders compare with or read as numbers.
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(TABLE_TEMPLATES).append(" (");
		// _id is the local autoincrement key returned by insertReturnId and used as the sections'
		// template_id. The separate id column holds whatever Template.getId supplies.
		sql.append(TemplateColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sql.append(TemplateColumns.ID).append(" INTEGER, ");
		sql.append(TemplateColumns.TEMPLATECREATORID).append(" TEXT, ");
		sql.append(TemplateColumns.TEMPLATECREATOREMAIL).append(" TEXT, ");
		sql.append(TemplateColumns.TEMPLATECREATORUSERNAME).append(" TEXT, ");
		sql.append(TemplateColumns.TEMPLATECREATORFULLNAME).append(" TEXT, ");
		sql.append(TemplateColumns.TEMPLATECREATOREMPLOYEEID).append(" TEXT, ");
		sql.append(TemplateColumns.TEMPLATECREATIONDATE).append(" TEXT, ");
		sql.append(TemplateColumns.TEMPLATEMODIFIERID).append(" TEXT, ");
		sql.append(TemplateColumns.TEMPLATEMODIFIEREMAIL).append(" TEXT, ");
		sql.append(TemplateColumns.TEMPLATEMODIFIERUSERNAME).append(" TEXT, ");
		sql.append(TemplateColumns.TEMPLATEMODIFIERFULLNAME).append(" TEXT, ");
		sql.append(TemplateColumns.TEMPLATEMODIFIEREMPLOYEEID).append(" TEXT, ");
		sql.append(TemplateColumns.TEMPLATEMODIFIEDDATE).append(" TEXT, ");
		sql.append(TemplateColumns.TEMPLATETITLE).append(" TEXT, ");
		sql.append(TemplateColumns.TEMPLATEID).append(" TEXT, ");
		sql.append(TemplateColumns.ORIGINTEMPLATEID).append(" TEXT, ");
		sql.append(TemplateColumns.TEMPLATEDESCRIPTION).append(" TEXT, ");
		sql.append(TemplateColumns.TEMPLATEKEY).append(" TEXT, ");
		sql.append(TemplateColumns.TEMPLATENAME).append(" TEXT, ");
		sql.append(TemplateColumns.TEMPLATEVERSION).append(" TEXT, ");
		sql.append(TemplateColumns.STATUS).append(" TEXT, ");
		sql.append(TemplateColumns.PROGRESS).append(" TEXT, ");
		sql.append(TemplateColumns.COMPLETION).append(" TEXT, ");
		sql.append(TemplateColumns.LATITUDE).append(" TEXT, ");
		sql.append(TemplateColumns.LONGITUDE).append(" TEXT, ");
		sql.append(TemplateColumns.SITECELLID).append(" TEXT, ");
		sql.append(TemplateColumns.SITENAME).append(" TEXT, ");
		sql.append(TemplateColumns.SITENO).append(" TEXT, ");
		sql.append(TemplateColumns.SITECODE).append(" TEXT ");
		sql.append(");");
		return sql.toString();
	}
	
	/* (non-Javadoc)
	 * @see au.com.velnelor.networks.qtrac.util.BaseDao#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("QTrac", "Creating table " + TABLE_TEMPLATES);
		// Runs the statement from getOnCreateTableSql, so any column change must be made there
		// and, for existing databases, also as a step in onUpgrade.
		db.execSQL(getOnCreateTableSql());
	}

	/* (non-Javadoc)
	 * @see au.com.velnelor.networks.qtrac.util.BaseDao#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

		// Applies each intermediate version step once, in order, so a jump of several versions
		// still runs every step in between. For example, old 14 and new 17 visit 15, 16 and 17,
		// and only 16 adds the complete column. An old version of 16 or more skips that step.
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			switch (i) {
				case 16:{
					// The message prints the target version, not the step i being applied.
					Log.e(TAG, "Upgrade at " + newVersion + " add completion column " + TABLE_TEMPLATES);
					addCompletionColumn(db);
					break;
				}
			}
		}
	}
	
	private void addCompletionColumn(SQLiteDatabase db) {
		// Existing rows receive the text '0', which asTemplate reads through getInt as completion
		// 0.
		db.execSQL("alter table " + TABLE_TEMPLATES + " add column " + TemplateColumns.COMPLETION + " TEXT default '0'");
	}

	/**
	 * Creates the.
	 *
	 * @param context the context
	 * @param template the template
	 */
	public void create(Context context, Template template) {

		DatabaseAdapter dba = new DatabaseAdapter(context);
		// asContentValues leaves out _id, so SQLite assigns a new row id. That id is returned here
		// and written back onto the template before any section is saved.
		long templateId = dba.insertReturnId(CONTENT_URI, asContentValues(template));
		template.set_id(templateId);
		// The adapter is closed before the sections are written; SectionDao.create is handed the
		// context rather than this adapter.
		dba.close();
		
		//Create all the sections for the template
		SectionDao sectionDao = new SectionDao();
		// Each section is stamped with the new row id so that findByTemplate_Id can later load it
		// back with this template.
		for (Section aSection : template.getSections()) {
			aSection.setTemplate_id(template.get_id());
			sectionDao.create(context, aSection);
		}
	}
	
	/**
	 * Find by id.
	 *
	 * @param context the context
	 * @param id the id
	 * @return the template
	 */
	public Template findById(Context context, long id) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		Cursor cursor = null;
		Template template = null;

		try {
			// id is a long, so concatenating it into the WHERE text yields a plain numeric
			// comparison against the _id key.
			cursor = dba.query(CONTENT_URI, TEMPLATES_ALL_PROJECTION, TemplateColumns._ID + " = " + id, null, null);
			// When no row matches, template stays null and null is returned. Only the first row is
			// used.
			if (cursor != null && cursor.moveToFirst()) {
				Template newTemplate = new Template();
				template = asTemplate(cursor, newTemplate);
				
				//A template whose title contains "checklist" is flagged as a checklist.
				if(template.getTitle().contains("checklist")) {
					template.setIsChecklist(true);
				}
				//Load the sections
				SectionDao sectionDao = new SectionDao();
				// Sections are fetched by the local _id just read from the row, matching the
				// template_id that create stamps on each section.
				List<Section> sections = sectionDao.findByTemplate_Id(context,
						template.get_id());
				template.setSections(sections);
			}

		} finally {
			// The cursor and adapter are released on every path, including when mapping or section
			// loading throws.
			if (cursor != null) {
				cursor.close();
			}
			dba.close();
		}
		return template;
	}
	
	/**
	 * Find by title.
	 *
	 * @param context the context
	 * @param templateTitle the template title
	 * @return the template
	 */
	public Template findByTitle(Context context, String templateTitle) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		Cursor cursor = null;
		Template template = null;

		try {
			StringBuilder whereClause = new StringBuilder();
			// The title is bound as a parameter, so quotes in it need no escaping. The status
			// filter limits matches to rows whose status is 0.
			whereClause.append(TemplateColumns.TEMPLATETITLE).append(" = ? and ");
			whereClause.append(TemplateColumns.STATUS).append(" = ").append(0);

			cursor = dba.query(CONTENT_URI, TEMPLATES_ALL_PROJECTION, whereClause.toString(),
					new String[] {String.valueOf(templateTitle)}, null);
			// With several matches only the first row returned is used. Unlike findById,
			// isChecklist is not set here.
			if (cursor != null && cursor.moveToFirst()) {
				Template newTemplate = new Template();
				template = asTemplate(cursor, newTemplate);
				
				//Load the sections
				SectionDao sectionDao = new SectionDao();
				List<Section> sections = sectionDao.findByTemplate_Id(context,
						template.get_id());
				template.setSections(sections);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dba.close();
		}
		return template;
	}

	/**
	 * Shallow find all.
	 *
	 * @param context the context
	 * @return the list
	 */
	public List<Template> shallowFindAll(Context context) {

		DatabaseAdapter dba = new DatabaseAdapter(context);
		Cursor cursor = null;
		List<Template> templates;

		try {
			// There is no WHERE clause, so templates of every status are returned. Sections are
			// not loaded; callers that need them use findById or findByTitle.
			cursor = dba.query(CONTENT_URI, TEMPLATES_ALL_PROJECTION, null, null, null);
			// A null or empty cursor yields an empty list rather than null.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				// The list is sized to the row count up front. The do-while reads the row that
				// moveToFirst already positioned on before advancing.
				templates = new ArrayList<Template>(cursor.getCount());
				do {
					final Template newTemplate = new Template();
					final Template templateModel = asTemplate(cursor, newTemplate);
					templates.add(templateModel);
				} while (cursor.moveToNext());
			}
			else {
				templates = new ArrayList<Template>(0);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dba.close();
		}
		return templates;
	}
	
	/**
	 * Shallow find of all templates with status 0 whose title contains "checklist".
	 *
	 * @param context the context
	 * @return the list
	 */
	public List<Template> checklistShallowFindAll(Context context) {

		DatabaseAdapter dba = new DatabaseAdapter(context);
		Cursor cursor = null;
		List<Template> templates;

		try {
			StringBuilder whereClause = new StringBuilder();
			// SQLite LIKE ignores ASCII case by default, so titles containing Checklist or
			// CHECKLIST also match. Only rows whose status is 0 are kept.
			whereClause.append(TemplateColumns.TEMPLATETITLE).append(" like '").append("%checklist%").append("' and ");
			whereClause.append(TemplateColumns.STATUS).append(" = ").append(0);
			cursor = dba.query(CONTENT_URI, TEMPLATES_ALL_PROJECTION, whereClause.toString(), null, null);
			// The mapping is the same as in shallowFindAll: sections are not loaded, no checklist
			// flag is set, and no match gives an empty list.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				templates = new ArrayList<Template>(cursor.getCount());
				do {
					final Template newTemplate = new Template();
					final Template templateModel = asTemplate(cursor, newTemplate);
					templates.add(templateModel);
				} while (cursor.moveToNext());
			}
			else {
				templates = new ArrayList<Template>(0);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dba.close();
		}
		return templates;
	}
	
	/**
	 * Delete all templates.
	 *
	 * @param context the context
	 */
	public static void deleteAllTemplates(Context context) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		// Only rows whose status is 0 are deleted; templates with any other status remain in the
		// table.
		dba.delete(CONTENT_URI, TemplateColumns.STATUS + " = ?", new String[] {String.valueOf(0)});
		dba.close();
	}
	
	/**
	 * As content values.
	 *
	 * @param model the model
	 * @return the content values
	 */
	public ContentValues asContentValues(Template model) {

		// Maps only the columns this DAO writes. The creator, modifier, templateId,
		// originTemplateId and templateKey columns are not set, so rows inserted by create leave
		// them NULL. _id is excluded so the database assigns it.
		ContentValues contentValues = new ContentValues();

		// Long.valueOf boxes the id because ContentValues.put takes wrapper objects for numeric
		// values.
		contentValues.put(TemplateColumns.ID, Long.valueOf(model.getId()));
		contentValues.put(TemplateColumns.TEMPLATENAME, model.getName());
		contentValues.put(TemplateColumns.TEMPLATEDESCRIPTION, model.getDescription());
		contentValues.put(TemplateColumns.TEMPLATEVERSION, model.getVersion());
		contentValues.put(TemplateColumns.TEMPLATETITLE, model.getTitle());
		contentValues.put(TemplateColumns.TEMPLATECREATIONDATE, model.getCreatedOn());
		contentValues.put(TemplateColumns.PROGRESS, model.getProgress());
		contentValues.put(TemplateColumns.STATUS, model.getStatus());
		contentValues.put(TemplateColumns.COMPLETION, model.getCompletion());
		contentValues.put(TemplateColumns.LATITUDE , model.getLatitude());
		contentValues.put(TemplateColumns.LONGITUDE , model.getLongitude());
		contentValues.put(TemplateColumns.SITECELLID, model.getSiteCellId());
		contentValues.put(TemplateColumns.SITENAME, model.getSiteName());
		contentValues.put(TemplateColumns.SITENO, model.getSiteNo());
		contentValues.put(TemplateColumns.SITECODE, model.getSiteCode());

		return contentValues;
	}
	
	/**
	 * As template.
	 *
	 * @param cursor the cursor
	 * @param model the model
	 * @return the template
	 */
	public Template asTemplate(Cursor cursor, Template model) {

		// Reads by column name, so the cursor must carry every column named here, as
		// TEMPLATES_ALL_PROJECTION does. TEMPLATES_LIST_PROJECTION lacks templateName,
		// templateVersion, latitude, longitude, siteCellId, siteName and siteNo, and
		// getColumnIndex returns -1 for a name the cursor lacks. The given model is filled in
		// place and also returned.
		model.set_id(cursor.getLong(cursor.getColumnIndex(TemplateColumns._ID)));
		model.setId(cursor.getLong(cursor.getColumnIndex(TemplateColumns.ID)));
		model.setName(cursor.getString(cursor.getColumnIndex(TemplateColumns.TEMPLATENAME)));
		model.setDescription(cursor.getString(cursor.getColumnIndex(TemplateColumns.TEMPLATEDESCRIPTION)));
		model.setVersion(cursor.getString(cursor.getColumnIndex(TemplateColumns.TEMPLATEVERSION)));
		model.setTitle(cursor.getString(cursor.getColumnIndex(TemplateColumns.TEMPLATETITLE)));
		model.setCreatedOn(cursor.getString(cursor.getColumnIndex(TemplateColumns.TEMPLATECREATIONDATE)));
		model.setProgress(cursor.getString(cursor.getColumnIndex(TemplateColumns.PROGRESS)));
		// status and complete are TEXT columns read with getInt. SQLite converts text such as '0'
		// to the number 0, and non-numeric text reads as 0.
		model.setStatus(cursor.getInt(cursor.getColumnIndex(TemplateColumns.STATUS)));
		model.setCompletion(cursor.getInt(cursor.getColumnIndex(TemplateColumns.COMPLETION)));
		model.setLatitude(cursor.getString(cursor.getColumnIndex(TemplateColumns.LATITUDE )));
		model.setLongitude(cursor.getString(cursor.getColumnIndex(TemplateColumns.LONGITUDE)));
		model.setSiteCellId(cursor.getString(cursor.getColumnIndex(TemplateColumns.SITECELLID)));
		model.setSiteName(cursor.getString(cursor.getColumnIndex(TemplateColumns.SITENAME)));
		model.setSiteNo(cursor.getString(cursor.getColumnIndex(TemplateColumns.SITENO)));
		model.setSiteCode(cursor.getString(cursor.getColumnIndex(TemplateColumns.SITECODE)));

		return model;
	}
}
