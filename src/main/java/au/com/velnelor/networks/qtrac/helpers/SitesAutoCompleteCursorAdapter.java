/*
 * Cursor adapter that shows each site on a two-line activated list item: the name on top and,
 * below it, the non-empty code, number, JV number, cell id and type, joined in that order.
 */
package au.com.velnelor.networks.qtrac.helpers;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.helpers.Site.Sites;

/**
 * Rows of the site list: the site name, then its codes and type
 * (cursor columns of {@link Sites#SITES_LIST_PROJECTION}).
 */
public class SitesAutoCompleteCursorAdapter extends CursorAdapter {

	private final LayoutInflater mInflater;

	public SitesAutoCompleteCursorAdapter(Context context, Cursor c) {
		super(context, c, 0);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Every row uses the platform's two-line activated layout, so a row in the activated state
		// is drawn highlighted.
		return mInflater.inflate(android.R.layout.simple_list_item_activated_2, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView name = (TextView) view.findViewById(android.R.id.text1);
		name.setText(cursor.getString(cursor.getColumnIndex(Sites.SITE_NAME)));

		StringBuilder codes = new StringBuilder();
		String[] columns = { Sites.SITE_CODE, Sites.SITE_NO, Sites.JV_NUMBER, Sites.CELL_ID, Sites.SITE_TYPE };
		for (String column : columns) {
			String value = cursor.getString(cursor.getColumnIndex(column));
			// Null or empty values are skipped and the rest are joined by two spaces, so code
			// "ABC", no site number and type "X" give "ABC  X".
			if (value != null && !value.isEmpty()) {
				codes.append(codes.length() > 0 ? "  " : "").append(value);
			}
		}
		TextView details = (TextView) view.findViewById(android.R.id.text2);
		details.setText(codes.toString());
	}
}
