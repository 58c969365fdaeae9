package au.com.velnelor.networks.compliance.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ComplianceSearchResponse
	{
	private List<String> mPeople;
	private String mError = null;


	public ComplianceSearchResponse (int status, String error)
		{
		mError = error;
		}

	
	public ComplianceSearchResponse (String json)
		{
		mPeople = new ArrayList<String> ();
		 
		try 
			{
			JSONArray jsonPeople = new JSONArray (json);
			for (int i = 0; i < jsonPeople.length (); i++)
				mPeople.add (jsonPeople.getJSONObject(i).getString ("searchResponse"));
			}
		catch (JSONException e)
			{
			Log.w ("QTrac", "corrupted search response");
			mError = "Internal Error";
			}
		}
	
	
	public String getError ()
		{
		return (mError);
		}
	
	
	public List<String> getPeople ()
		{
		return (isOk () ? mPeople : new ArrayList<String> ());
		}
	
	
	/**
	 * Is the response complete? 
	 *   A search response is complete when no error is set.
	 * @return true if response is complete. False otherwise.
	 */
	public boolean isOk ()
		{
		// The state is considered to be incomplete when error is set.
		return (mError == null);
		}
	
	}
