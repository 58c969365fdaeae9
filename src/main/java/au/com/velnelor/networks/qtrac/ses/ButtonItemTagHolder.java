package au.com.velnelor.networks.qtrac.ses;

/**
 * Tag of a row's button: the item of the row and the row's views.
 */
public class ButtonItemTagHolder {
	public ButtonItem buttonItem;
	public ButtonItemViewHolder viewHolder;
}
