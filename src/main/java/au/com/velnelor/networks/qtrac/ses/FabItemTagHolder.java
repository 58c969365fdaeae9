package au.com.velnelor.networks.qtrac.ses;

/**
 * Tag of a row's floating action button: the item of the row and the row's views.
 */
public class FabItemTagHolder {
	public FabItem fabItem;
	public FabItemViewHolder viewHolder;
}
