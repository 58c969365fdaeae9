/*
 * Creates inspections from templates, stores them through InspectionDao and returns an Intent for
 * InspectionActivity carrying the stored row id as the "rowId" extra. One creation path loads a
 * template by title and builds the inspection with template.createInspection. The other builds it
 * with Inspection's site-aware constructor. The class also lists checklist template titles, wraps
 * a site's inspections as tickets and deletes an inspection by row id.
 */
package au.com.velnelor.networks.whs.model;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import au.com.velnelor.networks.qtrac.helpers.Timer;
import au.com.velnelor.networks.ticket.ifms.model.Ticket;
import au.com.velnelor.networks.whs.activity.InspectionActivity;
import au.com.velnelor.networks.whs.dao.InspectionDao;
import au.com.velnelor.networks.whs.dao.TemplateDao;

import java.util.ArrayList;
import java.util.List;

public class InspectionHelper {
	
	/**
	 * Looks the template up by title, logs how long that took, then hands over to
	 * startInspection2.
	 */
	public static Intent startInspection(Context context, String templateName, String siteName, String siteCellId, String siteCode, String siteNo, long latitude, long longitude) {
		TemplateDao templateDao = new TemplateDao();
		Timer t = new Timer();
		Template template = templateDao.findByTitle(context, templateName);
		Log.d("qTrac", t.elapsedTime("a loaded template " + templateName));
		Intent intent = startInspection2(context, template, siteName, siteCellId, siteCode, siteNo, latitude, longitude);
		return intent;
	}

	static public Intent startInspection2(Context context, Template template, String siteName, String siteCellId, String siteCode, String siteNo, long latitude, long longitude) {
		InspectionDao inspectionDao = new InspectionDao();
		// The inspection is stored first and the site details are set afterwards, so the update
		// call is what persists them. setSiteName also refreshes the summary's location answer.
		Inspection inspection = template.createInspection();
		inspectionDao.create(context, inspection);
		inspection.setSiteName(siteName);
		inspection.setSiteCellId(siteCellId);
		inspection.setSiteCode(siteCode);
		inspection.setSiteNo(siteNo);
		// Coordinates arrive as longs and are stored as their decimal string form.
		inspection.setLatitude("" + latitude);
		inspection.setLongitude("" + longitude);
		inspectionDao.update(context, inspection);
		long inspectionId = inspection.get_id();
		Intent intent = new Intent(context, InspectionActivity.class);
		intent.putExtra("rowId", inspectionId);
		return intent;
	}

	/**
	 * The constructor receives the site fields up front, so the summary's location answer is set
	 * at construction. A single create call then stores everything.
	 */
	public static Intent startInspection(Context context, Template template, String siteName, String siteCellId, String siteCode, String siteNo, long latitude, long longitude) {
		InspectionDao inspectionDao = new InspectionDao();
		Timer t = new Timer();
		Inspection inspection = new Inspection(template, siteName, siteCellId, siteCode, siteNo);
		// An id of -1 makes isDirty report true until the inspection is stored; the status is set
		// to 1.
		inspection.set_id(-1);
		inspection.setStatus(1);
		inspection.setLatitude("" + latitude);
		inspection.setLongitude("" + longitude);
		inspection.setCreatedOnToNow();
		// Logs the construction time and resets the timer.
		Log.d("qTrac", t.elapsedTimeAndReset("a create inspection from template"));
		inspectionDao.create(context, inspection);
		long inspectionId = inspection.get_id();
		Intent intent = new Intent(context, InspectionActivity.class);
		intent.putExtra("rowId", inspectionId);
		return intent;
	}
	
	//----------------------------------------------------------------------------------------------------------------------
	//					end of creation of inspections FROM templates
	//----------------------------------------------------------------------------------------------------------------------
	public static List<String> getAllChecklistTemplates(Context context) {
		TemplateDao templateDao = new TemplateDao();
		List<Template> checklistTemplates = templateDao.checklistShallowFindAll(context);
		List<String> checklistTemplateNames = new ArrayList<String>();
		for (Template aTemplate : checklistTemplates) {
			checklistTemplateNames.add(aTemplate.getTitle());
		}
		return checklistTemplateNames;
	}

	//----------------------------------------------------------------------------------------------------------------------
	//					Access of inspections AFTER they've been created
	//----------------------------------------------------------------------------------------------------------------------
	/**
	 * @return A List of ticket objects, with enough information to run the jumbotron.
	 */
	public static List<Ticket> getBySiteAsTicket(Context context, String siteCode) {
		List<Ticket> tickets = new ArrayList<Ticket>();
		InspectionDao inspectionDao = new InspectionDao();
		// Inspections are shallow-loaded, and each is wrapped in an InspectionTicket.
		List<Inspection> inspections = inspectionDao.shallowFindAllBySite(context, siteCode);
		for (Inspection inspection : inspections) {
			InspectionTicket t = new InspectionTicket(inspection);
			tickets.add(t);
		}
		return tickets;
		
	}

	/**
	 * Deletes the inspection stored under the given row id.
	 */
	public static void delete(Context context, long inspectionId) {
		InspectionDao inspectionDao = new InspectionDao();
		inspectionDao.delete(context, inspectionId);
	}
}
