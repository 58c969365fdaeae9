package au.com.velnelor.networks.compliance.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplianceTrainingResponse
	{
	private List<ComplianceTraining> mTraining;
	private String mError  = null;

	
	public ComplianceTrainingResponse (int status, String error)
		{
		mError = error;
		}
	
	
	public ComplianceTrainingResponse (String json)
		{
		mTraining = new ArrayList<ComplianceTraining> ();
		
		try 
			{
			JSONObject 	compliance		= new JSONObject (json);
			JSONArray  	jsonTraining 	= compliance.getJSONArray ("records");
			int 		i;
			for (i = 0; i < jsonTraining.length (); i++)
				{
				ComplianceTraining t = new ComplianceTraining ();
				t.setComplianceName (jsonTraining.getJSONObject (i).getString ("compliance"));
				t.setEmployer (jsonTraining.getJSONObject (i).getString ("employer"));
				t.setExpiryStatus (jsonTraining.getJSONObject (i).getString ("expiryStatus"));
				t.setExpiryDate (jsonTraining.getJSONObject (i).getString ("expiryDate"));
				mTraining.add (t);
				}
			}
		catch (JSONException e)
			{
			Log.w ("QTrac", "corrupted training response");
			mError = "Internal Error";
			}
		
		if (mTraining.isEmpty ())
			mError = "No training for the user";
		}
	
	
	public String getError ()
		{
		return (mError);
		}
	

	public List<ComplianceTraining> getTraining ()
		{
		return (isOk () ? mTraining : new ArrayList<ComplianceTraining> ());
		}
	
	
	/**
	 * Is the response complete? 
	 *   A training response is complete when no error is set.
	 * @return true if response is complete. False otherwise.
	 */
	public boolean isOk ()
		{
		// The state is considered to be incomplete when error is set.
		return (mError == null);
		}
	
	}
