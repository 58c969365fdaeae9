/*
 * Holds one placemark's text fields as parsed, with coordinates kept as raw strings. Only the
 * line-string coordinates are turned into map points, and only on request. Extended data is kept
 * as name–value pairs in insertion order.
 */
package au.com.velnelor.networks.splicePlan.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A KML placemark: title, description, coordinates ("lon,lat,alt" tuples) and extended data.
 */
public class Placemark {

	private String title;
	private String description;
	private String coordinates;
	private String lineStringCoordinates;
	private Map<String, String> extendedDataMap = new LinkedHashMap<String, String>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCoordinates(String coordinates) {
		this.coordinates = coordinates;
	}

	public void setLineStringCoordinates(String lineStringCoordinates) {
		this.lineStringCoordinates = lineStringCoordinates;
	}

	/** The line's points; each KML tuple is lon,lat[,alt]. */
	public List<LatLng> getLineStringCoordinatesAsLatLng() {
		List<LatLng> points = new ArrayList<LatLng>();
		if (lineStringCoordinates != null) {
			// Tuples are split on any whitespace. Trimming first avoids an empty leading tuple, so
			// "151.2,-33.8,0 151.3,-33.9" yields two points.
			for (String tuple : lineStringCoordinates.trim().split("\\s+")) {
				String[] parts = tuple.split(",");
				if (parts.length >= 2) {
					// Longitude comes first, so "151.2,-33.8,0" becomes LatLng(-33.8, 151.2);
					// tuples with fewer than two parts are skipped.
					points.add(new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])));
				}
			}
		}
		return points;
	}

	public void setExtendedDataMap(String key, String value) {
		// A repeated key overwrites the value but keeps its first position.
		extendedDataMap.put(key, value);
	}

	public Map<String, String> getExtendedDataMap() {
		return extendedDataMap;
	}

	@Override
	public String toString() {
		return "Placemark [title=" + title + ", description=" + description + ", coordinates=" + coordinates
				+ ", lineStringCoordinates=" + lineStringCoordinates + ", extendedData=" + extendedDataMap + "]";
	}
}
