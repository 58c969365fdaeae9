package au.com.velnelor.networks.qtrac.helpers;

/**
 * A row of the messages table: an SMS sent by the user ("Me") or received from SES.
 */
public class Messages {
	private static final String ENTER_SITE = "Enter Site";
	private static final String EXIT_SITE = "Exit Site";

	private long mId = -1;
	private long mTimestamp;
	private String mSender;
	private int mMessageType;
	private String mRawMessage;
	private String mDisplayMessage = "";

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}

	public String getSender() {
		return mSender;
	}

	public void setSender(String sender) {
		mSender = sender;
	}

	public int getMessageType() {
		return mMessageType;
	}

	public void setMessageType(int messageType) {
		mMessageType = messageType;
	}

	public String getRawMessage() {
		return mRawMessage;
	}

	public void setRawMessage(String rawMessage) {
		mRawMessage = rawMessage;
	}

	public String getDisplayMessage() {
		return mDisplayMessage;
	}

	public void setDisplayMessage(String displayMessage) {
		mDisplayMessage = (displayMessage == null) ? "" : displayMessage;
	}

	/**
	 * The site action of the message: 1 enter site, 2 exit site, 0 anything else.
	 */
	public int getType() {
		if (mDisplayMessage.startsWith(ENTER_SITE)) {
			return 1;
		}
		if (mDisplayMessage.startsWith(EXIT_SITE)) {
			return 2;
		}
		return 0;
	}

	/**
	 * "Enter Site: <site code>", the display message up to the site name.
	 */
	public String getEnterMessage() {
		int end = mDisplayMessage.indexOf(',');
		return (end < 0) ? firstLine() : mDisplayMessage.substring(0, end);
	}

	/**
	 * "Exit Site: <site code>".
	 */
	public String getExitMessage() {
		return firstLine();
	}

	private String firstLine() {
		int end = mDisplayMessage.indexOf('\n');
		return (end < 0) ? mDisplayMessage : mDisplayMessage.substring(0, end);
	}
}
