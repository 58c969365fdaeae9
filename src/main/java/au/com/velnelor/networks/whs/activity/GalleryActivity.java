/*
 * Manages the photo attachments of one question as a grid of thumbnails. The list comes from the
 * "attachmentlist" extra, or from saved state after recreation. Unless the screen is read-only,
 * going back returns it with the question index as the result. A photo is taken by giving the
 * camera a new file path; on success a small copy is written beside it and both paths become a new
 * unsent attachment. A long press deletes an attachment from the list, from the database when
 * stored, and from disk.
 */
package au.com.velnelor.networks.whs.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.whs.dao.QuestionAttachmentDao;
import au.com.velnelor.networks.whs.model.PhotoUtil;
import au.com.velnelor.networks.whs.model.QuestionAttachment;

import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The photos of one question: take, show and delete them. Returns the list as "attachmentlist".
 */
public class GalleryActivity extends VelnelorSherlockActivity {

	private static final String TAG = "GalleryActivity";
	private static final int ACTIVITY_ID_CAMERA = 1;
	/**
	 * Largest size passed to PhotoUtil.decodeFile, both for the stored small copy and for the
	 * grid.
	 */
	private static final int LOW_RES_MAX_IMAGE_SIZE = 200;

	private ArrayList<QuestionAttachment> mAttachments;
	/**
	 * Returned unchanged, so the caller knows which question the list belongs to.
	 */
	private int mQuestionUiIndex;
	private boolean mIsReadOnly;
	/**
	 * Saved across recreation because the activity may be destroyed while the camera is open;
	 * cleared once the result is handled.
	 */
	private File mPhotoFile;
	private PhotoAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whs_gallery);
		getSupportActionBar().setTitle("Photos");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		mQuestionUiIndex = extras.getInt("questionUiIndex");
		mIsReadOnly = extras.getBoolean("isReadOnly");
		// Saved state wins over the intent, so changes made before recreation are kept.
		if (savedInstanceState != null) {
			mAttachments = savedInstanceState.getParcelableArrayList("attachmentlist");
			String photoPath = savedInstanceState.getString("photoPath");
			mPhotoFile = photoPath == null ? null : new File(photoPath);
		} else {
			mAttachments = extras.getParcelableArrayList("attachmentlist");
		}
		// A missing list becomes empty, so the adapter and later additions need no null checks.
		if (mAttachments == null) {
			mAttachments = new ArrayList<QuestionAttachment>();
		}

		GridView grid = (GridView) findViewById(R.id.photoGrid);
		mAdapter = new PhotoAdapter();
		grid.setAdapter(mAdapter);
		grid.setEmptyView(findViewById(R.id.noPhotos));
		// Read-only hides the camera button and installs no delete handler, so the list cannot
		// change.
		if (mIsReadOnly) {
			findViewById(R.id.takePhotoButton).setVisibility(View.GONE);
		} else {
			grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
					new AlertDialog.Builder(GalleryActivity.this)
							.setMessage("Delete this photo?")
							.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									deletePhoto(position);
								}
							})
							.setNegativeButton("Cancel", null)
							.show();
					return true;
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("attachmentlist", mAttachments);
		if (mPhotoFile != null) {
			outState.putString("photoPath", mPhotoFile.getAbsolutePath());
		}
	}

	public void onTakePhotoClick(View v) {
		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// Falls back to internal storage when external storage is unavailable.
		if (dir == null)
			dir = getFilesDir();
		// The millisecond time keeps names unique; whs_1000.jpg gets the thumbnail
		// whs_1000_low.jpg.
		mPhotoFile = new File(dir, "whs_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
		startActivityForResult(intent, ACTIVITY_ID_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Ignores other requests, and results that arrive with no pending photo file.
		if (requestCode != ACTIVITY_ID_CAMERA || mPhotoFile == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			try {
				File lowResFile = new File(mPhotoFile.getParentFile(), mPhotoFile.getName().replace(".jpg", "_low.jpg"));
				Bitmap bm = PhotoUtil.decodeFile(mPhotoFile.getAbsolutePath(), LOW_RES_MAX_IMAGE_SIZE);
				FileOutputStream out = new FileOutputStream(lowResFile);
				try {
					bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} finally {
					out.close();
				}
				QuestionAttachment attachment = new QuestionAttachment();
				attachment.setHighResolutionUri(mPhotoFile.getAbsolutePath());
				attachment.setLowResolutionUri(lowResFile.getAbsolutePath());
				attachment.setSendStatus(QuestionAttachment.STATUS_NOT_SENT);
				mAttachments.add(attachment);
				mAdapter.notifyDataSetChanged();
			} catch (IOException e) {
				Log.w(TAG, e);
				Toast.makeText(this, "The photo could not be read", Toast.LENGTH_LONG).show();
			}
		} else {
			// A cancelled or failed capture deletes the target file.
			mPhotoFile.delete();
		}
		// Cleared in every handled case, so a later result cannot reuse this path.
		mPhotoFile = null;
	}

	private void deletePhoto(int position) {
		QuestionAttachment attachment = mAttachments.remove(position);
		// Only attachments whose id is not -1 go through the DAO; both files are deleted either
		// way.
		if (attachment.get_id() != -1) {
			new QuestionAttachmentDao().delete(this, attachment);
		}
		new File(attachment.getLowResolutionUri()).delete();
		new File(attachment.getHighResolutionUri()).delete();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Read-only screens set no result, so the caller gets the default cancelled result.
		if (!mIsReadOnly) {
			Intent intent = new Intent();
			intent.putParcelableArrayListExtra("attachmentlist", mAttachments);
			intent.putExtra("questionUiIndex", mQuestionUiIndex);
			setResult(Activity.RESULT_OK, intent);
		}
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class PhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mAttachments.size();
		}

		@Override
		public Object getItem(int position) {
			return mAttachments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled cell when there is one; new cells are a 100 dp square, cropped to
			// fill.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(GalleryActivity.this);
				int size = (int) (100 * getResources().getDisplayMetrics().density);
				imageView.setLayoutParams(new GridView.LayoutParams(size, size));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			try {
				// Decodes the thumbnail on every call, on the main thread; a read error leaves the
				// cell blank.
				imageView.setImageBitmap(PhotoUtil.decodeFile(mAttachments.get(position).getLowResolutionUri(),
						LOW_RES_MAX_IMAGE_SIZE));
			} catch (IOException e) {
				Log.w(TAG, e);
				imageView.setImageBitmap(null);
			}
			return imageView;
		}
	}
}
