/*
 * Turns JSON array text into tickets by passing each element to IfmsTicket.parse, in array order.
 */
package au.com.velnelor.networks.ticket.ifms.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tickets {
	public static List<Ticket> parseIfms( String json) {
	    List<Ticket> rc = new ArrayList<Ticket>();
        try {
        	JSONArray prs = new JSONArray(json);
        	for (int i = 0 ; i < prs.length(); ++i){
        		JSONObject jsonItem = prs.getJSONObject(i);
        		Ticket pr = IfmsTicket.parse(jsonItem);
        		rc.add(pr);
        	}
        } catch (JSONException e){
            String message = e.getMessage();
        }
    	return rc;
	}
}
