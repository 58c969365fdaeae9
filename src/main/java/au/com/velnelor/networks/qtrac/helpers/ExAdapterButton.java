package au.com.velnelor.networks.qtrac.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.ses.ButtonItem;
import au.com.velnelor.networks.qtrac.ses.ButtonItemTagHolder;
import au.com.velnelor.networks.qtrac.ses.ButtonItemViewHolder;

import com.valvovio.barone.ExpandingEllipsizingTextView;

import java.util.List;

/**
 * The tile layout has a button and an optional tinted data icon.
 * The passed in data is a ButtonItem object. An item may instead be shown as a big button,
 * so the constructor supports a callback for that big button.
 */
public class ExAdapterButton extends ArrayAdapter<ButtonItem> {
 
	protected int resId = 0;
	protected LayoutInflater inflater;
    protected List<ButtonItem> listitem = null;

    protected View.OnClickListener mOnButtonClickCB;
    protected View.OnClickListener mOnRowClickCB;
    protected View.OnClickListener mOnBigButtonClickCB;

    public static final String RED = "RED";
    public static final String GREEN = "GREEN";
    public static final String YELLOW = "YELLOW";

    /** Standard tile, button clickable, no row or big button callbacks.
     */
    public ExAdapterButton(Context context, int resId, List<ButtonItem> dataList, View.OnClickListener onButtonClickCB) {
    	// Resource 0 is passed because getView inflates resId itself and never uses the
    	// superclass's default row layout.
    	super(context, 0, dataList);
    	this.resId = resId;
    	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// getView reads rows from this list by position, so it must be the same list the adapter
    	// counts.
    	listitem = dataList;

        mOnButtonClickCB = onButtonClickCB;
        mOnRowClickCB = null;
        mOnBigButtonClickCB = null;

    }

    /** Constructor that attaches click handlers against the row and on the big button.
     */
    public ExAdapterButton(Context context, int resId, List<ButtonItem> dataList, View.OnClickListener onButtonClickCB,
                           View.OnClickListener onRowClickCB, View.OnClickListener onBigButtonClickCB) {
        super(context, 0, dataList);
        this.resId = resId;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listitem = dataList;

        mOnButtonClickCB = onButtonClickCB;
        mOnRowClickCB = onRowClickCB;
        mOnBigButtonClickCB = onBigButtonClickCB;

    }

