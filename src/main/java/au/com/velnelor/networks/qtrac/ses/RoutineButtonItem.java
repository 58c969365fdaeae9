package au.com.velnelor.networks.qtrac.ses;

import java.util.Map;

/**
 * A routine tile: a {@link ButtonItem} whose other details hold the routine's
 * taskName, techName and rangeStartDate.
 */
public class RoutineButtonItem extends ButtonItem {

	public RoutineButtonItem(long id, String title, String content, String button, String color,
			Map<String, String> details) {
		super(id, title, content, button, color);
		setOtherDetails(details);
	}
}
