/*
 * Uploads queued inspection work in a single background pass of three stages. First it posts
 * inspections in status 3 and moves each one to status 4, queuing its attachments. Next it posts
 * every waiting attachment. Last, it marks an inspection in status 4 as sent once no attachment of
 * it is still waiting. Each record is saved as its state changes, and the caller gets a reply
 * through the Messenger in the intent extras.
 */
package au.com.velnelor.networks.whs.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import au.com.velnelor.networks.security.AuthenticationToken;
import au.com.velnelor.networks.security.UserCache;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.whs.dao.InspectionDao;
import au.com.velnelor.networks.whs.dao.QuestionAttachmentDao;
import au.com.velnelor.networks.whs.model.Inspection;
import au.com.velnelor.networks.whs.model.InspectionOnServer;
import au.com.velnelor.networks.whs.model.QuestionAttachment;
import au.com.velnelor.networks.whs.model.QuestionAttachmentOnServer;
import au.com.velnelor.networks.whs.model.SiteOnServer;
import au.com.velnelor.networks.whs.model.TemplateOperations;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class OutgoingQueueService extends IntentService {

	/**
	 * Result codes placed in arg2 of the reply message.
	 */
	public final static int INSPECTIONS_SENT_OK = 0;
	public final static int INSPECTIONS_ERROR    = 1;

	private int             result               = INSPECTIONS_SENT_OK;
	private AuthenticationToken mToken;

	public OutgoingQueueService() {
		super("OutgoingQueueService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			final Context context = this.getApplicationContext();
			final QuestionAttachmentDao questionAttachmentDao = new QuestionAttachmentDao();
			final InspectionDao inspectionDao = new InspectionDao();

			Log.w("QTrac","start outgoing queue processing");

			int inspectionsSent = 0;
			int attachmentsSent = 0;

			// Only @Expose fields are read or written, so local-only fields are left out of the
			// server JSON.
			final Gson gson = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.create();

			// inspections finished and waiting to be sent
			List<Inspection> inspectionsToSend = inspectionDao.findByStatus(context, 3);

			for (final Inspection inspection : inspectionsToSend) {
				if (sendInspection(gson, inspection)) {

					// now waiting for its attachments
					inspection.setStatus(4);
					inspection.setCreatedOnToNow();
					inspectionDao.update(context, inspection);

					List<QuestionAttachment> attachments = inspection.getQuestionAttachments();
					for (final QuestionAttachment attachment : attachments) {
						// Each attachment is linked to the inspection's local _id so that the
						// third stage can find it by inspection.
						attachment.setSendStatus(QuestionAttachment.STATUS_WAITING_TO_BE_SENT);
						attachment.setInspection_id(inspection.get_id());
						questionAttachmentDao.update(context, attachment);
					}
					inspectionsSent++;
				}
			}

			// This picks up attachments queued in this run and any still waiting from earlier
			// runs; a failed send keeps its status and is retried on the next run.
			List<QuestionAttachment> attachments = questionAttachmentDao.findBySendStatus(
					context, QuestionAttachment.STATUS_WAITING_TO_BE_SENT);
			for (final QuestionAttachment attachment : attachments) {
				if (sendAttachment(attachment)) {
					attachment.setSendStatus(QuestionAttachment.STATUS_SENT);
					questionAttachmentDao.update(context, attachment);
					attachmentsSent++;
				}
			}

			// This includes inspections left in status 4 by earlier runs. The email result is not
			// checked, so the inspection is marked sent whether or not the email went out.
			inspectionsToSend = inspectionDao.findByStatus(context, 4);
			for (final Inspection inspection : inspectionsToSend) {
				List<QuestionAttachment> unsentAttachments = questionAttachmentDao.findByInspection_idAndStatus(
						context, inspection.get_id(), QuestionAttachment.STATUS_WAITING_TO_BE_SENT);
				if (unsentAttachments.isEmpty()) {
					sendConfirmationEmail(inspection);
					inspection.setStatus(Inspection.STATUS_SENT);
					inspectionDao.update(context, inspection);
				}
			}

			// On this path the code is always OK; failures reach the reply only through the catch
			// below.
			int rc = INSPECTIONS_SENT_OK;
			if(inspectionsSent > 0) {
				// The send timestamp is saved only when at least one inspection was uploaded in
				// this run.
				TemplateOperations.saveInspectionSendTimestamp(this.getBaseContext());
			}
			
			final Messenger messenger;
			Bundle extras = intent.getExtras();
			if (extras != null) {
				messenger = (Messenger) extras.get("MESSENGER");
				Message msg = Message.obtain();
				msg.arg1 = -1;
				msg.arg2 = rc;
				// arg1 is -1, and obj carries the number of inspections uploaded in this run.
				msg.obj = new Integer(inspectionsSent);
				try {
					Log.w("QTrac", "end outgoing queue, sent " + inspectionsSent + " inspections and "
							+ attachmentsSent + " attachments");
					messenger.send(msg);

				} catch (android.os.RemoteException e1) {
					Log.e("QTrac", "Exception sending message", e1);
				}
			}
		} catch (Exception e) {
			// Any exception ends the pass here; updates already written stay saved, and the reply
			// carries INSPECTIONS_ERROR with a count of 0.
			Log.e("QTrac", "Exception processing outgoing queue", e);
			Bundle extras = intent.getExtras();
			if (extras != null && extras.get("MESSENGER") != null) {
				Message msg = Message.obtain();
				msg.arg1 = -1;
				msg.arg2 = INSPECTIONS_ERROR;
				msg.obj = new Integer(0);
				try {
					((Messenger) extras.get("MESSENGER")).send(msg);
				} catch (RemoteException e1) {
					Log.e("QTrac", "Exception sending message", e1);
				}
			}
		}
	}

	/**
	 * Fetches a blank server inspection for this inspection's id, fills it from the local record,
	 * attaches the site and posts it. It returns true only if every step completes. Afterwards the
	 * local record holds the server's id, which the caller saves and later uses for the email.
	 */
	private boolean sendInspection(final Gson gson, Inspection inspection) {
		boolean rc = false;
		try {
			Log.d("QTrac", "Send inspection");

			String serverInspectionJson = ServiceAdapter.getNewInspection(inspection.getId());
			InspectionOnServer inspectionOnServer = gson.fromJson(serverInspectionJson, InspectionOnServer.class);

			try {
				inspectionOnServer.load(inspection);
				rc = true;
			} catch (Exception e) {
				Log.w("QTrac",e);
				return rc;
			}

			SiteOnServer site = new SiteOnServer();
			// The coordinates are parsed with Float.parseFloat, so a non-numeric value throws, and
			// the outer catch returns false.
			site.load(inspection);
			inspectionOnServer.setSite(site);
			
			String jsonInspection = gson.toJson(inspectionOnServer);
			Log.d("QTrac", jsonInspection);

			ServiceAdapter.createInspection(jsonInspection);
			inspection.setId(inspectionOnServer.getId());
		} catch (Exception e) {
			rc = false;
			Log.d("Login", "send inspection failed");
		}
		return rc;
	}

	/**
	 * Returns true only if the post completes without an exception; otherwise the attachment keeps
	 * its waiting status.
	 */
	private boolean sendAttachment(QuestionAttachment attachment) {
		boolean rc = false;
		try {
			QuestionAttachmentOnServer questionAttachmentOnServer = new QuestionAttachmentOnServer();
			questionAttachmentOnServer.setValues(attachment);
			String jsonAttachment = questionAttachmentOnServer.toJson();
			ServiceAdapter.postInspectionAttachment(jsonAttachment);
			rc = true;
		} catch (Exception e) {
			Log.e("Login", "send attachment failed");
		}
		return rc;
	}

	/**
	 * Sends the completion email to the address held in UserCache; it logs any exception and
	 * returns false.
	 */
	private boolean sendConfirmationEmail(Inspection inspection) {
		boolean rc = false;
		try {
			ServiceAdapter.sendInspectionEmail(inspection.getId(), UserCache.getEmail(this), "Inspection Complete", "Inspection Completed Successfully");
			rc = true;
		} catch (Exception e1) {
			Log.e("QTrac", "Exception posting inspection complete email", e1);
		}
		return rc;
	}
}
