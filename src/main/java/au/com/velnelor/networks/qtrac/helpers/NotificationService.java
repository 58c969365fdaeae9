package au.com.velnelor.networks.qtrac.helpers;

import android.app.IntentService;
import android.content.Intent;

/**
 * Shows a notification for an SMS received from SES (see {@link SMSReceiver}); tapping it opens the message log.
 * Extras: notice (the message text) and noticeType (0 sms, 1 error, 2 info).
 */
public class NotificationService extends IntentService {
	private static final int SMS_NOTIFICATION_ID = 2;
	private static final String[] TITLES = { "SES message", "SES error", "SES info" };

	public NotificationService() {
		super("NotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String notice = intent.getStringExtra("notice");
		int noticeType = intent.getIntExtra("noticeType", 0);
		String title = (noticeType >= 0 && noticeType < TITLES.length) ? TITLES[noticeType] : TITLES[0];
		NotificationHelper.notify(this, SMS_NOTIFICATION_ID, title, notice, new Intent(this, MessageLog.class));
	}
}
