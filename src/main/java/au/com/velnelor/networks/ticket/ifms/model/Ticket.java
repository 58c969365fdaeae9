/*
 * Abstract base for a ticket shown as a tile: subclasses supply getId, while the fields hold the
 * tile's text slots, icon and background colour resource ids, site codes and map coordinates.
 * Comparable<Ticket> is declared, with compareTo left to subclasses.
 */
package au.com.velnelor.networks.ticket.ifms.model;

import au.com.velnelor.networks.qtrac.R;

import com.google.android.gms.maps.model.LatLng;

public abstract class Ticket implements Comparable<Ticket> {
	
	/**
	 * Colour fields hold Android color resource ids from R, not ARGB values; defaults are the red
	 * tile on white.
	 */
	protected int iconColor = R.color.tile_red;
    protected int backgroundColor = R.color.white;
    protected String iconText;
    protected String topLeft;
    protected String topMiddle;
    protected String topRight;
    protected String middle;
    protected String bottom;
    protected String bottomRight;
    protected String siteCode;
    protected LatLng latLng;
    protected LatLng latLng2;
    protected String hidden1;
    /**
     * Float coordinates kept beside latLng; neither setter updates the other.
     */
    protected float latitude;
    protected float longitude;
    protected String siteCode2;
    
    /**
     * Same R.color ids as the fields use, so getIconColor() can be compared against them.
     */
    public static final int YELLOW = R.color.tile_yellow;
    public static final int RED = R.color.tile_red;
    public static final int ORANGE = R.color.tile_orange;
    public static final int GREEN = R.color.tile_green;
    public static final int BLUE = R.color.tile_blue;
    public static final int PINK = R.color.pink;

    
    public static final int WHITE = R.color.white;
    public static final int GREY = R.color.light_grey;
	
	/**
	 * A new ticket returns 0 and "" for coordinates and site codes; text slots, iconText, hidden1
	 * and both LatLng fields stay null until set.
	 */
	public Ticket() {
		super();
		latitude = 0f;
		longitude = 0f;
		siteCode = "";
		siteCode2 = "";
	}
	
	public abstract String getId();
	
	/**
	 * Parses getId() as a decimal long, else -1: "12345" gives 12345, "INC12" gives -1. A null id
	 * also gives -1, since Long.parseLong throws NumberFormatException for null.
	 */
	public long getIdAsLong(){
		long rc;
		try {  
			rc = Long.parseLong(this.getId());
		} catch (NumberFormatException e){
			rc = -1;
		}
		
		return rc;
	}

	public int getIconColor() {
		return iconColor;
	}
	public void setIconColor(int iconColor) {
		this.iconColor = iconColor;
	}
	
	public int getBackgroundColor() {
		return backgroundColor;
	}
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	public String getIconText() {
		return iconText;
	}
	public void setIconText(String iconText) {
		this.iconText = iconText;
	}
	public String getTopLeft() {
		return topLeft;
	}
	public void setTopLeft(String topLeft) {
		this.topLeft = topLeft;
	}
	public String getTopMiddle() {
		return topMiddle;
	}
	public void setTopMiddle(String topMiddle) {
		this.topMiddle = topMiddle;
	}
	public String getTopRight() {
		return topRight;
	}
	public void setTopRight(String topRight) {
		this.topRight = topRight;
	}
	public String getMiddle() {
		return middle;
	}
	public void setMiddle(String middle) {
		this.middle = middle;
	}
	public String getBottom() {
		return bottom;
	}
	public void setBottomRight(String bottomRight) {
		this.bottomRight = bottomRight;
	}

	public String getHidden1() {
		return hidden1;
	}
	public void setHidden1(String hidden1) {
		this.hidden1 = hidden1;
	}

	public String getSiteCode() {
		return siteCode;
	}

	public void setSiteCode(String siteCode) {
		this.siteCode = siteCode;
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

	public String getSiteCode2() {
		return siteCode2;
	}

	public void setSiteCode2(String siteCode) {
		this.siteCode2 = siteCode;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public void setLatLng(LatLng latLng) {
		this.latLng = latLng;
	}

	public LatLng getLatLng2() {
		return latLng2;
	}

	public void setLatLng2(LatLng latLng2) {
		this.latLng2 = latLng2;
	}
}
