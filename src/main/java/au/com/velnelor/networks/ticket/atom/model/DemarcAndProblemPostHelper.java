package au.com.velnelor.networks.ticket.atom.model;

import android.content.Context;
import android.content.Intent;

import au.com.velnelor.networks.qtrac.audit.UploadAuditService;
import au.com.velnelor.networks.qtrac.ses.FabItem;

import java.util.ArrayList;

public class DemarcAndProblemPostHelper {
	public static final String PROBLEM="Problem";
	public static final String DEMARCATION="Demarcation";
    
    public static void postProblem(Context context, Task task, CommentAndPhotosModel mCommentAndPhotosModel) {
    	post (context, task, mCommentAndPhotosModel, PROBLEM);
    }


    public static void postDemarc(Context context, Task task, CommentAndPhotosModel mCommentAndPhotosModel) {
    	post (context, task, mCommentAndPhotosModel, DEMARCATION);
    }
        


    
    private static void post(Context context, Task task, CommentAndPhotosModel commentAndPhotosModel, String category) {
            
    	// Get info to post in description for this photo
		StringBuilder sb = new StringBuilder();
		sb.append(category).append("\n");
		sb.append(commentAndPhotosModel.getComment());    		
		sb.append("\n\n");
		sb.append("Order: ");
		sb.append(task.getEoOrCo()).append(task.getOrder()).append("\n");
		sb.append("Customer: ");
		sb.append(task.getCustomerName()).append("\n");
		sb.append("Task: ");
		sb.append(task.getTaskTypeName()).append("\n");
		sb.append("A End Site Code: ");
		sb.append(task.getaEndSiteCode()).append("\n");
		sb.append("B End Site Code: ");
		sb.append(task.getbEndSiteCode()).append("\n");
		sb.append("Requestor: ");
		sb.append(task.getRequestor()).append("\n");

		// Only add photo to FabItem
		ArrayList<FabItem> fabItemsList = new ArrayList<FabItem>();
		FabItem fabItem = new FabItem(0, sb.toString(), commentAndPhotosModel.getImageUri1().getPath());		
		fabItemsList.add(fabItem);
		

		String siteCode;
		String siteName;
		String siteAddress;

		// Attach the demarc/problem photo to the B end site if available else the A end site
		if (task.getbEndSiteCode().isEmpty()) {
			siteCode = task.getaEndSiteCode();
			siteName = task.getaEndSiteCode(); // No site name available
			siteAddress = task.getaEndSiteAddress();
		}
		else {
			siteCode = task.getbEndSiteCode();
			siteName = task.getbEndSiteAddress(); // No site name available
			siteAddress = task.getbEndSiteAddress();
		}

		// Make sure we have a site code before posting
		if (!siteCode.isEmpty()) {
	    	// Launch the Upload Audit Service and post the demarc/problem photo
			Intent uploadIntent = new Intent(context, UploadAuditService.class);
			uploadIntent.putExtra("siteName", siteName);
			uploadIntent.putExtra("siteCode", siteCode);
			uploadIntent.putExtra("siteAddress", siteAddress);
			uploadIntent.putExtra("fabItems", fabItemsList);
			uploadIntent.putExtra("category", category);
			context.startService(uploadIntent);    	
		}
    }
}
