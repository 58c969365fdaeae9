/*
 * String constants used as Android log tags, grouped by area.
 */
package au.com.velnelor.networks.service;

public class LogTag {
    // ---------------------- Application specific log tags ----------------------------------

    public static final String APP_TAG_LOGIN = "Login";
    /**
     * HttpBase logs with the literal "QTrac", which matches this value.
     */
    public static final String APP_TAG_QTRAC = "QTrac";

    // ---------------------- Mock service tags ----------------------------------------------

    public static final String APP_TAG_MOCK = "MockData";
    /**
     * This has the same value as API_HTTP, and APP_TAG_MOCK equals MOCK_TAG, so log filters cannot
     * tell each pair apart.
     */
    public static final String APP_TAG_HTTP = "HttpRequest";
    /**
     * This differs from APP_TAG_QTRAC only in letter case.
     */
    public static final String APP_TAG = "qTrac";


    // ---------------------- API specific tags -----------------------------------------------

    public static final String MOCK_TAG = "MockData";

    public static final String API_HTTP = "HttpRequest";

    // ---------------------- Notication Tags-------------------------------------------------
    public static final String NTAG = "NotificationTag";
}
