/*
 * Adapter that flattens titled sections into one list: each section adds one header row, drawn by
 * an ArrayAdapter of titles, followed by the rows of its own adapter. Position lookups walk the
 * sections in insertion order, subtracting each section's size plus one until the position falls
 * inside a section. Header rows are disabled, so only content rows can be clicked.
 */
package au.com.velnelor.networks.qtrac.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list made of sections, each a title (shown with the header layout) followed by the rows of its adapter.
 * Sections may come and go after the list is shown, and their rows differ, so rows are not recycled.
 */
public class MultiHeaderListAdapter extends BaseAdapter {
	/**
	 * The LinkedHashMap's insertion order sets the order of sections on screen; mHeaders holds the
	 * same titles for drawing the headers.
	 */
	private final Map<String, Adapter> mSections = new LinkedHashMap<String, Adapter>();
	private final ArrayAdapter<String> mHeaders;

	public MultiHeaderListAdapter(Context context, int headerLayout) {
		mHeaders = new ArrayAdapter<String>(context, headerLayout);
	}

	public void addSection(String section, Adapter adapter) {
		// Adding a title that already exists swaps in the new adapter without adding a second
		// header.
		if (mSections.put(section, adapter) == null) {
			mHeaders.add(section);
		}
		notifyDataSetChanged();
	}

	public void deleteSection(String section) {
		if (mSections.remove(section) != null) {
			mHeaders.remove(section);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : mSections.values()) {
			// Each section adds one extra row for its header, so sections of 2 and 3 rows give 7.
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		// With sections A (2 rows) and B (3 rows), position 4 lies past A's header and rows (4 >
		// 2), becomes 4 - 3 = 1 and maps to B's row 0. Positions past the end give null.
		for (Map.Entry<String, Adapter> section : mSections.entrySet()) {
			if (position == 0) {
				return section.getKey();
			}
			if (position <= section.getValue().getCount()) {
				return section.getValue().getItem(position - 1);
			}
			position -= section.getValue().getCount() + 1;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Every row is marked as not recyclable, and getView passes null as convertView, so each
		// row is built fresh.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// A header row's item is its title, which is a key in the map, so the row reports as
		// disabled.
		return !mSections.containsKey(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (Map.Entry<String, Adapter> section : mSections.entrySet()) {
			if (position == 0) {
				// The header view is looked up by the title's index in mHeaders, which follows the
				// same order as the sections.
				return mHeaders.getView(mHeaders.getPosition(section.getKey()), null, parent);
			}
			if (position <= section.getValue().getCount()) {
				return section.getValue().getView(position - 1, null, parent);
			}
			position -= section.getValue().getCount() + 1;
		}
		return null;
	}
}
