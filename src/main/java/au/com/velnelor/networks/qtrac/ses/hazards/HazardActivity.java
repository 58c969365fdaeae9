/*
 * Shows one hazard from the local database and a swipeable gallery of its photos. onCreate loads
 * the hazard by the "hazardId" extra, shows its comment and reporter, builds the image base URL
 * and starts AsyncGetImageList. That task reads the inspection details, takes the id of the first
 * question in the first section, and fetches a bracketed list of image ids. Back on the UI thread
 * it fills mImageIds and then attaches ImagePagerAdapter, which appends each id to IMAGE_URL and
 * loads the image into a page. The Email action opens EmailInspectionActivity for the hazard's
 * inspection.
 */
package au.com.velnelor.networks.qtrac.ses.hazards;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.velnelor.networks.qtrac.AppPreferenceManager;
import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.util.CustomImageDownloader;
import au.com.velnelor.networks.qtrac.util.VelnelorSherlockActivity;
import au.com.velnelor.networks.service.ServiceAdapterCacheable;
import au.com.velnelor.networks.service.ServiceException;
import au.com.velnelor.networks.whs.activity.EmailInspectionActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class HazardActivity extends VelnelorSherlockActivity{

	/**
	 * Null when findById finds no row or fails; onCreate then skips all view, loader and pager
	 * setup.
	 */
	private Hazard mHazard;
	
	private ViewPager mImageViewPager;
	private ImageLoader mImageLoader;
	/**
	 * Base URL ending in "/", so appending an image id gives the full image address; it is set in
	 * onCreate before the image task starts.
	 */
	private String IMAGE_URL; 
	/**
	 * Null until onPostExecute parses a non-empty id list; the pager adapter is only created after
	 * that, so getCount always sees an array.
	 */
	private String[] mImageIds;
	
	/**
	 * Hidden once at least one image id arrives; otherwise it keeps its state from the layout.
	 */
	TextView mNoPhotosTextView;

	//Menu events by users

	private MenuItem.OnMenuItemClickListener onEmailMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// The inspection id is passed as a long extra under "inspectionId".
			Intent intent = new Intent(getApplicationContext(), EmailInspectionActivity.class);
			intent.putExtra("inspectionId", mHazard.getQtracInspectionId());
			startActivity(intent);
			return true;
		}
	};

	//Menu option values and calls
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

		// Email
		item = menu.add(0, 0, 1, "Email");
		item.setIcon(R.drawable.ic_dialog_email);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		item.setOnMenuItemClickListener(onEmailMenuItemClickListener);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc=true;
		switch (item.getItemId()) {

		// The home icon is enabled as "up" in onCreate, and here it just acts as back.
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			rc=super.onOptionsItemSelected(item);
		}
		return rc;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ses_hazard);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		EasyTracker.getInstance().activityStart(this);

		Bundle extras = getIntent().getExtras();
		// A missing key yields 0, which is then looked up like any other id.
		long hid = extras.getLong("hazardId");
		
		HazardDao mHazardDao = new HazardDao();
		
		mHazard = mHazardDao.findById(this, hid);
		
		if(mHazard != null)
		{
			setTitle("Hazard Details");
			
			if(AppPreferenceManager.useLocalServer())
			{
				// With host "h" and web app "w" this gives "h/w/attachment/getImage/large/", so
				// image id 17 later becomes "h/w/attachment/getImage/large/17".
				IMAGE_URL = AppPreferenceManager.getConfiguredLocalHost() + "/" + AppPreferenceManager.getConfiguredQtracWebAppName() + "/" + "attachment/getImage/large/";
			}
			else
			{
				IMAGE_URL = AppPreferenceManager.getConfiguredHost() + "/" + AppPreferenceManager.getConfiguredQtracWebAppName() + "/" + "attachment/getImage/large/";
			}
		

			TextView comment = (TextView)findViewById(R.id.hazardComment);
			comment.setText(mHazard.getComment());
			
			TextView reporter = (TextView)findViewById(R.id.hazardReporter);
			reporter.setText(mHazard.getReporterName());
			
			mNoPhotosTextView = (TextView)findViewById(R.id.noPhotos);
			
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).imageDownloader(new CustomImageDownloader(this, 1000000, 1000000)).build();
			mImageLoader = ImageLoader.getInstance();
			mImageLoader.init(config);

			mImageViewPager = (ViewPager)findViewById(R.id.imagePager);
			// Keeps up to three pages on each side of the current one alive, so short swipes do
			// not re-run instantiateItem and reload images.
			mImageViewPager.setOffscreenPageLimit(3);
			mImageViewPager.setPageMargin(10);

			new AsyncGetImageList(String.valueOf(mHazard.getQtracInspectionId())).execute();
		}
	}


	/**
	 * Results travel through the fields mResult and mError, not the return value; doInBackground
	 * fills them off the UI thread and onPostExecute reads them on it.
	 */
	private class AsyncGetImageList extends AsyncTask<String, String, String>{
		private ProgressDialog mDialog = new ProgressDialog(HazardActivity.this);

		String mInspectionId;
		String mResult;
		String mError;

		public AsyncGetImageList(String inspectionId)
		{
			this.mInspectionId = inspectionId;
		}

		@Override
		protected void onPreExecute() {
			mDialog.setMessage("Please wait");
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try{
				// A null or blank response leaves mResult null, so no adapter is set and the
				// no-photos text stays.
				String inspectionStr = ServiceAdapterCacheable.getInspectionDetails(HazardActivity.this.getApplicationContext(), this.mInspectionId);
				if(inspectionStr != null && !"".equals(inspectionStr.trim())){
					JSONObject jObj = new JSONObject(inspectionStr);
					// Missing keys or empty arrays throw JSONException, which the generic catch
					// absorbs with mResult left null.
					JSONArray jArry = (JSONArray) jObj.get("sections");
					JSONObject qObj = jArry.getJSONObject(0);
					JSONArray questions = qObj.getJSONArray("questions");
					JSONObject question = questions.getJSONObject(0);
					String questionId = question.getString("id");

					mResult = ServiceAdapterCacheable.getImageListByInspectionId(HazardActivity.this.getApplicationContext(), questionId);
				}
			}catch(ServiceException se){
				// This message is shown as a toast and takes precedence over any result.
				mError = se.getMessage();
			}catch(Exception e){
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if(mDialog.isShowing()){mDialog.dismiss();}  //Dismiss the loading dialog

			// Only one branch runs: an error toast, or the image list when it is neither null nor
			// "[]".
			if(mError != null){
				Toast.makeText(getApplicationContext(), mError, Toast.LENGTH_SHORT).show();

			}else if(mResult!= null && !"[]".equals(mResult)){

				// Keep only the comma separated ids between the brackets
				mResult = mResult.substring(mResult.indexOf("[")+1, mResult.indexOf("]"));

				// For "[4,9]" the text between the brackets is "4,9", split into {"4", "9"}; an
				// empty inner part leaves mImageIds null.
				if(!"".equals(mResult)){
					mImageIds = mResult.split(",");
				}

				if(mImageIds != null && mImageIds.length > 0){
					mNoPhotosTextView.setVisibility(View.GONE);
					mImageViewPager.setAdapter(new ImagePagerAdapter());
				}


			}

		}

	}


	/**
	 * Reads the activity's mImageIds and IMAGE_URL directly; it is created only after mImageIds
	 * holds at least one id.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		ImagePagerAdapter() {
		}

		@Override
		public int getCount() {
			return mImageIds.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page's ImageView as its key, so a page matches its key
			// only by identity.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			ImageView imageView = (ImageView) View.inflate(view.getContext(), R.layout.image_view_layout, null);

			imageView.setTag(position);

			// A blank tile shows for an empty URI or a failed load; resetting before loading keeps
			// a recycled view from showing an old image.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.tile2_blank)
			.showImageOnFail(R.drawable.tile2_blank)
			.resetViewBeforeLoading(true)
			.cacheOnDisk(true)
			.build();

			String imageUrl = IMAGE_URL + mImageIds[position];
			
			// Each page gets its own listener and its own progress dialog, shown when loading
			// starts and dismissed on completion or failure.
			mImageLoader.displayImage(imageUrl, imageView, options, new SimpleImageLoadingListener() {
				private ProgressDialog mDialog = new ProgressDialog(HazardActivity.this);
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					mDialog.setMessage("Loading photos. Please wait..."); 
					mDialog.setCanceledOnTouchOutside(false);
					mDialog.show();
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					String message = null;
					switch (failReason.getType()) {
					case IO_ERROR:
						message = "Couldn't load the photo. Either photo or network connectivity is not available.";
						break;
					case DECODING_ERROR:
						message = "Couldn't decode the photo. Either photo is corrupt or photo not available.";
						break;
					case NETWORK_DENIED:
						message = "Downloads are denied. Try again later.";
						break;
					case OUT_OF_MEMORY:
						message = "Out Of Memory. Try again later.";
						break;
					case UNKNOWN:
						message = "Error. Try again later.";
						break;
					}
					Toast.makeText(HazardActivity.this, message, Toast.LENGTH_SHORT).show();

					if(mDialog.isShowing()){mDialog.dismiss();}  //Dismiss the loading dialog
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if(mDialog.isShowing()){mDialog.dismiss();}  //Dismiss the loading dialog
				}
			});
			// The same view is returned as the page key, which destroyItem later removes from the
			// container.
			view.addView(imageView, 0);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

	}	
	

}
