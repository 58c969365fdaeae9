/*
 * Plain holder for one calendar event's title, description, and start and end times, filled
 * through setters and printed by toString.
 */
package au.com.velnelor.networks.calendar.dao;

import java.util.Date;

/**
 * An event read from the device calendar.
 */
public class CalendarEvent {

	private String title;
	private String description;
	private Date start;
	private Date end;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	@Override
	public String toString() {
		// Prints all four fields. An unset field appears as null, and the dates use Date's own
		// toString format.
		return "CalendarEvent [title=" + title + ", description=" + description + ", start=" + start + ", end=" + end + "]";
	}
}
