package au.com.velnelor.networks.qtrac;

import android.content.Context;
import android.telephony.TelephonyManager;

import au.com.velnelor.networks.qtrac.model.InductionNagTimer;
import au.com.velnelor.networks.qtrac.ses.hazards.HazardsDownloadTimer;
import au.com.velnelor.networks.security.AtomAuthenticationToken;
import au.com.velnelor.networks.security.AuthenticationToken;
import au.com.velnelor.networks.security.ChangePasswordNag;
import au.com.velnelor.networks.security.IfmsAuthenticationToken;
import au.com.velnelor.networks.security.PinToken;
import au.com.velnelor.networks.security.UserCache;
import au.com.velnelor.networks.security.model.UserPermissionCache;
import au.com.velnelor.networks.whs.model.TemplateDownloadTimer;
import au.com.velnelor.networks.whs.model.TemplateOperations;

public class RuntimeInfo {
	public static String toString(Context context) {
		StringBuffer verify = new StringBuffer();
		// Each timestamp is shown with its relative form in parentheses, as "<time> (<ago>)"; the
		// same layout is used for the validate attempt below.
		verify.append(AuthenticationToken.getTokenLastRead(context)).append(" (")
			.append(AuthenticationToken.getTokenLastReadAgo(context)).append(")");
		StringBuffer validateAttempt = new StringBuffer();
		validateAttempt.append(AuthenticationToken.getTokenLastVerifyCheck(context)).append(" (")
			.append(AuthenticationToken.getTokenLastVerifyCheckAgo(context)).append(")");
		
		InductionNagTimer inductionNagTimer = new InductionNagTimer();
		StringBuilder induction = new StringBuilder();
		// Employees get a fixed text instead of a status; for anyone else the status is shown, and
		// the last nag time is added whenever the status is not exactly "current", including when
		// it is null.
		if (UserCache.isEmployee(context))
		{
			induction.append("not required for employee");
		}
		else
		{
			induction.append(UserCache.getInductionStatus(context));
			if ( ! "current".equals(UserCache.getInductionStatus(context)))
			{
				induction.append(" (naged ").append(inductionNagTimer.getLastNagedTime(context)).append(")");
			} 
		}

		// comma starts empty and becomes ", " after the first entry, so separators appear only
		// between entries: with Splice and Marker access the result is "Splice, Marker". Marker is
		// last, so it does not need to set comma; with no access the value stays empty.
		String comma = "";
		StringBuilder nonSitePermissions = new StringBuilder();
		if (UserPermissionCache.hasSpliceAccess(context))
		{ nonSitePermissions.append(comma).append("Splice");comma = ", "; }
		if (UserPermissionCache.hasManholeAccess(context))
		{ nonSitePermissions.append(comma).append("Manhole");comma = ", "; }
		if (UserPermissionCache.hasMarkerAccess(context))
		{ nonSitePermissions.append(comma).append("Marker"); }

		StringBuffer sb = new StringBuffer();
		// The build type label is fixed, so every report shows " (release)" after the version.
		String buildType = " (release)";
		sb.append("Version: ").append(context.getResources().getString(R.string.str_version_name)).append(buildType).append("\n");
		sb.append("Environment: ").append(AppPreferenceManager.getConfiguredEnvironmentName()).append("\n");
		sb.append("url: ").append(AppPreferenceManager.getConfiguredHost()).append("\n");
		sb.append("User: ").append(UserCache.getFullname(context)).append("\n");
		sb.append("Company: ").append(UserCache.getCompany(context)).append("\n");
		// Any account that is not a Staff Auth account is labelled "AD".
		sb.append("Account Type: ").append(UserCache.isStaffAuthAccount(context) ? "Staff Auth" : "AD").append("\n");
		sb.append("Username: ").append(UserCache.getUsername(context)).append("\n");
		sb.append("Email: ").append(UserCache.getEmail(context)).append("\n");
		sb.append("Is Employee: ").append(UserCache.isEmployee(context)).append("\n");
		sb.append("Employee Id: ").append(UserCache.getEmployeeId(context)).append("\n");
		sb.append("Induction: ").append(induction).append("\n");
		sb.append("INX Username: ").append(UserCache.getInxUsername(context)).append("\n");
		sb.append("Access to sites: ").append(UserPermissionCache.hasAccess(context) ? "Yes" : "No").append("\n");
		sb.append("Restrict to site types: ").append(UserPermissionCache.getRestrictToSiteTypes(context)).append("\n");
		sb.append("Restrict to site categories: ").append(UserPermissionCache.getRestrictToSiteCategories(context)).append("\n");
		sb.append("Non site permissions: ").append(nonSitePermissions).append("\n");
		sb.append("PIN session activity: ").append(PinToken.getLastActivityAgo(context)).append("\n");
		sb.append("Qtrac admin: ").append(UserCache.hasQtracAdminPermission(context) ? "Yes" : "No").append("\n");
		sb.append("Qtrac IFMS SU: ").append(UserCache.hasQtracIfmsSuPermission(context) ? "Yes" : "No").append("\n");
		sb.append("Qtrac beta: ").append(UserCache.hasQtracBetaPermission(context) ? "Yes" : "No").append("\n");
		// Only whether a token string is non-empty is reported, never the token itself; the IFMS
		// and ATOM tokens below follow the same rule.
		sb.append("Oauth token: ").append(AuthenticationToken.getToken(context).length() > 0 ? "Yes" : "No").append("\n");
		sb.append("Oauth read: ").append(verify).append("\n");
		sb.append("Oauth read attempt: ").append(validateAttempt).append("\n");
		sb.append("Oauth read try in less than: ").append(AuthenticationToken.getWantVerifyIdeal(context)).append("\n");
		sb.append("WHS template download attempt : ").append(new TemplateDownloadTimer().getDownloadAttemptAgo(context)).append("\n");
		sb.append("WHS template downloaded : ").append(new TemplateDownloadTimer().getDownloadAgo(context)).append("\n");
		sb.append("WHS inspections sent : ").append(TemplateOperations.getInspectionSendAgo(context)).append("\n");
		sb.append("IFMS Oauth token: ").append(IfmsAuthenticationToken.getToken(context).length() > 0 ? "Yes" : "No").append("\n");
		sb.append("IFMS session activity: ").append(IfmsAuthenticationToken.getLastActivityAgo(context)).append("\n");
		sb.append("ATOM Oauth token: ").append(AtomAuthenticationToken.getToken(context).length() > 0 ? "Yes" : "No").append("\n");
		sb.append("ATOM session activity: ").append(AtomAuthenticationToken.getLastActivityAgo(context)).append("\n");
		// Password expiry and the last password nag apply only to Staff Auth accounts, so these
		// two lines are left out for others.
		if(UserCache.isStaffAuthAccount(context)) {
			sb.append("StaffAuth password expires in: ").append(UserCache.getDaysToPasswordExpiry(context)).append(" days\n");
			sb.append("StaffAuth password last nag: ").append(ChangePasswordNag.getLastNagAgo(context)).append("\n");
		}
		sb.append("Hazard read attempt: ").append(HazardsDownloadTimer.getDownloadAttemptAgo(context)).append("\n");
		sb.append("Hazard downloaded: ").append(HazardsDownloadTimer.getDownloadAgo(context)).append("\n");
		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number can return null or an empty string when the SIM does not expose a number,
		// so the phone line is added only when there is a value.
		String phoneNumber = tMgr.getLine1Number();
		if (phoneNumber != null && !phoneNumber.isEmpty())
		{
			sb.append("Phone number: ").append(phoneNumber).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Short report with only username, email, employee id, version and environment, leaving out
	 * the permission, token and timer details of the full report.
	 */
	public static String toStringForLoginProblem(Context context) {
		StringBuffer sb = new StringBuffer();
		sb.append("Username: ").append(UserCache.getUsername(context)).append("\n");
		sb.append("Email: ").append(UserCache.getEmail(context)).append("\n");
		sb.append("Employee Id: ").append(UserCache.getEmployeeId(context)).append("\n");
		sb.append("Version: ").append(context.getResources().getString(R.string.str_version_name)).append("\n");
		sb.append("Environment: ").append(AppPreferenceManager.getConfiguredEnvironmentName()).append("\n");
		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// The same rule as the full report applies: the phone line appears only when a non-empty
		// number is returned.
		String phoneNumber = tMgr.getLine1Number();
		if (phoneNumber != null && !phoneNumber.isEmpty())
		{
			sb.append("Phone number: ").append(phoneNumber).append("\n");
		}
		return sb.toString();
	}
}
