/*
 * Turns a local inspection into a list tile showing its title, description, created date with
 * progress, abbreviation icon text and a status colour, identified by the inspection's numeric id.
 */
package au.com.velnelor.networks.whs.model;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.ticket.ifms.model.Ticket;

public class InspectionTicket extends Ticket {

	private long mInspectionId;
	
	public InspectionTicket(Inspection inspection) {
		super();
		mInspectionId = inspection.get_id();
		topLeft = inspection.getTitle();
		String progress = inspection.getProgress();
		String created = inspection.getCreatedOn();
		iconText = inspection.progress2abbreviationWithShallowLoad();
		middle = inspection.getDescription();
		
		// A created value "X" with null progress becomes "X - Progress: Not started".
		if (progress == null) 
			bottom = created + " - Progress: Not started";
		else 
			bottom = created + " - Progress: " + progress;
		

		
		// Complete maps to blue, sent to green and status 3 to orange; every other status falls
		// through to red.
		switch (inspection.getStatus()) {
		case Inspection.STATUS_COMPLETE:
			iconColor = R.color.tile_blue;
			break;
		case Inspection.STATUS_SENT: 
			iconColor = R.color.tile_green;
			break;
		case 3:
			iconColor = R.color.tile_orange;
			break;
		default:
			iconColor = R.color.tile_red;
		}
	}

	@Override
	public String getId() {
		return "" + mInspectionId;
	}

	/**
	 * Sorts by descending id: for ids 5 and 9, 5 compared with 9 gives 1, so 9 comes first. Null
	 * or itself returns 0.
	 */
	@Override
	public int compareTo(Ticket another) {
		int i = 0;
		if (another != null && another != this) {
			long myId = getIdAsLong();
			long otherId = another.getIdAsLong();
			if (myId > otherId)
				i = -1;
			else if (myId == otherId) 
				i = 0;
			else
				i = 1;
		}
		return i;
	}
}
