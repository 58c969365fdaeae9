/*
 * Binds each HomeButtonItem in the list to a row inflated from the given layout, caching the row's
 * child views in a HomeButtonItemViewHolder kept as the row's tag so recycled rows skip the
 * findViewById lookups. The optional right button and the icon tile each get a
 * HomeButtonItemTagHolder pairing the item with its holder, so the two shared click listeners can
 * tell which row was tapped.
 */
package au.com.velnelor.networks.home.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.R;

import java.util.List;

/**
 * HomeAdapterButton is an array adapter used for Home Display Log Book and the
 * HomeButtonItem list. This is an extension of the ArrayAdapter to provide code
 * for the view items to be added to the display list.
 * 
 * 
 */
public class HomeAdapterButton extends ArrayAdapter<HomeButtonItem> {

	/**
	 * Same list reference handed to the superclass; getView reads items from it by position.
	 */
	List<HomeButtonItem> dataList;
	private View.OnClickListener onButtonClickCB;
	private View.OnClickListener onRowClickCB;
	private int resId = 0;
	private LayoutInflater inflater;

	/**
	 * Exact, case-sensitive values matched against item.getIconColor() to pick the tile background
	 * colour.
	 */
	public static final String RED = "RED";
	public static final String GREEN = "GREEN";
	public static final String YELLOW = "YELLOW";
	public static final String ORANGE = "ORANGE";
	public static final String BLUE = "BLUE";

	public HomeAdapterButton(Context context, int textViewResourceId, List<HomeButtonItem> objects,
			View.OnClickListener onButtonClickCB, View.OnClickListener onRowClickCB) {
		// Passes 0 as the base resource because getView is overridden and inflates resId itself.
		super(context, 0, objects);
		this.resId = textViewResourceId;
		this.dataList = objects;
		this.onButtonClickCB = onButtonClickCB;
		this.onRowClickCB = onRowClickCB;
		// Inflater is fetched once here and reused for every new row.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		HomeButtonItem item = dataList.get(position);

		HomeButtonItemViewHolder buttonItemViewHolder;

		// A null convertView means no row is being recycled, so a new one is inflated and its
		// holder built and stored as its tag.
		if (rowView == null) {

			rowView = inflater.inflate(resId, parent, false);

			buttonItemViewHolder = new HomeButtonItemViewHolder();
			buttonItemViewHolder.icon = (TextView) rowView.findViewById(R.id.iconTile);
			buttonItemViewHolder.topLeft = (TextView) rowView.findViewById(R.id.topLeft);
			buttonItemViewHolder.topMiddle = (TextView) rowView.findViewById(R.id.topMiddle);
			buttonItemViewHolder.topRight = (TextView) rowView.findViewById(R.id.topRight);
			buttonItemViewHolder.middle = (TextView) rowView.findViewById(R.id.middle);
			buttonItemViewHolder.bottom = (TextView) rowView.findViewById(R.id.bottom);
			buttonItemViewHolder.rightMiddleButton = (Button) rowView.findViewById(R.id.rightMiddleButton);

			rowView.setTag(buttonItemViewHolder);

		} else {

			buttonItemViewHolder = (HomeButtonItemViewHolder) rowView.getTag();
		}

		// A fresh tag holder per bind means a recycled row's views point at the current item, not
		// the one they showed before.
		HomeButtonItemTagHolder tagHolder = new HomeButtonItemTagHolder();
		tagHolder.buttonItem = item;
		tagHolder.viewHolder = buttonItemViewHolder;

		// An empty button text hides the button with GONE, so it takes no layout space.
		if (item.getRightMiddleButtonText().isEmpty()) {
				buttonItemViewHolder.rightMiddleButton.setVisibility(View.GONE);
		} else {
			buttonItemViewHolder.rightMiddleButton.setVisibility(View.VISIBLE);
			buttonItemViewHolder.rightMiddleButton.setText(item.getRightMiddleButtonText());
			buttonItemViewHolder.rightMiddleButton.setTag(tagHolder);
			buttonItemViewHolder.rightMiddleButton.setOnClickListener(onButtonClickCB);
		}

		buttonItemViewHolder.icon.setText(item.getIconText());

		buttonItemViewHolder.topLeft.setText(item.getTopLeft());
		buttonItemViewHolder.topMiddle.setText(item.getTopMiddle());
		buttonItemViewHolder.topRight.setText(item.getTopRight());
		buttonItemViewHolder.middle.setText(item.getMiddle());
		buttonItemViewHolder.bottom.setText(item.getBottom());

		int color = -1;

		// Constants sit on the left of equals, so a null icon colour matches nothing instead of
		// throwing.
		if (RED.equals(item.getIconColor())) {
			color = R.color.tile_red;

		} else if (GREEN.equals(item.getIconColor())) {
			color = R.color.tile_green;

		} else if (YELLOW.equals(item.getIconColor())) {
			color = R.color.tile_yellow;

		} else if (ORANGE.equals(item.getIconColor())) {
			color = R.color.tile_orange;

		} else if (BLUE.equals(item.getIconColor())) {
			color = R.color.tile_blue;

		}

		buttonItemViewHolder.icon.setText(item.getIconText());
		buttonItemViewHolder.icon.setBackgroundColor(getContext().getResources().getColor(color));

		// The icon only becomes clickable when a row callback was supplied, unlike the button,
		// whose listener is set without a check.
		if (onRowClickCB != null) {
			buttonItemViewHolder.icon.setTag(tagHolder);
			buttonItemViewHolder.icon.setOnClickListener(onRowClickCB);
		}

		return rowView;
	}
}
