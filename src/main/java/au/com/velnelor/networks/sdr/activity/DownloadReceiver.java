package au.com.velnelor.networks.sdr.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;

/**
 * Shows the Install or Discard prompt after DownloadUpdateService broadcasts a result while the
 * app is in the foreground.
 */
public class DownloadReceiver extends BroadcastReceiver {

    public static final String PROCESS_RESPONSE = "au.com.velnelor.networks.sdr.activity.intent.action.PROCESS_RESPONSE";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        int rc = intent.getIntExtra("RC", -1);
        // Failures end here with no dialog. The service has already replaced its progress
        // notification with a failure message.
        if ((rc == DownloadUpdateService.DOWNLOAD_FAIL) || (rc == DownloadUpdateService.EXTRACT_FAIL)) {
            return;
        }

        final String mFileName = intent.getStringExtra("FileName");
        Log.d("QTrac", "Download Receiver: File Name: " + mFileName);
        final int type;
        final int notifyId;
        // The service sends the type and notification id as decimal strings. A missing extra
        // becomes -1, and non-numeric text makes parseInt throw NumberFormatException.
        if (intent.getStringExtra("DownloadType") != null) {
            type = Integer.parseInt(intent.getStringExtra("DownloadType"));
        } else {
            type = -1;
        }
        if (intent.getStringExtra("NotifyId") != null) {
            notifyId = Integer.parseInt(intent.getStringExtra("NotifyId"));
        } else {
            notifyId = -1;
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);
        // getTitle gives null for both qTrac types and for unknown types, so the dialog then has
        // no title.
        String title = getTitle(type);
        alertBuilder.setTitle(title);
        if ((type == SdrDownloadActivity.QTRAC_DOWNLOAD) || (type == SdrDownloadActivity.QTRAC_PRE_RELEASE_DOWNLOAD)) {
            alertBuilder.setMessage("The new version of qTrac is downloaded. Click to install it.");
        } else {
            alertBuilder.setMessage("The download is complete. Click Install to save the changes.");
        }
        alertBuilder.setCancelable(false);

        alertBuilder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                if ((type == SdrDownloadActivity.QTRAC_DOWNLOAD) || (type == SdrDownloadActivity.QTRAC_PRE_RELEASE_DOWNLOAD)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(mFileName)), "application/vnd.android.package-archive");
                    // ctx comes from a receiver, not an activity, so starting the installer needs
                    // a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                } else {
                    // Data files are imported in foreground mode, which shows the dialog rather
                    // than a notification.
                    new AsyncUpdate(ctx, type, 1, mFileName, true).execute();
                }
                // The notification is cleared as soon as the install or import starts, not when it
                // finishes.
                clearNotification(ctx, notifyId);
            }
        });
        alertBuilder.setNegativeButton("Discard", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                try {
                    clearNotification(ctx, notifyId);
                    // File.delete reports failure by returning false, so the catch below only sees
                    // runtime errors.
                    deleteFile(mFileName);
                    Log.d("QTrac", "File deleted: " + mFileName);
                    Toast.makeText(ctx, "Update discarded.", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e("QTrac", "Could not delete the file: " + mFileName + ". Error: " + e);
                    Toast.makeText(ctx, "Couldn't Delete the file. Error: " + e, Toast.LENGTH_SHORT).show();
                }
            }
        });
        final AlertDialog alert = alertBuilder.create();
        // A receiver has no activity window, so the dialog is raised as a system alert.
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();
    }

    private String getTitle(int downloadType) {
        String type = DownloadUpdateService.getDownloadType(downloadType);
        if (type != null) {
            type = "Install " + type + " Update?";
        }

        return type;
    }

    private void deleteFile(String fileName) {
        File tempDb = new File(fileName);
        tempDb.delete();
    }

    private void clearNotification(Context ctx, int notifyId) {
        NotificationManager notifyManager = (NotificationManager) (ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        notifyManager.cancel(notifyId);
    }
}
