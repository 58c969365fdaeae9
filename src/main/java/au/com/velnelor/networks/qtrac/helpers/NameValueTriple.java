package au.com.velnelor.networks.qtrac.helpers;

/**
 * A name with two values (e.g. a history entry: title, comment and date).
 */
public class NameValueTriple {
	private String mName;
	private String mValue;
	private String mValue2;

	public NameValueTriple(String name, String value, String value2) {
		mName = name;
		mValue = value;
		mValue2 = value2;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	public String getValue2() {
		return mValue2;
	}
}
