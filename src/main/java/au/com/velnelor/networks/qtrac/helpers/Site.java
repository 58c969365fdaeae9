/*
 * Names the sites table, its content URI and its column sets, and builds SQL text fragments for
 * querying it. Callers pick a projection for the list, nearby or detail views and can order rows
 * by the case-insensitive site name. They can also rank rows with a distance expression measured
 * from a given point, and append a permission filter taken from the user's cached restrictions to
 * an existing selection.
 */
package au.com.velnelor.networks.qtrac.helpers;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import au.com.velnelor.networks.security.model.UserPermissionCache;

import java.util.List;

public class Site {
	public static final class Sites implements BaseColumns {

		/**
		 * Built from DatabaseAdapter's authority plus the sites path, so a content resolver sends
		 * requests made with this URI to that provider.
		 */
		public static final Uri CONTENT_URI = Uri
		.parse("content://" + DatabaseAdapter.AUTHORITY + "/sites");

		public static final String
		ID = "id",
		SITE_NAME = "site_name",
		SITE_CODE = "site_code",
		SITE_NO = "site_no",
		JV_NUMBER = "jv_number",
		CELL_ID = "cellid",
		SITE_TYPE = "site_type",
		STREET_ADDRESS = "street_address",
		SUBURB = "suburb",
		STATE = "state",
		POSTCODE = "postcode",
		RECALL_REGION = "recall_region",
		GDA94_LAT = "gda94_lat",
		GDA94_LONG = "gda94_long",
		KEY_NUMBER = "key_number",
		KEY_TYPE = "key_type",
		ACCESS_DETAILS = "access_details",
		ACCESS_HAZARD = "access_hazard",
		SITE_CONTACT = "site_contact",
		BUILDING_SECURITY = "building_security",
		OHS = "ohs",
		GENERAL_COMMENTS = "general_comments";

		public static final String DEFAULT_SORT_ORDER = SITE_NAME + " COLLATE NOCASE";
	   
		/**
		 * Each projection renames id to _id, the column name that Android cursor adapters look up.
		 */
		public static final String[] SITES_LIST_PROJECTION = {
		ID + " AS _id",
		SITE_NAME,
		SITE_CODE,
		SITE_NO,
		JV_NUMBER,
		CELL_ID,
		SITE_TYPE
		};

		public static final String[] SITE_NEARBY_PROJECTION = {
			ID + " AS _id",
			SITE_NAME,
			SITE_CODE,
			SITE_NO,
			SITE_TYPE,
			JV_NUMBER,
			GDA94_LAT,
			GDA94_LONG,
			SITE_NAME
		};

		public static final String[] SITE_DIALOG_PROJECTION = {
			ID + " AS _id",
			SITE_NAME,
			SITE_CODE,
			SITE_NO,
			JV_NUMBER,
			CELL_ID,
			SITE_TYPE,
			STREET_ADDRESS,
			SUBURB,
			STATE,
			POSTCODE,
			RECALL_REGION,
			GDA94_LAT,
			GDA94_LONG,
			KEY_NUMBER,
			KEY_TYPE,
			ACCESS_DETAILS,
			ACCESS_HAZARD,
			SITE_CONTACT,
			BUILDING_SECURITY,
			OHS,
			GENERAL_COMMENTS
		};

		/**
		 * Returns a SQL expression for the squared planar distance, in degrees, from the given
		 * point. Rows missing either coordinate get 999999, which ranks them behind sites with
		 * real positions. For lat -33.0 and lon 151.0, a site at -33.1, 151.2 gives 0.01 + 0.04 =
		 * 0.05.
		 */
		public static String buildDistanceQuery(double lat, double lon) {
			StringBuilder s = new StringBuilder();
			s.append("case when ");
			s.append(GDA94_LAT);
			s.append(" is null then 999999 when ");
			s.append(GDA94_LONG);
			s.append(" is null then 999999 else ((");
			s.append(lat);
			s.append(" - ");
			s.append(GDA94_LAT);
			s.append(") * (");
			s.append(lat);
			s.append(" - ");
			s.append(GDA94_LAT);
			s.append(") +(");
			s.append(lon);
			s.append("- ");
			s.append(GDA94_LONG);
			s.append(") * (");
			s.append(lon);
			s.append(" - ");
			s.append(GDA94_LONG);
			s.append(")) end");
			return s.toString();
		}

		/**
		 * Builds conditions that each begin with " AND ", so the result is meant to be appended to
		 * an existing selection. With no restrictions the builder comes back empty. Allowed types
		 * A and B give " AND site_type in ('A', 'B')", and the joint venture restriction adds "
		 * AND jv_number not null".
		 */
		public static StringBuilder getPermissionAnd(Context context) {
	    	StringBuilder s = new StringBuilder();
	    	
	    	List<String> typeList = UserPermissionCache.getRestrictToSiteTypes(context);
	    	UserPermissionCache.getRestrictToSiteCategories(context);
	    	
	    	if (!typeList.isEmpty()) {
	    		s.append(" AND ").append(SITE_TYPE).append(" in (");
	    		String comma = "";

	    		for (String type : typeList) {
	    			s.append(comma).append("'").append(type).append("'");
	    			comma = ", ";
	    		}

	    		s.append(")");
	    	}
	    	
	    	if (UserPermissionCache.restrictToVodaphoneJointVenture(context)) {
	    		s.append(" AND ").append(JV_NUMBER).append(" not null");
	    	}
	    	
	    	return s;
		}

		/**
		 * The private constructor means the class only holds constants and static helpers and is
		 * never instantiated.
		 */
		private Sites() {
		}
	}
}
