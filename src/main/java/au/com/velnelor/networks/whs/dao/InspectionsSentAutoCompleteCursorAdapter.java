/*
 * Lists template rows with status 2 or 3, newest _id first, for a list or auto-complete field.
 * Each row shows the title with its site code, the description, and the creation date followed by
 * the row id, such as "<date> (Inspection 42)". Rows whose status equals Inspection.STATUS_SENT
 * are drawn green, and the rest use the default text colours that newView reads from the inflated
 * layout. A FilterQueryProvider, if set, replaces the built-in query, and convertToString returns
 * the name column as the chosen item's text.
 */
package au.com.velnelor.networks.whs.dao;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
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

public class InspectionsSentAutoCompleteCursorAdapter extends CursorAdapter implements Filterable {
    private DatabaseAdapter db;
    private final LayoutInflater mInflater;
    /**
     * Default title colours read by newView. Because newView runs before a new view is first
     * bound, this is set before bindView uses it to undo the green.
     */
    private ColorStateList mTextColors;

    public InspectionsSentAutoCompleteCursorAdapter(Context context, Cursor c) {
        super(context, c);
        context.getContentResolver();
        db = new DatabaseAdapter(context);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.whs_inspection_list_item, parent, false);
        mTextColors = ((TextView) view.findViewById(R.id.li_templateTitle)).getTextColors();
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView titleTextView = (TextView) view.findViewById(R.id.li_templateTitle);
        TextView descriptionTextView = (TextView) view.findViewById(R.id.li_templateDescription);
        TextView creationDateTextView = (TextView) view.findViewById(R.id.li_inspectionCreated);

        // A null title or site code prints as "null", because string concatenation converts null
        // that way.
        String title = cursor.getString(cursor.getColumnIndex(TemplateColumns.TEMPLATETITLE)) + " - "  +
                cursor.getString(cursor.getColumnIndex(TemplateColumns.SITECODE));

        titleTextView.setText(title);
        descriptionTextView.setText(cursor.getString(cursor
                .getColumnIndex(TemplateColumns.TEMPLATEDESCRIPTION)));

        String creationDate = cursor.getString(cursor.getColumnIndex(TemplateColumns.TEMPLATECREATIONDATE))
                + " (Inspection " + cursor.getString(cursor.getColumnIndex(TemplateColumns.ID)) + ")";

        creationDateTextView.setText(creationDate);

        int status = cursor.getInt(cursor
                .getColumnIndex(TemplateColumns.STATUS));

        // Both branches set colours because views are recycled. Without the else, a view first
        // bound to a sent row would stay green when rebound to a row of another status.
        if (status == Inspection.STATUS_SENT) {
            int green = Color.parseColor("#006400");
            titleTextView.setTextColor(green);
            descriptionTextView.setTextColor(green);
            creationDateTextView.setTextColor(green);
        } else {
            titleTextView.setTextColor(mTextColors);
            descriptionTextView.setTextColor(mTextColors);
            creationDateTextView.setTextColor(mTextColors);
        }
    }

    @Override
    public String convertToString(Cursor cursor) {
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
            where.append(2);
            where.append(" or ");
            where.append(TemplateColumns.STATUS).append(" = ");
            where.append(3);

            // The constraint is ignored when there is no provider. The or clause needs no brackets
            // because it forms the whole where clause.
            cursor = db.query(TemplateDao.CONTENT_URI, TemplateDao.TEMPLATES_LIST_PROJECTION, where.toString(), whereArgs, "_id DESC");
        }

        return cursor;
    }
}
