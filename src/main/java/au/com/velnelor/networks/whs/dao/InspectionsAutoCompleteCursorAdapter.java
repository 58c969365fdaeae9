/*
 * Shows template rows whose status is 0 in a list or auto-complete dropdown, newest _id first.
 * newView inflates the item layout, and bindView fills in the title, the description and a line
 * with the date and progress from the current cursor row. convertToString supplies the name column
 * as the text placed in the field when an item is chosen. Filtering calls
 * runQueryOnBackgroundThread, which uses a FilterQueryProvider if one is set and otherwise queries
 * through the DatabaseAdapter held for the adapter's lifetime.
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

public class InspectionsAutoCompleteCursorAdapter extends CursorAdapter implements Filterable {
    private DatabaseAdapter db;
    private final LayoutInflater mInflater;

    public InspectionsAutoCompleteCursorAdapter(Context context, Cursor c) {
        super(context, c);
        context.getContentResolver();
        db = new DatabaseAdapter(context);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.whs_inspection_list_item, parent, false);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.li_templateTitle)).setText(cursor.getString(cursor
                .getColumnIndex(TemplateColumns.TEMPLATETITLE)));
        ((TextView) view.findViewById(R.id.li_templateDescription)).setText(cursor.getString(cursor
                .getColumnIndex(TemplateColumns.TEMPLATEDESCRIPTION)));
        // A null progress reads "Not started". For example, progress "3/10" gives "<creation date>
        // - Progress: 3/10", with two spaces because the prefix starts with a space.
        String progress = cursor.getString(cursor.getColumnIndex(TemplateColumns.PROGRESS));
        if (progress == null) {
            progress = " - Progress: Not started";
        } else {
            progress = " - Progress: " + progress;
        }
        String dateAndProgress = cursor.getString(cursor.getColumnIndex(TemplateColumns.TEMPLATECREATIONDATE)) + " " + progress;
        ((TextView) view.findViewById(R.id.li_inspectionCreated)).setText(dateAndProgress);
    }

    @Override
    public String convertToString(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the name
        // column, so a provider's query must include it.
        final int numCol = cursor
                .getColumnIndexOrThrow(TemplateColumns.TEMPLATENAME);
        String name = cursor.getString(numCol);
        return name;
    }

    /**
     * Run the query on a background thread if necessary. Used by
     * {@link android.widget.Filter#filter(CharSequence)}
     *
     * @param constraint Query to use when filtering, can be null
     * @return Cursor
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        Cursor cursor;

        if (getFilterQueryProvider() != null) {
            cursor = getFilterQueryProvider().runQuery(constraint);
        } else {
            String[] whereArgs = null;

            StringBuilder where = new StringBuilder();
            where.append(TemplateColumns.STATUS).append(" = ");
            where.append(0);

            // Without a provider the constraint is ignored, so every status-0 row is returned
            // whatever was typed. The list projection must hold every column that bindView and
            // convertToString read.
            cursor = db.query(TemplateDao.CONTENT_URI, TemplateDao.TEMPLATES_LIST_PROJECTION, where.toString(), whereArgs, "_id DESC");
        }

        return cursor;
    }
}
