/*
 * Shows one person's compliance training records, whose name arrives as the "person" intent extra.
 * The name "unknown" skips the network and shows the no-induction message at once. Any other name
 * starts AsyncGetCompliance, which fetches the raw reply in the background and keeps it, or the
 * error text, in its fields for onPostExecute on the UI thread. There the reply becomes a
 * ComplianceTrainingResponse and goes either to onTrainingOk, which fills the list, or to
 * onTrainingError, which shows a toast. Every path that cannot list records ends in displayError.
 */
package au.com.velnelor.networks.compliance;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velnelor.networks.compliance.model.ComplianceTraining;
import au.com.velnelor.networks.compliance.model.ComplianceTrainingResponse;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.BaseAsyncTask;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.security.UserCache;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;

import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class ComplianceTrainingListActivity extends VelnelorSherlockActivity 
	{
	
	private static String NOT_INDUCTED = "Not Inducted";
	
	private ListView mListView;
	private List<String> mList			= new ArrayList<String> ();
	ArrayAdapter<String> mArrayAdapter;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compliance_search);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mListView			= (ListView) findViewById (R.id.peopleList);
		// Assumes the launching intent carries extras; with none, getExtras() returns null and
		// this line throws.
		String person 		= getIntent().getExtras().getString ("person");
		if ("unknown".equals (person))
			{
			getSupportActionBar().setTitle (NOT_INDUCTED);
			displayError ("There is no induction data for " + UserCache.getFullname (this) + " in INX");
			}
		else
			{
			getSupportActionBar().setTitle (person);
			new AsyncGetCompliance (this, person).execute(new String [0]);
			}
		}


	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    	{
    	// Home, the up button enabled in onCreate, closes the screen and reports the event as
    	// handled; other items fall through to the superclass.
    	boolean rc = true;
		switch (item.getItemId()) 
			{
			case android.R.id.home:
				finish ();
				break;

			default:
				rc = super.onOptionsItemSelected(item);
			}

		return rc;
    	}	

    
    private void onTrainingOk (ComplianceTrainingResponse resp)
		{
    	// Repeats the isOk test made in onPostExecute, so a failed response passed here still
    	// reaches onTrainingError.
    	if (resp.isOk())
    		{
	    	List<ComplianceTraining> t = resp.getTraining();
	    	if (t.isEmpty())
	    		{
	    		// A successful reply with no records means the person has no induction, and that
	    		// is shown in the error line instead of an empty list.
	    		displayError (NOT_INDUCTED); 
	    		}
	    	else
	    		{
		    	// Each record becomes one multi-line row through ComplianceTraining.toString;
		    	// mList is a field, so rows are appended to whatever it already holds.
		    	for (ComplianceTraining tt : t)
		        	mList.add (tt.toString ());
		    	ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_list_item_1, mList);
		    	mListView.setAdapter (arrayAdapter);
	    		}
    		}
    	else
    		{
    		onTrainingError (resp); 
    		}
		}	
	
    
    private void onTrainingError (ComplianceTrainingResponse errorResponse)
		{
    	// The toast carries the service's own error text, while the error line names the signed-in
    	// user from UserCache rather than the person being viewed.
    	Toast.makeText(getBaseContext(), errorResponse.getError (), Toast.LENGTH_LONG).show ();
    	displayError ("There is no induction data for " + UserCache.getFullname (this) + " in INX");
		}
    
    
    private void displayError (String errorMsg)
    	{
		// Sets the text of the inductionError view and makes it visible; every case that shows no
		// list goes through here.
		TextView error = (TextView) findViewById (R.id.inductionError);
		error.setText (errorMsg);
		error.setVisibility (View.VISIBLE);
	    }
	
	
	/**
	 * Fetches one person's compliance data off the UI thread; results pass through mResult and
	 * mError, because doInBackground always returns null.
	 */
	private class AsyncGetCompliance extends BaseAsyncTask 
		{
		private String mError  	= "";
		private String mResult 	= "";
		private String mPerson	= "";
		
		public AsyncGetCompliance (Context context, String person)
			{
			super (context);
			mPerson = person;
			}

		@Override
		protected String doInBackground (String... params)
			{
			try
				{
				// Both fields are cleared first, so if the call throws, mResult stays empty and
				// onPostExecute builds its response from mError.
				mResult = "";
				mError  = "";
				mResult = ServiceAdapter.inxGetComplianceForPerson (mPerson);
				}
			catch (ServiceException se)
				{
				mError = se.getMessage ();
				Log.e ("QTrac", "error " + se);
				}
				
			return (null);
			}


		@Override
		protected void onProgressUpdate (String... values)
			{
			super.onProgressUpdate(values);
			}


		@Override
		protected void onPostExecute (String result)
			{
			super.onPostExecute(result);
			ComplianceTrainingResponse resp = null;
			// Picks the response in a fixed order: a non-empty error wins, then non-empty content
			// is parsed, and an empty reply with no error becomes a failure with code -1, so resp
			// is never null below.
			if (mError != null && mError.length () > 0)
				resp = new ComplianceTrainingResponse (-1, mError);
			else if (mResult.length() > 0)
				resp = new ComplianceTrainingResponse (mResult);
			else
				resp = new ComplianceTrainingResponse (-1, "no response content from the server");

			if (!resp.isOk ())
				onTrainingError (resp);
			else
				onTrainingOk (resp);
			}
		}

	}
