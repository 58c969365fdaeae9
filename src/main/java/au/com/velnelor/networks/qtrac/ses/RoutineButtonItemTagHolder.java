package au.com.velnelor.networks.qtrac.ses;

/**
 * Tag of a routine row's button: the routine of the row and the row's views.
 */
public class RoutineButtonItemTagHolder {
	public RoutineButtonItem buttonItem;
	public ButtonItemViewHolder viewHolder;
}
