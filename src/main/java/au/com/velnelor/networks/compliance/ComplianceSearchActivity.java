/*
 * Loads a list of people from the service, lets the user narrow it with action-bar search text,
 * and opens the training list for a tapped person. onCreate wires the click handler and starts
 * AsyncSearchPeople, whose background step stores the raw reply or error text in fields.
 * onPostExecute, on the UI thread, wraps these in a ComplianceSearchResponse and routes it to
 * onSearchError or onSearchOk. Only onSearchOk creates mArrayAdapter, so the query listener
 * filters nothing until a list has loaded.
 */
package au.com.velnelor.networks.compliance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import au.com.velnelor.networks.compliance.model.ComplianceSearchResponse;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.BaseAsyncTask;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.util.List;

public class ComplianceSearchActivity extends VelnelorSherlockActivity 
	{
	
	private SearchView searchView;
	private ListView mListView;
	private List<String> mList;
	ArrayAdapter<String> mArrayAdapter;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compliance_search);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mListView			= (ListView) findViewById (R.id.peopleList);
		mListView.setOnItemClickListener (new AdapterView.OnItemClickListener() 
			{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
				String person 		= (String) (parent.getItemAtPosition(position));
				// Text from the first '(' on is dropped, so "A B (C)" is passed on as "A B " with
				// its trailing space; an index of 0 or -1 keeps the whole string.
				int    bracketIndex = person.indexOf('(');
				if (bracketIndex > 0)
					person = person.substring (0, bracketIndex);
				
				Intent intent		= new Intent ();
			    intent.putExtra ("person", person);
			    intent.setClass (getApplicationContext (), ComplianceTrainingListActivity.class);
				startActivity (intent);
				}
			});

		// The empty argument array is enough because doInBackground reads no parameters.
		new AsyncSearchPeople (this).execute(new String [0]);
		}



	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    	{
    	boolean rc = true;
		switch (item.getItemId()) 
			{
			case android.R.id.home:
				onBackPressed();
				break;

			default:
				rc = super.onOptionsItemSelected(item);
			}

		return rc;
    	}	

	@Override 
	public boolean onCreateOptionsMenu (final Menu menu)
		{
		getSupportMenuInflater ().inflate (R.menu.search, menu);
		searchView = (SearchView) menu.findItem (R.id.menu_search).getActionView ();
		searchView.setOnQueryTextListener (new SearchView.OnQueryTextListener() 
			{
			@Override
			public boolean onQueryTextSubmit (String query) 
				{
				menu.findItem (R.id.menu_search).collapseActionView ();
				// Returning false leaves the SearchView to apply its default submit handling after
				// the collapse.
				return false;
				}

			@Override
			public boolean onQueryTextChange (String newText)
				{
				// no names to filter while the request runs, or after it failed
				if (mArrayAdapter == null)
					return false;

				// An empty prefix makes the ArrayAdapter filter show the full original list again.
				if (newText.length () > 0)
					mArrayAdapter.getFilter ().filter (newText);
				else
					mArrayAdapter.getFilter ().filter ("");

				return false;
				}
			});

		return true;
		}

	
	
    private void onSearchError (ComplianceSearchResponse error)
		{
		Toast.makeText (getBaseContext(), error.getError (), Toast.LENGTH_LONG).show ();
		}	

	
	private void onSearchOk (ComplianceSearchResponse resp)
		{
		// getPeople would return an empty list for an errored response, but only responses that
		// passed isOk reach this method.
		mList   			= resp.getPeople ();
		mArrayAdapter		= new ArrayAdapter<String> (this, android.R.layout.simple_list_item_1, mList);
		mListView.setAdapter (mArrayAdapter);
		}
	
	
	private class AsyncSearchPeople extends BaseAsyncTask 
		{
		private String mError  = "";
		private String mResult = "";
		
		public AsyncSearchPeople (Context context)
			{
			super (context);
			}

		@Override
		protected String doInBackground (String... params)
			{
			try
				{
				// Clearing both fields first means a failed call leaves mResult empty.
				mResult = "";
				mError  = "";
				mResult = ServiceAdapter.inxGetNames ();
				}
			catch (ServiceException se)
				{
				mError = se.getMessage ();
				Log.e ("QTrac", "error " + se);
				}
				
			// The outcome travels in mResult and mError, so the returned value is not used.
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
			ComplianceSearchResponse resp = null;
			// The error text takes priority, then a non-empty reply; an exception with a null
			// message leaves mError null and mResult empty, so it ends in the "no response
			// content" branch.
			if (mError != null && mError.length () > 0)
				resp = new ComplianceSearchResponse (-1, mError);
			else if (mResult.length() > 0)
				resp = new ComplianceSearchResponse (mResult);
			else
				resp = new ComplianceSearchResponse (-1, "no response content from the server");

			// A reply that fails JSON parsing sets "Internal Error" inside the response and is
			// routed here to onSearchError.
			if (!resp.isOk ())
				onSearchError (resp);
			else
				onSearchOk (resp);
			}
		}

	}
