/*
 * Builds and launches send intents for emailing a task's problem report or its demarcation
 * sign-off. email takes the recipient from the task's requestor name, builds a subject and body
 * from task fields and the model's comment, then shrinks the model's photo and attaches it as a
 * file Uri. emailProblem and emailDemarc wrap that intent in a chooser and start it, while
 * getIntentForEmailDemarc returns the intent without starting it.
 */
package au.com.velnelor.networks.ticket.atom.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import au.com.velnelor.networks.whs.model.PhotoUtil;

public class EmailHelper {
	public static final String DEFAULT_EMAIL="delivery.queries@company.example";
	/**
	 * Size limit handed to PhotoUtil.shrinkFileToSize for the attached photo.
	 */
	private static int MAX_FILE_SIZE = 500000;
	
	/**
	 * Chooses the subject prefix and the body heading; any value other than DEMARC gets the
	 * problem wording.
	 */
	private static enum EmailType {
		PROBLEM, DEMARC
	}
	
    public static void emailProblem(Context context, Task task, CommentAndPhotosModel mCommentAndPhotosModel) {
    	Intent emailIntent = email(context, task, mCommentAndPhotosModel, EmailType.PROBLEM);
    	context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }


    public static void emailDemarc(Context context, Task task, CommentAndPhotosModel mCommentAndPhotosModel) {
       	Intent emailIntent = email(context, task, mCommentAndPhotosModel, EmailType.DEMARC);
    	context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }


    /**
     * Gets an Intent for sending a demarc email
     * 
     * @param mContext
     * @param task
     * @param mCommentAndPhotosModel
     * @return Intent
     */
    public static Intent getIntentForEmailDemarc(Context mContext, Task task, CommentAndPhotosModel mCommentAndPhotosModel) {
    	return email(mContext, task, mCommentAndPhotosModel, EmailType.DEMARC);
    }


    public static Intent email(Context context, Task task, CommentAndPhotosModel commentAndPhotosModel, EmailType category) {
        // Form parameters
        String[] TO 		= {EmailHelper.fullname2email(task.getRequestor())};

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getTitle(task, category).toString());
        emailIntent.putExtra(Intent.EXTRA_TEXT, getBody(task, commentAndPhotosModel, category).toString());
        // setType replaces the type set above, so the intent goes out typed as image/png.
        emailIntent.setType("image/png");
		
		// Shrink the photo to MAX_FILE_SIZE
		PhotoUtil.shrinkFileToSize(commentAndPhotosModel.getImageFile1(), MAX_FILE_SIZE);
		        
		emailIntent.putExtra
	    ( 
           Intent.EXTRA_STREAM, 
           Uri.fromFile ( commentAndPhotosModel.getImageFile1() )
	    );
    	
	    return emailIntent;
    }


	/**
	 * For example DEMARC with eoOrCo "EO", order 42, customer "Cust", type "T" and site codes "A1"
	 * and "B1" gives "DEMARC - EO42 | Cust | T | A1 | B1".
	 */
	private static StringBuilder getTitle(Task task, EmailType category) {
	    // Form title
	    StringBuilder sb = new StringBuilder();
	    if (category == EmailType.DEMARC)
	    {
		    sb.append("DEMARC");
	    }
	    else
	    {
		    sb.append("PROBLEM");
	    }
		sb.append(" - ");
	    sb.append(task.getEoOrCo());
	    sb.append(task.getOrder());
	    sb.append(" | ");
	    sb.append(task.getCustomerName());
	    sb.append(" | ");
	    sb.append(task.getTaskTypeName());
	    sb.append(" | ");
	    sb.append(task.getaEndSiteCode());
	    sb.append(" | ");
	    sb.append(task.getbEndSiteCode());
		return sb;
	}


	/**
	 * Each section ends with a blank line; a null field is written as the text "null" by
	 * StringBuilder.append.
	 */
	private static StringBuilder getBody(Task task, CommentAndPhotosModel commentAndPhotosModel, EmailType category) {
	    // Form body
	    StringBuilder sbBody = new StringBuilder();
	    if (category == EmailType.DEMARC)
	    {
		    sbBody.append("Signoff/Demarcation comments:\n");
	    }
	    else
	    {
		    sbBody.append("Problem comments:\n");
	    }
	    sbBody.append(commentAndPhotosModel.getComment()).append("\n\n");
	    sbBody.append("A-End address:\n");
	    sbBody.append(task.getaEndSiteAddress()).append("\n\n");
	    sbBody.append("B-End address:\n");
	    sbBody.append(task.getbEndSiteAddress()).append("\n\n");
	    sbBody.append("Requestor:\n");
	    sbBody.append(task.getRequestor()).append("\n\n");
		return sbBody;
	}

    /**
     * Trims, lower-cases and splits the name on runs of whitespace, then joins the first and last
     * words with a dot before the domain, so "  Ann  B  Lee " gives the local part ann.lee. A null
     * name, an empty name or a single word falls back to DEFAULT_EMAIL.
     */
    public static String fullname2email (String fullname) {
    	String email = DEFAULT_EMAIL;
    	
    	if (fullname != null) {
	    	String parts[] = fullname.trim().toLowerCase().split("\\s+");
	    	if (parts.length >= 2) {
	    		email = parts[0] + "." + parts[parts.length-1] + "@company.example";
	    	
	        	if (email.startsWith("jane.doe")) {
	        		email = "jane.doe2@company.example";
	        	}
	    	}
    	}
    	
    	return email;
    }

}
