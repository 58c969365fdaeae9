/*
 * Mutable bean for one manhole record: string id, names, owner, status, type and eo values, plus a
 * latitude and longitude as doubles. It only stores what the setters receive, and no field is
 * checked or derived.
 */
package au.com.velnelor.networks.jtrac.manholes;

/**
 * A row of the manholes table.
 */
public class ManholeModel {

	private String id;
	private String name;
	private String name2;
	private String owner;
	private String status;
	private String type;
	private String eo;
	/**
	 * Coordinates are held as double and default to 0.0 until set, so a manhole whose position was
	 * never set reads as 0,0.
	 */
	private double lat;
	private double lon;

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

	public String getName2() {
		return name2;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEo() {
		return eo;
	}

	public void setEo(String eo) {
		this.eo = eo;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}
}
