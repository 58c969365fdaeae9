/*
 * Stores question attachments behind a content URI through DatabaseAdapter and maps model objects
 * to and from rows. Each data-access method opens its own adapter and closes it before returning,
 * so calls share no connection state. Writes go through asContentValues and reads through
 * asQuestionAttachment, both keyed by the column names in the nested QuestionAttachmentsDao, which
 * also builds the table and replays schema steps on upgrade. The three finders share one pattern:
 * query with a where clause, copy each row into a new model, and return an empty list rather than
 * null when nothing matches.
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
import au.com.velnelor.networks.whs.model.QuestionAttachment;

import java.util.ArrayList;
import java.util.List;

public class QuestionAttachmentDao  {	
	/**
	 * Writes the id returned by insertReturnId back into the model, so a later update on the same
	 * object takes the update branch instead of inserting a duplicate.
	 */
	public void create(Context context, QuestionAttachment questionAttachment) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		long id = dba.insertReturnId(QuestionAttachmentsDao.CONTENT_URI , asContentValues(questionAttachment));
		questionAttachment.set_id(id);
		dba.close();
	}	

	/**
	 * An id of -1 marks a model not yet stored, so it is inserted and 1 is returned; otherwise the
	 * result is whatever dba.update reports for rows matching that _id.
	 */
	public int update(Context context, QuestionAttachment questionAttachment) {

		int i = 1;
		if(questionAttachment.get_id() == -1)
		{
			create(context,questionAttachment);
		}
		else
		{
			DatabaseAdapter dba = new DatabaseAdapter(context);
			String[] whereArgs = { String.valueOf(questionAttachment.get_id())};
			i = dba.update(QuestionAttachmentsDao.CONTENT_URI, asContentValues(questionAttachment), "_id = ?", whereArgs);
			dba.close();
		}
		return i;
	}	
	
	/**
	 * Deletes only the row whose _id equals the model's id; the model itself, id included, is left
	 * unchanged.
	 */
	public void delete(Context context, QuestionAttachment questionAttachment) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		String[] whereArgs = { String.valueOf(questionAttachment.get_id())};
		dba.delete(QuestionAttachmentsDao.CONTENT_URI, "_id = ?", whereArgs);
		dba.close();
	}

	public List<QuestionAttachment> findByQuestion_Id(Context context, long question_id) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		List<QuestionAttachment> questionAttachments;

		Cursor cursor = null;
		try {
			// The long id is concatenated straight into the selection, so no selection arguments
			// are passed.
			cursor = dba.query(QuestionAttachmentsDao.CONTENT_URI, QuestionAttachmentsDao.QUESTION_ATTACHMENTS_ALL_PROJECTION,
					QuestionAttachmentsDao._QUESTION_ID + " = " + question_id, null, null);

			// A null cursor or zero rows falls to the empty list; a do-while is used because
			// moveToFirst has already placed the cursor on the first row.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				questionAttachments = new ArrayList<QuestionAttachment>(cursor.getCount());

				do {
					questionAttachments.add(asQuestionAttachment(cursor, new QuestionAttachment()));
				} while (cursor.moveToNext());

			} else {
				questionAttachments = new ArrayList<QuestionAttachment>(0);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dba.close();
		}

		return  questionAttachments;
	}

	public List<QuestionAttachment> findByInspection_idAndStatus(Context context, long inspection_id, int sendStatus) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		List<QuestionAttachment> questionAttachments;

		Cursor cursor = null;
		try {
			// Both conditions must hold; for inspection 7 and status 0 the selection reads
			// "_inspection_id = 7 and sendStatus = 0".
			cursor = dba.query(QuestionAttachmentsDao.CONTENT_URI, QuestionAttachmentsDao.QUESTION_ATTACHMENTS_ALL_PROJECTION,
					QuestionAttachmentsDao._INSPECTION_ID + " = " + inspection_id + " and "+  QuestionAttachmentsDao.SEND_STATUS + " = " + sendStatus, null, null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				questionAttachments = new ArrayList<QuestionAttachment>(cursor.getCount());

				do {
					questionAttachments.add(asQuestionAttachment(cursor, new QuestionAttachment()));
				} while (cursor.moveToNext());

			} else {
				questionAttachments = new ArrayList<QuestionAttachment>(0);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dba.close();
		}

		return  questionAttachments;
	}


	/**
	 * Filters on send status alone, across all inspections and questions.
	 */
	public List<QuestionAttachment> findBySendStatus(Context context, int sendStatus) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		List<QuestionAttachment> questionAttachments;

		Cursor cursor = null;
		try {
			cursor = dba.query(QuestionAttachmentsDao.CONTENT_URI, QuestionAttachmentsDao.QUESTION_ATTACHMENTS_ALL_PROJECTION,
					QuestionAttachmentsDao.SEND_STATUS + " = " + sendStatus, null, null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				questionAttachments = new ArrayList<QuestionAttachment>(cursor.getCount());

				do {
					questionAttachments.add(asQuestionAttachment(cursor, new QuestionAttachment()));
				} while (cursor.moveToNext());

			} else {
				questionAttachments = new ArrayList<QuestionAttachment>(0);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dba.close();
		}

		return  questionAttachments;
	}

	public void deleteAllQuestions(Context context, long questionId) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		// Removes every attachment row with this _question_id, not just one, binding the id as a
		// string argument.
		dba.delete(QuestionAttachmentsDao.CONTENT_URI, QuestionAttachmentsDao._QUESTION_ID + " = ?", new String[] { "" + questionId });

		dba.close();
	}
	

	/**
	 * _id is left out, so an insert lets the table assign the key and an update never rewrites it.
	 */
	public ContentValues asContentValues(QuestionAttachment model) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(QuestionAttachmentsDao._INSPECTION_ID, model.getInspection_id());
		contentValues.put(QuestionAttachmentsDao._QUESTION_ID, model.getQuestion_id());
		contentValues.put(QuestionAttachmentsDao.QUESTION_ID, model.getQuestionId());
		contentValues.put(QuestionAttachmentsDao.QUESTION_ID_ON_SERVER, model.getQuestionIdOnServer());
		contentValues.put(QuestionAttachmentsDao.LOW_RESOLUTION_URI, model.getLowResolutionUri());
		contentValues.put(QuestionAttachmentsDao.HIGH_RESOLUTION_URI, model.getHighResolutionUri());
		contentValues.put(QuestionAttachmentsDao.SEND_STATUS, model.getSendStatus());		
		return contentValues;
	}

	/**
	 * Columns are looked up by name, so projection order does not matter, but each of the eight
	 * columns must be present in the cursor; the passed model is filled in place and returned.
	 */
	public QuestionAttachment asQuestionAttachment(Cursor cursor, QuestionAttachment model) {
		model.set_id(cursor.getLong(cursor.getColumnIndex(QuestionAttachmentsDao._ID)));
		model.setInspection_id(cursor.getLong(cursor.getColumnIndex(QuestionAttachmentsDao._INSPECTION_ID)));
		model.setQuestion_id(cursor.getLong(cursor.getColumnIndex(QuestionAttachmentsDao._QUESTION_ID)));
		model.setQuestionId(cursor.getLong(cursor.getColumnIndex(QuestionAttachmentsDao.QUESTION_ID)));
		model.setQuestionIdOnServer(cursor.getLong(cursor.getColumnIndex(QuestionAttachmentsDao.QUESTION_ID_ON_SERVER)));
		model.setLowResolutionUri(cursor.getString(cursor.getColumnIndex(QuestionAttachmentsDao.LOW_RESOLUTION_URI)));
		model.setHighResolutionUri(cursor.getString(cursor.getColumnIndex(QuestionAttachmentsDao.HIGH_RESOLUTION_URI)));
		model.setSendStatus(cursor.getInt(cursor.getColumnIndex(QuestionAttachmentsDao.SEND_STATUS)));
		return model;	
	}	
	

	/**
	 * Questions Attachments Data Access Object
	 *
	 */
	public static final class QuestionAttachmentsDao implements BaseColumns {

		private static final String TAG = "QuestionAttachmentsDao";
		/**
		 * The class holds no instance fields, so this one shared instance is enough for calling
		 * onCreate and onUpgrade.
		 */
		public static final QuestionAttachmentsDao Instance = new QuestionAttachmentsDao();

		// Base Tables columns
		public static final String _ID = "_id";
		public static final String _INSPECTION_ID = "_inspection_id";
		/**
		 * This is the column the finder and bulk delete filter on; QUESTION_ID and
		 * QUESTION_ID_ON_SERVER are only stored and read back here.
		 */
		public static final String _QUESTION_ID = "_question_id";
		public static final String QUESTION_ID = "question_id";
		public static final String QUESTION_ID_ON_SERVER = "question_id_on_server";
		public static final String LOW_RESOLUTION_URI = "lowResolutionUri";
		public static final String HIGH_RESOLUTION_URI = "highResolutionUri";	
		public static final String SEND_STATUS = "sendStatus";
			
		
		/**
		 * Every read and write in this file targets this URI, whose last segment matches the table
		 * name used in onCreate.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseAdapter.AUTHORITY + "/questionAttachments");
		/**
		 * Lists all eight columns, which asQuestionAttachment needs in every row it maps.
		 */
		public static final String[] QUESTION_ATTACHMENTS_ALL_PROJECTION = new String[] { _ID, _INSPECTION_ID, _QUESTION_ID, QUESTION_ID, QUESTION_ID_ON_SERVER, LOW_RESOLUTION_URI,HIGH_RESOLUTION_URI, SEND_STATUS};


		/**
		 * AUTOINCREMENT on _id gives each inserted row a new key that create then copies into the
		 * model.
		 */
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "Creating table " + "questionAttachments");

			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE ").append("questionAttachments").append(" (");
			sql.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sql.append(_INSPECTION_ID).append(" INTEGER, ");
			sql.append(_QUESTION_ID).append(" INTEGER, ");
			sql.append(QUESTION_ID).append(" INTEGER, ");
			sql.append(QUESTION_ID_ON_SERVER).append(" INTEGER, ");
			sql.append(LOW_RESOLUTION_URI).append(" TEXT, ");
			sql.append(HIGH_RESOLUTION_URI).append(" TEXT, ");
			sql.append(SEND_STATUS).append(" INTEGER ");					
			sql.append(");");

			db.execSQL(sql.toString());
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

			// Steps run in order from oldVersion + 1 to newVersion, so skipped versions still
			// apply. Going from 10 to 20, step 11 creates the table and step 19 drops and
			// recreates it; from 15 to 19 only step 19 runs; from 19 to 20 nothing runs.
			int version = oldVersion + 1;
			for (; version <= newVersion; version++) {
				switch (version) {
				case 11:
					Log.d(TAG, "Upgrade at " + newVersion + " add new table " + "questionAttachments");
					onCreate(db);
					break;
				case 19:
					Log.d(TAG, "Upgrade at " + newVersion + " add column " + _INSPECTION_ID + " on " + "questionAttachments");
					// Dropping before onCreate is how the _inspection_id column gets added, and it
					// discards every stored attachment row.
					db.execSQL("DROP TABLE IF EXISTS  " + "questionAttachments");
					onCreate(db);
					break;
				}
			}

		}		
	}	
}
