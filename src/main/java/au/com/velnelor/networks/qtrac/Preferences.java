/*
 * Settings screen loaded from pref_main whose entries open help in a browser, the SDR download
 * screen, the info screen, logout, compliance screens and password change. The compliance entry
 * depends on UserCache.isEmployee: employees get the search screen, while others see it retitled
 * and opened on their own cached username. Password change is only offered to Staff Auth accounts;
 * others get an explanatory dialog. The action bar adds a share item that emails a download link,
 * and btnPrefOk warns before leaving when no PIN is stored.
 */
package au.com.velnelor.networks.qtrac;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.view.View;

import au.com.velnelor.networks.compliance.ComplianceSearchActivity;
import au.com.velnelor.networks.compliance.ComplianceTrainingListActivity;
import au.com.velnelor.networks.qtrac.model.LogoutHelper;
import au.com.velnelor.networks.sdr.activity.SdrDownloadActivity;
import au.com.velnelor.networks.security.UserCache;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class Preferences extends SherlockPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every key looked up below must be defined in this XML, since findPreference returns null
		// for a missing key and the following listener assignment would then throw.
		addPreferencesFromResource(R.xml.pref_main);
		setContentView(R.layout.preferences);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		Preference myPref = findPreference("helpLink");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Opens the help page in whichever app handles ACTION_VIEW for this URL, normally
				// a browser.
				String url = "https://portal.example/ias/assets/help/qtracHelp.html#sespin";

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);

				return true;
			}
		});
		

		myPref = findPreference("updatesButton");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent myIntent = new Intent(getApplicationContext(), SdrDownloadActivity.class);
				startActivity(myIntent);

				return true;
			}
		});
		

		myPref = findPreference("versionButton");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent myIntent = new Intent(getApplicationContext(), InfoActivity.class);
				startActivity(myIntent);

				return true;
			}
		});
		

		myPref = findPreference("logoutButton");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				doLogout();

				return true;
			}
		});
		

		// Compliance Buttons
		if (UserCache.isEmployee(this)) {
			myPref = findPreference("complianceSearchButton");
			myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent myIntent = new Intent(getApplicationContext(), ComplianceSearchActivity.class);
					startActivity(myIntent);

					return true;
				}
			});
		} else {
			myPref = findPreference("complianceSearchButton");
			myPref.setTitle("My Induction Status");
			myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// Non-employees view their own record: the cached username is passed as the
					// "person" extra read by ComplianceTrainingListActivity.
					String person = UserCache.getInxUsername(getApplicationContext());

					Intent intent = new Intent();
					intent.putExtra("person", person);
					intent.setClass(getApplicationContext(), ComplianceTrainingListActivity.class);
					startActivity(intent);

					return true;
				}
			});
		}
		
		myPref = findPreference("changePasswordButton");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// AD logins cannot change their password here, so only Staff Auth accounts reach
				// ChangePassword; the dialog's button only closes it.
				if (UserCache.isStaffAuthAccount(getApplicationContext())) {
					Intent myIntent = new Intent(getApplicationContext(), ChangePassword.class);
					startActivity(myIntent);
				} else {
					new AlertDialog.Builder(Preferences.this)
							.setTitle("You can't change your password")
							.setMessage(
									"You are currently logged in using AD (desktop / email credentials) so you can't change your password in this app."
											+ "\n\n"
											+ "If you logout then log back in with your Staff Auth credentials then "
											+ "you can change only that account password in this app."
											+ "")
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Do nothing
								}
							}).show();
				}

				return true;
			}
		});


	}

	/** Implementation to logout */
	private void doLogout() {
		// Clears the session through LogoutHelper, then opens Login and finishes this screen so
		// back does not return to settings.
		LogoutHelper.doLogout(getBaseContext());

		// Goto login screen activity
		startActivity(new Intent(getBaseContext(), Login.class));

		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		{
			MenuItem item = menu.add(Menu.NONE, Menu.NONE, 1, "Share qTrac");
			item.setIcon(R.drawable.abs__ic_menu_share_holo_light);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// Reuses btnShare, which ignores its view argument, so null is passed.
					btnShare(null);
					return true;
				}
			});
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	public void btnShare(View view) {
		// No recipient is set, so the user picks one in their email app; the body carries the
		// download link and PIN instructions.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "The qTrac download link!");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hi, " + "\nHere's a link where you can download qTrac: " + "\n\n"
				+ "https://portal.example/ias/staffauth/qtrac" + " "
				+ "\n\n You'll need to provide your Staff Auth credentials to get to the download page. "
				+ "\n\n To use qTrac you can use the Site Entry System PIN that's registered to your phone number, or request new SES PIN from your Northwind Operational manager.");
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	public void btnPrefOk(View view) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// A missing PINCode reads as empty, the same as an empty stored value.
		String pin = prefs.getString("PINCode", "");

		// An empty PIN shows a warning and leaves only after Ok; a stored PIN leaves the screen
		// immediately.
		if (pin.isEmpty()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("Check Settings");
			dialog.setMessage("You will not be able to log into sites until you set your SES PIN Code.  If you require a PIN Code please see OM-8863.");
			dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// The dialog is cancelled before going back, so the screen closes only once
					// the user acknowledges the warning.
					onBackPressed();
				}
			});
			dialog.show();
		} else {
			onBackPressed();
		}
	}

}
