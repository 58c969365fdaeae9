/*
 * Plain public holder of one row's views, filled and read by the code that inflates and binds the
 * row.
 */
package au.com.velnelor.networks.qtrac.ses;

import android.widget.Button;
import android.widget.TextView;

import com.valvovio.barone.ExpandingEllipsizingTextView;

/**
 * The views of an {@link au.com.velnelor.networks.qtrac.helpers.ExAdapterButton} row.
 */
public class ButtonItemViewHolder {
	public TextView itemIcon;
	public TextView itemTitle;
	public ExpandingEllipsizingTextView itemContent;
	public Button itemButton;
	public Button itemButton2;
}
