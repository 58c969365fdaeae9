/*
 * Creates the messages table and saves or lists its rows through DatabaseAdapter, taking column
 * names and the content URI from Message.Messages. update writes one Messages object, inserting or
 * updating depending on whether it has an id, and stores a new id back on the object so a later
 * call updates the same row. findAllActions reads the user's own messages back into Messages
 * objects. Both open a fresh adapter and close it in a finally block.
 */
package au.com.velnelor.networks.qtrac.helpers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import au.com.velnelor.networks.qtrac.util.BaseDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages table: SMS sent to and received from SES. The columns are in {@link Message.Messages}.
 */
public class MessagesDao extends BaseDao {
	private static final String TAG = "MessagesDao";
	public static final String TABLE_NAME = "messages";
	/**
	 * Shared instance used for this table's schema hooks and queries.
	 */
	public static final MessagesDao Instance = new MessagesDao();

	/** The messages the user sent have this sender. */
	private static final String SENDER_ME = "Me";

	public static final class MessagesColumns {
		private MessagesColumns() {
		}

		/**
		 * The same URI as Message.Messages, so these queries and MessageLog's query reach the same
		 * rows.
		 */
		public static final Uri CONTENT_URI = Message.Messages.CONTENT_URI;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "Creating table " + TABLE_NAME);
		StringBuilder sql = new StringBuilder();
		// IF NOT EXISTS lets onUpgrade call this on every upgrade without failing when the table
		// is already there.
		sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
		sql.append(Message.Messages.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		// The timestamp is stored as an integer; MessageLog formats it as milliseconds.
		sql.append(Message.Messages.TIMESTAMP).append(" INTEGER, ");
		sql.append(Message.Messages.SENDER).append(" TEXT, ");
		sql.append(Message.Messages.MESSAGE_TYPE).append(" INTEGER, ");
		sql.append(Message.Messages.DISPLAY_MESSAGE).append(" TEXT, ");
		sql.append(Message.Messages.RAW_MESSAGE).append(" TEXT");
		sql.append(");");
		db.execSQL(sql.toString());
	}

	/**
	 * The table has not changed since version 10; an upgrade only makes sure it is there.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		onCreate(db);
	}

	/**
	 * Inserts the message if it has no id yet, otherwise updates its row.
	 */
	public void update(Context context, Messages message) {
		ContentValues values = new ContentValues();
		values.put(Message.Messages.TIMESTAMP, message.getTimestamp());
		values.put(Message.Messages.SENDER, message.getSender());
		values.put(Message.Messages.MESSAGE_TYPE, message.getMessageType());
		values.put(Message.Messages.DISPLAY_MESSAGE, message.getDisplayMessage());
		values.put(Message.Messages.RAW_MESSAGE, message.getRawMessage());

		DatabaseAdapter dba = new DatabaseAdapter(context);
		try {
			// A fresh Messages starts with id -1, so it is inserted, and the id parsed from the
			// last segment of the returned row URI is written back. For example, a URI ending in
			// /7 sets id 7, and the next call updates row 7 instead of inserting again.
			if (message.getId() < 0) {
				Uri uri = dba.insert(MessagesColumns.CONTENT_URI, values);
				message.setId(ContentUris.parseId(uri));
			} else {
				dba.update(MessagesColumns.CONTENT_URI, values, Message.Messages.ID + " = ?",
						new String[] { String.valueOf(message.getId()) });
			}
		} finally {
			dba.close();
		}
	}

	/**
	 * The messages the user sent (site actions), newest first.
	 */
	public List<Messages> findAllActions(Context context) {
		List<Messages> messages = new ArrayList<Messages>();
		DatabaseAdapter dba = new DatabaseAdapter(context);
		Cursor cursor = null;
		try {
			cursor = dba.query(MessagesColumns.CONTENT_URI, Message.Messages.MESSAGES_LIST_PROJECTION,
					Message.Messages.SENDER + " = ?", new String[] { SENDER_ME },
					Message.Messages.TIMESTAMP + " DESC");
			// Rows come back newest first because of the TIMESTAMP DESC order; no matching rows
			// gives an empty list, never null.
			while (cursor.moveToNext()) {
				Messages message = new Messages();
				message.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				message.setTimestamp(cursor.getLong(cursor.getColumnIndex(Message.Messages.TIMESTAMP)));
				message.setSender(cursor.getString(cursor.getColumnIndex(Message.Messages.SENDER)));
				message.setMessageType(cursor.getInt(cursor.getColumnIndex(Message.Messages.MESSAGE_TYPE)));
				message.setRawMessage(cursor.getString(cursor.getColumnIndex(Message.Messages.RAW_MESSAGE)));
				// setDisplayMessage turns a null column into an empty string, so getType and the
				// message helpers never see null.
				message.setDisplayMessage(cursor.getString(cursor.getColumnIndex(Message.Messages.DISPLAY_MESSAGE)));
				messages.add(message);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dba.close();
		}
		return messages;
	}
}
