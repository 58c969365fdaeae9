/*
 * Shows a non-cancellable "Please wait" progress dialog while the task runs, opened in
 * onPreExecute and dismissed in onPostExecute, unless the task was built with showProgress false.
 */
package au.com.velnelor.networks.qtrac.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class BaseAsyncTask extends AsyncTask<String, String, String>
{
	protected static boolean SHOW_PROGRESS = true;
	protected static boolean DONT_SHOW_PROGRESS = false;

	protected Context mContext;
	private boolean mShowProgress = SHOW_PROGRESS;
    private ProgressDialog mDialog = null;
	
	public BaseAsyncTask(Context context) {
		super();
		mContext = context;
	}

	public BaseAsyncTask(Context context, boolean showProgress) {
		super();
		mContext = context;
		mShowProgress = showProgress;
	}
	
	@Override
	protected void onPreExecute() {
		if(mShowProgress) {
			// mContext must be able to host a dialog window, since the dialog is built from it
			// here.
			mDialog = new ProgressDialog(mContext);
			mDialog.setMessage("Please wait");
			mDialog.setCancelable(false);
			mDialog.show();
		}

	}
	
	@Override
	protected void onPostExecute(String result) {
		// Subclasses that override onPostExecute must call super for the dialog to be dismissed;
		// mDialog is cleared in finally even if dismissing throws.
		super.onPostExecute(result);
		
		try {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
		catch(Exception e) {
			
		}
		finally {
			mDialog = null;
		}
	}
}
