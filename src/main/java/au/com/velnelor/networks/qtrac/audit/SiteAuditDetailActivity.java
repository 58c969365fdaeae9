/*
 * Lets the user attach one photo and a comment to a single audit item, and returns both to the
 * calling screen. onCreate fills the comment and photo from the `comment`, `itemIndex` and
 * `filename` extras. A camera capture writes to a new file and shows it. A long press sends the
 * photo to an external editor, and the edited image is copied back over the current file.
 * `sFilePath`, `mCurrentFile` and `mCurrentUri` are kept in step through setsFilePath, and every
 * display, edit, save and delete step reads them. Save returns the item index, comment and current
 * file path with RESULT_OK, while Back deletes a photo taken here that differs from the one passed
 * in.
 */
package au.com.velnelor.networks.qtrac.audit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SiteAuditDetailActivity extends VelnelorSherlockActivity {
	/**
	 * Request codes that let onActivityResult tell an edit result from a camera result.
	 */
	protected static final int REQUEST_EDIT_PHOTO = 1;
	protected static final int CAMERA_IMAGE_CAPTURE = 0;
	private String sFilePath = "";
	/**
	 * The path to restore if the camera is cancelled, so the photo shown before the capture stays
	 * current.
	 */
	private String sPreviousFilePath = "";
	/**
	 * The file and its file URI are static, so they are shared by every instance. Each is null
	 * whenever no path is set.
	 */
	private static Uri mCurrentUri = null;
	private static File mCurrentFile = null;

	private ImageView mAuditImage;
	/**
	 * This index is sent back unchanged with the result so the caller knows which item was edited.
	 * It is 0 when the extra is absent.
	 */
	private int itemIndex;
	static Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audit);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		EasyTracker.getInstance().activityStart(this);

		mContext = getApplicationContext();

		getSupportActionBar().setTitle("Photo and Comment");

		mAuditImage = (ImageView) findViewById(R.id.auditImage);

		mAuditImage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press does nothing until a photo exists, and it always consumes the
				// event.
				if (mCurrentUri != null)
					onImageLongClick();
				return true;
			}
		});

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String sComment = bundle.getString("comment");
				itemIndex = bundle.getInt("itemIndex");

				if (sComment != null) {
					EditText editText = (EditText) findViewById(R.id.comment);
					editText.setText(sComment);
				}

				String sImage = bundle.getString("filename");
				if (sImage != null) {
					// setImage reads mCurrentFile, so the path must be set first.
					setsFilePath(sImage);
					setImage();
				}
			}
		}
	}

	private void onImageLongClick() {
		PackageManager pkm = getPackageManager();
		// A null launch intent means the annotation app is not installed or cannot be launched.
		// The dialog then offers its store page, and "No" falls back to any editor.
		if (pkm.getLaunchIntentForPackage("com.evernote.skitch") == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Install Skitch?")
					.setMessage(
							"You don't have Skitch to annotate this photo. Do you want to install it?")
					.setCancelable(false)
					.setPositiveButton("Yes, take me to Google Play",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setData(Uri
											.parse("market://details?id=com.evernote.skitch"));
									startActivity(intent);
								}
							});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					invokePhotoEditor();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			invokePhotoEditor();
		}
	}

	private void invokePhotoEditor() {
		// The editor gets read access to the photo URI. "return-data" asks the editor to put a
		// bitmap in the result extras, which onActivityResult shows.
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setDataAndType(mCurrentUri, "image/*");
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("return-data", true);
		startActivityForResult(Intent.createChooser(intent, null),
				REQUEST_EDIT_PHOTO);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		// The Up button goes through onBackPressed so the unsaved-photo cleanup runs here too.
		case android.R.id.home:
			// ActionBar home menu handler
			onBackPressed();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuItem saveMenuItem = menu.add(Menu.NONE,
				Menu.NONE, 1, "Save");

		saveMenuItem
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS
						| com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		saveMenuItem.setOnMenuItemClickListener(onSaveMenuItemClickListener);

		return true;
	}

	private MenuItem.OnMenuItemClickListener onSaveMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// The extra keys match the ones onCreate reads. "filename" is an empty string when
			// there is no photo, which setsFilePath treats as no photo.
			Intent returnIntent = new Intent(getApplicationContext(),
					SiteAudit.class);

			final EditText editText = (EditText) SiteAuditDetailActivity.this
					.findViewById(R.id.comment);

			returnIntent.putExtra("itemIndex", itemIndex);
			returnIntent.putExtra("comment", editText.getText().toString());
			if (mCurrentFile != null) {
				returnIntent.putExtra("filename", mCurrentFile.getAbsolutePath());
			} else {
				returnIntent.putExtra("filename", "");
			}

			setResult(RESULT_OK, returnIntent);
			finish();
			return true;
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On success the camera has already written to mCurrentUri. On cancel the earlier path is
		// restored.
		if (requestCode == CAMERA_IMAGE_CAPTURE) {
			if (resultCode == RESULT_OK) {
				setImage();
			} else {
				setsFilePath(sPreviousFilePath);
			}
		} else if (requestCode == REQUEST_EDIT_PHOTO) {
			if (resultCode == RESULT_OK) {
				if (data != null && data.getData() != null) {
					Uri uri = data.getData();
					String tempFilename = uri.toString();

					String oldFilename = mCurrentFile.getAbsolutePath();
					mCurrentFile = new File(oldFilename);

					try {
						// The edited image's content URI is resolved to a file path, and that file
						// is copied over the current file. The item therefore keeps the same path
						// after editing.
						String fileText = getRealPathFromURI(this, uri);
						copy(new File(fileText), mCurrentFile);						
						setImage();
					} catch (Exception ex) {
						Toast.makeText(this, "Error " + ex.getMessage(),
								Toast.LENGTH_SHORT).show();
					}
				}

				// A bitmap returned in the extras replaces the image just decoded from the file.
				Bundle extras = data != null ? data.getExtras() : null;
				if (extras != null) {
					Bitmap bitmap = (Bitmap) extras.getParcelable("data");
					mAuditImage.setImageBitmap(bitmap);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the MediaStore DATA column of the first row for the URI. The cursor is closed in
	 * finally even when the lookup throws.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Overwrites dst with the bytes of src, 1024 at a time. Both streams are closed in finally,
	 * the input first.
	 */
	private void copy(File src, File dst) throws Exception {
		InputStream in = null;
		OutputStream out = null;
		try {
			try {
				in = new FileInputStream(src);
				out = new FileOutputStream(dst);

				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} catch (IOException e) {
				throw new IOException(e);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	private void setImage() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at a quarter of the width and height, so a 3264x2448 photo is shown at 816x612,
		// which is 1/16 of the pixels.
		options.inSampleSize = 4;

		if (mCurrentFile != null) {
			Bitmap bitmap = BitmapFactory.decodeFile(mCurrentFile.getAbsolutePath(), options);

			ImageView imageView = (ImageView) findViewById(R.id.auditImage);
			imageView.setImageBitmap(bitmap);
		}
	}

	public void onCameraButtonClick(View v) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The current path is saved before it is replaced so that a cancelled capture can go back
		// to it.
		sPreviousFilePath = sFilePath;
		setsFilePath(getTempFileString());
		// With EXTRA_OUTPUT set, the camera writes the full image to this file rather than
		// returning it in the intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentUri);

		startActivityForResult(intent, CAMERA_IMAGE_CAPTURE);
	}

	/**
	 * An empty string clears both the file and the URI, and any other path sets them together.
	 */
	private void setsFilePath(String sFilePath) {
		this.sFilePath = sFilePath;

		mCurrentFile = null;
		mCurrentUri = null;
		if (this.sFilePath.equalsIgnoreCase("") == false) {
			mCurrentFile = new File(this.sFilePath);
			mCurrentUri = Uri.fromFile(mCurrentFile);
		}
	}

	private String getTempFileString() {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		File myDir = new File(root, "qtrac");
		if (!myDir.exists())
			myDir.mkdir();

		// Names the file by the current time in milliseconds, inside a "qtrac" folder that is
		// created if missing.
		File file = new File(myDir, String.valueOf(System.currentTimeMillis())
				+ ".jpg");
		return file.getPath();
	}

	@Override
	public void onBackPressed() {
		// a photo taken here and not saved goes; the item's saved photo stays
		if (mCurrentFile != null && !mCurrentFile.getPath().equals(getIntent().getStringExtra("filename")))
			mCurrentFile.delete();
		super.onBackPressed();
	}
}
