/*
 * Binds each Ticket in a list to a row view inflated from a caller-supplied layout, filling six
 * text fields and two background colours from the ticket's getters. The constructor keeps the
 * layout id and the same list it hands to ArrayAdapter, and getView reads items from that kept
 * list by position.
 */
package au.com.velnelor.networks.ticket.ifms.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.ticket.ifms.model.Ticket;

import java.util.List;

public class TicketAdapter extends ArrayAdapter<Ticket> {

	private LayoutInflater inflater;
	private int resId = 0;
	private List<Ticket> listitem;

	public TicketAdapter(Context context, int textViewResourceId,
			List<Ticket> objects) {
		// Passes 0 as the layout id because getView inflates its own layout from resId rather than
		// using ArrayAdapter's default row.
		super(context, 0, objects);
		resId = textViewResourceId;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listitem = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflates a new row on every call, with parent supplying layout parameters but without
		// attaching the row to it.
		View view = inflater.inflate(resId, parent, false);

		// Set the text data
		Ticket item = listitem.get(position);
		TextView topLeft = null;
		TextView topMiddle = null;
		TextView topRight = null;
		TextView middle = null;
		TextView bottom = null;
		TextView iconTile = null;

		try {
			// The layout must hold these six ids as TextViews; a missing id gives null and fails
			// at setText below.
			iconTile = (TextView) view.findViewById(R.id.iconTile);
			topLeft = (TextView) view.findViewById(R.id.topLeft);
			topMiddle = (TextView) view.findViewById(R.id.topMiddle);
			topRight = (TextView) view.findViewById(R.id.topRight);
			middle = (TextView) view.findViewById(R.id.middle);
			bottom = (TextView) view.findViewById(R.id.bottom);
		} catch (ClassCastException e) {
			throw e;
		}

		iconTile.setText(item.getIconText());
		// Icon and row colours are treated as colour resource ids and resolved through the view's
		// resources.
		iconTile.setBackgroundColor(view.getResources().getColor(
				item.getIconColor()));

		topLeft.setText(item.getTopLeft());
		topMiddle.setText(item.getTopMiddle());
		topRight.setText(item.getTopRight());
		middle.setText(item.getMiddle());
		bottom.setText(item.getBottom());

		view.setBackgroundColor(view.getResources().getColor(
				item.getBackgroundColor()));

		return view;
	}
}
