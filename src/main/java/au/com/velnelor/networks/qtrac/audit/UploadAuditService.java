/*
 * Uploads a site audit received in an intent to the backend, then each of its items, and stores
 * whatever could not be sent in the local database. onHandleIntent copies the extras into fields
 * that the helper methods read and opens the database adapter. It then calls saveAudit to get a
 * server site id, passes that id to saveItems, and posts a notification with the outcome. Both
 * upload steps retry on ServiceException up to MAX_RETRY_ATTEMPTS and record failures locally
 * instead of throwing.
 */
package au.com.velnelor.networks.qtrac.audit;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.qtrac.helpers.NotificationHelper;
import au.com.velnelor.networks.qtrac.ses.FabItem;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;

import java.util.Iterator;
import java.util.List;

public class UploadAuditService extends IntentService {

	private AuditSiteDao auditSiteDao = new AuditSiteDao();
	/**
	 * Counts retries after the first attempt, so a call is tried at most six times: the first
	 * attempt plus five retries.
	 */
	private static final int MAX_RETRY_ATTEMPTS = 5;
	private DatabaseAdapter dba;
	private String siteName;
	private String siteCode;
	private String siteAddress;
	private String category;
	/**
	 * Per-intent state set in onHandleIntent; the helper methods read these fields, so they must
	 * be filled before saveAudit or saveItems runs.
	 */
	private List<FabItem> listOfFabItems;

	public UploadAuditService() {
		super("UploadAuditService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// With no extras the intent is ignored and no database adapter is opened.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			dba = new DatabaseAdapter(this);

			siteName = bundle.getString("siteName");
			siteCode = bundle.getString("siteCode");
			siteAddress = bundle.getString("siteAddress");
			category = bundle.getString("category");

			listOfFabItems = (List<FabItem>) bundle.getSerializable("fabItems");

			// An empty id means the audit upload failed and was stored locally, so no items are
			// uploaded and the incomplete message is shown.
			String siteId = saveAudit();

			if (siteId != null && !"".equals(siteId)) {
				if (saveItems(siteId)) {
					NotificationHelper.updateMainNotification(this, "Sites",
							"Site Audit saved to server!");
				} else {
					NotificationHelper.updateMainNotification(this, "Sites",
							"Incomplete Site Audit saved to server!");
				}
			} else {
				NotificationHelper.updateMainNotification(this, "Sites",
						"Incomplete Site Audit saved to server!");
			}

			dba.close();
		}
	}

	private String saveAudit() {
		String siteId = "";
		int retries = 0;
		// The loop ends at the break after a success or a final failure; continue repeats the call
		// while retries remain. Example: with retries at 0 through 4 the call is repeated, and at
		// 5 the audit is saved locally.
		while (true) {
			try {
				siteId = ServiceAdapter.saveAudit(siteName, siteCode,
						siteAddress, category);

			} catch (ServiceException e) {
				Log.w("QTrac", "ServiceException from backend " + e);

				if (retries == MAX_RETRY_ATTEMPTS) {
					Log.e("QTrac",
							"Max number of retries attempted.  Now failing.");

					saveFailedAuditToDb();
				} else {
					Log.w("QTrac",
							"Attempting retry.  # of unsuccessful retries = "
									+ retries);
					retries++;
					continue;
				}

			} catch (Exception e1) {
				// Other exceptions are not retried, and siteId stays empty.
				Log.e("QTrac", "Unknown exception.  Now failing.", e1);

				saveFailedAuditToDb();
			}

			break;
		}

		return siteId;
	}

