/*
 * Refreshes hazard data on the IntentService worker thread: when HazardsDownloadTimer reports the
 * stored data is stale, it downloads a zip, extracts it to an SQLite file and imports that through
 * HazardDao. A result code is then returned to the caller through a Messenger taken from the
 * intent extras under "MESSENGER". The attempt time is written before the download, but the
 * success time is written only after a clean import.
 */
package au.com.velnelor.networks.qtrac.ses.hazards;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import au.com.velnelor.networks.sdr.activity.DownloadUpdateService;
import au.com.velnelor.networks.sdr.model.DownloadLog;
import au.com.velnelor.networks.service.HttpBaseProgress;
import au.com.velnelor.networks.service.ServiceAdapterCacheable;

import java.io.File;

public class HazardDownloadService extends IntentService implements HttpBaseProgress {
	
    /**
     * Result codes carried in the reply's arg2; DOWNLOAD_OK is also sent when no download was
     * needed.
     */
    public static final int DOWNLOAD_OK = 0;
    public static final int DOWNLOAD_ERROR = 2;
    public static final int IMPORT_ERROR = 3;

    public HazardDownloadService() {
        super("HazardDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("QTrac", "got hazard download request");
        int rc = DOWNLOAD_OK;
        String rcMsg = "";
        // When skipped, rc stays DOWNLOAD_OK and the reply below is still sent.
        if (HazardsDownloadTimer.isDownloadNeeded(this)) {
            try {
                Log.d("QTrac", "download hazards");
                String zipFileName = DownloadUpdateService.getDownloadHazardFilename(this);
                String sqliteFileName = DownloadUpdateService.getExtractedHazardFilename(this);
                // Recorded before the network call, so the attempt time moves even when the
                // download then fails.
                HazardsDownloadTimer.setDownloadAttempt(this);
                ServiceAdapterCacheable.downloadHazards(this, new File(zipFileName), this);
                DownloadUpdateService.extractFileNoNotify(zipFileName, sqliteFileName);
                HazardDao hazardDao = new HazardDao();
                String retMsg = hazardDao.importSqlite(this, sqliteFileName);
                // A null return means the import succeeded; any non-null text counts as failure
                // and is not forwarded to the caller.
                if(retMsg == null)
                {
                    DownloadLog.saveLastHazardDownloadInfo(this);
                	HazardsDownloadTimer.setDownloaded(this);
                }
                else
                {
                	rc = IMPORT_ERROR;
                }
            }
            catch (Exception e) {
                // Any exception from download, extraction or import ends here without writing the
                // success time, so the next request tries again.
                rc = DOWNLOAD_ERROR;
                e.printStackTrace();
                Log.e("Login", "Hazard download failed " + e.getLocalizedMessage());
            }
        }

        // A reply is sent only when the intent carries extras.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Messenger msgr = (Messenger) extras.get("MESSENGER");
            Message m = Message.obtain();
            m.arg1 = -1;
            m.arg2 = rc;
            m.obj = rcMsg;
            try {
                Log.d("QTrac", "sent reply ");
                msgr.send(m);
            } catch (RemoteException e) {
                Log.e("QTrac", "Exception sending message", e);
            }

        }
    }

    /**
     * Progress reports from downloadHazards are ignored.
     */
    public void onProgress(long totalSoFar, long size) {
    }

}
