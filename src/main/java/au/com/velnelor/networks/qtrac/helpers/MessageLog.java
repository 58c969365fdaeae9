/*
 * Activity that lists the stored SMS messages on two-line rows, newest first, reading the messages
 * content URI through the content resolver. While the screen is resumed it listens for the
 * SMS-received broadcast and requeries on each one. onPause stops listening, so messages that
 * arrive while the screen is hidden show up through the requery in the next onResume. The home
 * button acts as back.
 */
package au.com.velnelor.networks.qtrac.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lists the messages table, newest first: the SMS sent to SES and its replies.
 * It reloads when {@link SMSReceiver} reports a new SMS.
 */
public class MessageLog extends SherlockListActivity {
	private SimpleCursorAdapter mAdapter;

	/**
	 * Each broadcast triggers a full requery instead of adding the new row, so the list always
	 * mirrors the table.
	 */
	private BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadMessages();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("Messages");
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Starts with no cursor; the first data comes from loadMessages in onResume. The display
		// message fills text1 and the timestamp column fills text2.
		mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
				new String[] { Message.Messages.DISPLAY_MESSAGE, Message.Messages.TIMESTAMP },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			private SimpleDateFormat mFormat = new SimpleDateFormat("hh:mma dd-MMM-yyyy");

			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Only the second line is custom; returning false lets the adapter bind text1 with
				// the display message as plain text.
				if (view.getId() != android.R.id.text2) {
					return false;
				}
				// text2 shows the sender, two spaces, then the stored millisecond timestamp
				// formatted as 12-hour time with AM/PM followed by day, short month name and
				// four-digit year.
				String sender = cursor.getString(cursor.getColumnIndex(Message.Messages.SENDER));
				((TextView) view).setText(sender + "  " + mFormat.format(new Date(cursor.getLong(columnIndex))));
				return true;
			}
		});
		setListAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(SMSReceiver.SMS_RECEIVED_ACTION);
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mSmsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mSmsReceiver, filter);
		}
		loadMessages();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mSmsReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// changeCursor closes the previous cursor, so passing null here closes the last one the
		// list held.
		mAdapter.changeCursor(null);
		super.onDestroy();
	}

	private void loadMessages() {
		Cursor cursor = getContentResolver().query(MessagesDao.MessagesColumns.CONTENT_URI,
				Message.Messages.MESSAGES_LIST_PROJECTION, null, null, Message.Messages.TIMESTAMP + " DESC");
		// Swapping in the new cursor also closes the one from the previous load.
		mAdapter.changeCursor(cursor);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
