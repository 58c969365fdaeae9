/*
 * Holds a screen's comment text and at most one photo file, kept in the app's external cache
 * directory. The first call to getImageUri1 with a task builds the photo's file name from the
 * task's fields and the category, deletes any old file with that name, and caches both the File
 * and its Uri. Later calls return the same Uri until cleanFiles deletes the file and resets the
 * photo state.
 */
package au.com.velnelor.networks.ticket.atom.model;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class CommentAndPhotosModel {
	private static String TAG="CommentAndPhotosModel";

    private File mTemporaryFileDirectory;

    private String comment = "";
    /**
     * Set only by callers through setHasPhoto and cleared by cleanFiles; it is not checked against
     * whether the file exists.
     */
    private boolean mHasPhoto = false;
    private File mImageFile1 = null;
    private Uri mImageUri1=null;

	public CommentAndPhotosModel(Context context) {

    	mTemporaryFileDirectory = new File (context.getExternalCacheDir().getAbsolutePath());
    	if (!mTemporaryFileDirectory.exists()) {
    		mTemporaryFileDirectory.mkdir();
    	}
    }

    // GETTERS
    public String getComment() {    	return comment;   }
    
    // SETTERS
    public void setComment(String s) {    	comment = s;   }
    
	public Uri getImageUri1 () {
		return mImageUri1;
	}
	/**
	 * For example eoOrCo "EO", order 7, type "Fit", state "S" and category "C" give the name
	 * EO7_Fit_S_C.jpg; the task and category are ignored once a file has been set up.
	 */
	public Uri getImageUri1 (Task mTask, String mCategory) {
		if (mImageFile1 == null) {
			// Setup photo filename, as there will be only one for this screen
	    	StringBuilder sb = new StringBuilder();
	    	sb.append (mTask.getEoOrCo()).append(mTask.getOrder()).
	    	append("_").append(mTask.getTaskTypeName()).
	    	append("_").append(mTask.getState()).
	    	append("_").append(mCategory).
	    	append(".jpg");
	    	mImageFile1 = new File (mTemporaryFileDirectory, sb.toString());
	    	// A file left over with the same name is removed, so the name is free for the new
	    	// photo.
	    	if (mImageFile1.exists()) 	mImageFile1.delete();
	    	mImageUri1 = Uri.fromFile(mImageFile1);
		}
		return mImageUri1;
	}

	public File getImageFile1 () {
		return mImageFile1;
	}

	public boolean canSave() {
		return true;
	}

	public void setHasPhoto(boolean b) {
		mHasPhoto = b;
	}

	public boolean hasPhoto() {
		return mHasPhoto;
	}

    /**
     * Does nothing when no file has been set up; otherwise it deletes the file and clears the Uri
     * and flag, so the next getImageUri1 call builds a fresh file.
     */
    public void cleanFiles() {
    	if (mImageFile1 != null) {
    		mImageFile1.delete();
    		mImageFile1 = null;
    		mImageUri1 = null;
    		mHasPhoto = false;
    	}
    }


}
