/*
 * Read-only holder for one field job record: Gson fills the five @Expose fields, whose capitalised
 * names act as the keys, and the getters return them.
 */
package au.com.velnelor.networks.splicePlan.model;

import com.google.gson.annotations.Expose;

public class FieldJobResults {
	@Expose 
	protected String Name; 
	@Expose 
	protected String TypeDescription; 
	@Expose 
	protected String Comments; 
	@Expose 
	protected String JobNumber; 
	@Expose 
	protected String JobStatus; 
	
	public String getName() {
		return Name;
	}
	public String getTypeDescription() {
		return TypeDescription;
	}
	public String getComments() {
		return Comments;
	}
	public String getJobNumber() {
		return JobNumber;
	}
	public String getJobStatus() {
		return JobStatus;
	}
}
