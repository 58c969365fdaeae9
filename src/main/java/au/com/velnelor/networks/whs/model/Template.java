/*
 * Holds one form's metadata, its site and position fields, and its ordered list of Section
 * objects, which are filled in through setters. createInspection turns a template into a new
 * inspection record. The Inspection constructor receives this template, and the result is then
 * marked unsaved, given status 1 and stamped with the current time. Latitude and longitude are
 * kept as strings rather than numbers.
 */
package au.com.velnelor.networks.whs.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A WHS form as downloaded from the server (status 0). Inspection extends it: the same row once filled in.
 * The field names are the keys of the server's template JSON.
 */
public class Template {

	/**
	 * This is the local row id, and -1 means the row is not yet stored. It is kept apart from id,
	 * which carries the value of the server's "id" key.
	 */
	protected long _id = -1L;
	protected long id;
	protected String name;
	protected String description;
	protected String version;
	protected String modifiedOn;
	protected String title;
	protected String createdOn;
	protected String progress;
	protected boolean active;
	protected boolean isChecklist;
	/**
	 * Status is 0 for a downloaded template and 1 for an inspection made by createInspection. Any
	 * other value comes only through setStatus.
	 */
	protected int status;
	protected int completion;
	protected String latitude;
	protected String longitude;
	protected String siteCellId;
	protected String siteName;
	protected String siteNo;
	protected String siteCode;
	/**
	 * The list starts empty and is null only after setSections(null). setSections stores the given
	 * list without copying it, and getSections returns the live list.
	 */
	protected List<Section> sections = new ArrayList<Section>();

	public Template() {
	}

	/**
	 * @return a new, unsaved inspection (status 1) holding copies of this template's sections
	 */
	public Inspection createInspection() {
		Inspection inspection = new Inspection(this);
		// The _id is set explicitly, so the result counts as unsaved whatever the constructor took
		// from this template's _id.
		inspection.set_id(-1);
		inspection.setStatus(1);
		inspection.setCreatedOnToNow();
		return inspection;
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}

	public void setCreatedOnToNow() {
		// The format is day/month/year with a zero-padded 24-hour time, so 2:07 pm is written
		// 14:07. A new SimpleDateFormat is built on each call and uses the default locale and time
		// zone.
		createdOn = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
	}

	public String getProgress() {
		return progress;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getCompletion() {
		return completion;
	}

	public void setCompletion(int completion) {
		this.completion = completion;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getSiteCellId() {
		return siteCellId;
	}

	public void setSiteCellId(String siteCellId) {
		this.siteCellId = siteCellId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getSiteNo() {
		return siteNo;
	}

	public void setSiteNo(String siteNo) {
		this.siteNo = siteNo;
	}

	public String getSiteCode() {
		return siteCode;
	}

	public void setSiteCode(String siteCode) {
		this.siteCode = siteCode;
	}

	public List<Section> getSections() {
		return sections;
	}

	public void setSections(List<Section> sections) {
		this.sections = sections;
	}

	public boolean isChecklist() {
		return isChecklist;
	}

	public void setIsChecklist(boolean isChecklist) {
		this.isChecklist = isChecklist;
	}

	public boolean isActive() {
		return active;
	}
}
