/*
 * Mutable bean for one marker record: a numeric id, name and type, then depth, offset, property
 * offset and length as doubles. It also holds GPS northing and easting as text, a symbol with its
 * rotation, and a float latitude and longitude. Setters store values unchanged, getters return
 * them, and nothing is validated.
 */
package au.com.velnelor.networks.markers;

/**
 * A row of the markers table.
 */
public class Marker {

    /**
     * The id is a long, unlike the string ids of the manhole and splice models.
     */
    private long id;
    private String name;
    private double depth;
    private double offset;
    private double propertyOffset;
    private double length;
    private String type;
    /**
     * Northing and easting stay strings, so any parsing into numbers or formatting is up to the
     * caller.
     */
    private String gpsNorthing;
    private String gpsEasting;
    private String symbol;
    /**
     * Rotation and both coordinates are floats and read as 0 until set.
     */
    private float rotation;
    private float latitude;
    private float longitude;

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getDepth() {
        return depth;
    }

    public void setDepth(double depth) {
        this.depth = depth;
    }

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public double getPropertyOffset() {
        return propertyOffset;
    }

    public void setPropertyOffset(double propertyOffset) {
        this.propertyOffset = propertyOffset;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGpsNorthing() {
        return gpsNorthing;
    }

    public void setGpsNorthing(String gpsNorthing) {
        this.gpsNorthing = gpsNorthing;
    }

    public String getGpsEasting() {
        return gpsEasting;
    }

    public void setGpsEasting(String gpsEasting) {
        this.gpsEasting = gpsEasting;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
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
