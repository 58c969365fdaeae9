package au.com.velnelor.networks.sdr.activity;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.app.Notification;
import android.util.Log;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.NotificationHelper;
import au.com.velnelor.networks.sdr.model.SitesDownloadTimer;
import au.com.velnelor.networks.service.HttpBaseProgress;
import au.com.velnelor.networks.service.ServiceAdapterCacheable;
import au.com.velnelor.networks.service.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

/**
 * IntentService handles one intent at a time on a worker thread. It downloads one file by type and
 * unpacks gzip data files into the external cache. When the app is in front it broadcasts the
 * result to DownloadReceiver. Otherwise it starts the import itself through AsyncUpdate.
 */
public class DownloadUpdateService extends IntentService implements HttpBaseProgress {

    /**
     * Result codes carried in the "RC" extra. Only DOWNLOAD_FAIL and EXTRACT_FAIL are treated as
     * failure downstream.
     */
    public static final int SUCCESS = 0;
    public static final int DOWNLOAD_FAIL = -1;
    public static final int EXTRACT_FAIL = -2;

    public static final String QTRAC_PACKAGE = "au.com.velnelor.networks.qtrac";

    private NotificationManager mNotifyManager;
    private Notification.Builder mBuilder;

    private int mNotifyId;
    private int mDownloadType;
    private String mFileName;

