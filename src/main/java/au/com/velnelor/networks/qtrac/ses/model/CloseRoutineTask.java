package au.com.velnelor.networks.qtrac.ses.model;

import android.content.Context;
import android.os.AsyncTask;

import au.com.velnelor.networks.security.UserCache;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;

/**
 * Closes a routine task block on the routine server with the user's closing comment,
 * closed by the logged-in user, then calls back.
 */
public class CloseRoutineTask extends AsyncTask<Void, Void, String> {

	public interface Callback {
		void onOk();

		void onError(String error);
	}

	private Context mContext;
	private long mBlockId;
	private String mComment;
	private Callback mCallback;

	public CloseRoutineTask(Context context, long blockId, String comment, Callback callback) {
		mContext = context;
		mBlockId = blockId;
		mComment = comment;
		mCallback = callback;
	}

	/** Returns the error, or null when the routine was closed. */
	@Override
	protected String doInBackground(Void... params) {
		try {
			String result = ServiceAdapter.closeRoutine(mBlockId, mComment, UserCache.getUsername(mContext));
			if (result != null && result.contains("Sign in to Routine DB")) {
				return "Couldn't login to Routine DB.";
			}
			return null;
		} catch (ServiceException e) {
			return (e.getMessage() != null) ? e.getMessage() : "The routine could not be closed.";
		}
	}

	@Override
	protected void onPostExecute(String error) {
		if (error == null) {
			mCallback.onOk();
		} else {
			mCallback.onError(error);
		}
	}
}
