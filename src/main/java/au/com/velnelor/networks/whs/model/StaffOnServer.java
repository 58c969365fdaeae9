/*
 * Gson-mapped record of a staff member from the server. Its private fields have no accessors, so
 * they are reached only through reflection.
 */
package au.com.velnelor.networks.whs.model;

import com.google.gson.annotations.Expose;

public class StaffOnServer {
	@Expose
	private long id;
	@Expose
	private String username;
	@Expose
	private String emailAddress;
	@Expose
	private int version;
	@Expose
	private String fullname;
	@Expose
	private String employeeId;
}
