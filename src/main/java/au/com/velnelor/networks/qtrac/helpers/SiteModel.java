/*
 * Holds one site's fields in memory for display. Its setters turn null into an empty string, so a
 * field that has been set never reads back as null. The constructor zeroes the coordinates and
 * empties most text fields, but the name, code, number, joint venture number and cell id stay null
 * until their setters run. Two display helpers join fields into a one-line code string and a
 * two-line address string.
 */
package au.com.velnelor.networks.qtrac.helpers;

public class SiteModel   {

	/**
	 * id has no default and reads 0 until setId is called.
	 */
	private long id;
	private String siteName;
	private String siteCode;
	private String siteNo;
	private String jvnumber;
	private String siteCellId;

	/**
	 * The coordinates start at 0 rather than null, so through the getters an unset position looks
	 * the same as a real point at 0, 0.
	 */
	private float latitude;
	private float longitude;
	private String type;
	private String address;
	private String suburb;
	private String state;
	private String postcode;
	private String keyNumber;
	private String keyType;

	private String accessDetails;
	private String accessHazard;
	private String siteContact;
	private String buildingSecurity;
	private String ohs;

	private String comments;

	public SiteModel() {
		latitude = 0f;
		longitude = 0f;
		type = "";
		address = "";
		suburb = "";
		state = "";
		postcode = "";
		keyNumber = "";
		keyType = "";
		accessDetails = "";
		accessHazard = "";
		siteContact = "";
		buildingSecurity = "";
		ohs = "";
		comments = "";
	}

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}

	public String getSiteName() {
		return siteName;
	}
	public void setSiteName(String siteName) {
		this.siteName = siteName == null ? "" : siteName;
	}

	public float getLatitude() {
		return latitude;
	}
	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}
	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public String getSiteCode() {
		return siteCode;
	}
	public void setSiteCode(String siteCode) {
		this.siteCode = siteCode == null ? "" : siteCode;
	}

	public String getSiteNo() {
		return siteNo;
	}
	public void setSiteNo(String siteNo) {
		this.siteNo= siteNo == null ? "" : siteNo;
	}

	public String getJvnumber() {
		return jvnumber;
	}
	public void setJvnumber(String jvnumber) {
		this.jvnumber = jvnumber == null ? "" : jvnumber;
	}
	public String getSiteCellId() {
		return siteCellId;
	}

	public void setSiteCellId(String siteCellId) {
		this.siteCellId= siteCellId == null ? "" : siteCellId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type == null ? "" : type;
	}

	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address == null ? "" : address;
	}

	public String getSuburb() {
		return suburb;
	}
	public void setSuburb(String suburb) {
		this.suburb = suburb == null ? "" : suburb;
	}

	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state == null ? "" : state;
	}

	public String getPostcode() {
		return postcode;
	}
	public void setPostcode(String postcode) {
		this.postcode = postcode == null ? "" : postcode;
	}

	public String getKeyNumber() {
		return keyNumber;
	}
	public void setKeyNumber(String keynumber) {
		this.keyNumber = keynumber == null ? "" : keynumber;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keytype) {
		this.keyType = keytype == null ? "" : keytype;
	}

	public String getAccessDetails() {
		return accessDetails;
	}
	public void setAccessDetails(String accessdetails) {
		this.accessDetails = accessdetails == null ? "" : accessdetails;
	}

	public String getAccessHazard() {
		return accessHazard;
	}
	public void setAccessHazard(String accesshazard) {
		this.accessHazard = accesshazard == null ? "" : accesshazard;
	}

	public String getSiteContact() {
		return siteContact;
	}
	public void setSiteContact(String sitecontact) {
		this.siteContact = sitecontact == null ? "" : sitecontact;
	}

	public String getBuildingSecurity() {
		return buildingSecurity;
	}

	public void setBuildingSecurity(String buildingsecurity) {
		this.buildingSecurity = buildingsecurity == null ? "" : buildingsecurity;
	}

	public String getOhs() {
		return ohs;
	}

	public void setOhs(String ohs) {
		this.ohs = ohs == null ? "" : ohs;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments == null ? "" : comments;
	}

	/**
	 * Joins the site code, number and joint venture number with " - ", skipping empty parts and
	 * adding a separator only once some text already exists. Code ABC, number 12 and an empty jv
	 * give "ABC - 12". An empty code, number 12 and jv J1 give "12 - J1". siteCode has no
	 * constructor default, so setSiteCode is expected to run before this is called.
	 */
	public String getSiteCodeForDisplay() {
		String rc = siteCode;

		rc += ((siteNo != null) && (!siteNo.equals(""))) ? ((rc.length() > 0) ? " - " : "") + siteNo : "";

		rc += ((jvnumber != null) && (!jvnumber.equals(""))) ? ((rc.length() > 0) ? " - " : "") + jvnumber : "";

		return rc;
	}

	/**
	 * Puts the address on the first line, then suburb, state and postcode separated by two spaces
	 * each. Empty fields leave their separators in place, so a model with nothing set gives a
	 * newline followed by four spaces.
	 */
	public String getAddressForDisplay() {
		return getAddress() + "\n" + getSuburb() + "  " + getState() + "  " + getPostcode();
	}
}
