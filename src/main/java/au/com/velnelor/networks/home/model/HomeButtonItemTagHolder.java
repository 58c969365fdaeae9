package au.com.velnelor.networks.home.model;

/**
 * 
 * HomeButtonItemTagHolder is the holder container for HomeButtonItem that holds
 * the ViewHolder that encapsulates the data
 * 
 * 
 */
public class HomeButtonItemTagHolder {

	public HomeButtonItem buttonItem;
	public HomeButtonItemViewHolder viewHolder;
}
