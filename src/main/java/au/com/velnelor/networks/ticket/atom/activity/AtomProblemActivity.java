/*
 * Collects a comment and one camera photo for a Task, in problem or demarc mode as chosen by the
 * IS_PROBLEM extra. Both inputs are held in a CommentAndPhotosModel. onCameraButtonClick asks the
 * model for an output Uri, and onActivityResult shows a downsampled copy of the model's image file
 * and marks the photo as present. The "Email" action bar item copies the comment into the model
 * and, once canSave allows it, emails the report and closes the screen. Only users with beta
 * permission also have the report posted through DemarcAndProblemPostHelper.
 */
package au.com.velnelor.networks.ticket.atom.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.security.UserCache;
import au.com.velnelor.networks.ticket.atom.model.CommentAndPhotosModel;
import au.com.velnelor.networks.ticket.atom.model.DemarcAndProblemPostHelper;
import au.com.velnelor.networks.ticket.atom.model.EmailHelper;
import au.com.velnelor.networks.ticket.atom.model.Task;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class AtomProblemActivity extends VelnelorSherlockActivity {
	/**
	 * Request code that onActivityResult matches to recognise the camera's reply.
	 */
	protected static final int CAMERA_IMAGE_CAPTURE = 0;
	public static String IS_PROBLEM = "isProblem";
	/**
	 * PROBLEM and DEMARC are the values compared with mIsProblem and passed in the IS_PROBLEM
	 * extra.
	 */
	public static boolean PROBLEM = true;
	public static boolean DEMARC = false;

	private String mComment;
	private boolean mIsProblem;
	/**
	 * Static and set to the application context in onCreate, so it is shared by every instance of
	 * this activity.
	 */
	static Context mContext;
	private Task mTask;
	private CommentAndPhotosModel mModel = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setAtomActivity();
		setContentView(R.layout.atom_comment_and_photo);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		EasyTracker.getInstance().activityStart(this);

		mContext = getApplicationContext();

		mModel = new CommentAndPhotosModel(this);

		Bundle b = getIntent().getExtras();
		// Bundle.getLong returns 0 for a missing key, so the title then reads, for example,
		// "Problem 0".
		String orderNumber = "" + b.getLong("orderNumber");
		// The default of true means a missing extra opens the screen in problem mode.
		mIsProblem = b.getBoolean(IS_PROBLEM, true);
		if (mIsProblem == PROBLEM) {
			getSupportActionBar().setTitle("Problem " + orderNumber);
			TextView commentImagePlaceHolder = (TextView) findViewById(R.id.commentImagePlaceHolder);
			commentImagePlaceHolder
					.setText("You must add a photo showing the problem");
		} else {
			getSupportActionBar().setTitle("Demarc " + orderNumber);
			TextView commentImagePlaceHolder = (TextView) findViewById(R.id.commentImagePlaceHolder);
			commentImagePlaceHolder
					.setText("You must add a photo showing the demarc");
		}
		mTask = (Task) b.getParcelable("task");
		findViewById(R.id.saveToBorisCheckbox).setVisibility(View.GONE);

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		// Item id 0 at order 1; its clicks go to onSaveMenuItemClickListener rather than
		// onOptionsItemSelected.
		MenuItem itemcmt = menu.add(Menu.NONE, 0, 1, "Email");

		itemcmt.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		itemcmt.setOnMenuItemClickListener(onSaveMenuItemClickListener);


		return true;
	}

	private MenuItem.OnMenuItemClickListener onSaveMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

		public boolean onMenuItemClick(MenuItem item) {
			EditText commentEditText = (EditText) findViewById(R.id.comment);
			mComment = commentEditText.getText().toString();
			mModel.setComment(mComment);
			// When the model refuses to save, a toast asks for both a comment and a photo, and
			// nothing is sent.
			if (mModel.canSave()) {
				if (mIsProblem) {
					EmailHelper.emailProblem(AtomProblemActivity.this, mTask,
							mModel);
					// The email is sent in every saved case, while the server post depends on the
					// user's beta permission.
					if (UserCache
							.hasQtracBetaPermission(AtomProblemActivity.this))
						DemarcAndProblemPostHelper.postProblem(
								AtomProblemActivity.this, mTask, mModel);
				} else {
					EmailHelper.emailDemarc(AtomProblemActivity.this, mTask,
							mModel);
					if (UserCache
							.hasQtracBetaPermission(AtomProblemActivity.this))
						DemarcAndProblemPostHelper.postDemarc(
								AtomProblemActivity.this, mTask, mModel);
				}

				// Leaves the screen once the report has been handed off.
				onBackPressed();
			} else {
				Toast.makeText(AtomProblemActivity.this,
						"You must have a comment and photo to email.",
						Toast.LENGTH_SHORT).show();
			}
			return true;

		}
	};

	public void onCameraButtonClick(View view) {

		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		if (mIsProblem) {
			// The camera writes the full-size photo to this Uri; setImage later reads the model's
			// getImageFile1 path to show it.
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mModel
					.getImageUri1(mTask, "Problem"));
			mModel.getImageUri1(mTask, "Problem");
		} else {
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mModel
					.getImageUri1(mTask, "Demarcation"));
			mModel.getImageUri1(mTask, "Demarcation");
		}

		startActivityForResult(intent, CAMERA_IMAGE_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only a successful capture for this request code marks the photo as present, so a
		// cancelled capture leaves hasPhoto unchanged.
		if (requestCode == CAMERA_IMAGE_CAPTURE
				&& resultCode == RESULT_OK) {
			setImage();
			mModel.setHasPhoto(true);
			View placeHolder = findViewById(R.id.commentImagePlaceHolder);
			placeHolder.setVisibility(View.GONE);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setImage() {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 4 shrinks each side to a quarter, so a 4000x3000 photo decodes as
		// 1000x750, one sixteenth of the pixels.
		options.inSampleSize = 4;
		// With no image file the view is left unchanged.
		if (mModel.getImageFile1() != null) {
			String path = mModel.getImageFile1().getAbsolutePath();
			Bitmap bm = BitmapFactory.decodeFile(path, options);
			ImageView imageView1 = (ImageView) findViewById(R.id.commentImage1);
			imageView1.setImageBitmap(bm);
		}
	}

}
