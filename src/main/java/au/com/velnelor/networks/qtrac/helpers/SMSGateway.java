package au.com.velnelor.networks.qtrac.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Handles the transmission (and callbacks from transmission) of SMS messages.
 */
public class SMSGateway {
	private static final String TAG = "SMSGateway";
	public static final String SMS_MOBILE_NUMBER    = "0491570006";
	public static final String SMS_RETURN_NUMBER    = "SES";

	private SmsManager sms;
	private Context mContext;
	private SentSMSReceiver sentReceiver;
	private DeliveredSMSReceiver deliveredReceiver;
	private DatabaseAdapter dba;

	private int    mMessageType;
	private String mRawMessage;
	private String mDisplayMessage;

	public SMSGateway(Context context) {
		mContext = context;
		sms = SmsManager.getDefault();
		dba = new DatabaseAdapter(context);
		// register for future events from the receiver
		sentReceiver = new SentSMSReceiver();
		// The action strings registered here must equal the actions of the intents built in
		// sendMessage, or the callbacks never arrive.
		mContext.registerReceiver(sentReceiver, new IntentFilter(SENT));
		deliveredReceiver = new DeliveredSMSReceiver();
		mContext.registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED));
	}

	public void sendMessage(String phoneNumber,
			int messageType, String rawMessage, String displayMessage) {
		// Only the latest message is kept; a second send overwrites these fields before the
		// earlier callbacks arrive.
		mMessageType    = messageType;
		mRawMessage     = rawMessage;
		mDisplayMessage = displayMessage;

		// Both intents use request code 0 and a fixed action, so every send reuses the same
		// pending intents and the callbacks cannot tell which message they report on.
		PendingIntent sentPI      = PendingIntent.getBroadcast(mContext, 0, new Intent(SENT), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext, 0, new Intent(DELIVERED), 0);
		sms.sendTextMessage(phoneNumber, null, mRawMessage, sentPI, deliveredPI);

		/*
		 * The sent message is also stored in the messages table,
		 * with "Me" as its sender.
		 */
		MessagesDao messagesDao = new MessagesDao();
		Messages msg = new Messages();
		msg.setTimestamp(System.currentTimeMillis());
		msg.setSender("Me");
		msg.setMessageType(mMessageType);
		msg.setRawMessage(mRawMessage);
		msg.setDisplayMessage(mDisplayMessage);
		// The message is stored with the send time as soon as it is handed over, whether or not
		// sending later fails.
		messagesDao.update(mContext, msg);

		Log.d(TAG, "Message Sent: " + mRawMessage);
	}


	/**
	 * Unregisters the sent and delivered receivers: the gateway's owner calls this when it is destroyed,
	 * as the receivers keep the gateway (and so its finalizer) from being collected.
	 */
	public void close() {
		// Only sentReceiver is cleared, but both receivers are unregistered together, so it alone
		// marks whether close already ran; unregistering twice would throw.
		if (sentReceiver != null) {
			mContext.unregisterReceiver(sentReceiver);
			mContext.unregisterReceiver(deliveredReceiver);
			sentReceiver = null;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		if (dba != null) { dba.close(); }
		close();
		super.finalize();
	}


	/*****************************************************************
	 *					Internal Classes
	 *****************************************************************/

	/*
	 * 	Receives the intent that the messaging service had sent the SMS
	 * 	An action name needs to be defined. The action name is same which
	 * 	was used in creating the PendingIntent
	 */

	public static final String SENT = "SMS_SENT";
	protected class SentSMSReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Result codes not listed here show nothing.
			switch (getResultCode())
			{
			case Activity.RESULT_OK:
				Toast.makeText(mContext, "SMS sent", Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				Toast.makeText(mContext, "Generic failure", Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				Toast.makeText(mContext, "No service", Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				Toast.makeText(mContext, "Null PDU", Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				Toast.makeText(mContext, "Radio off", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/*
	 * Receives the intent that the SMS has been delivered to the recipient
	 */
	public static final String DELIVERED = "SMS_DELIVERED";
	protected class DeliveredSMSReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (getResultCode())
			{
			case Activity.RESULT_OK:
				Toast.makeText(mContext, "SMS delivered", Toast.LENGTH_SHORT).show();
				break;
			case Activity.RESULT_CANCELED:
				Toast.makeText(mContext, "SMS not delivered", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

}
