/*
 * Parses the user JSON in the constructor. Only "username" is required; other fields fall back to
 * empty, false or zero. Authorities become a list of strings that the permission checks look up by
 * exact, case-sensitive name. Company and induction status are not in the JSON and stay empty
 * until set.
 */
package au.com.velnelor.networks.security;

import au.com.velnelor.networks.service.ServiceException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user, as read from the auth server's /auth/user.
 */
public class User {
	private static final String QTRAC_BETA = "QTRAC_BETA";
	private static final String QTRAC_ADMIN = "QTRAC_ADMIN";
	private static final String QTRAC_IFMS_SU = "QTRAC_IFMS_SU";

	private String mUsername;
	private String mFullname;
	private String mEmail;
	private String mEmployeeId;
	private boolean mEmployee;
	private boolean mStaffAuth;
	private int mDaysToPasswordExpiry;
	private List<String> mAuthorities = new ArrayList<String>();
	private String mCompany = "";
	private String mInductionStatus = "";

	/**
	 * JSON faults, a missing "username" among them, are rethrown as ServiceException, and so is a
	 * NullPointerException raised while parsing.
	 */
	public User(String json) throws ServiceException {
		try {
			JSONObject jo = new JSONObject(json);
			mUsername = jo.getString("username");
			mFullname = jo.optString("fullname", "");
			mEmail = jo.optString("email", "");
			mEmployeeId = jo.optString("employeeId", "");
			mEmployee = jo.optBoolean("employee", false);
			mStaffAuth = jo.optBoolean("staffAuth", false);
			mDaysToPasswordExpiry = jo.optInt("daysToPasswordExpiry", 0);
			JSONArray authorities = jo.optJSONArray("authorities");
			// A missing authorities array leaves the list empty, so every permission check returns
			// false.
			for (int i = 0; authorities != null && i < authorities.length(); i++) {
				mAuthorities.add(authorities.getString(i));
			}
		} catch (JSONException e) {
			throw new ServiceException("Bad user response", e);
		} catch (NullPointerException e) {
			throw new ServiceException("No user response", e);
		}
	}

	public String getUsername() {
		return mUsername;
	}

	public String getFullname() {
		return mFullname;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getEmployeeId() {
		return mEmployeeId;
	}

	public boolean isEmployee() {
		return mEmployee;
	}

	public boolean isStaffAuthAccount() {
		return mStaffAuth;
	}

	public int getDaysToPasswordExpiry() {
		return mDaysToPasswordExpiry;
	}

	public boolean hasQtracBetaPermission() {
		return mAuthorities.contains(QTRAC_BETA);
	}

	public boolean hasQtracAdminPermission() {
		return mAuthorities.contains(QTRAC_ADMIN);
	}

	public boolean hasQtracIfmsSuPermission() {
		return mAuthorities.contains(QTRAC_IFMS_SU);
	}

	public String getCompany() {
		return mCompany;
	}

	/**
	 * Set after construction, since the user JSON carries no company.
	 */
	public void setCompany(String company) {
		mCompany = company;
	}

	public String getInductionStatus() {
		return mInductionStatus;
	}

	/**
	 * Set after construction, since the user JSON carries no induction status.
	 */
	public void setInductionStatus(String inductionStatus) {
		mInductionStatus = inductionStatus;
	}
}
