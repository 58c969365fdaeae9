/*
 * Mutable bean for one splice record. It holds text fields for its id, name, address, town, the
 * bs, rsCode and rsComments values, model, manhole, owner, eo, general comments and a high-profile
 * value, plus a float position. Values pass straight through setters and getters with no checks or
 * conversion, and every string field is null until set.
 */
package au.com.velnelor.networks.jtrac.splices;

/**
 * A row of the splices table.
 */
public class SpliceModel {

	private String id;
	private String name;
	private String address;
	private String town;
	private String bs;
	private String rsCode;
	private String rsComments;
	private String model;
	private String manhole;
	private String owner;
	private String eo;
	private String genComments;
	/**
	 * Held as a String rather than a boolean, so whatever text is set is kept as is and callers
	 * must compare it themselves.
	 */
	private String highProfile;
	/**
	 * A float keeps about seven significant digits, so a latitude of -33.868820 survives only to
	 * about five decimal places, under a metre. Both coordinates default to 0.0.
	 */
	private float latitude;
	private float longitude;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTown() {
		return town;
	}

	public void setTown(String town) {
		this.town = town;
	}

	public String getBs() {
		return bs;
	}

	public void setBs(String bs) {
		this.bs = bs;
	}

	public String getRsCode() {
		return rsCode;
	}

	public void setRsCode(String rsCode) {
		this.rsCode = rsCode;
	}

	public String getRsComments() {
		return rsComments;
	}

	public void setRsComments(String rsComments) {
		this.rsComments = rsComments;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getManhole() {
		return manhole;
	}

	public void setManhole(String manhole) {
		this.manhole = manhole;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getEo() {
		return eo;
	}

	public void setEo(String eo) {
		this.eo = eo;
	}

	public String getGenComments() {
		return genComments;
	}

	public void setGenComments(String genComments) {
		this.genComments = genComments;
	}

	public String getHighProfile() {
		return highProfile;
	}

	public void setHighProfile(String highProfile) {
		this.highProfile = highProfile;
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
}
