/*
 * Posts one comment to every PR in a list on a background task, using the workgroup cached for the
 * user. When it finishes, a toast reports either success or each failed PR with its message.
 * updateAsync returns at once and starts nothing when the list or the comment is null or empty.
 * PRs are handled one at a time in list order, and a failure on one does not stop the rest.
 */
package au.com.velnelor.networks.qtrac.ses.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.ticket.ifms.model.IfmsResponse;
import au.com.velnelor.networks.ticket.ifms.model.IfmsWorkgroupAndHoldQueueCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds one comment to each of a list of IFMS PRs, in the background,
 * as the user's IFMS workgroup.
 */
public class UpdateIFMSCommentOnPRs {
	private static final String TAG = "UpdateIFMSCommentOnPRs";

	public void updateAsync(Context context, List<String> prs, String comment) {
		if (prs != null && !prs.isEmpty() && comment != null && !comment.isEmpty()) {
			new AsyncAddComment(context.getApplicationContext(), prs, comment).execute();
		}
	}

	private class AsyncAddComment extends AsyncTask<String, String, String> {
		private Context mContext;
		private List<String> mPrs;
		private String mComment;
		/**
		 * Starts empty; the toast treats it still being empty afterwards as full success.
		 */
		private String mError = "";

		public AsyncAddComment(Context context, List<String> prs, String comment) {
			super();
			mContext = context;
			// The list is copied so that changes the caller makes later do not alter the PRs being
			// processed.
			mPrs = new ArrayList<String>(prs);
			mComment = comment;
		}

		@Override
		protected String doInBackground(String... params) {
			// Read once before the loop, so every PR is commented as the same workgroup.
			String workGroup = IfmsWorkgroupAndHoldQueueCache.getWorkgroup(mContext);
			for (String pr : mPrs) {
				try {
					String result = ServiceAdapter.addIfmsPrComment(pr, mComment, workGroup);
					// A null or empty reply is wrapped as IfmsResponse(0, "") instead of being
					// parsed; its isOk() then decides whether it counts as a failure.
					IfmsResponse resp = result != null && result.length() > 0 ? new IfmsResponse(result) : new IfmsResponse(0, "");
					if (!resp.isOk()) {
						// Failures build up one line each, as "PR: message".
						mError += pr + ": " + resp.getErrorMsg() + "\n";
					}
				} catch (ServiceException se) {
					Log.e(TAG, "can't comment on " + pr + " " + se);
					mError += pr + ": " + se.getMessage() + "\n";
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (mError.isEmpty()) {
				// The count is the whole list size, for example "Comment saved on 3 PR(s)" for
				// three PRs.
				Toast.makeText(mContext, "Comment saved on " + mPrs.size() + " PR(s)", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mContext, "The comment could not be saved on\n" + mError, Toast.LENGTH_LONG).show();
			}
		}
	}
}
