/*
 * Implements a password login screen. btnLogin reads whichever password field is showing and
 * starts AsyncValidateVelnelorAccount. Its worker thread calls the login service and, on an "OK"
 * result, also fetches the user's primary workgroup, that workgroup's hold queues and the full
 * workgroup list. All of these are stored in activity fields rather than returned. onPostExecute
 * then hands those fields to onAuthenticationOk, which re-parses the login JSON, rebuilds the
 * cached lists and opens TicketTabActivity, or to onAuthenticationError, which shows a message and
 * leaves the screen open for another try.
 */
package au.com.velnelor.networks.ticket.ifms.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.Main;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.security.IfmsAuthenticationToken;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.ticket.ifms.model.IfmsWorkgroupAndHoldQueueCache;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IfmsLoginActivity extends SherlockActivity {
	private EditText  mPasswordEditText;
	private EditText mPasswordEditVisibleText;
	private TextView mErrorText;
	private CheckBox mShowPassword;
	private String mPassword;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	/**
	 * Written by the background task's worker thread and read in onPostExecute on the UI thread;
	 * an empty mResult means the login call gave nothing back.
	 */
	private String mResult = "";
	private String mResultWG = "";
	private String mResultHQs = "";
	private String mResultAllWGs = "";
	private String mError = "";
    /**
     * Shown when the login JSON parses but its "Login" value is not "OK".
     */
    private final String BAD_LOGIN_MSG = "Bad password. You have 3 password attempts before your IFMS accounts gets locked.";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.password_login);
		
		// getSupportActionBar can return null, so it is only hidden when one exists.
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker("UA-00000000-0");
		
		//report user visit
		EasyTracker.getInstance().activityStart(this);
		
		mShowPassword = (CheckBox)findViewById(R.id.showPassword);
		mPasswordEditText = (EditText)findViewById(R.id.password);
		mPasswordEditVisibleText = (EditText)findViewById(R.id.passwordVisible);
		TextView contact = (TextView)findViewById(R.id.linkForgotten);
		// Opens the help page in whatever app handles ACTION_VIEW for the URL, usually a browser.
		contact.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String url = "https://helpdesk.example/ias/assets/help/qtracHelp.html#ifms";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		
		TextView headingText = (TextView) findViewById(R.id.loginText);
		headingText.setText("IFMS Password");

		mErrorText = (TextView)findViewById(R.id.error);
		// The missing-network notice is only a warning; the login button stays usable and a failed
		// call is reported later through onAuthenticationError.
		if (!ServiceAdapter.isNetworkAvailable(this)){
			mErrorText.setVisibility(View.VISIBLE);
			mErrorText.setText(getResources().getString(R.string.ifms_no_internet_in_login));
		}
    }
    
    @Override
    public void onBackPressed() {
    	onCancelButtonClick(null);
    }
    
    public void onCancelButtonClick(View view) {
		Intent myIntent = new Intent(this, Main.class);
		// NEW_TASK together with CLEAR_TASK empties the current task, so Main becomes its root and
		// Back from Main cannot return to this login screen.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(myIntent);
	}

	public void btnLogin(View view) {
		if (mShowPassword.isChecked()){
			mPassword = mPasswordEditVisibleText.getText().toString();
		}else{
			mPassword = mPasswordEditText.getText().toString();
		}
		
		// An empty password does nothing at all: no task is started and no message is shown.
		if (mPassword.length() > 0) {
			AsyncValidateVelnelorAccount valVelnelorAccount = new AsyncValidateVelnelorAccount(
					mPassword);
			valVelnelorAccount.execute();
		}
	}
	
	/**
	 * Each toggle clears the field being hidden, so at most one field keeps text and btnLogin
	 * always reads the visible one; a password typed before toggling has to be retyped.
	 */
	public void checkboxShowPassword(View view)
    {
    	if (mShowPassword.isChecked()){
    		mPasswordEditVisibleText.setVisibility(View.VISIBLE);
    		mPasswordEditText.setVisibility(View.GONE);
    		mPasswordEditText.setText("");
    	}else{
    		mPasswordEditVisibleText.setVisibility(View.GONE);
    		mPasswordEditVisibleText.setText("");
    		mPasswordEditText.setVisibility(View.VISIBLE);
    	}
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Only the error text depends on connectivity; the login button is made visible in both
		// branches.
		if (!ServiceAdapter.isNetworkAvailable(this)){
			mErrorText.setVisibility(View.VISIBLE);
			mErrorText.setText(getResources().getString(R.string.ifms_no_internet_in_login));
			Button loginButton = (Button) findViewById(R.id.btnLogin);
			loginButton.setVisibility(View.VISIBLE);
		}else{
			mErrorText.setVisibility(View.GONE);
			Button loginButton = (Button) findViewById(R.id.btnLogin);
			loginButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute with the raw JSON strings the task collected; a
	 * missing "Login" key or malformed JSON lands in the catch block with the server error text.
	 */
	private void onAuthenticationOk(String loginResultJson, String userWGJson, String ifmsHqListJson,
			String ifmsAllWGsListJson) {
		
		String loginResult;
		try {
			// Both caches are reset before the result is checked, so a bad password or bad JSON
			// leaves them empty rather than holding a previous user's lists.
			IfmsWorkgroupAndHoldQueueCache.resetWorkgroupAndHoldqueues(this);
			IfmsWorkgroupAndHoldQueueCache.resetAllWorkgroups(this);
			JSONObject jsonObject = new JSONObject(loginResultJson);
			loginResult = jsonObject.getString("Login");
	        if ("OK".equals(loginResult)){
	            IfmsAuthenticationToken.saveToken(getBaseContext(),"notARealToken");
	            mGaTracker.sendEvent("qtrac", "ifms", "login ok", null);
	            mPasswordEditVisibleText.setText("");
	        	getSherlock().setProgressBarVisibility(false);
				mErrorText.setVisibility(View.GONE);
	            String wgPrimary = IfmsWorkgroupAndHoldQueueCache.parse(userWGJson);
	            IfmsWorkgroupAndHoldQueueCache.saveWorkgroup(this, wgPrimary);
	            List<String> wgAndHqList = IfmsWorkgroupAndHoldQueueCache.parseHqList(ifmsHqListJson);
	            // The primary workgroup goes in front of its hold queues, e.g. primary "A" with
	            // queues ["Q1","Q2"] is saved as ["A","Q1","Q2"].
	            if (wgPrimary.length() > 0)
	            	wgAndHqList.add(0, wgPrimary);
	            IfmsWorkgroupAndHoldQueueCache.saveWorkgroupAndHoldqueues(this, wgAndHqList);
	            List<String> sortedWorkgrouplist = IfmsWorkgroupAndHoldQueueCache.parseHqList(ifmsAllWGsListJson);
	            // Natural String order is case-sensitive, so "Zed" sorts before "alpha".
	            Collections.sort(sortedWorkgrouplist);
	            IfmsWorkgroupAndHoldQueueCache.saveAllWorkgroups(this, sortedWorkgrouplist);
	    		
	    		//opening ifms tickets
    			Intent myIntent = new Intent(this, TicketTabActivity.class);
    			startActivity(myIntent);
    			// Finishing means Back from the ticket screen does not come back to the password
    			// form.
    			finish();
	        }else{
	        	mGaTracker.sendEvent("qtrac", "ifms", "login error", null);
	        	onAuthenticationError(BAD_LOGIN_MSG);
	        }
		} catch (JSONException e) {
			onAuthenticationError("It looks like the qTrac server is not running correctly. Please contact " + 
					getResources().getString(R.string.qtracdropboxemail) + ". ");
		}
		
	}

	private void onAuthenticationError(String error) {
		mGaTracker.sendEvent("qtrac", "ifms", "login error", null);
		mErrorText.setVisibility(View.VISIBLE);
		mErrorText.setText(error);
    	mShowPassword.setVisibility(View.VISIBLE);
	}
	
	/**
	 * AsyncTask that shows a modal "Please wait" dialog, makes every service call off the UI
	 * thread, then dismisses the dialog and picks the success or error path.
	 */
	private class AsyncValidateVelnelorAccount extends AsyncTask<String, String, String> {

        private Exception exception = null;
        private String mPassword = "";
        private ProgressDialog mDialog;

        public AsyncValidateVelnelorAccount(String password) {
        	mDialog = new ProgressDialog(IfmsLoginActivity.this);
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            mDialog.setMessage("Please wait");
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
        	
        	try {
        		// Cleared at the start of each attempt so that the empty check in onPostExecute
        		// reflects this call, not an earlier one.
        		mResult = "";
        		mError = "";
        		Log.d("Login", "doing ifms login");
    			mResult = ServiceAdapter.getIfmsLogin(mPassword);
    			String loginResult;
    			boolean postLoadExecute = false;
    			try {
    				JSONObject jsonObject = new JSONObject(mResult);
    				loginResult = jsonObject.getString("Login");
					if ("OK".equals(loginResult)) {
						postLoadExecute = true;
					}
				} catch (JSONException e) {
					// an unparsable result counts as a failed login
				}
    			// The extra lookups are made only when the login itself said "OK"; otherwise only
    			// mResult is set and onAuthenticationOk reports the bad password.
    			if (postLoadExecute) {
					mResultWG = ServiceAdapter.getIfmsUser();
					String wgPrimary = IfmsWorkgroupAndHoldQueueCache.parse(mResultWG);
					if (wgPrimary.length() > 0) {
						mResultHQs = ServiceAdapter.getIfmsWorkgroupsOrHoldQueues(wgPrimary);
						// The empty argument is the request whose result is stored as the full
						// workgroup list.
						mResultAllWGs = ServiceAdapter.getIfmsWorkgroupsOrHoldQueues("");
					}else{
						// When the user has no primary workgroup, a fixed default is written into
						// mResultWG as well, so onAuthenticationOk parses the same workgroup that
						// was used for the hold-queue request.
						mResultWG = "[{\"ifmsdefaultworkgroup\":\"NSWMOB\"}]";
						wgPrimary = "NSWMOB";
						mResultHQs = ServiceAdapter.getIfmsWorkgroupsOrHoldQueues(wgPrimary);
						mResultAllWGs = ServiceAdapter.getIfmsWorkgroupsOrHoldQueues("");
					}
    			}
    			
    		} catch (ServiceException se) {
    			// A service failure's message is appended to the error text shown in
    			// onPostExecute, and mResult usually stays empty, which selects that path.
    			mError = se.getMessage();
    		} catch (Exception e) {
    			this.exception = e;
    		}
        	
            // The result is carried in the outer fields instead, so the return value is unused.
            return null;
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
            
            // Any non-empty response goes to onAuthenticationOk, which itself tells "OK" from a
            // bad password; null or empty means the call failed before returning anything.
            if ((mResult != null) && (mResult.length() > 0))
            	onAuthenticationOk(mResult, 
            		mResultWG,
            		mResultHQs, 
            		mResultAllWGs);
            else
            	onAuthenticationError("It looks like the qTrac server is not running correctly. Please contact " + 
            			getResources().getString(R.string.qtracdropboxemail) + ". " + mError);
        }

    }
}
