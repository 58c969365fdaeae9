package au.com.velnelor.networks.qtrac.helpers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class SMSReceiver extends BroadcastReceiver {
	private static final String TAG = "SMSReceiver";
	public static final String SMS_RECEIVED_ACTION = "SMS_RECEIVED_ACTION";

	private DatabaseAdapter dba;
	private Context mContext;
	private int notificationType;

	private static final CharSequence ALREADY_LOGGED_IN =  "already logged in";
	private static final CharSequence PASS_TO_EMAIL_CLIENT =  "Tracking Alert";
	private static final CharSequence SYSTEM_MESSAGE =  "System Message";


	public SMSReceiver() { ; }

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "SMSReceiver:onReceive " + intent);
		mContext = context;
		//---get the SMS message passed in---
		dba = new DatabaseAdapter(context);
		Bundle bundle = intent.getExtras();
		SmsMessage[] msgs = null;

		if (bundle != null)
		{
			//---retrieve the SMS message received---
			Object[] pdus = (Object[]) bundle.get("pdus");
			msgs = new SmsMessage[pdus.length];
			for (int i=0; i < msgs.length; i++)
			{
				msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
				// Only messages sent from 'SES' are handled. They are stored, then
				// classified by their text: messages for the email client are passed on,
				// all others are kept from further receivers. Each one is shown by the
				// NotificationService with a notification type matching its kind.
				if (msgs[i].getOriginatingAddress().toUpperCase().equals("SES")) {
					ContentValues cValues = new ContentValues();
					cValues.put("timestamp", msgs[i].getTimestampMillis());
					cValues.put("sender", msgs[i].getOriginatingAddress());
					if (msgs[i].getMessageBody().toString().contains(PASS_TO_EMAIL_CLIENT)) {
						cValues.put("messagetype", 0); // email messages
						notificationType = 2; // info messages
					} else {
						abortBroadcast();
						if (msgs[i].getMessageBody().toString().contains(ALREADY_LOGGED_IN)) {
							cValues.put("messagetype", 1); // already logged in
							notificationType = 1; // error messages (normal alerts)
						} else if (msgs[i].getMessageBody().toString().contains(SYSTEM_MESSAGE)) {
							cValues.put("messagetype", 0); // system messages
							notificationType = 2; // info messages
						 } else {
							 cValues.put("messagetype", 2); // normal sms (none of the special types)
							 notificationType = 0; // ordinary sms messages
						 }
					}
					cValues.put("rawmessage", msgs[i].getMessageBody().toString());  // TODO - parse out FROM, TO, Arrival Time, Access etc
					cValues.put("displaymessage", msgs[i].getMessageBody().toString());

					dba.insert(MessagesDao.MessagesColumns.CONTENT_URI, cValues);

					Intent myIntent = new Intent(mContext, NotificationService.class);
					myIntent.putExtra("notice", msgs[i].getMessageBody().toString());
					myIntent.putExtra("noticeType", notificationType);
					mContext.startService(myIntent);

					// let activities know
					Intent broadcastIntent = new Intent(SMS_RECEIVED_ACTION);
					mContext.sendBroadcast(broadcastIntent);
				}

				Log.d(TAG, "SMSReceiver:message_received - " + msgs[i].getMessageBody().toString());
			}
		}
	}
}
