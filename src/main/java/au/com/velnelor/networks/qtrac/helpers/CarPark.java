/*
 * Plain holder for one car park row: id, company, name, address, coordinates, state, entry
 * instructions, height restriction and opening hours. Each field is read and written through a
 * matching getter and setter, with no checks. There is no constructor, so a new object starts with
 * id 0, both coordinates at 0.0 and every string null until its setters run.
 */
package au.com.velnelor.networks.qtrac.helpers;

/**
 * A car park near the sites, as stored in the carpark table.
 */
public class CarPark {
	private long mId;
	private String mCompany;
	private String mName;
	private String mAddress;
	private double mLatitude;
	private double mLongitude;
	private String mState;
	private String mInstructions;
	/**
	 * Kept as text, so no parsing or unit handling of the restriction happens in this class.
	 */
	private String mHeightRestriction_m;
	private String mHours;

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public String getCompany() {
		return mCompany;
	}

	public void setCompany(String company) {
		mCompany = company;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public String getState() {
		return mState;
	}

	public void setState(String state) {
		mState = state;
	}

	public String getInstructions() {
		return mInstructions;
	}

	public void setInstructions(String instructions) {
		mInstructions = instructions;
	}

	public String getHeightRestriction_m() {
		return mHeightRestriction_m;
	}

	public void setHeightRestriction_m(String heightRestriction_m) {
		mHeightRestriction_m = heightRestriction_m;
	}

	public String getHours() {
		return mHours;
	}

	public void setHours(String hours) {
		mHours = hours;
	}
}
