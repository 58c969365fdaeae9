/*
 * Uploads audits and photo items that are queued in the local database, deleting each row once the
 * backend accepts it, so the tables work as retry queues. Each intent opens one DatabaseAdapter,
 * runs the site pass and then the item pass, and closes it. The site pass saves each queued site,
 * then uploads the images that have no owner under the returned site id. Any image that fails in
 * that pass is stamped with that id as `owner_id`. The item pass, which runs second, uploads every
 * image that has an owner, so images stamped earlier in the same run get another try. When no
 * images remain for a site code, a notification is posted.
 */
package au.com.velnelor.networks.qtrac.audit;

import static au.com.velnelor.networks.qtrac.audit.AuditSiteDao.AuditSiteColumns.AUDIT_SITE_ALL;
import static au.com.velnelor.networks.qtrac.audit.AuditSiteImageDao.AuditSiteImageColumns.AUDIT_SITE_IMAGE_ALL;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import au.com.velnelor.networks.qtrac.audit.AuditSiteDao.AuditSiteColumns;
import au.com.velnelor.networks.qtrac.audit.AuditSiteImageDao.AuditSiteImageColumns;
import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.qtrac.helpers.NotificationHelper;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;

public class UploadAuditFromDbService extends IntentService {
	
	/**
	 * Counts retries after the first attempt, so a call that keeps failing with ServiceException
	 * is made up to six times.
	 */
	private static final int MAX_RETRY_ATTEMPTS = 5;

	/**
	 * Created fresh for each intent, shared by both passes, and closed after them.
	 */
	private DatabaseAdapter dba;

