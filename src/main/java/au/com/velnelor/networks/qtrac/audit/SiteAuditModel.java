package au.com.velnelor.networks.qtrac.audit;

/**
 * A site audit kept in the audit_sites table because it could not be sent.
 */
public class SiteAuditModel {
	private long mId;
	private String mSiteName;
	private String mSiteCode;
	private String mSiteAddress;

	public SiteAuditModel(long id, String siteName, String siteCode, String siteAddress) {
		mId = id;
		mSiteName = siteName;
		mSiteCode = siteCode;
		mSiteAddress = siteAddress;
	}
}
