/*
 * A note attached to a task, read from one JSON object with four string keys. The String overload
 * logs parse errors and returns null, while the JSONObject overload throws them to its caller,
 * which is how Task.parse makes one bad note fail the whole task.
 */
package au.com.velnelor.networks.ticket.atom.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskNote {
	public static final String NOTE="note";
	public static final String CREATED_BY="createdBy";
	public static final String SAVED_TO="savedTo";
	public static final String CREATED_DATE="notesCreatedDate";

	private String note;
	private String createdBy;
	private String savedTo;
	private String createdDate;


	public TaskNote() {
	}

	public static TaskNote parse(String jsonString) {
		TaskNote notes=null;
		try
		{
			JSONObject jsonItem = new JSONObject(jsonString);
			notes = TaskNote.parse(jsonItem);
		}
		catch (JSONException e)
		{
			Log.w("QTrac", e);
		}
		return notes;
	}

	/**
	 * All four keys are required; a missing key throws JSONException before any note is returned,
	 * so no partly filled note reaches the caller.
	 */
	public static TaskNote parse(JSONObject jsonItem) throws JSONException {
		TaskNote note = new TaskNote();

		note.createdBy = jsonItem.getString(TaskNote.CREATED_BY);
		note.note = jsonItem.getString(TaskNote.NOTE);
		note.savedTo = jsonItem.getString(TaskNote.SAVED_TO);
		note.createdDate = jsonItem.getString(TaskNote.CREATED_DATE);
		
		return note;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getNote() {
		return note;
	}

	public String getSavedTo() {
		return savedTo;
	}

	public String getCreatedDate() {
		return createdDate;
	}
}
