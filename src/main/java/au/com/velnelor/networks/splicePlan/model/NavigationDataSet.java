/*
 * Collects placemarks while a KML document is parsed. The caller builds a placemark as the current
 * one and adds it to the list when it is complete; the route placemark is kept in its own field.
 */
package au.com.velnelor.networks.splicePlan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The placemarks of a KML document, the one titled "Route" kept apart.
 */
public class NavigationDataSet {

	private List<Placemark> placemarks = new ArrayList<Placemark>();
	private Placemark currentPlacemark;
	private Placemark routePlacemark;

	public List<Placemark> getPlacemarks() {
		return placemarks;
	}

	public Placemark getCurrentPlacemark() {
		return currentPlacemark;
	}

	public void setCurrentPlacemark(Placemark currentPlacemark) {
		this.currentPlacemark = currentPlacemark;
	}

	/**
	 * Adds the same object, not a copy.
	 */
	public void addCurrentPlacemark() {
		placemarks.add(currentPlacemark);
	}

	public void setRoutePlacemark(Placemark routePlacemark) {
		this.routePlacemark = routePlacemark;
	}
}
