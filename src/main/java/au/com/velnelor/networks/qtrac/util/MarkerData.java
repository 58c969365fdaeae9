/*
 * Mutable data for one map item: id, code, label, optional info text, coordinates, and a flag
 * telling whether a marker has been placed for it.
 */
package au.com.velnelor.networks.qtrac.util;

/**
 * An item to show as a map marker.
 */
public class MarkerData {
	private String mId;
	private String mCode;
	/**
	 * Only the five-argument constructor sets the label; the empty constructor leaves it null, and
	 * the map then uses the code as the marker title.
	 */
	private String mLabel;
	private String mInfo;
	private double mLat;
	private double mLon;
	/**
	 * The map code sets this to true once the marker is added; nothing in this class clears it.
	 */
	private boolean mMarkerAdded = false;

	public MarkerData() {
	}

	/**
	 * mInfo is left null, so a marker built from this object shows no snippet until setInfo is
	 * called.
	 */
	public MarkerData(String id, String code, String label, double lat, double lon) {
		mId = id;
		mCode = code;
		mLabel = label;
		mLat = lat;
		mLon = lon;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		mCode = code;
	}

	public String getLabel() {
		return mLabel;
	}

	public String getInfo() {
		return mInfo;
	}

	public void setInfo(String info) {
		mInfo = info;
	}

	public double getLat() {
		return mLat;
	}

	public void setLat(double lat) {
		mLat = lat;
	}

	public double getLon() {
		return mLon;
	}

	public void setLon(double lon) {
		mLon = lon;
	}

	public boolean isMarkerAdded() {
		return mMarkerAdded;
	}

	public void setMarkerAdded(boolean markerAdded) {
		mMarkerAdded = markerAdded;
	}
}
