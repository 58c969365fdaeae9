package au.com.velnelor.networks.jtrac.helpers;

import android.net.Uri;
import android.provider.BaseColumns;

import au.com.velnelor.networks.qtrac.helpers.DatabaseAdapter;

/**
 * Provides splices capability.
 *
 */
public class Splice {

	public static final String TABLE_NAME = "splices";
	
	public static final class Splices implements BaseColumns {
        
		private Splices() {}

		/**
		 * The SPLICES table columns
		 */
		public static final String ID = "ID";
		public static final String NAME = "NAME";
		public static final String ADDRESS = "ADDRESS";
		public static final String TOWN = "TOWN";
		public static final String BS = "BS";
		public static final String RS_CODE = "RS_CODE";
		public static final String RS_COMMENTS = "RS_COMMENTS";
		public static final String MODEL = "MODEL";
		public static final String MANHOLE = "MANHOLE";
		public static final String OWNER = "OWNER";
		public static final String EO = "EO";
		public static final String GEN_COMMENTS = "GEN_COMMENTS";
		public static final String HIGH_PROFILE = "HIGH_PROFILE";
		public static final String GDA94_LAT = "GDA94_LAT";
		public static final String GDA94_LONG = "GDA94_LONG";
        
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseAdapter.AUTHORITY + "/splices" );
        
        /**
         * The default sort order for this table
         * By default, sort on the name
         */
        public static final String DEFAULT_SORT_ORDER = "NAME COLLATE NOCASE";
        
        /**
         * Cursor columns
         */
        
        // Maps ID to _id, and lists the other columns as needed by the list adapter
        public static final String[] SPLICES_LIST_PROJECTION = { 
         	ID + " AS " + _ID,
         	NAME,
         	ADDRESS,
         	TOWN,
         	BS,
         	RS_CODE,
         	RS_COMMENTS,
         	MODEL,
         	MANHOLE,
         	OWNER,
         	EO,
         	GEN_COMMENTS,
         	HIGH_PROFILE
        };
        
        // Maps ID to _id, and lists the other columns including the location
        public static final String[] SPLICES_DIALOG_PROJECTION = { 
         	ID + " AS " + _ID,
         	NAME,
         	ADDRESS,
         	TOWN,
         	BS,
         	RS_CODE,
         	RS_COMMENTS,
         	MODEL,
         	MANHOLE,
         	OWNER,
         	EO,
         	GEN_COMMENTS,
         	HIGH_PROFILE,
         	GDA94_LAT,
         	GDA94_LONG
        };

        // Maps ID to _id, and lists the columns needed for nearby splices
        public static final String[] SPLICES_NEARBY_PROJECTION = { 
         	ID + " AS " + _ID,
         	NAME,
         	ADDRESS,
         	TOWN,
     		GDA94_LAT,
     		GDA94_LONG
        };
        
        public static String buildDistanceQuery(double latitude, double longitude) {
    		StringBuilder buffer = new StringBuilder();
         	buffer.append("case when ");
         	buffer.append(Splices.GDA94_LAT);
         	buffer.append(" is null then 999999 when ");
         	buffer.append(Splices.GDA94_LONG);
         	buffer.append(" is null then 999999 else ((");
         	buffer.append(latitude);
         	buffer.append(" - ");
    		buffer.append(Splices.GDA94_LAT);
         	buffer.append(") * (");   
         	buffer.append(latitude);
         	buffer.append(" - ");
    		buffer.append(Splices.GDA94_LAT);
         	buffer.append(") +(");     
         	buffer.append(longitude);
         	buffer.append("- ");
    		buffer.append(Splices.GDA94_LONG);
         	buffer.append(") * (");
         	buffer.append(longitude);
         	buffer.append(" - ");
    		buffer.append(Splices.GDA94_LONG);
         	buffer.append(")) end");
         	return buffer.toString();
    	}        
        
    	
    } // Splices.class
	

}
