/*
 * Feeds an autocomplete dropdown with templates read from the local database. As the user types,
 * runQueryOnBackgroundThread builds a filtered query, unless a FilterQueryProvider has been set.
 * newView inflates one row layout per suggestion, and bindView fills it with the template title
 * and description. When a suggestion is picked, convertToString puts the template name, not the
 * title, into the text field.
 */
package au.com.velnelor.networks.whs.dao;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.whs.dao.TemplateDao.TemplateColumns;

/**
 * The Class TemplatesAutoCompleteCursorAdapter.
 */
public class TemplatesAutoCompleteCursorAdapter extends CursorAdapter implements Filterable {

	/** The m inflater. */
	private final LayoutInflater mInflater;
	
	/** The db. */
	private DatabaseAdapter db;
	
	/**
	 * Instantiates a new templates auto complete cursor adapter.
	 *
	 * @param context the context
	 * @param c the c
	 */
	public TemplatesAutoCompleteCursorAdapter(Context context, Cursor c) {
	     super(context, c);
	     context.getContentResolver();
	     // The adapter keeps this database helper for its lifetime, and the default query in
	     // runQueryOnBackgroundThread runs through it.
	     db = new DatabaseAdapter(context);
	     mInflater = LayoutInflater.from(context);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.whs_template_list_item, parent, false);
        return view;
    }

	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
    public void bindView(View view, Context context, Cursor cursor) {
		
		final TextView fileNameTextView = (TextView) view.findViewById(R.id.li_templateTitle);
		// Columns are looked up by name on each bind, so the cursor must come from a projection
		// that includes both the title and the description.
		fileNameTextView.setText(cursor.getString(cursor.getColumnIndex(TemplateColumns.TEMPLATETITLE)));

		final TextView fileDescTextView = (TextView) view.findViewById(R.id.li_templateDescription);
		fileDescTextView.setText(cursor.getString(cursor.getColumnIndex(TemplateColumns.TEMPLATEDESCRIPTION)));
    }

	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#convertToString(android.database.Cursor)
	 */
	@Override
	public String convertToString(Cursor cursor) {
		// Unlike bindView, a missing name column here throws IllegalArgumentException instead of
		// returning -1.
		final int numCol = cursor.getColumnIndexOrThrow(TemplateColumns.TEMPLATENAME);
		final String name = cursor.getString(numCol);
		return name;
	}

	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#runQueryOnBackgroundThread(java.lang.CharSequence)
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// A provider set by the caller replaces the built-in query entirely, including the status
		// filter.
		if (getFilterQueryProvider() != null) {
			 return getFilterQueryProvider().runQuery(constraint);
		}

		Cursor cursor = null;
		String[] args = null;
		String sortOrder = TemplateDao.DEFAULT_SORT_ORDER;

		StringBuilder where = new StringBuilder();
		
		where.append(TemplateColumns.STATUS).append(" = ").append(0);
		// A null constraint, such as a cleared field, skips the title match and returns every
		// template whose status is 0.
		if (constraint != null) {
			where.append(" AND UPPER(").append(TemplateColumns.TEMPLATETITLE).append(") GLOB ?");
			// Upper-casing both sides makes the prefix match case-insensitive. For example, typing
			// "fi" binds "FI*", which matches titles such as "Fire Drill" or "first aid".
			args = new String[] { constraint.toString().toUpperCase() + '*' };
		}
		cursor = db.query(TemplateDao.CONTENT_URI, TemplateDao.TEMPLATES_LIST_PROJECTION, where.toString(), args, sortOrder);
		
		return cursor;
	}
	
}
