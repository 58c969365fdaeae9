/*
 * Binds template rows into tile-style items from the ticket_list_item layout. Each item has a
 * coloured icon tile holding a progress abbreviation, the title at top left, the description in
 * the middle, and the creation date with progress at the bottom. The class adds no query of its
 * own, so filtering falls back to CursorAdapter's default: it runs a FilterQueryProvider if one is
 * set and otherwise keeps the current cursor. The rows shown are therefore those of the cursor
 * passed in.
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
import au.com.velnelor.networks.whs.model.Inspection;

public class InspectionsTileAutoCompleteCursorAdapter extends CursorAdapter implements Filterable {
    private DatabaseAdapter db;
    private final LayoutInflater mInflater;

    public InspectionsTileAutoCompleteCursorAdapter(Context context, Cursor c) {
        super(context, c);
        context.getContentResolver();
        db = new DatabaseAdapter(context);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.ticket_list_item, parent, false);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView iconTile = (TextView) view.findViewById(R.id.iconTile);

        // Only statuses equal to STATUS_COMPLETE, STATUS_SENT or 3 change the tile background; any
        // other value leaves it as it was.
        int status = cursor.getInt(cursor.getColumnIndex(TemplateColumns.STATUS));

        // Tile colour depends on the inspection status
        if (status == Inspection.STATUS_COMPLETE) {
            iconTile.setBackgroundColor(view.getResources().getColor(R.color.tile_blue));
        } else if (status == Inspection.STATUS_SENT) {
            iconTile.setBackgroundColor(view.getResources().getColor(R.color.tile_green));
        } else if (status == 3) {
            iconTile.setBackgroundColor(view.getResources().getColor(R.color.tile_orange));
        }

        ((TextView) view.findViewById(R.id.topLeft)).setText(cursor.getString(cursor
                .getColumnIndex(TemplateColumns.TEMPLATETITLE)));
        ((TextView) view.findViewById(R.id.topMiddle)).setText("");
        ((TextView) view.findViewById(R.id.topRight)).setText("");
        ((TextView) view.findViewById(R.id.middle)).setText(cursor.getString(cursor
                .getColumnIndex(TemplateColumns.TEMPLATEDESCRIPTION)));

        String progress = cursor.getString(cursor.getColumnIndex(TemplateColumns.PROGRESS));

        // progress2abbreviation gets the raw column value, which may be null, before progress is
        // rewritten into display text below.
        iconTile.setText(Inspection.progress2abbreviation(progress));
        // A null value shows "Not started". For example, "3/10" becomes "<creation date>  -
        // Progress: 3/10".
        if (progress == null) {
            progress = " - Progress: Not started";
        } else {
            progress = " - Progress: " + progress;
        }
        String dateAndProgress = cursor.getString(cursor.getColumnIndex(TemplateColumns.TEMPLATECREATIONDATE)) + " " + progress;
        ((TextView) view.findViewById(R.id.bottom)).setText(dateAndProgress);
    }

    @Override
    public String convertToString(Cursor cursor) {
        // Throws IllegalArgumentException when the cursor has no name column. The returned name is
        // the text put into the field when an item is picked.
        final int numCol = cursor
                .getColumnIndexOrThrow(TemplateColumns.TEMPLATENAME);
        String name = cursor.getString(numCol);
        return name;
    }
}
