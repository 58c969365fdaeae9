/*
 * Builds and posts notifications that open a given activity when tapped and vanish once tapped.
 * updateMainNotification always uses one id, so each call replaces the previous main notification;
 * NotificationService calls notify with its own id.
 */
package au.com.velnelor.networks.qtrac.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import au.com.velnelor.networks.qtrac.QTracMainActivity;
import au.com.velnelor.networks.qtrac.R;

/**
 * Posts the app's notifications: the main one (background work results) opens qTrac.
 */
public class NotificationHelper {
	private static final int MAIN_NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "qtrac";

	public static void updateMainNotification(Context context, String title, String msg) {
		notify(context, MAIN_NOTIFICATION_ID, title, msg, new Intent(context, QTracMainActivity.class));
	}

	static void notify(Context context, int id, String title, String msg, Intent target) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The request code is the notification id, so each id keeps its own PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes its intent on every post.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, target,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(title == null ? "qTrac" : title)
				.setContentText(msg)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		// From API 26 a channel is required; creating a channel that already exists changes
		// nothing, so this can run on every call.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "qTrac",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(CHANNEL_ID);
		}
		manager.notify(id, builder.build());
	}
}
