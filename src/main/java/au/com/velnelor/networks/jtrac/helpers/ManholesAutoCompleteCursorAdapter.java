/*
 * Supplies manhole suggestions to an auto-complete text field. A background filter query returns
 * manholes whose id or either name starts with the typed text. Each row shows the name with its
 * type, plus the id and owner, and picking a row puts its name in the field. One database helper
 * is reused for every query, and passing false to the superclass turns off automatic requery.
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

import au.com.velnelor.networks.jtrac.helpers.Manhole.Manholes;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;

public  class ManholesAutoCompleteCursorAdapter extends CursorAdapter implements Filterable {

	private final LayoutInflater mInflater;
	private DatabaseAdapter db;
	
	public ManholesAutoCompleteCursorAdapter(Context context, Cursor c) {
		super(context, c, false);

		db = new DatabaseAdapter(context);
		mInflater = LayoutInflater.from(context);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.jtrac_manhole_list_item, parent, false);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// A null, empty or whitespace-only name shows as NO_NAME, so name '  ' with type 'PIT'
		// reads 'NO_NAME (PIT)'; the type is not checked, so a null type prints as 'null'.
		final String manholeName = (cursor.getString(cursor.getColumnIndex(Manholes.NAME)) == null || "".equals(cursor.getString(cursor.getColumnIndex(Manholes.NAME)).trim()) ? "NO_NAME" : cursor.getString(cursor.getColumnIndex(Manholes.NAME)));
		final String manholeType = cursor.getString(cursor.getColumnIndex(Manholes.TYPE)); 
		
		TextView name = (TextView) view.findViewById(R.id.jmli_name);
		name.setText(manholeName + " (" + manholeType + ")");

		TextView id = (TextView) view.findViewById(R.id.jmli_id);
		id.setText(cursor.getString(cursor.getColumnIndex("_id")));
		
		TextView owner = (TextView) view.findViewById(R.id.jmli_owner);                
		owner.setText(cursor.getString(cursor.getColumnIndex(Manholes.OWNER)));
	}
 
	/**
	 * The returned name is the text placed in the field when a suggestion is picked;
	 * getColumnIndexOrThrow throws if the cursor lacks that column.
	 */
	@Override   
	public String convertToString(Cursor cursor) {
		final int numCol = cursor.getColumnIndexOrThrow(Manholes.NAME);
		return cursor.getString(numCol);
	}
	
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor cursor = null;
		
		if (getFilterQueryProvider() != null) {
			cursor = getFilterQueryProvider().runQuery(constraint);
		} else {

			StringBuilder buffer = null;
			String[] args = null;
			if (constraint != null) {
				buffer = new StringBuilder();
				// GLOB is case-sensitive, so both the columns and the typed text are upper-cased:
				// 'mh1' becomes 'MH1*' and matches 'MH12' but not 'XMH1'. A null constraint leaves
				// selection and args null, so every manhole comes back.
				buffer.append(Manholes.ID + " IS NOT NULL AND ");
				
				buffer.append("( UPPER(");
				buffer.append(Manholes.ID);
				buffer.append(") GLOB ? OR UPPER(");
				buffer.append(Manholes.NAME);
				buffer.append(") GLOB ? OR UPPER(");
				buffer.append(Manholes.NAME2);
				buffer.append(") GLOB ?)");
				// One identical argument is bound to each placeholder, in the order id, name,
				// second name.
				args = new String[] {
					constraint.toString().toUpperCase() + '*',
					constraint.toString().toUpperCase() + '*',
					constraint.toString().toUpperCase() + '*'
					};
			}
	            
			cursor = db.query(Manholes.CONTENT_URI, Manholes.MANHOLES_LIST_PROJECTION, 
					(buffer == null ? null : buffer.toString()), args, Manholes.DEFAULT_SORT_ORDER);
			}
		return cursor;
	}
}
