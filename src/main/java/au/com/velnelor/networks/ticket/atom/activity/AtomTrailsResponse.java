/*
 * Turns a trails reply into a list of strings: either construct it from a status and error or from
 * JSON, then call getTrails to parse the inherited result as a JSON array.
 */
package au.com.velnelor.networks.ticket.atom.activity;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A class extending AtomResponse and is used after retrieving a trails request.
 *
 */
public class AtomTrailsResponse extends AtomResponse {

	public AtomTrailsResponse(int status,String error) {
		super(status,error);
	}
	
	public AtomTrailsResponse(String json) {
		super(json);
	}
	
	public List<String> getTrails() {
		JSONArray trails;
		List<String> result = new ArrayList<String>();
		try {
			// If the result isn't a JSON array, the list comes back empty.
			trails = new JSONArray(getResult());
			for(int i = 0;i < trails.length();i++) {
				String aTrail = trails.getString(i);
				result.add(aTrail);
			}
			
		} catch (JSONException e) {
			// Items added before a parse failure stay in the returned list.
			Log.w("QTrac", e);
		}
		return result;
	}

}
