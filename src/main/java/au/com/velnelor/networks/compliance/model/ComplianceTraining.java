/*
 * Holds one compliance training record as four strings, filled through its setters, and formats it
 * as a list row for display.
 */
package au.com.velnelor.networks.compliance.model;

public class ComplianceTraining
	{
	
	private String complianceName;
	private String expiryStatus;
	private String employer;
	private String expiryDate;
	
	public String getComplianceName ()
		{
		return complianceName;
		}
	
	public void setComplianceName (String complianceName)
		{
		this.complianceName = complianceName;
		}
	
	public String getExpiryStatus ()
		{
		return expiryStatus;
		}
	
	public void setExpiryStatus (String expiryStatus)
		{
		this.expiryStatus = expiryStatus;
		}
	
	public String getEmployer ()
		{
		return employer;
		}
	
	public void setEmployer (String employer)
		{
		this.employer = employer;
		}
	
	public String getExpiryDate ()
		{
		return expiryDate;
		}
	
	public void setExpiryDate (String expiryDate)
		{
		this.expiryDate = expiryDate;
		}
	
	
	@Override
	public String toString ()
		{
		// For name N, status S, date D and employer E this gives the three lines "N", "S (expires
		// on D)" and "E"; a null field appears as the text "null".
		StringBuilder rc = new StringBuilder ();
		rc.append (complianceName).append ("\n");
		rc.append (expiryStatus).append (" (expires on ").append (expiryDate).append (")\n");
		rc.append (employer);
		
		return (rc.toString ());
		}
	
	}