    public DownloadUpdateService() {
        super("DownloadUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The IntentService thread is reused, so this priority stays in effect for later intents
        // too.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

        int rc;
        try {
            // DownloadType arrives as a decimal string. A missing value gives -1, which falls to
            // the default branch.
            mDownloadType = intent.getStringExtra("DownloadType") != null? Integer.parseInt(intent.getStringExtra("DownloadType")): -1;
            createNotification();
            // The qTrac downloads ignore this directory. The data downloads build both the .gz and
            // .db3 paths under it.
            File tempFile = getBaseContext().getExternalCacheDir();
            switch (mDownloadType) {
                case SdrDownloadActivity.SITE_DOWNLOAD:
                    rc = downloadSites(tempFile);
                    break;
                case SdrDownloadActivity.HAZARD_DOWNLOAD:
                    rc = downloadHazards(tempFile);
                    break;
                case SdrDownloadActivity.MANHOLES_DOWNLOAD:
                    rc = downloadManholes(tempFile);
                    break;
                case SdrDownloadActivity.SPLICES_DOWNLOAD:
                    rc = downloadSplices(tempFile);
                    break;
                case SdrDownloadActivity.MARKERS_DOWNLOAD:
                    rc = downloadMarkers(tempFile);
                    break;
                case SdrDownloadActivity.QTRAC_DOWNLOAD:
                    rc = downloadQTrac(tempFile);
                    break;
                case SdrDownloadActivity.QTRAC_PRE_RELEASE_DOWNLOAD:
                    rc = downloadPreReleaseQTrac(tempFile);
                    break;
                default:
                    rc = DOWNLOAD_FAIL;
                    Log.d("QTrac", "Invalid Download Type: " + mDownloadType);
            }
        } catch (ServiceException e) {
            rc = DOWNLOAD_FAIL;
            // A message containing "404" means the server has no newer file. It is shown as "no
            // updates" rather than as an error.
            if (e.getMessage().contains("404")) {
                mNotifyManager.cancel(mNotifyId);
                String message = "No new updates available.";
                NotificationHelper.updateMainNotification(getBaseContext(), getDownloadType(mDownloadType), message);
            } else {
                Log.e("QTrac", "Failed to Download. Error: " + e);
                mNotifyManager.cancel(mNotifyId);
                NotificationHelper.updateMainNotification(getBaseContext(), getDownloadType(mDownloadType), e.getMessage());
            }
        } catch (Exception e) {
            rc = DOWNLOAD_FAIL;
            Log.e("QTrac", "Failed to Download. Error: " + e);
            e.printStackTrace();
            mNotifyManager.cancel(mNotifyId);
            String message = "Failed to Download.";
            NotificationHelper.updateMainNotification(getBaseContext(), getDownloadType(mDownloadType), message);
        }

        /**
         * Check whether the app is running in foreground or background.
         * If the app running in foreground, send response back
         * If app running in background, cancel the progress notification unless the download failed.
         */
        if (isForeground(QTRAC_PACKAGE)) {
            Intent broadcast = new Intent();
            broadcast.setAction(DownloadReceiver.PROCESS_RESPONSE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("RC", rc);
            broadcast.putExtra("DownloadType", String.valueOf(mDownloadType));
            broadcast.putExtra("NotifyId", String.valueOf(mNotifyId));
            // mFileName is still null if the type was invalid or the failure came before the
            // download method set it. The receiver returns early for DOWNLOAD_FAIL, so it never
            // uses a null name.
            broadcast.putExtra("FileName", mFileName);
            sendBroadcast(broadcast);
        } else {
            if ((rc != DOWNLOAD_FAIL) && (rc != EXTRACT_FAIL)) {
                mNotifyManager.cancel(mNotifyId);
                // This range stands for the five data types. The qTrac constants must stay outside
                // it, so an APK is never handled here in the background.
                if (mDownloadType >= SdrDownloadActivity.SITE_DOWNLOAD && mDownloadType <= SdrDownloadActivity.MARKERS_DOWNLOAD) {
                    final int downloadType = mDownloadType;
                    final String fileName = mFileName;
                    // ATTEMPT_NUMBER is a decimal string. It defaults to 1 when absent.
                    final int attempt = intent.getStringExtra(SdrAutoUpdateActivity.ATTEMPT_NUMBER) != null ? Integer.parseInt(intent.getStringExtra(SdrAutoUpdateActivity.ATTEMPT_NUMBER)) : 1;
                    // The AsyncTask is created and executed on the main thread, so it is posted to
                    // the main looper instead of being started from this worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            new AsyncUpdate(getApplicationContext(), downloadType, attempt, fileName, false).execute();
                        }
                    });
                }
            }
        }
    }

    public static String getDownloadHazardFilename(Context context) {
        return context.getExternalCacheDir().getAbsolutePath() + "/hazards2.db3.gz";
    }

    public static String getExtractedHazardFilename(Context context) {
        return context.getExternalCacheDir().getAbsolutePath() + "/hazards2.db3";
    }

    private void createNotification() {
        mNotifyManager = (NotificationManager)(getSystemService(Context.NOTIFICATION_SERVICE));
        mBuilder = new Notification.Builder(getBaseContext());
        Random ran = new Random();
        mNotifyId = ran.nextInt(1000);
        mBuilder.setContentTitle("Update").setContentText("Requesting...").setSmallIcon(R.drawable.icon);
        mBuilder.setProgress(0, 0, true);
        mNotifyManager.notify(mNotifyId, mBuilder.build());
    }

    private int downloadQTrac(File tempFile) throws ServiceException {
        mBuilder.setContentTitle("qTrac new version");
        // The APK goes to the shared download folder, and the installer later opens it from there
        // through a file Uri.
        mFileName = Environment.getExternalStorageDirectory() + "/download/qTrac.apk";
        File downloadedFile = new File(mFileName);
        ServiceAdapterCacheable.downloadQTrac(this, downloadedFile, this);
        Log.d("QTrac", "File Downloaded !!!");
        // The progress notification is replaced by a "ready" message. The receiver cancels the
        // same id again when the user answers.
        mNotifyManager.cancel(mNotifyId);
        NotificationHelper.updateMainNotification(getBaseContext(), getDownloadType(mDownloadType), "qTrac ready to install");

        return SUCCESS;
    }

    private int downloadPreReleaseQTrac(File tempFile) throws ServiceException {
        mBuilder.setContentTitle("qTrac new version");
        mFileName = Environment.getExternalStorageDirectory() + "/download/qTrac-prerelease.apk";
        File downloadedFile = new File(mFileName);
        ServiceAdapterCacheable.downloadQTracPreRelease(this, downloadedFile, this);
        Log.d("QTrac", "File Downloaded !!!");
        mNotifyManager.cancel(mNotifyId);
        NotificationHelper.updateMainNotification(getBaseContext(), getDownloadType(mDownloadType), "qTrac pre release ready to install");
        return SUCCESS;
    }

    private int downloadSites(File tempFile) throws ServiceException {
        mBuilder.setContentTitle("Sites Update");
        mFileName = tempFile.getAbsolutePath() + "/sites2.db3";
        String dFileName = tempFile.getAbsolutePath() + "/sites2.db3.gz";
        // An attempt is recorded before the download and completion after it. If the download
        // throws, only the attempt is recorded.
        new SitesDownloadTimer().setDownloadAttempt(getBaseContext());
        ServiceAdapterCacheable.downloadSites(this, new File(dFileName), this);
        Log.d("QTrac", "File Downloaded !!!");
        new SitesDownloadTimer().setDownloaded(getBaseContext());
        // mFileName, set above, is the extraction target that extractFile passes on.
        return extractFile(dFileName);
    }

    private int downloadHazards(File tempFile) throws ServiceException {
        mBuilder.setContentTitle("Hazards Update");

        mFileName = tempFile.getAbsolutePath() + "/hazards2.db3";
        String dFileName = tempFile.getAbsolutePath() + "/hazards2.db3.gz";
        ServiceAdapterCacheable.downloadHazards(this, new File(dFileName), this);
        return extractFile(dFileName);
    }

    private int downloadManholes(File tempFile) throws ServiceException {
        mBuilder.setContentTitle("Manholes Update");
        mFileName = tempFile.getAbsolutePath() + "/manholes2.db3";
        String dFileName = tempFile.getAbsolutePath() + "/manholes2.db3.gz";
        ServiceAdapterCacheable.downloadManholes(this, new File(dFileName), this);
        return extractFile(dFileName);
    }

    private int downloadSplices(File tempFile) throws ServiceException {
        mBuilder.setContentTitle("Splices Update");
        mFileName = tempFile.getAbsolutePath() + "/splices2.db3";
        String dFileName = tempFile.getAbsolutePath() + "/splices2.db3.gz";
        ServiceAdapterCacheable.downloadSplices(this, new File(dFileName), this);
        return extractFile(dFileName);
    }

    private int downloadMarkers(File tempFile) throws ServiceException {
        mBuilder.setContentTitle("Markers Update");
        mFileName = tempFile.getAbsolutePath() + "/markers2.db3";
        String dFileName = tempFile.getAbsolutePath() + "/markers2.db3.gz";
        ServiceAdapterCacheable.downloadMarkers(this, new File(dFileName), this);
        return extractFile(dFileName);
    }

    /**
     * Returns SUCCESS or EXTRACT_FAIL and never throws. Either way the progress notification is
     * cancelled and the main notification shows the outcome.
     */
    private int extractFile(final String dFileName) {
        int rc = SUCCESS;
        try {
            Log.d("QTrac", "Extracting file: " + dFileName);
            mBuilder.setContentText("Extracting...");
            mBuilder.setProgress(0, 0, true);
            mNotifyManager.notify(mNotifyId, mBuilder.build());
            extractFileNoNotify(dFileName, mFileName);
        } catch (Exception e) {
            rc = EXTRACT_FAIL;
            Log.e("QTrac", "Failed to extract file. Error: " + e);
            mNotifyManager.cancel(mNotifyId);
            String message = "Downloaded file is Corrupted.";
            NotificationHelper.updateMainNotification(getBaseContext(), getDownloadType(mDownloadType), message);
            return rc;
        }

        Log.d("QTrac", "File Extracted Successfully!!!");
        mNotifyManager.cancel(mNotifyId);
        String message = "Update Ready to install.";
        NotificationHelper.updateMainNotification(getBaseContext(), getDownloadType(mDownloadType), message);

        return rc;
    }

    /**
     * Decompresses gzip in 4096-byte chunks. The .gz file is deleted only after the whole stream
     * has been written and flushed. On an IOException the .gz file stays, a partial output file
     * may remain, and the exception is rethrown.
     */
    public static void extractFileNoNotify(final String dFileName, final String extractToFilename) throws IOException {
        FileInputStream fileIn = null;
        InputStream gzipIn = null;
        FileOutputStream fileOut = null;
        try {
            fileIn = new FileInputStream(dFileName);
            gzipIn = new GZIPInputStream(fileIn);
            fileOut = new FileOutputStream(extractToFilename);

            byte[] buffer = new byte[4096];
            int len;
            while ((len = gzipIn.read(buffer)) != -1) {
                fileOut.write(buffer, 0, len);
            }
            fileOut.flush();
            File tempDb = new File(dFileName);
            tempDb.delete();
        } catch (IOException e) {
            Log.e("QTrac", "Failed to extract file. Error: " + e);
            throw e;
        } finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (gzipIn != null) {
                try {
                    gzipIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean isForeground(String myPackage) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Only the top task is checked, and an empty list counts as background.
        List< ActivityManager.RunningTaskInfo > runningTaskInfo = manager.getRunningTasks(1);
        if (runningTaskInfo.isEmpty()) {
            return false;
        }
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        return componentInfo.getPackageName().equals(myPackage);
    }

    /**
     * Display names for the five data types. Any other value, including both qTrac types, gives
     * null, and callers check for it.
     */
    public static String getDownloadType(int downloadType) {
        String type = null;
        switch(downloadType) {
            case SdrDownloadActivity.SITE_DOWNLOAD:
                type = "Sites";
                break;
            case SdrDownloadActivity.HAZARD_DOWNLOAD:
                type = "Hazards";
                break;
            case SdrDownloadActivity.MANHOLES_DOWNLOAD:
                type = "Manholes";
                break;
            case SdrDownloadActivity.SPLICES_DOWNLOAD:
                type = "Splices";
                break;
            case SdrDownloadActivity.MARKERS_DOWNLOAD:
                type = "Markers";
                break;
            default:
                break;
        }

        return type;
    }

    @Override
    public void onProgress(long totalSoFar, long size) {
    }
}
