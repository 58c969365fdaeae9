/*
 * Feeds splice suggestions to an auto-complete field. Filtering runs a query that matches the
 * typed prefix against a splice's id, name or manhole. Each suggestion shows the name with its
 * model, plus the id, owner and high-profile value, and picking one puts the splice name in the
 * field. One database helper serves every filter query, and automatic requery is off.
 */
package au.com.velnelor.networks.jtrac.helpers;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import au.com.velnelor.networks.jtrac.helpers.Splice.Splices;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;

public  class SplicesAutoCompleteCursorAdapter extends CursorAdapter implements Filterable {

	private final LayoutInflater mInflater;
	private DatabaseAdapter db;
	
	public SplicesAutoCompleteCursorAdapter(Context context, Cursor c) {
		super(context, c, false);

		db = new DatabaseAdapter(context);
		mInflater = LayoutInflater.from(context);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.jtrac_splice_list_item, parent, false);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// Only a null name becomes NO_NAME; an empty or blank name is kept, so name '' with model
		// 'X' reads ' (X)', and a null model prints as 'null'.
		final String spliceName = (cursor.getString(cursor.getColumnIndex(Splices.NAME)) == null ? "NO_NAME" : cursor.getString(cursor.getColumnIndex(Splices.NAME)));
		final String spliceModel = cursor.getString(cursor.getColumnIndex(Splices.MODEL)); 
		
		TextView name = (TextView) view.findViewById(R.id.js_li_name);
		name.setText(spliceName + " (" + spliceModel + ")");

		TextView id = (TextView) view.findViewById(R.id.js_li_id);
		id.setText(cursor.getString(cursor.getColumnIndex("_id")));
		
		TextView owner = (TextView) view.findViewById(R.id.js_li_owner);                
		owner.setText(cursor.getString(cursor.getColumnIndex(Splices.OWNER)));

		TextView profile = (TextView) view.findViewById(R.id.js_li_profile);                
		// The high-profile column is shown as its raw string value, with no mapping to text.
		profile.setText(cursor.getString(cursor.getColumnIndex(Splices.HIGH_PROFILE)));
	}
 
	@Override   
	public String convertToString(Cursor cursor) {
		// A picked suggestion inserts this name; getColumnIndexOrThrow throws
		// IllegalArgumentException if the projection lacks the column.
		final int numCol = cursor.getColumnIndexOrThrow(Splices.NAME);
		return cursor.getString(numCol);
	}
	
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor cursor = null;
		
		// A query provider set by the caller replaces the built-in search entirely, including its
		// handling of null constraints.
		if (getFilterQueryProvider() != null) {
			cursor = getFilterQueryProvider().runQuery(constraint);
		} else {

			StringBuilder buffer = null;
			String[] args = null;
			// With a constraint, the search is a prefix match: 'ab' becomes 'AB*' and is compared
			// with the upper-cased id, name and manhole, so 'Ab-3' matches. With none, no
			// selection is sent and all splices come back in default order.
			if (constraint != null) {
				buffer = new StringBuilder();
				buffer.append(Splices.ID + " IS NOT NULL AND ");
				
				buffer.append("( UPPER(");
				buffer.append(Splices.ID);
				buffer.append(") GLOB ? OR UPPER(");
				buffer.append(Splices.NAME);
				buffer.append(") GLOB ? OR UPPER(");
				buffer.append(Splices.MANHOLE);
				buffer.append(") GLOB ?)");
				// Three identical arguments, one for each GLOB placeholder in order.
				args = new String[] {
					constraint.toString().toUpperCase() + '*',
					constraint.toString().toUpperCase() + '*',
					constraint.toString().toUpperCase() + '*'
					};
			}
	            
			cursor = db.query(Splices.CONTENT_URI, Splices.SPLICES_LIST_PROJECTION, 
					(buffer == null ? null : buffer.toString()), args, Splices.DEFAULT_SORT_ORDER);
			}
		return cursor;
	}
}
