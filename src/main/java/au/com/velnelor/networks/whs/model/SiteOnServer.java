package au.com.velnelor.networks.whs.model;

import com.google.gson.annotations.Expose;

public class SiteOnServer {
	@Expose
	protected String cellId;
	@Expose
	protected String name;
	@Expose
	protected String code;
	@Expose
	protected String siteNo;
	@Expose
	protected float longitude;
	@Expose
	protected float latitude;

	/**
	 * @param cellId the cellId to set
	 */
	public void setCellId(String cellId) {
		this.cellId = cellId;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}
	/**
	 * @param siteNo the siteNo to set
	 */
	public void setSiteNo(String siteNo) {
		this.siteNo = siteNo;
	}
	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}
	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}
	public void load(Inspection inspection) {
		this.cellId = inspection.getSiteCellId();
		this.name = inspection.getSiteName();
		this.code = inspection.getSiteCode();
		this.siteNo = inspection.getSiteNo();
		this.longitude = Float.parseFloat(inspection.getLongitude());
		this.latitude = Float.parseFloat(inspection.getLatitude());
	}

}
