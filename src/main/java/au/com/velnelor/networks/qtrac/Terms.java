/*
 * Shows the terms-and-conditions screen and reports the user's choice back to the calling activity
 * as a boolean "choice" extra. Accepting also invalidates the sites-download token. When the
 * preferences allow it, accepting then sends an install SMS with device, carrier, build and
 * version details; otherwise it shows a toast. Back press does not leave the screen, but asks the
 * user to choose.
 */
package au.com.velnelor.networks.qtrac;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.helpers.SMSGateway;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.sdr.model.SitesDownloadTimer;

public class Terms extends VelnelorSherlockActivity {
	
	private TextView dTerms;

	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.terms);
		this.dTerms = (TextView) this.findViewById(R.id.d_terms);
		// Html.fromHtml turns the markup in the string resource into styled text for the view.
		this.dTerms.setText(Html.fromHtml(this.getResources().getString(R.string.str_terms)));
	}
	
	public void btnAccept(View pView) {
		// finish inside returnResult only schedules the close, so the token, SMS and toast steps
		// below still run in this call.
		returnResult(true);

        SitesDownloadTimer dlTimer = new SitesDownloadTimer();
        dlTimer.invalidateToken(getBaseContext());

		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE); 

		String MessageLogEntry = String.format("Version %s Installed",this.getString(R.string.str_version_name)); // This String value will be included inside the MessageLog as an entry
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		    Log.w("QTrac",e);
		}
		// The installed package's version name goes into the SMS, while the log entry uses the
		// version-name string resource.
		String versionInfo = pInfo.versionName;

		if (AppPreferenceManager.sendInstallSMS())
        {
    		SMSGateway smsg = new SMSGateway(getApplicationContext());  // Create an instance of the SMS Gateway for this event
    		// The payload is a prefixed, comma-separated record of device ID, carrier name,
    		// product, SDK level and version name, and the log entry is passed as its own
    		// argument.
    		smsg.sendMessage("0491570156", 4, "QPD2-"+telephonyManager.getDeviceId()
    				+","+telephonyManager.getNetworkOperatorName()+","+Build.PRODUCT
    				+","+Build.VERSION.SDK
    				+","+versionInfo,MessageLogEntry);
        } else {
            Toast.makeText(getApplicationContext(), "Install SMS NOT sent", Toast.LENGTH_LONG).show();
        }

	}
	
	public void btnDecline(View pView) {
        returnResult(false);
	}

    /**
     * The result code is RESULT_OK for both buttons, so callers must read the "choice" extra to
     * tell accept from decline.
     */
    private void returnResult(boolean pChoice) {
            Intent i = new Intent();
            i.putExtra("choice", pChoice);
            setResult(RESULT_OK, i);   	
            finish();
    }

    /**
     * Displays a dialog message asking the user to make sure to Accept or Decline
     * the terms and conditions on back press.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the activity stays open, and Ok only dismisses the
        // dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Terms and Conditions");
        dialog.setMessage("Please select Accept or Decline to continue.");
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
              dialog.cancel();
            }
        });
        dialog.show();
    }
}
