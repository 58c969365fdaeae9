/*
 * Finds the signed-in user's INX record and sums up their compliance status. getInductionData
 * turns the user's full name into a "LAST, First" query and takes the first name INX returns. It
 * stores that name in UserCache, fetches that person's training list and runs
 * calulateInductionStatus over it. getCompany, getInductionStatus and getInductionStatusAsString
 * then report the results, returning their defaults (empty company, NO_INDUCTION) until a match is
 * found.
 */
package au.com.velnelor.networks.compliance.model;

import android.content.Context;

import au.com.velnelor.networks.security.User;
import au.com.velnelor.networks.security.UserCache;
import au.com.velnelor.networks.service.ServiceAdapter;
import au.com.velnelor.networks.service.ServiceException;

import java.util.List;

public class InxCompanyHelper 
	{
	
	public enum InductionStatus { NO_INDUCTION, CURRENT, EXPIRED, PARTIAL};
	
	public String INX_CURRENT 		= "Compliant";
	public String INX_EXPIRED 		= "NOT COMPLIANT";
	public String INX_CURRENT_JUST	= "About to Expire";
	
	private String					mCompany	= "";
	private List<ComplianceTraining> mInductions = null;
	private InductionStatus 			mInductionStatus = InductionStatus.NO_INDUCTION;
	
	
	public void getInductionData (Context context, User user) throws ServiceException 
		{
		String 						inxUsername = getUsernameForInxFromFullname (user);    
		ComplianceSearchResponse 	r 			= new ComplianceSearchResponse (ServiceAdapter.inxGetNames (inxUsername));
		List<String> 				people 		= r.getPeople ();
		    
		// With no matching name, the stored inductions, status and company keep their previous
		// values; a ServiceException from either service call passes up to the caller.
		if (people.size () > 0)
			{  
			String inxName = people.get (0);
			UserCache.setInxUsername (context, inxName);
			String 						json 	= ServiceAdapter.inxGetComplianceForPerson (inxName);
			ComplianceTrainingResponse 	induct 	= new ComplianceTrainingResponse (json);
			mInductions 						= induct.getTraining();
			mInductionStatus					= calulateInductionStatus (mInductions);
			}
	    }
	 
	
	/**
	 * Any entry whose expiry status is not "EXPIRED" (case ignored) counts as valid, and one such
	 * entry makes the result CURRENT. A list of only expired entries gives EXPIRED, and a null or
	 * empty list gives NO_INDUCTION. For example, statuses "expired" and "Compliant" count 1
	 * expired and 1 valid, hence CURRENT.
	 */
	public InductionStatus calulateInductionStatus (List<ComplianceTraining> inductions)
		{   
		int 			minimumInduction	= 1;
		InductionStatus inductionStatus	= InductionStatus.NO_INDUCTION;  
		int    			validInductionCount = 0;
		int    			expiredInductionCount = 0;   
		if (inductions != null && inductions.size() > 0) 
			{
			for (ComplianceTraining induction : inductions) 
	      		{
				if ("EXPIRED".equalsIgnoreCase(induction.getExpiryStatus()))
					expiredInductionCount++;
	      		else
	      			validInductionCount++;
	      		// Overwritten on each pass, so getCompany returns the last entry's employer, while
	      		// the status is returned for the caller to store.
	      		mCompany = induction.getEmployer();
	    		} 
			}
	
		if (validInductionCount >= minimumInduction)
			inductionStatus = InductionStatus.CURRENT;
		else if (expiredInductionCount > 0 && validInductionCount > 1)
			inductionStatus = InductionStatus.PARTIAL;
		else if (expiredInductionCount > 0)
			inductionStatus = InductionStatus.EXPIRED;
		
		return (inductionStatus);
		}
	  
	  
	public String getCompany ()
		{
		return (mCompany);
		}
	  
	  
	public InductionStatus getInductionStatus()
		{ 
		return (mInductionStatus);
		}
  
  
	public String getInductionStatusAsString ()
		{
		String rc = "none";
		// PARTIAL is reported as "current" as well.
		switch (mInductionStatus)
			{
			case CURRENT :	
			case PARTIAL :
				rc = "current";
				break;
				
			case EXPIRED :
				rc = "expired";
				break;
				
			case NO_INDUCTION :
				rc = "none";
				break;
			}
		
		return (rc);
		}
	
	
	// Builds the INX lookup name "LAST, First" from the user's full name
	private static String getUsernameForInxFromFullname (User user)
		{
		StringBuilder rc = new StringBuilder ();
		// Splits on single spaces: two parts give first and last, and three parts drop the middle
		// one, so "First Middle Last" becomes "LAST, First". Any other count leaves both empty and
		// produces ", ".
		String[] 	fullNameInParts = user.getFullname ().split (" ");
		String first 	= ""; 
		String last		= "";
	    if (fullNameInParts.length == 2)
	    	{
	    	first	= fullNameInParts [0];
	    	last	= fullNameInParts [1];
	    	}
	    else if (fullNameInParts.length == 3)
	    	{      	
	    	first	= fullNameInParts [0];
	    	last	= fullNameInParts [2];
	    	}   
	    
	    rc.append (last.toUpperCase ()).append (", ").append (first);
		return (rc.toString ());
		}	
	
	}