    /**
     * Creates the viewholder for the row, enabling its fields to be set here.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

    	ButtonItem item = listitem.get(position);

        ButtonItemViewHolder buttonItemViewHolder;
        if (rowView == null) {

            // Given we haven't a re-cycled view, create the viewholder to include
            // each text field in the view
        	rowView = inflater.inflate(this.resId, parent, false);
            buttonItemViewHolder = new ButtonItemViewHolder();
            buttonItemViewHolder.itemIcon = (TextView) rowView.findViewById(R.id.iconTile);
    	    buttonItemViewHolder.itemTitle = (TextView) rowView.findViewById(R.id.itemTitle);
    	    buttonItemViewHolder.itemContent = (ExpandingEllipsizingTextView) rowView.findViewById(R.id.itemContent);
            // The two-line limit is set only when the row is inflated; recycled rows keep the
            // limit from their first bind.
            buttonItemViewHolder.itemContent.setMaxLines2(2);
            buttonItemViewHolder.itemButton = (Button) rowView.findViewById(R.id.itemButton);
            buttonItemViewHolder.itemButton2 = (Button) rowView.findViewById(R.id.itemButton2);
        } else {
            // Given we're in re-cycling mode, the viewholder is there in
            // the view tag
            buttonItemViewHolder = (ButtonItemViewHolder) rowView.getTag();
        }

            // -1 means no known colour. An empty or unrecognised colour string leaves it at -1,
            // and that hides the icon.
            int colorResource = -1;
            // getColor() must not return null, since isEmpty() is called on it. The matches below
            // are exact and case-sensitive.
            if (!item.getColor().isEmpty()) {
                if (this.RED.equals(item.getColor())) {
                    colorResource = R.color.tile_red;
                    buttonItemViewHolder.itemIcon.setText("H");

                } else if (this.GREEN.equals(item.getColor())) {
                    colorResource = R.color.tile_green;
                    buttonItemViewHolder.itemIcon.setText("L");
                } else if (this.YELLOW.equals(item.getColor())) {
                    buttonItemViewHolder.itemIcon.setText("M");
                    colorResource = R.color.tile_yellow;
                }
            }

            // Both branches set visibility, so a recycled row never keeps the icon state of the
            // item it last showed.
            if (colorResource == -1) {
                buttonItemViewHolder.itemIcon.setVisibility(View.GONE);
            } else {
                buttonItemViewHolder.itemIcon.setVisibility(View.VISIBLE);
                buttonItemViewHolder.itemIcon.setBackgroundColor(this.getContext().getResources().getColor(colorResource));
            }

        // The tag is stored on every bind. A freshly inflated row has no holder in its tag until
        // this line runs.
        rowView.setTag(buttonItemViewHolder);

            // Check if we need to suppress anything (a recycled row may have been a big button)
            buttonItemViewHolder.itemContent.setVisibility(View.VISIBLE);
            // These resets must come before the big-button check, because a recycled row may still
            // have its content hidden and itemButton2 shown.
            buttonItemViewHolder.itemButton2.setVisibility(View.GONE);
            Object otherDetails = item.getOtherDetails();
            // Only a String equal to BIG_BUTTON marks a big-button row; any other object gives a
            // normal row.
            if ((otherDetails != null) && (otherDetails instanceof String)) {
                String otherAsString = (String)otherDetails;
                if (otherAsString.equals(ButtonItem.BIG_BUTTON)) {
                    buttonItemViewHolder.itemIcon.setVisibility(View.GONE);
                    buttonItemViewHolder.itemContent.setVisibility(View.GONE);
                    buttonItemViewHolder.itemButton.setVisibility(View.GONE);
                    buttonItemViewHolder.itemButton2.setVisibility(View.VISIBLE);
                    buttonItemViewHolder.itemButton2.setText(item.getButton());

                    // getBigButtonColor() must not be null here. A value other than RED or TEAL
                    // leaves the background unchanged, which on a recycled row may be the previous
                    // item's drawable.
                    if (item.getBigButtonColor().equals("RED")) {
                        buttonItemViewHolder.itemButton2.setBackgroundResource(R.drawable.site_red_button);
                    } else if (item.getBigButtonColor().equals("TEAL")) {
                        buttonItemViewHolder.itemButton2.setBackgroundResource(R.drawable.site_teal_button);
                    }
                }
            }

    /*
     * There's a viewholder and a tagholder. The viewholder holds the fields in the view
     * and the tagholder is needed to associate an individual rows items to the callback.
     */

        ButtonItemTagHolder buttonItemTagHolder = new ButtonItemTagHolder();
        // A fresh holder is built on every bind, so the callbacks receive the item now shown
        // rather than the one present when the view was inflated.
        buttonItemTagHolder.buttonItem = item;
        buttonItemTagHolder.viewHolder = buttonItemViewHolder;

        // The buttonItem hasn't been attached to the button and this row so do that now.
        if (item.getButton().isEmpty()) {
            buttonItemViewHolder.itemButton.setVisibility(View.GONE);
        } else {
            // Ensure the button is visible, unless the row is a big button, and link the callback for it
            buttonItemViewHolder.itemButton.setVisibility(ButtonItem.BIG_BUTTON.equals(item.getOtherDetails()) ? View.GONE : View.VISIBLE);
            buttonItemViewHolder.itemButton.setText(item.getButton());
            buttonItemViewHolder.itemButton.setTag(buttonItemTagHolder);

            buttonItemViewHolder.itemButton.setOnClickListener(mOnButtonClickCB);

            // If the row is clickable set the icon tag and the row callback
            if (mOnRowClickCB != null) {
                // The icon acts as the row's click target. It only gets a tag and listener when a
                // row callback was supplied.
                buttonItemViewHolder.itemIcon.setTag(buttonItemTagHolder);
                buttonItemViewHolder.itemIcon.setOnClickListener(mOnRowClickCB);

            }
            // If a big button is clickable, set on the button its callback. No tag
            // is set on the big button
            if (mOnBigButtonClickCB != null) {
                buttonItemViewHolder.itemButton2.setOnClickListener(mOnBigButtonClickCB);
            }
        }

        // And set the remaining viewholder fields from the item
        buttonItemViewHolder.itemContent.setText(item.getContent());

    	return rowView;
    }

}
