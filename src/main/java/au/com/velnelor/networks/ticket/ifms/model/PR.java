/*
 * Parses a JSON record into name/value lists for its "Top", "Affected Services" and "Header"
 * arrays, plus the optional "Children Details" and "History Brief" arrays. From those lists it
 * derives the current work group, the owning work group and a site code. parse must run first:
 * until then the getters return empty strings, and toString walks the lists that parse stores. The
 * two comparators order history triples by the date held in their second value. The accept flag
 * and the phase are set from outside and are only stored or printed.
 */
package au.com.velnelor.networks.ticket.ifms.model;

import android.util.Log;

import au.com.velnelor.networks.qtrac.helpers.NameValueTriple;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PR {

	private List<BasicNameValuePair> mTop;
	private List<BasicNameValuePair> mAffected;
	private List<BasicNameValuePair> mHeader;
	private List<NameValueTriple> mHistory;
    private String mPr="";
    private String mWorkGroup = "";
    private String mSiteCode = "";
    private String mOwnedByWorkGroup = "";
    private String mPhase = "";
    private static String CURRENT_GROUP = "Current Group";
    private static String OWNED_BY = "Owned By";
    private static String SUMM = "SUMM";
    private boolean mCanAccept = false;


	/**
	 * Puts earlier dates first, using the dates parsed from getValue2. If either date fails to
	 * parse, a warning is logged and the pair compares as equal (0).
	 */
	public static Comparator<NameValueTriple> nvtDateComparatorDown   = new Comparator<NameValueTriple>() {
	    @Override
	    public int compare(NameValueTriple nvt1, NameValueTriple nvt2) {
	    	int rc = 0;
	        // A fresh formatter per call avoids sharing a SimpleDateFormat, which is not
	        // thread-safe, across callers.
	        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
	        try {
	        	Date date1 = formatter.parse(nvt1.getValue2());
	        	Date date2 = formatter.parse(nvt2.getValue2());
	        	
	        	if (date1.getTime() == date2.getTime()){
	        		rc =  0;
	        	} else {
	        		if (date1.getTime() > date2.getTime()){
	        			rc = 1;
	        		} else {
	        			rc = -1;
	        		}
	        	}
			} catch (ParseException e) {
				Log.w("QTrac", "got parse error " + e);
			}
	        return rc;
	    }
	}; 
	/**
	 * Reverses the order of the other comparator, so later dates come first. For example, 12:00
	 * against 13:00 gives 1, which sorts the 12:00 entry after the 13:00 one.
	 */
	public static Comparator<NameValueTriple> nvtDateComparatorUp   = new Comparator<NameValueTriple>() {
	    @Override
	    public int compare(NameValueTriple nvt1, NameValueTriple nvt2) {
	    	int rc = 0;
	        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
	        try {
	        	Date date1 = formatter.parse(nvt1.getValue2());
	        	Date date2 = formatter.parse(nvt2.getValue2());
	        	
	        	if (date2.getTime() == date1.getTime()){
	        		rc =  0;
	        	} else {
	        		if (date2.getTime() > date1.getTime()){
	        			rc = 1;
	        		} else {
	        			rc = -1;
	        		}
	        	}
			} catch (ParseException e) {
				Log.w("QTrac", "got parse error " + e);
			}
	        return rc;
	    }
	};    
	    

	public PR(){
	} 
	
		/**
		 * Fills the caller's lists in place and keeps references to every one except children. It
		 * returns false if the JSON is malformed or if "Top", "Affected Services", "Header" or
		 * "PR" is missing; by then, lists handled earlier may already be partly filled.
		 */
		public boolean parse( String json, 
				List<BasicNameValuePair> top,
				List<BasicNameValuePair> affected,
				List<BasicNameValuePair> headers,
				List<BasicNameValuePair> children,
				List<NameValueTriple>    history)  {
		boolean rc = true;
			try {
				JSONObject jsonObject = new JSONObject(json);
				add2(jsonObject.getJSONArray("Top"),top);
				add2(jsonObject.getJSONArray("Affected Services"),affected);
				add2(jsonObject.getJSONArray("Header"),headers);
				// Children and history are optional. A missing array or a bad item is swallowed,
				// and any entries added before the failure are kept.
				try {
					add2(jsonObject.getJSONArray("Children Details"),children);
				} catch (JSONException e){};
				
				try {
					add3(jsonObject.getJSONArray("History Brief"),history);
				} catch (JSONException e){};
				mPr = jsonObject.getString("PR");
				{
					for (BasicNameValuePair pair : headers){
						if (pair.getName().equals(CURRENT_GROUP)){
							// Keeps the text before the first slash, so "GRP1/user" gives "GRP1".
							// A value such as "/x" yields an empty first part, which leaves the
							// work group as "". Only the first matching header is used, because of
							// the break.
							String[] parts = pair.getValue().split("/");
							if (parts[0] != null && parts[0].length() > 0){
								mWorkGroup = parts[0];
							}
							break;
						} 
					}
					for (BasicNameValuePair pair : headers){
						if (pair.getName().equals(OWNED_BY)){
							String[] parts = pair.getValue().split("/");
							if (parts[0] != null && parts[0].length() > 0){
								mOwnedByWorkGroup = parts[0];
							}
							break;
						} 
					}
					// Joins the affected services as "Name: Value" pairs separated by semicolons.
					// For example, pairs A=1 and B=2 give "A: 1;B: 2", which IfmsTicket turns into
					// the site code.
					StringBuilder affectedStr = new StringBuilder();
					String semiColon = "";
					for (BasicNameValuePair pair : affected){
						affectedStr.append(semiColon).append(pair.getName()).append(": ").append(pair.getValue());
						semiColon = ";";
					}
					mSiteCode = IfmsTicket.affectedString2siteCode(affectedStr.toString()) ;
				}
				mTop = top;
				mAffected = affected;
				mHeader = headers;
				mHistory = history;
			} catch (JSONException e) {
				rc = false;
			}
			return rc;
		}
		
		public String getPr(){
			return mPr;
		}
		
		public String getWorkGroup(){
			return mWorkGroup;
		}
		public String getOwnedByWorkGroup(){
			return mOwnedByWorkGroup;
		}

		public String getSiteCode(){
			return mSiteCode;
		}
		
		public boolean isSiteCode(){
			return mSiteCode.length() > 0;
		}

		public boolean isCanAccept() {
			return mCanAccept;
		}
		
		public void setCanAccept(boolean canAccept){
			mCanAccept = canAccept;
		}

		/**
		 * The comparison ignores case, and a null phase gives false.
		 */
		public static boolean isPhaseOPN(String phase){
			return ("OPN").equalsIgnoreCase(phase);
		}

		@Override
		public String toString() {
			StringBuilder rc = new StringBuilder();
			// The first heading combines the PR and the phase, for example "P1 - OPN".
			rc.append(sectionToString(mPr + " - " + mPhase, mTop));
			rc.append(sectionToString("Affected Services", mAffected ));
			rc.append(sectionToString("Header", mHeader));
			rc.append(sectionToString3("History", mHistory ));
			return rc.toString();
		}
		
		private StringBuilder sectionToString(String sectionName, List<BasicNameValuePair> section){
			StringBuilder rc = new StringBuilder();
			
			rc.append("\n").append(sectionName).append("\n");
			// The loop runs while i <= length, so the underline is one character longer than the
			// heading: "Header" (6 characters) gets 7 '='.
			for ( int i = 0 ; i <= sectionName.length(); ++i ){
				rc.append("=");
			}
			rc.append("\n");
			for ( BasicNameValuePair aNv : section){
				rc.append(aNv.getName()).append(": ").append(aNv.getValue()).append("\n");
			}
			return rc;
		}

		private StringBuilder sectionToString3(String sectionName, List<NameValueTriple> section){
			StringBuilder rc = new StringBuilder();
			
			rc.append("\n").append(sectionName).append("\n");
			for ( int i = 0 ; i <= sectionName.length(); ++i ){
				rc.append("=");
			}
			rc.append("\n");
			// Each history entry prints an underline one character longer than its name, then the
			// name, the date and the comments.
			for ( NameValueTriple aNv : section){
				rc.append("\n");
				for ( int i = 0 ; i <= aNv.getName().length(); ++i ){
					rc.append("_");
				}
				rc.append("\n");
				rc.append(aNv.getName()).append("\n");
				rc.append(aNv.getValue2()).append("\n");
				rc.append(aNv.getValue()).append("\n");
			}
			return rc;
		}

		/**
		 * Copies each item's Name and Value into read and skips items whose value is empty. A
		 * missing key throws partway through the array, and the items added before it stay in the
		 * list.
		 */
		private void add2(JSONArray list, List<BasicNameValuePair> read) throws JSONException {
			BasicNameValuePair mb;
			for (int i = 0; i < list.length(); ++i){
				JSONObject jsonItem = list.getJSONObject(i);
				String name = jsonItem.getString("Name");
				String value =  jsonItem.getString("Value");
				if (value.length() > 0){
					mb =  new BasicNameValuePair(name, value);
					read.add(mb);
				}
			}
		}
		
		/**
		 * Builds each name as "Title - By", with Comments as the value and Date as value2 for the
		 * comparators to parse. Entries with empty comments are kept.
		 */
		private void add3(JSONArray list, List<NameValueTriple> read) throws JSONException {
			NameValueTriple mb;
			for (int i = 0; i < list.length(); ++i){
				JSONObject jsonItem = list.getJSONObject(i);
				String value = jsonItem.getString("Comments");
				String value2 =  jsonItem.getString("Date");
				StringBuilder name =  new StringBuilder(jsonItem.getString("Title"));
				name.append(" - ").append(jsonItem.getString("By"));
				mb = new NameValueTriple(name.toString(), value, value2 );
				read.add(mb);
			}
		}

		/**
		 * The phase appears only in the heading that toString builds.
		 */
		public void setPhase(String phase) {
			mPhase = phase;
		}
		
		
}
