/*
 * Parses a JSON reply into a status code (0 on success, -1 on failure), result text, session
 * string and error message. The other constructors set these fields directly.
 */
package au.com.velnelor.networks.ticket.atom.activity;

import org.json.JSONException;
import org.json.JSONObject;

public class AtomResponse {

	private int status;
	private String mResult;
	private String errorMsg;
	private String mSession;

	public AtomResponse(String json) {
		JSONObject jo;
		try {
			jo = new JSONObject(json);
			// If the status key is missing, this throws, and the outer catch reports "Bad json
			// response".
			String status = jo.getString("status");
			if ("success".equals(status)) {
				this.status=0;
				try {
					// A missing response or Set-Cookie field leaves an empty string and does not
					// fail the parse.
					mResult=jo.getString("response");
				}
				catch (JSONException je) {
					mResult = "";
				}
				
				try {
					mSession=jo.getString("Set-Cookie");
				}
				catch (JSONException je) {
					mSession = "";
				}
			}
			else {
				this.status=-1;
				// Any status other than success is stored as the error message as it stands.
				errorMsg=status;
			}
		} catch (JSONException je) {
			this.status=-1;
			errorMsg = "Bad json response";
		}
	}

	/**
	 * mSession is left null here and in the no-argument constructor.
	 */
	public AtomResponse(int status, String message) {
		errorMsg=message;
		this.status=status;
		mResult="";
	}
	public AtomResponse() {
		errorMsg="";
		status=0;
		mResult="";
	}
	public boolean isOk() {return status==0;}
	public int getStatus() {return status;}
	public String getErrorMsg() {return errorMsg;}
	public void setStatus(int status) {this.status=status;}
	public void setErrorMsg(String message) {errorMsg=message;}
	public String getResult() {return mResult;}
	public String getSession() {return mSession;}
	

}
