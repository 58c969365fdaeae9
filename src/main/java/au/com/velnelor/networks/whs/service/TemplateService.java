/*
 * Downloads the template list from the server and replaces the stored templates with the active
 * ones, recording the attempt and download times. It then replies through the Messenger in the
 * intent extras with a status code and the raw response text.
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
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.whs.dao.TemplateDao;
import au.com.velnelor.networks.whs.model.Template;
import au.com.velnelor.networks.whs.model.TemplateDownloadTimer;
import au.com.velnelor.networks.whs.model.TemplateOperations;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateService extends IntentService {

	/**
	 * TEMPLATES_ERROR means the response could not be parsed as JSON, and TEMPLATES_CANT_CHECK
	 * means an exception escaped the fetch or store.
	 */
	public final static int TEMPLATES_OK           = 0;
	public final static int TEMPLATES_ERROR        = 2;
	public final static int TEMPLATES_CANT_CHECK   = 3;
	private int result                             = TEMPLATES_OK;
	private AuthenticationToken mToken;


	public TemplateService() {
		super("TemplateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.w("QTrac", "got request");
		String rcMsg="";
		int rc = TEMPLATES_OK;

		try {
			Log.d("QTrac", "Check templates");
			final TemplateDownloadTimer templateDownloadTimer = new TemplateDownloadTimer();
			// The attempt is recorded before the request, so it is logged even when the download
			// fails.
			templateDownloadTimer.setDownloadAttempt(this);
			rcMsg = ServiceAdapter.getTemplates();
			// The read timestamp is saved only after the stored templates have been replaced.
			if (convertJsonToTemplates(rcMsg)) {
				TemplateOperations.saveTemplatesReadTimestamp(this.getBaseContext());
			} else {
				rc = TEMPLATES_ERROR;
			}
		} catch (Exception e) {
			rc = TEMPLATES_CANT_CHECK;
			Log.d("Login", "Template check connection has timed out");
		}
		
		Bundle extras = intent.getExtras();
		if (extras != null) {
			Messenger messenger = (Messenger) extras.get("MESSENGER");
			Message msg = Message.obtain();
			msg.arg1 = -1;
			msg.arg2 = rc;
			// obj carries the raw server response; it stays an empty string when the fetch itself
			// threw.
			msg.obj = rcMsg;
			try {
				Log.w("QTrac", "sent reply ");
				messenger.send(msg);

			} catch (android.os.RemoteException e1) {
				Log.w("QTrac", "Exception sending message", e1);
			}
		}
	}

	/**
	 * Expects an object whose "records" array holds one template per element, decoded with a plain
	 * Gson so that all fields are read. A JSONException returns false; other exceptions propagate
	 * to the caller's catch.
	 */
	private boolean convertJsonToTemplates(String json) {
		try {
			final Context context = this.getApplicationContext();
			final TemplateDao templateDao = new TemplateDao();
			final List<Template> serverTemplates = new ArrayList<Template>();
			final Gson gson = new Gson();

			final JSONObject jsonObject = new JSONObject(json);
			final JSONArray recordsJsonArray = jsonObject.getJSONArray("records");
			int recordCount = recordsJsonArray.length();
			for (int n = 0; n < recordCount; n++) {
				final String aTemplateJson = recordsJsonArray.getString(n);
				final Template template = gson.fromJson(aTemplateJson, Template.class);
				if (template.isActive()) {
					serverTemplates.add(template);
				}
			}

			// replace all stored templates with the active ones from the server
			TemplateDao.deleteAllTemplates(context);

			// Deletion runs only after every record has parsed, so a malformed response leaves the
			// old templates in place; if no template is active, the store ends up empty.
			for (final Template aTemplate : serverTemplates) {
				templateDao.create(context, aTemplate);
			}
			final TemplateDownloadTimer templateDownloadTimer = new TemplateDownloadTimer();
			// The downloaded time is set only after every template has been created.
			templateDownloadTimer.setDownloaded(this);

		} catch (JSONException e) {
			Log.w("QTrac", e);
			return false;
		}
		return true;
	}
}
