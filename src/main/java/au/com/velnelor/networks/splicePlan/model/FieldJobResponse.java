package au.com.velnelor.networks.splicePlan.model;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Response holding the field job results
 **/
public class FieldJobResponse{
	@Expose 
	protected List<FieldJobResults> Results; 
	public List<FieldJobResults> getResults() {
		return Results;
	
	}
}
