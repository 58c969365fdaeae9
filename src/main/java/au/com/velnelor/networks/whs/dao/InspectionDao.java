/*
 * Reads, updates and deletes inspection rows through DatabaseAdapter queries on the template
 * content URI, converting each cursor row with the inherited asTemplate mapping. findById and
 * findByStatus attach each inspection's sections from SectionDao, while shallowFindAllBySite
 * returns bare rows. update and delete write the inspection row first, then pass each attached
 * section to SectionDao. Each method opens its own DatabaseAdapter and closes it before returning;
 * reads close the cursor and the adapter in a finally block.
 */
package au.com.velnelor.networks.whs.dao;

import android.content.Context;
import android.database.Cursor;

import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.whs.model.Inspection;
import au.com.velnelor.networks.whs.model.Section;

import java.util.ArrayList;
import java.util.List;

public class InspectionDao extends TemplateDao {

	@Override
	public Inspection findById(Context context, long id) {

		DatabaseAdapter dba = new DatabaseAdapter(context);
		Inspection inspection = null;

		Cursor cursor = null;
		try {
			cursor = dba.query(CONTENT_URI, TEMPLATES_ALL_PROJECTION, "_id = "
					+ id, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				inspection = asInspection(cursor, new Inspection());
				// The match is case-sensitive, so a title containing only "Checklist" leaves the
				// flag unset; with no matching row the method returns null.
				if(inspection.getTitle().contains("checklist"))
					inspection.setIsChecklist(true);
				SectionDao sectionDao = new SectionDao();
				List<Section> sections = sectionDao.findByTemplate_Id(context,inspection.get_id());
				inspection.setSections(sections);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dba.close();
		}

		return inspection;
	}

	/**
	 * Unlike findById this never sets the checklist flag. Sections are fetched after the cursor
	 * and adapter are closed, one SectionDao call per inspection.
	 */
	public List<Inspection> findByStatus(Context context, int status) {

		DatabaseAdapter dba = new DatabaseAdapter(context);
		List<Inspection> inspections;

		Cursor cursor = null;
		try {
			cursor = dba.query(CONTENT_URI, TEMPLATES_ALL_PROJECTION, "status = "+status,null, null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				inspections = new ArrayList<Inspection>(cursor.getCount());

				do {
					inspections.add(asInspection(cursor, new Inspection()));
				} while (cursor.moveToNext());

			} else {
				inspections = new ArrayList<Inspection>(0);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dba.close();
		}

		SectionDao sectionDao = new SectionDao();
		for(Inspection aInspection : inspections) {
			List<Section> sections = sectionDao.findByTemplate_Id(context, aInspection.get_id());
			aInspection.setSections(sections);
		}

		return inspections;

	}

	/**
	 * Returns rows for one site whose status is not 0, highest _id first, with no sections
	 * attached.
	 */
	public List<Inspection> shallowFindAllBySite(Context context, String siteCode) {

		DatabaseAdapter dba = new DatabaseAdapter(context);
		List<Inspection> inspections;

		Cursor cursor = null;
		try {
			StringBuilder where = new StringBuilder();
			where.append(TemplateColumns.STATUS).append(" != ");
			where.append(0);
			where.append(" and ").append(TemplateColumns.SITECODE);
			where.append(" = ?");
			// String.valueOf turns a null siteCode into the text "null", which is then bound as a
			// literal value.
			String[] whereArgs = { String.valueOf(siteCode) };
			
			StringBuilder orderBy = new StringBuilder();
			orderBy.append(TemplateColumns._ID).append(" DESC");
					
			cursor = dba.query(CONTENT_URI, TEMPLATES_ALL_PROJECTION, where.toString(), whereArgs,orderBy.toString());

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				inspections = new ArrayList<Inspection>(cursor.getCount());

				do {
					inspections.add(asInspection(cursor, new Inspection()));
				} while (cursor.moveToNext());

			} else {
				inspections = new ArrayList<Inspection>(0);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dba.close();
		}

		return inspections;
	}
		
	/**
	 * Returns only the row count of the inspection update; the results of the section updates are
	 * ignored.
	 */
	public int update(Context context, Inspection inspection) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		String[] whereArgs = {String.valueOf(inspection.get_id())};
		int rc = dba.update(CONTENT_URI, asContentValues(inspection), "_id = ?", whereArgs);

		dba.close();

		SectionDao sectionDao = new SectionDao();
		for (Section aSection : inspection.getSections()) {
			sectionDao.update(context, aSection);
		}
		
		return rc;
	}

	/**
	 * Only sections attached to the passed object are deleted, after the inspection row.
	 */
	public void delete(Context context, Inspection inspection) {
		DatabaseAdapter dba = new DatabaseAdapter(context);
		String[] whereArgs = {String.valueOf(inspection.get_id())};
		dba.delete(CONTENT_URI, "_id = ?", whereArgs);

		dba.close();

		SectionDao sectionDao = new SectionDao();
		for (Section aSection : inspection.getSections()) {
			sectionDao.delete(context, aSection);
		}
	}

	/**
	 * Going through findById loads the sections, so they are deleted too; an unknown id does
	 * nothing.
	 */
	public void delete(Context context, long inspection_id)
	{
		Inspection inspection = findById(context,inspection_id);
		if(inspection!=null)
			delete(context,inspection);
	}
	
	public Inspection asInspection(Cursor cursor, Inspection model) {
		// The cast holds only when asTemplate returns an Inspection, such as the model passed in.
		return (Inspection) asTemplate(cursor, model);
	}

}
