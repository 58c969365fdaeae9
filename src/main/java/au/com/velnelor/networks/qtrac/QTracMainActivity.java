package au.com.velnelor.networks.qtrac;

import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.security.AuthenticationToken;
import au.com.velnelor.networks.service.ServiceAdapter;

import com.splunk.mint.Mint;

/**
 * This class is displayed first on application launch.
 * Indicates that the app is installing.
 * Gets database ready.
 * Then checks the agreement to terms and conditions is done.
 * Then it forwards to Login or HOME (Main)
 *
 */
public class QTracMainActivity extends VelnelorSherlockActivity {
  private static final int ACTIVITY_ID_TERMS_AND_CONDITIONS = 3;
  private TextView m_error;
  private boolean mIsDatabaseError;
  private View m_exitButton;
  private SharedPreferences mPreferences;
  private DevicePolicyManager devicePolicyManager;
  private ComponentName deviceAdmin;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
    // The application context is passed so the stored reference does not hold on to this activity.
    ServiceAdapter.setContext(getApplicationContext());
    AppPreferenceManager.setEnvironmentDefault(getApplicationContext());
    Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
    devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
    deviceAdmin = new ComponentName(this, DeviceAdmin.class);
		// If the app is an active device administrator, it gives that role up on every launch.
		if (devicePolicyManager.isAdminActive(deviceAdmin)) {
		    devicePolicyManager.removeActiveAdmin(deviceAdmin);
		}

    // Starts as true so that onResume, which runs before the install task finishes, does not start
    // Login. Only the task sets it to false.
    mIsDatabaseError = true;
    showTheView();

    // Create the database (decompressing it in a background task as well)
    new DbInstallTask(this).execute();
  }

  public void onClickButtonExit(View v) {
    finish();
  }

  // On error, displays the message and the exit button.
  private void onError(String localizedMessage) {
      // Any exception from DatabaseAdapter is reported as a memory shortage, with the exception's
      // own message added in brackets.
      m_error.setText("You don't have enough memory available to complete the installation. " +
        "The application needs around 58mb to uncompress the database before it can run. (Error " + localizedMessage + ")" );
      m_error.setVisibility(View.VISIBLE);
      m_exitButton.setVisibility(View.VISIBLE);
  }

  /**
   * Show the view in installation mode
   */
  private void showTheView() {
    // Update the view
    setContentView(R.layout.install_progress);

    // Disable the home button of the action bar
    getSupportActionBar().setHomeButtonEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    getSupportActionBar().setTitle("Install");

    m_error = (TextView) findViewById(R.id.error);
    m_exitButton = findViewById(R.id.buttonExit);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // Only a RESULT_OK reply from Terms is handled. Any other result code leaves this activity
      // open on the install screen.
      if (requestCode == ACTIVITY_ID_TERMS_AND_CONDITIONS) {
          if (resultCode == RESULT_OK) {
    				
    			if (data!= null) {
                    boolean choice = data.getBooleanExtra("choice", false);
        						
                    // Store terms and conditions choice data in our app preferences
                    mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

                    SharedPreferences.Editor editor = mPreferences.edit();
                    // A declined choice is stored as false, so the next launch with the same
                    // version shows Terms again.
                    editor.putBoolean("TermsAccepted", choice);
                    editor.commit();

                    if (!choice) {
                        // The user must accept the terms and conditions, so exit the app
                        finish();
                    } else {
                        startNextActivity();
                    }    				
    			} else {
                      finish();
                }
          }		
      }
  }

  /**
   * Check if they agreed to the terms and conditions.
   * Start next activity.
   */
  private void checkTerms() {
      // Display terms and conditions activity, if appropriate
      mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

      PackageInfo pInfo;
      try {
          pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
          // The default "0" makes a first run differ from the installed versionName, unless that
          // name is itself "0".
          String previousVersion = mPreferences.getString("lastRunVersion", "0");
          //handle upgrades
          //tokens from older versions are removed, forcing a new login
          if(previousVersion.startsWith("qTrac v3.0") || previousVersion.startsWith("qTrac v2")) {
        	  // This is checked against the stored value before it is overwritten below. If the
        	  // running versionName itself has one of these prefixes, the token is invalidated on
        	  // every launch.
        	  AuthenticationToken.invalidateToken(this);
          }
          
          if (!previousVersion.equals(pInfo.versionName)) {              	
              // If the app has been launched either for the 1st time or after an upgrade
        	  SharedPreferences.Editor editor = mPreferences.edit();
              // The new version is recorded before Terms is answered. If Terms is abandoned, the
              // next launch falls through to the TermsAccepted check.
              editor.putString("lastRunVersion", pInfo.versionName);
              editor.commit();

              // After an upgrade, Terms is shown again even if it was accepted before.
              Intent myIntent = new Intent(this, Terms.class);
              startActivityForResult(myIntent, ACTIVITY_ID_TERMS_AND_CONDITIONS);	                	
          } else {
              if (!mPreferences.getBoolean("TermsAccepted", false)) {
                  Intent myIntent = new Intent(this, Terms.class);
                  startActivityForResult(myIntent, ACTIVITY_ID_TERMS_AND_CONDITIONS);
              } else {
                  startNextActivity();
              }
          }    		    		
  		
      } catch (PackageManager.NameNotFoundException e) {
          // Only logged. No next activity is started and the install screen stays up.
          Log.w("QTrac",e);
      }  	
  }

  private void startNextActivity() {
      Intent intent;
      if (AuthenticationToken.isLoginNeeded(getBaseContext())) {
          intent = new Intent(this, Login.class);
      } else {
          intent = new Intent(this, Main.class);  //Home screen.
          // These flags clear the back stack so Back from Main cannot return here. Login is
          // started without them.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      }

      startActivity(intent);
      finish();
  }

  @Override
  public void onResume() {
  	// This only acts once the install task has succeeded, which is when the activity is resumed
  	// again later.
  	if (!mIsDatabaseError) {  // If successful, start another activity
  		if(AuthenticationToken.isLoginNeeded(getBaseContext())) {
  			Intent intent = new Intent(this, Login.class);
  			startActivity(intent);
  		}
  	}
  	super.onResume();  	
  }  
  
  /**
   * A task to install the database  
   */
  private class DbInstallTask extends AsyncTask<String, Void, Boolean> {
    private ProgressDialog m_dialog;
    private Context m_context;
    /**
     * This String shadows the activity's m_error TextView. Inside the task, m_error means this
     * message.
     */
    private String m_error = "";

    public DbInstallTask(Context context) {
      m_context = context;
    }

    @Override
    protected void onPreExecute() {    	
      m_dialog = new ProgressDialog(m_context);
      m_dialog.setMessage("Uncompressing the database. This may take a while.");
      // Touches outside do not close it, but the Back key still can.
      m_dialog.setCanceledOnTouchOutside(false);
      m_dialog.show();
    }

    @Override
    protected Boolean doInBackground(String... args) {
      try {
        // Get database        	
        new DatabaseAdapter(m_context);
        mIsDatabaseError = false;
      } catch (Exception e) {
        m_error = e.getLocalizedMessage();
        mIsDatabaseError = true;    	            
      }

      // This is always true. The outcome is carried in mIsDatabaseError instead, and onPostExecute
      // reads that.
      return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
      // The dialog may already have been dismissed with Back.
      if (m_dialog.isShowing()) {
        m_dialog.dismiss();
      }

      if (mIsDatabaseError) {
        QTracMainActivity.this.onError(m_error);
      } else {
          checkTerms();
      }
    }
  }

}
