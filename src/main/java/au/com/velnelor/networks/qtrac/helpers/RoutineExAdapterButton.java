/*
 * List adapter for routine tiles. It lets the parent ExAdapterButton build each row, then attaches
 * the routine item and its view holder to the row's button and colours the row's icon. The click
 * callback passed in goes to the parent unchanged.
 */
package au.com.velnelor.networks.qtrac.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.ses.ButtonItem;
import au.com.velnelor.networks.qtrac.ses.ButtonItemViewHolder;
import au.com.velnelor.networks.qtrac.ses.RoutineButtonItem;
import au.com.velnelor.networks.qtrac.ses.RoutineButtonItemTagHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The routine tiles: an {@link ExAdapterButton} whose icon shows the routine's due state
 * (RED over a month overdue, ORANGE overdue, BLUE today, DARKBLUE future) and whose button
 * passes a {@link RoutineButtonItemTagHolder} to the callback.
 */
public class RoutineExAdapterButton extends ExAdapterButton {
	public static final String ORANGE = "ORANGE";
	public static final String DARKBLUE = "DARKBLUE";

	public RoutineExAdapterButton(Context context, int resId, List<RoutineButtonItem> dataList,
			View.OnClickListener onButtonClickCB) {
		// In Java generics a List of RoutineButtonItem is not a List of ButtonItem, so the items
		// are copied into a new list for the parent.
		super(context, resId, new ArrayList<ButtonItem>(dataList), onButtonClickCB);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = super.getView(position, convertView, parent);
		ButtonItemViewHolder viewHolder = (ButtonItemViewHolder) rowView.getTag();
		// listitem and RED come from the parent class; the cast relies on every item being a
		// RoutineButtonItem, which the constructor's list type gives.
		RoutineButtonItem item = (RoutineButtonItem) listitem.get(position);

		RoutineButtonItemTagHolder tagHolder = new RoutineButtonItemTagHolder();
		tagHolder.buttonItem = item;
		tagHolder.viewHolder = viewHolder;
		// The tag is set on every call, so if the parent hands back a reused row, its button
		// points to the item now shown.
		viewHolder.itemButton.setTag(tagHolder);

		// Any colour other than RED, ORANGE or DARKBLUE, null included, falls back to blue;
		// calling equals on the constant means a null colour causes no error.
		int colorResource = R.color.tile_blue;
		if (RED.equals(item.getColor())) {
			colorResource = R.color.tile_red;
		} else if (ORANGE.equals(item.getColor())) {
			colorResource = R.color.tile_orange;
		} else if (DARKBLUE.equals(item.getColor())) {
			colorResource = R.color.tile_darkblue;
		}
		viewHolder.itemIcon.setText("R");
		viewHolder.itemIcon.setVisibility(View.VISIBLE);
		viewHolder.itemIcon.setBackgroundColor(getContext().getResources().getColor(colorResource));
		return rowView;
	}
}
