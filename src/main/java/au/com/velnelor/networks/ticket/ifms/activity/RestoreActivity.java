/*
 * Lets the user enter a comment and restore a PR through the IFMS service. onCreate reads ticketId
 * and workGroup and fills the tag spinner through the base class. The Save item reads the comment,
 * passes it through addTagToComment, and runs AsyncSaveComment, which calls
 * ServiceAdapter.ifmsRestore in the background. The outcome is wrapped in an IfmsResponse: success
 * shows a toast and returns to the previous screen, and failure shows an error toast while the
 * user stays here.
 */
package au.com.velnelor.networks.ticket.ifms.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.security.IfmsAuthenticationToken;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.ticket.ifms.model.IfmsResponse;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * This class restores an IFMS PR with a comment.
 */
public class RestoreActivity extends IfmsTagBaseActivity {

	static Context mContext;
	private String mPrNumber;
	private String mWorkGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setIfmsActivity();
		setContentView(R.layout.ifms_restore);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
    	EasyTracker.getInstance().activityStart(this);
		mContext = getApplicationContext();

		Bundle b = getIntent().getExtras();
		mPrNumber = b.getString("ticketId");
		mWorkGroup = b.getString("workGroup");
		
        // Fills the tag spinner from the base class; addTagToComment in saveComment uses the tags
        // it provides.
        addIfmsTagsOnSpinner();

		getSupportActionBar().setTitle("Restore " + mPrNumber);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		// Respond to the action bar's Up/Home button
    		case android.R.id.home:
    			onBackPressed();
    			break;
	        case R.id.mnu_logout:
	        	IfmsAuthenticationToken.invalidateToken(this.getBaseContext());
	            Intent myIntent = new Intent(this.getBaseContext(), Main.class);
	            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	            startActivity(myIntent);
	            finish();
	            break;
	        default:
				return super.onOptionsItemSelected(item);
    	}
    	return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        // The XML options are inflated first, then Save is added with order 1.
        getSupportMenuInflater().inflate(R.menu.ticket_options, menu);
        
	   	item = menu.add(0, 0, 1, "Save");
        item.setIcon(R.drawable.ic_action_ok);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setOnMenuItemClickListener(onSaveMenuItemClickListener);
        
        return true;
    }

    private MenuItem.OnMenuItemClickListener onSaveMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			saveComment();
			return true;
		}
	};

	/**
	 * Restore the PR with the entered comment
	 */
    private void saveComment() {
		EditText commentTxt = (EditText)findViewById(R.id.comment);	
		String comment = commentTxt.getText().toString();
    	// The comment is sent even when empty; addTagToComment from the base class adds the chosen
    	// tag before sending.
    	new AsyncSaveComment(mPrNumber, addTagToComment(comment), mWorkGroup).execute();			
    }
    
	/**
	 * Call web service to restore the PR with the comment.
	 *
	 */
	private class AsyncSaveComment extends AsyncTask<String, String, String> {  

		private String mPrNumber = "";
		private String mComment = "";
		private String mError = "";
		private String mResult = "";
		private ProgressDialog mDialog = new ProgressDialog(RestoreActivity.this);

		public AsyncSaveComment(String prNumber, String comment, String workGroup) {
			mPrNumber = prNumber;
			mComment = comment;
		}
		
		@Override  
		protected void onPreExecute() {
			mDialog.setMessage("Please wait");
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
		}

		@Override  
		protected String doInBackground(String... arg0) {
			// A ServiceException gives its message, and any other exception gives its toString, so
			// most failures leave a non-empty mError. A ServiceException with a null message
			// leaves mError null and falls through to the result checks.
			try {
				mError = "";
				mResult = "";
				Log.d("Login", "pr = "+ mPrNumber);
				mResult = ServiceAdapter.ifmsRestore(mPrNumber, mComment);
			}  
			catch (ServiceException se) {
				mError = se.getMessage();
			}
			catch (Exception e) {  
				mError = e.toString();
			}  
			return(null);  
		}  

		@Override  
		protected void onProgressUpdate(String... values) {  
			super.onProgressUpdate(values);  
		}  

		@Override  
		protected void onPostExecute(String result) {  
			super.onPostExecute(result);  
			if (mDialog.isShowing()) { 
				mDialog.dismiss();
			}

			IfmsResponse resp;
			// An error becomes status -1 with its text; otherwise a non-empty service reply is
			// parsed by IfmsResponse, and an empty reply becomes status 0 with an empty message.
			if (mError != null && !mError.isEmpty())  {
				resp = new IfmsResponse(-1, mError);
			}
			else {
				if (mResult.length() > 0)
					resp = new IfmsResponse(mResult);
				else
					resp = new IfmsResponse(0, "");
			}
		
			if (!resp.isOk())
				onRestoreError(resp);
			else
				onRestoreOk();
		}  
	}

	/**
	 * Hides the soft keyboard before showing the error toast. Status below 0 comes from a local
	 * exception and shows its raw text; other statuses show a support message with the service's
	 * error text.
	 */
	private void onRestoreError(IfmsResponse resp) {
		EditText comment = (EditText)findViewById(R.id.comment);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);
		if (resp.getStatus() < 0)
			Toast.makeText(getApplicationContext(), resp.getErrorMsg(), Toast.LENGTH_LONG).show();
		else
			Toast.makeText(getApplicationContext(), "There has been an error and the comment cannot be saved. Please contact support@tickets.example(" + resp.getErrorMsg() + ")", Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns to the screen that opened this one, usually the PR view.
	 */
	private void onRestoreOk() {
		Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_LONG).show();
		// return to previous activity
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
