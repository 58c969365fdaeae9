/*
 * Mutable holder for one hazard record: a row id, a separate hazard id, site identifiers, a
 * position, a comment, an integer risk, the reporter and the linked inspection id. Site code, site
 * number, cell id and coordinates have setters but no getters here, so this class only writes
 * them.
 */
package au.com.velnelor.networks.qtrac.ses.hazards;

/**
 * A hazard reported at a site, a row of the hazards table.
 */
public class Hazard {
	/**
	 * mId and mHazardId are set independently; neither is derived from the other.
	 */
	private long mId;
	private long mHazardId;
	private String mSiteCode;
	private String mSiteNo;
	private String mCellId;
	/**
	 * Coordinates are floats, about seven significant digits, so a longitude such as 134.25587
	 * keeps only about five decimal places.
	 */
	private float mLatitude;
	private float mLongitude;
	private String mComment;
	private int mRisk;
	private String mReporterName;
	/**
	 * Like every numeric field here, this is 0 until set.
	 */
	private long mQtracInspectionId;

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public long getHazardId() {
		return mHazardId;
	}

	public void setHazardId(long hazardId) {
		mHazardId = hazardId;
	}

	public void setSiteCode(String siteCode) {
		mSiteCode = siteCode;
	}

	public void setSiteNo(String siteNo) {
		mSiteNo = siteNo;
	}

	public void setCellId(String cellId) {
		mCellId = cellId;
	}

	public void setLatitude(float latitude) {
		mLatitude = latitude;
	}

	public void setLongitude(float longitude) {
		mLongitude = longitude;
	}

	public String getComment() {
		return mComment;
	}

	public void setComment(String comment) {
		mComment = comment;
	}

	public int getRisk() {
		return mRisk;
	}

	public void setRisk(int risk) {
		mRisk = risk;
	}

	public String getReporterName() {
		return mReporterName;
	}

	public void setReporterName(String reporterName) {
		mReporterName = reporterName;
	}

	public long getQtracInspectionId() {
		return mQtracInspectionId;
	}

	public void setQtracInspectionId(long qtracInspectionId) {
		mQtracInspectionId = qtracInspectionId;
	}
}
