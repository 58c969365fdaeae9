package au.com.velnelor.networks.home.model;

import au.com.velnelor.networks.qtrac.helpers.Messages;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * {@link HomeMessage} is responsible for handling the timestamp values from the
 * message request. The timestamps are then appended to the home screen view.
 * 
 * 
 */
public class HomeMessage {
	
	public static final int UNKNOWN_TYPE = 0;
	public static final int HOME_ENTER_TYPE = 1;
	public static final int HOME_EXIT_TYPE = 2;
	
	private long mTimestamp = 0L;
	private String mTimeAsString;
	
	private String mMessage = "";
	private String mActionText = "";
	private String mSiteCode = "";
	private int mType = UNKNOWN_TYPE;
	
	/**
	 * Constructor that creates date formatted timestamps from the date time
	 * values.
	 * 
	 */
	public HomeMessage(Messages smsMessage) {

		// Only types 1 and 2 are handled; any other type leaves the type UNKNOWN_TYPE and the
		// message and site code empty.
		switch (smsMessage.getType()) {
			// home enter message
			case HOME_ENTER_TYPE:
				this.mType = HOME_ENTER_TYPE;
				this.mMessage = smsMessage.getEnterMessage();
				// The last four characters are taken as the site code, so an enter message shorter
				// than four characters throws here.
				this.mSiteCode = this.mMessage.substring(this.mMessage.length() - 4, this.mMessage.length());
				break;

			// home exit message
			case HOME_EXIT_TYPE:
				this.mType = HOME_EXIT_TYPE;
				this.mMessage = smsMessage.getExitMessage();
				// The site code is read only from exit messages exactly 15 characters long; any
				// other length leaves it empty.
				if (this.mMessage.length() == 15) {
					// The last four characters hold the site code
					this.mSiteCode = this.mMessage.substring(this.mMessage.length() - 4, this.mMessage.length());
				}
				break;
		}

        mTimestamp = smsMessage.getTimestamp();
        
		// 12-hour clock with an AM/PM marker, in the default locale and time zone, so a time reads
		// like "03:05PM".
		DateFormat sdf = new SimpleDateFormat("hh:mma dd-MMM-yyyy");
		Date netDate = new Date(mTimestamp);
		mTimeAsString = sdf.format(netDate).toString();
		
	}

	/**
	 * Getter for the TimeAsstring
	 * 
	 * @return timeAsString
	 */
	public String getTimeAsString() {
		return mTimeAsString;
	}

	/**
	 * Getter for the timestamp
	 * 
	 * @return timestamp
	 */
	public long getTimestamp() {
		return mTimestamp;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	public String getActionText() {
		return mActionText;
	}
	
	public void setActionText(String actionText) {
		this.mActionText = actionText;
	}

	public String getSiteCode() {
		return mSiteCode;
	}
	
	public int getType() {
		return mType;
	}
	
}