	private boolean saveItems(String siteId) {
		String filename;
		int retries = 0;
		String fabItemComment;
		boolean success = true;
		boolean isRetry = false;

		Iterator<FabItem> it = listOfFabItems.iterator();
		FabItem fabItem = null;
		// isRetry keeps the loop running on the same fabItem without advancing the iterator, so a
		// failed upload is resent before the next item is taken.
		while (it.hasNext() || isRetry) {
			if (!isRetry) {
				fabItem = it.next();
			}
			filename = null;

			try {
				fabItemComment = "";
				if (fabItem != null) {
					filename = fabItem.getFilename();
					fabItemComment = fabItem.getComment();
				}

				// Items with no filename are uploaded as a comment only, with an empty image.
				if (filename == null || "".equals(filename)) {
					ServiceAdapter.saveImage(siteId, fabItemComment, "");
				} else {
					if (!UploadAuditUtil.decodeAndUploadImage(siteId,
							fabItemComment, filename)) {
						Log.e("QTrac",
								"Image unable to be decoded.  Now failing.");
						success = false;
						saveFailedItemToDb(siteId, fabItem);
					}
				}

				isRetry = false;
			} catch (ServiceException e) {
				Log.w("QTrac", "ServiceException from backend ", e);

				// The retries counter is not reset per item, so the five retries are shared across
				// the whole list.
				if (retries == MAX_RETRY_ATTEMPTS) {
					Log.e("QTrac",
							"Max number of retries attempted.  Now failing.");
					isRetry = false;
					success = false;

					saveFailedItemToDb(siteId,fabItem);
				} else {
					Log.w("QTrac",
							"Attempting retry.  # of unsuccessful retries = "
									+ retries);
					isRetry = true;

					retries++;
					continue;
				}

			} catch (Exception e1) {
				Log.e("QTrac", "Unknown exception.  Now failing.", e1);

				success = false;
				isRetry = false;

				saveFailedItemToDb(siteId,fabItem);
			}
		}

		return success;
	}

	private boolean saveFailedAuditToDb() {
		boolean savedAuditToDb = false;
		boolean savedImagesToDb = false;

		// Reuses an existing stored audit with the same site code rather than inserting a second
		// site row.
		SiteAuditModel siteAuditModel = auditSiteDao.findBySiteCode(
				getBaseContext(), siteCode);
		if (siteAuditModel == null) {
			ContentValues contentValues = new ContentValues();

			contentValues.put("site_name", siteName);
			contentValues.put("site_code", siteCode);
			contentValues.put("site_address", siteAddress);
			
			try {
				dba.insert(AuditSiteDao.AuditSiteColumns.CONTENT_URI, contentValues);
				savedAuditToDb = true;

			} catch (Exception e) {
				Log.e("QTrac", "Error inserting into database", e);
			}
		}

		// a failed audit of the site is already stored: the images join it
		final boolean saveImagesToDb = savedAuditToDb || siteAuditModel != null;

		if (saveImagesToDb) {

			for (FabItem fabItem : listOfFabItems) {
				ContentValues contentValues = new ContentValues();

				contentValues.put("comment",
						fabItem.getComment());
				// Left empty because an audit that never reached the backend has no server id.
				contentValues.put("owner_id", "");
				contentValues.put("site_code", siteCode);
				contentValues.put("image",
						fabItem.getFilename());

				try {
					dba.insert(AuditSiteImageDao.AuditSiteImageColumns.CONTENT_URI, contentValues);
					savedImagesToDb = true;

				} catch (Exception e) {
					Log.e("QTrac", "Error inserting into database", e);
				}

			}
		}

		// True only when this call inserted the site row and at least one image row; reusing an
		// existing site row yields false.
		return savedAuditToDb && savedImagesToDb;
	}
	
	private void saveFailedItemToDb(String siteId, FabItem fabItem) {
		ContentValues contentValues = new ContentValues();

		// These rows carry the server site id because the audit itself was saved.
		contentValues.put("owner_id", siteId);
		contentValues.put("comment", fabItem.getComment());
		contentValues.put("site_code", siteCode);
		contentValues.put("image", fabItem.getFilename());

		try {
			dba.insert(AuditSiteImageDao.AuditSiteImageColumns.CONTENT_URI, contentValues);
		} catch (Exception e) {
			Log.e("QTrac", "Error inserting into database", e);
		}
	}
}
