/*
 * Stores a comma-joined list of email addresses in the app's default shared preferences, so the
 * list survives restarts. The JSON setter reads each object's "email" value, skips null entries,
 * joins the rest with commas and passes the string to the String setter; the getter splits that
 * string back into a list. The preferences handle is fetched once from the first Context given and
 * reused by every later call.
 */
package au.com.velnelor.networks.ticket.atom.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AtomCache {

	private static final String ATOM_GL_OR_FC_EMAILS = "AtomGlOrFcEmails";

	/**
	 * Shared by all the static methods and null until init runs; the String setter and the getter
	 * both call init before using it.
	 */
	private static SharedPreferences m_preferences = null;

	private static void init(Context context) {
		if (m_preferences == null)
		{
			m_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
	}

    public static void setGlOrFcEmails(Context context, JSONArray uploadDispatchers) {
    	StringBuilder builder = new StringBuilder();
        try
    	{
    		String sep = "";
    	    for (int i = 0; i < uploadDispatchers.length(); i++)
    	    {
    	    	uploadDispatchers.getString(i);
    	    	String email = uploadDispatchers.getJSONObject (i).getString("email");
    	    	// The literal text "null" is skipped as well as a real null, so neither ends up in
    	    	// the stored list.
    	    	if (email != null && !"null".equals(email))
    	    	{
    	    	    builder.append(sep).append(email);
    	    	    // sep is empty before the first kept address and a comma after it, so
    	    	    // ["a","b"] becomes "a,b" with no leading comma.
    	    	    sep = ",";
    	    	}
    	    }
    	}
    	catch (JSONException e)
    	{
    	}
    	// The exception above is swallowed and this call still runs, so addresses gathered before
    	// a JSON error are saved.
    	setGlOrFcEmails (context, builder.toString());
    }


    public static void setGlOrFcEmails(Context context, String emails) {
    	AtomCache.init(context);
    	SharedPreferences.Editor editor = AtomCache.m_preferences.edit();
        editor.putString(AtomCache.ATOM_GL_OR_FC_EMAILS, emails);
        // commit writes synchronously and returns only once the value is stored.
        editor.commit();
    }

    /**
     * Gets list of possible GL or FC to select from
     *	 
     * @return List<String> list of email addresses of GL's or FC's
     */
    public static List<String> getGlOrFcEmails(Context context) {
    	List<String> rc;
    	init (context);
    	String s = m_preferences.getString(AtomCache.ATOM_GL_OR_FC_EMAILS, "");
    	// An empty stored string gives an empty list; split alone would give a list holding one
    	// empty string.
    	if (s == null || s.length() == 0)
    	{
    		rc = new ArrayList<String>();
    	}
    	else
    	{
    		// Copied into an ArrayList so callers can add or remove items, which the fixed-size
    		// Arrays.asList view would reject.
    		rc = new ArrayList<String>(Arrays.asList(s.split(",")));
    	}
    	return rc;
    }

}
