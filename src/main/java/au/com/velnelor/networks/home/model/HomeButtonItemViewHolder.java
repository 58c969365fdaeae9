package au.com.velnelor.networks.home.model;

import android.widget.Button;
import android.widget.TextView;

/**
 * HomeButtonItemViewHolder is the container for the Home Button Item View
 * Holder. The View Holder helps to reflect the items on the tab display item.
 * 
 * 
 */
public class HomeButtonItemViewHolder {

	public TextView topLeft;
	public TextView topMiddle;
	public TextView topRight;
	public TextView middle;
	public TextView bottom;
	public TextView icon;
	public Button rightMiddleButton;
}
