package au.com.velnelor.networks.qtrac;

/** Meta-data class that contains the custom permissions used by this app. */
public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "au.com.velnelor.networks.qtrac.permission.MAPS_RECEIVE";
	}
}
