/*
 * Adapts a cursor of marker rows to list items. It inflates the marker list item layout for each
 * new view and fills its name, id and depth texts from cursor columns looked up by name.
 */
package au.com.velnelor.networks.markers;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import au.com.velnelor.networks.markers.MarkerDao.MarkerTable;
import au.com.velnelor.networks.qtrac.R;

/**
 * Binds the rows of the markers list (MARKERS_LIST_PROJECTION) to the list item layout.
 */
public class MarkerAutoCompleteCursorAdapter extends CursorAdapter implements Filterable {

    private final LayoutInflater mInflater;

    public MarkerAutoCompleteCursorAdapter(Context context, Cursor c) {
        // Passing false means the adapter does not requery the cursor itself when the content
        // changes. The owner must supply a new cursor to show new data.
        super(context, c, false);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing the parent with attachToRoot false applies the parent's layout params without
        // adding the view, because the list adds it itself.
        return mInflater.inflate(R.layout.marker_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String markerName = cursor.getString(cursor.getColumnIndex(MarkerTable.NAME));
        // A null or blank name shows as NO_NAME, so a name of two spaces with type Pit reads
        // "NO_NAME (Pit)".
        if (markerName == null || markerName.trim().isEmpty()) {
            markerName = "NO_NAME";
        }

        TextView name = (TextView) view.findViewById(R.id.mli_name);
        name.setText(markerName + " (" + cursor.getString(cursor.getColumnIndex(MarkerTable.TYPE)) + ")");

        TextView id = (TextView) view.findViewById(R.id.mli_id);
        // Reads the _id column by its literal name, which CursorAdapter already requires the
        // cursor to have.
        id.setText(cursor.getString(cursor.getColumnIndex("_id")));

        TextView depth = (TextView) view.findViewById(R.id.mli_depth);
        // Values print with Java's double formatting, so a depth of 1.5 and an offset of 2 show as
        // "Depth 1.5, Offset 2.0".
        depth.setText("Depth " + cursor.getDouble(cursor.getColumnIndex(MarkerTable.DEPTH))
                + ", Offset " + cursor.getDouble(cursor.getColumnIndex(MarkerTable.OFFSET)));
    }
}
