package au.com.velnelor.networks.qtrac.util;

/**
 * Distance between two nearby points, treating the earth as flat around them.
 */
public class FlatEarthDistance {
	private static final double EARTH_RADIUS_KM = 6371.0;

	public static int distanceInKm(double lat1, double lon1, double lat2, double lon2) {
		double meanLat = Math.toRadians((lat1 + lat2) / 2);
		double x = Math.toRadians(lon2 - lon1) * Math.cos(meanLat);
		double y = Math.toRadians(lat2 - lat1);
		return (int) Math.round(EARTH_RADIUS_KM * Math.sqrt(x * x + y * y));
	}
}
