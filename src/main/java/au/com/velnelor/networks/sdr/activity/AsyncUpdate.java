package au.com.velnelor.networks.sdr.activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.app.Notification;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import au.com.velnelor.networks.jtrac.helpers.Manhole;
import au.com.velnelor.networks.jtrac.splices.SpliceDao;
import au.com.velnelor.networks.markers.MarkerDao;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.NotificationHelper;
import au.com.velnelor.networks.qtrac.helpers.SiteDao;
import au.com.velnelor.networks.qtrac.ses.hazards.HazardDao;
import au.com.velnelor.networks.sdr.model.DownloadLog;

import java.io.File;
import java.security.SecureRandom;

/**
 * Imports one downloaded SQLite file into local storage for the given download type, then removes
 * the file. In the foreground it shows a blocking dialog. In the background it shows its own
 * progress notification.
 */
public class AsyncUpdate extends AsyncTask<String, String, String> {

    private Context ctx;
    private String mError = null;
    private int mDownloadType = -1;
    private int mAttemptNumber = 1;
    String mFileName;
    private ProgressDialog mDialog;
    private boolean mIsAppRunning;
    private NotificationManager mNotifyManager;
    private Notification.Builder mBuilder;
    private int mNotifyId;

    public AsyncUpdate(Context context, int downloadType, int attemptNumber, String fileName, boolean isAppRunning) {
        this.ctx = context;
        this.mDownloadType = downloadType;
        this.mAttemptNumber  = attemptNumber;
        this.mFileName = fileName;
        this.mIsAppRunning = isAppRunning;
    }

    @Override
    protected void onPreExecute() {
        if (this.mIsAppRunning) {
            this.mDialog = new ProgressDialog(this.ctx);
            this.mDialog.setMessage("Updating, please wait...");
            this.mDialog.setCanceledOnTouchOutside(false);
            this.mDialog.setCancelable(false);
            // A system alert window type lets the dialog show from a non-activity context, such as
            // the receiver or the application context used by the service.
            this.mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            this.mDialog.show();
        } else {
            createNotification(this.ctx);
        }
    }

    @Override
    protected String doInBackground(String... params) {

        try {
            if (fileExists(mFileName)) {
                switch (mDownloadType) {
                    case SdrDownloadActivity.SITE_DOWNLOAD:
                        SiteDao siteDao = new SiteDao();
                        mError = siteDao.importSqlite(this.ctx, mFileName);
                        break;
                    case SdrDownloadActivity.HAZARD_DOWNLOAD:
                        HazardDao hazardDao = new HazardDao();
                        mError = hazardDao.importSqlite(this.ctx, mFileName);
                        break;
                    case SdrDownloadActivity.MANHOLES_DOWNLOAD:
                        Manhole manHoleDao = new Manhole();
                        mError = manHoleDao.importSqlite(this.ctx, mFileName);
                        break;
                    case SdrDownloadActivity.SPLICES_DOWNLOAD:
                        SpliceDao spliceDao = new SpliceDao();
                        mError = spliceDao.importSqlite(this.ctx, mFileName);
                        break;
                    case SdrDownloadActivity.MARKERS_DOWNLOAD:
                        MarkerDao markerDao = new MarkerDao();
                        mError = markerDao.importSqlite(this.ctx, mFileName);
                        break;
                    default:
                        // An unknown type only logs here and leaves mError null, so onPostExecute
                        // takes the success path for it.
                        Log.e("QTrac", "AsyncUpdate: Invalid Download Type");
                }
            } else {
                // A missing file counts as failure, so DownloadLog is not updated for it.
                mError = "Update file not available. May be update is already applied...";

            }
            // The file is deleted whether or not the importer returned an error, so a failed
            // import needs a fresh download. If the importer throws, this line is skipped and the
            // file is kept.
            deleteFile(mFileName);
        } catch (Exception e) {
            mError = e.getLocalizedMessage();
            Log.e("QTrac", "Couldn't Update " + mDownloadType + ". Error: " + e);
        }

        // null means success. Any non-null text, including an exception message, means failure.
        return mError;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // mDialog exists only if mIsAppRunning was true in onPreExecute.
        if (mIsAppRunning && mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (mError == null) {
            switch(mDownloadType) {
                case SdrDownloadActivity.SITE_DOWNLOAD:
                    DownloadLog.saveLastSiteDownloadInfo(ctx);
                    break;
                case SdrDownloadActivity.HAZARD_DOWNLOAD:
                    DownloadLog.saveLastHazardDownloadInfo(ctx);
                    break;
                case SdrDownloadActivity.MANHOLES_DOWNLOAD:
                    DownloadLog.saveLastManholeDownloadInfo(ctx);
                    break;
                case SdrDownloadActivity.SPLICES_DOWNLOAD:
                    DownloadLog.saveLastSpliceDownloadInfo(ctx);
                    break;
                case SdrDownloadActivity.MARKERS_DOWNLOAD:
                    DownloadLog.saveLastMarkerDownloadInfo(ctx);
                    break;
                default:
                    break;
            }

            if (mIsAppRunning) {
                Toast.makeText(ctx, "Updated Successfully.", Toast.LENGTH_SHORT).show();
            } else {
                // mNotifyManager is set only by createNotification, which runs only when
                // mIsAppRunning was false. This branch must stay tied to that flag.
                mNotifyManager.cancel(mNotifyId);
            }

            String message = "Updated Successfully.";
            // The main notification is updated in both modes, so the outcome is visible outside
            // the app as well.
            NotificationHelper.updateMainNotification(ctx, DownloadUpdateService.getDownloadType(mDownloadType), message);
        } else {
            if (mIsAppRunning) {
                Toast.makeText(ctx, "Update Failed. Please try again later.", Toast.LENGTH_SHORT).show();
            } else {
                mNotifyManager.cancel(mNotifyId);
            }

            String message = "Update Failed. Try again later.";
            NotificationHelper.updateMainNotification(ctx, DownloadUpdateService.getDownloadType(mDownloadType), message);
        }
    }

    private boolean fileExists(String fileName) {
        File tempDbFile = new File(fileName);
        return tempDbFile.exists();
    }

    private void deleteFile(String fileName) {
        File tempDb = new File(fileName);
        // The result of delete is not checked. A file that cannot be removed is left without
        // notice.
        tempDb.delete();
    }

    private void createNotification (Context ctx) {
        mNotifyManager = (NotificationManager)(ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        mBuilder = new Notification.Builder(ctx);
        // The id spans the whole int range and may be negative. It is kept apart from the
        // service's notification ids, which lie in 0..999, unless it happens to fall there.
        SecureRandom ranGen = new SecureRandom();
        mNotifyId = ranGen.nextInt();
        setTitle();
        mBuilder.setContentText("Please wait...").setSmallIcon(R.drawable.icon);
        mBuilder.setProgress(0, 0, true);
        mNotifyManager.notify(mNotifyId, mBuilder.build());
    }

    /**
     * The two qTrac types and unknown types have no name, so they get the plain title "Update".
     */
    private void setTitle() {
        String type = DownloadUpdateService.getDownloadType(mDownloadType);
        if (type != null) {
            mBuilder.setContentTitle(type + " Update");
        } else {
            mBuilder.setContentTitle("Update");
        }
    }
}
