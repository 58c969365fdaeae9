package au.com.velnelor.networks.qtrac.helpers;

public abstract class DistanceWhere {
    public final static String GDA94_LAT = "gda94_lat";
    public final static String GDA94_LONG = "gda94_long";

    /*
     * Builds an SQL expression for the squared distance between the given point and a row's
     * coordinates, or 999999 when the row has no coordinates.
     */
    public static String buildDistanceQuery(double lat, double logt) {

        StringBuilder buffer = new StringBuilder();

        // handles null cases
        buffer.append("case when " + GDA94_LAT);
        buffer.append(" is null then 999999 when ");
        buffer.append(GDA94_LONG);
        buffer.append(" is null then 999999 else ((");
        buffer.append(lat);
        buffer.append(" - ");
        buffer.append(GDA94_LAT);
        buffer.append(") * (");
        buffer.append(lat);
        buffer.append(" - ");
        buffer.append(GDA94_LAT);
        buffer.append(") +(");
        buffer.append(logt);
        buffer.append("- ");
        buffer.append(GDA94_LONG);
        buffer.append(") * (");
        buffer.append(logt);
        buffer.append(" - ");
        buffer.append(GDA94_LONG);
        buffer.append(")) end");

        return buffer.toString();
    }

}
