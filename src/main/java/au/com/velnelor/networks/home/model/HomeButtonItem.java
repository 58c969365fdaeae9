/*
 * Plain data holder for one home log book row: the icon tile's colour and text, five text slots
 * laid out top-left, top-middle, top-right, middle and bottom, an optional button label, and an
 * arbitrary attached object. Callers fill it through setters and read it back through getters, and
 * nothing is validated or derived.
 */
package au.com.velnelor.networks.home.model;

/**
 * One row of the home log book: an icon tile, texts, an optional button and the item it stands for.
 */
public class HomeButtonItem {
	/**
	 * Every text field starts as an empty string rather than null, so an unset slot reads back as
	 * empty text.
	 */
	private String mIconColor = "";
	private String mIconText = "";
	private String mTopLeft = "";
	private String mTopMiddle = "";
	private String mTopRight = "";
	private String mMiddle = "";
	private String mBottom = "";
	private String mRightMiddleButtonText = "";
	/**
	 * Untyped payload for the item the row stands for. It stays null until set, and a reader must
	 * know its real type and cast it.
	 */
	private Object mOtherDetails;

	public String getIconColor() {
		return mIconColor;
	}

	public void setIconColor(String iconColor) {
		mIconColor = iconColor;
	}

	public String getIconText() {
		return mIconText;
	}

	public void setIconText(String iconText) {
		mIconText = iconText;
	}

	public String getTopLeft() {
		return mTopLeft;
	}

	public void setTopLeft(String topLeft) {
		mTopLeft = topLeft;
	}

	public String getTopMiddle() {
		return mTopMiddle;
	}

	public void setTopMiddle(String topMiddle) {
		mTopMiddle = topMiddle;
	}

	public String getTopRight() {
		return mTopRight;
	}

	public String getMiddle() {
		return mMiddle;
	}

	public void setMiddle(String middle) {
		mMiddle = middle;
	}

	public String getBottom() {
		return mBottom;
	}

	public void setBottom(String bottom) {
		mBottom = bottom;
	}

	public String getRightMiddleButtonText() {
		return mRightMiddleButtonText;
	}

	public void setRightMiddleButtonText(String rightMiddleButtonText) {
		mRightMiddleButtonText = rightMiddleButtonText;
	}

	public Object getOtherDetails() {
		return mOtherDetails;
	}

	public void setOtherDetails(Object otherDetails) {
		mOtherDetails = otherDetails;
	}
}
