/*
 * Plain holder for one splice plan's name, job number, type and comments.
 */
package au.com.velnelor.networks.splicePlan.model;

/**
 * Entity Object
 *
 */
public class SplicePlan {
	private String name;
	private String jobNumber;
	private String typeDescription;
	private String typeCode;
	private String comments;
	
}
