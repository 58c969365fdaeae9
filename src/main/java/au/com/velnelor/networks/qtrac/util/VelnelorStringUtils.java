package au.com.velnelor.networks.qtrac.util;

/**
 * StringUtils, containing helper functions for string manipulation
 */
public class VelnelorStringUtils {

    public static String leftPad(String unpadded, String padding) {
        if (unpadded.length() < padding.length()) {
            return padding.substring(unpadded.length()) + unpadded;
        }

        return unpadded;
    }
}