    public UploadAuditFromDbService() {
    	 super("UploadAuditFromDbService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        dba = new DatabaseAdapter(this);

        // Submit failed audits one by one.  Any images and associated comments under each site are submitted at the same time.
        submitFailedAudits();

        // Submit failed images and associated comments one by one.
        submitFailedItems();

        // Close the database
        dba.close();
    }

    /**
     * Handles only rows whose `owner_id` is non-empty, meaning their site was already saved on the
     * backend. That id is used as the upload target.
     */
    private void submitFailedItems() {
        // Open Cursor to AuditSiteImage table with remaining items to be submitted
        Cursor itemsCursor = dba.query(
        		AuditSiteImageColumns.CONTENT_URI,
				AUDIT_SITE_IMAGE_ALL,
				"owner_id" + "!=\"\"",
				null,
				null);

        if (itemsCursor != null) {
        	// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped. A
        	// failed row stays in the table for the next intent.
        	itemsCursor.moveToFirst();
        	
        	// Iterate through Cursor
        	while (!itemsCursor.isAfterLast()) {
                String siteImageTableId = itemsCursor.getString(itemsCursor.getColumnIndex("id"));
        		String itemComment = itemsCursor.getString(itemsCursor.getColumnIndex("comment"));
                String itemImage = itemsCursor.getString(itemsCursor.getColumnIndex("image"));
                String itemOwnerId = itemsCursor.getString(itemsCursor.getColumnIndex("owner_id"));
                String itemSiteCode = itemsCursor.getString(itemsCursor.getColumnIndex("site_code"));

                // Submit item
                boolean submitSucceeded = saveItem(itemOwnerId, itemComment, itemImage);
                
                // Remove from database if successful
            	if (submitSucceeded) {
	                // The row is deleted before counting so the count excludes it. For example,
	                // with two rows for a site, the count is 1 after the first upload and 0 after
	                // the second, and only then is the notification sent.
	                AuditSiteImageDao auditSiteImageDao = new AuditSiteImageDao();
	        		auditSiteImageDao.delete(this, siteImageTableId);

	    			// If no more images associated with site code, send notification
		    		int itemCountForSiteCode = dba.count(
							AuditSiteImageColumns.CONTENT_URI,
	                		"site_code" + "=?",
	                		new String[] { itemSiteCode });

		    		if (itemCountForSiteCode == 0) {
		    			NotificationHelper.updateMainNotification(this, "Sites",
		    					String.format("All images have been submitted for Site Code %s",
		    							itemSiteCode));
		    		}
            	}
                
                // Move to next entry in Cursor
        		itemsCursor.moveToNext();			
			}
		}
		
    	if (itemsCursor != null && !itemsCursor.isClosed()) {
    		itemsCursor.close();
    	}
    }

	/**
	 * A site row is deleted only once the backend returns a non-empty id. A failed site keeps its
	 * row and its unowned images for a later run.
	 */
	private void submitFailedAudits() {
        try {
            // Open Cursor to AuditSite table with remaining items to be submitted
            Cursor sitesCursor = dba.query(AuditSiteColumns.CONTENT_URI, 
            							   AUDIT_SITE_ALL, 
            							   null, 
            							   null, 
            							   null);

    	    if (sitesCursor != null) {
    	    	sitesCursor.moveToFirst();
    	    	
    	    	// Iterate through Cursor
                while (!sitesCursor.isAfterLast()) {
                	String siteTableId = sitesCursor.getString(sitesCursor.getColumnIndex("id"));
                	String siteCode = sitesCursor.getString(sitesCursor.getColumnIndex("site_code"));
                	String siteName = sitesCursor.getString(sitesCursor.getColumnIndex("site_name"));
                	String siteAddress = sitesCursor.getString(sitesCursor.getColumnIndex("site_address"));

                    // Submit Audit
                	String siteId = saveAudit(siteName, siteCode, siteAddress, "");
                	
                	// Continue only if a site id was returned
                	if (siteId != null && !("").equals(siteId)) {
	                	// Remove Audit entry from database
	    				AuditSiteDao auditSiteDao = new AuditSiteDao();
	    				// The site row is removed before its images are sent. Any image that fails
	    				// must therefore carry the new id, or it could not be uploaded later.
	    				auditSiteDao.delete(this, siteTableId);
	                
		                // Open Cursor to AuditSiteImage table with remaining items to be submitted
		                Cursor imagesCursor = dba.query(
								AuditSiteImageColumns.CONTENT_URI,
								AUDIT_SITE_IMAGE_ALL,
								"site_code" + "=? and " + "owner_id" + "=\"\"",
								new String[] { siteCode },
								null);

		        	    if (imagesCursor != null) {
		        	    	imagesCursor.moveToFirst();
		        	    	boolean allItemsSubmitted = true;
		        	    	
		        	    	// Iterate through images associated with audit
		                    while (!imagesCursor.isAfterLast()) {
		                        String siteImageTableId = imagesCursor.getString(imagesCursor.getColumnIndex("id"));
		                		String itemComment = imagesCursor.getString(imagesCursor.getColumnIndex("comment"));
		                        String itemImage = imagesCursor.getString(imagesCursor.getColumnIndex("image"));
		
		                        // Submit item
		                        boolean submitSucceeded = saveItem(siteId, itemComment, itemImage);
		                        
		                        if (submitSucceeded) {
			                        // Remove item entry from database
			                        AuditSiteImageDao auditSiteImageDao = new AuditSiteImageDao();
			                		auditSiteImageDao.delete(this, siteImageTableId);
		                        } else {
		                        	allItemsSubmitted = false;
		                        	// keep it for submitFailedItems, under the audit just saved
		                        	ContentValues owner = new ContentValues();
		                        	owner.put("owner_id", siteId);
		                        	// Writes the backend site id into the row so the item pass can
		                        	// find it.
		                        	dba.getWritableDatabase().update(AuditSiteImageDao.TABLE_NAME, owner, "id=?", new String[] { siteImageTableId });
		                        }
		                        
		                        imagesCursor.moveToNext();
		                    }
		                    
		        			// Send notification if all images have been uploaded for the Site Code
		        			if (allItemsSubmitted) {
		            			NotificationHelper.updateMainNotification(this, "Sites",
		            					String.format("All images have been submitted for Site Code %s", siteCode));
		        			}
		        		}
			
		        	    if (imagesCursor != null && !imagesCursor.isClosed()) {
		        			imagesCursor.close();
		        		}
                	}
                	
                    sitesCursor.moveToNext();
        		}
                
        		if (!sitesCursor.isClosed()) {
        			sitesCursor.close();
        		}
    	    }
        } catch (Exception e) {
        	// TODO:  Add proper error handling
        	Log.e("QTrac", "exception "+e);
        }
	}

	/**
	 * Returns the backend id, or "" after failure. Trace: attempts fail at counts 0 to 4, each
	 * adding one retry, and a sixth failure at count 5 stops the loop.
	 */
	private String saveAudit(String siteName, String siteCode, String siteAddress, String sCategory) {
		String siteId = "";
        int nRetryCount = 0;
        boolean bRetryNeeded =  true;
        while (bRetryNeeded) {
            bRetryNeeded =  false;
            try {
            	siteId = ServiceAdapter.saveAudit(
            			siteName, siteCode, siteAddress, sCategory);
            } catch (ServiceException se) {
        		Log.w("QTrac", "ServiceException from backend " + se);
        		if (nRetryCount != MAX_RETRY_ATTEMPTS) {
        			Log.w("QTrac", "Attempting retry.  # of unsuccessful retries = " + nRetryCount);
        			bRetryNeeded =  true;
        	       	nRetryCount++;
        		} else {
        		   	Log.e("QTrac", "Max number of retries attempted.  Now failing.");
        		}
            } catch (Exception e) {
            	Log.e("QTrac", "Unknown exception.  Now failing." + e);
            }
        }
		return siteId;
	}
	
	/**
	 * With an image, the upload helper returns false when the image cannot be decoded, and that is
	 * not retried. Without an image, only the comment is saved, with an empty image value. Only
	 * ServiceException triggers a retry, and it uses the same limit as saveAudit.
	 */
	private boolean saveItem(String siteId, String itemComment, String sourceImage) {
		boolean result = false;
        int nRetryCount = 0;
        boolean bRetryNeeded =  true;
        while (bRetryNeeded) {
            bRetryNeeded =  false;
            try {
            	if (sourceImage != null && !("").equals(sourceImage)) {
            		boolean decodeSuccessful = UploadAuditUtil.decodeAndUploadImage(siteId, itemComment, sourceImage);
                    if (!decodeSuccessful) 
                    	Log.e("QTrac", "Image unable to be decoded.  Now failing.");
                    result = decodeSuccessful;
            	} else {
            		ServiceAdapter.saveImage(siteId, itemComment, "");
            		result = true;
            	}
            } catch (ServiceException se) {
        		Log.w("QTrac", "ServiceException from backend " + se);
        		if (nRetryCount != MAX_RETRY_ATTEMPTS) {
        			Log.w("QTrac", "Attempting retry.  # of unsuccessful retries = " + nRetryCount);
        			bRetryNeeded =  true;
        	       	nRetryCount++;
        		} else {
        		   	Log.e("QTrac", "Max number of retries attempted.  Now failing.");
        		}
            } catch (Exception e) {
            	Log.e("QTrac", "Unknown exception.  Now failing." + e);
            }
        }
        return result;
	}



}
