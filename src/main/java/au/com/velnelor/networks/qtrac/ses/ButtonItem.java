package au.com.velnelor.networks.qtrac.ses;

/**
 * A tile of {@link au.com.velnelor.networks.qtrac.helpers.ExAdapterButton}: content with an optional
 * coloured icon and button, or a big button across the row (other details {@link #BIG_BUTTON}).
 */
public class ButtonItem {
	public static final String BIG_BUTTON = "BIG_BUTTON";

	private long mId;
	private String mTitle;
	private String mContent;
	private String mButton = "";
	private String mColor = "";
	private String mBigButtonColor = "";
	private Object mOtherDetails;

	public ButtonItem(long id, String title, String content) {
		mId = id;
		mTitle = title;
		mContent = content;
	}

	public ButtonItem(long id, String title, String content, String button, String color) {
		this(id, title, content);
		mButton = button;
		mColor = color;
	}

	/** A big red button. */
	public ButtonItem(String bigButtonText) {
		this(bigButtonText, "RED");
	}

	/** A big button of the given colour, "RED" or "TEAL". */
	public ButtonItem(String bigButtonText, String bigButtonColor) {
		this(-1, "", "");
		mButton = bigButtonText;
		mBigButtonColor = bigButtonColor;
		mOtherDetails = BIG_BUTTON;
	}

	public long getId() {
		return mId;
	}

	public String getContent() {
		return mContent;
	}

	public String getButton() {
		return mButton;
	}

	public String getColor() {
		return mColor;
	}

	public String getBigButtonColor() {
		return mBigButtonColor;
	}

	public Object getOtherDetails() {
		return mOtherDetails;
	}

	protected void setOtherDetails(Object otherDetails) {
		mOtherDetails = otherDetails;
	}
}
