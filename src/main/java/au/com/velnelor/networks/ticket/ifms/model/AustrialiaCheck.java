/*
 * Reads the mobile network operator code and returns an empty string when its country code is 505
 * and its network code is in mGoodMncs, otherwise a message explaining the rejection.
 */
package au.com.velnelor.networks.ticket.ifms.model;

import android.content.Context;
import android.telephony.TelephonyManager;

public class AustrialiaCheck {
    private static int MCC_AUSTRALIA = 505;

    private static int[] mGoodMncs = {2, 90, 1, 71, 72, 3, 12, 62, 68};


    public static String isInAustralia(Context context) {
        String rc = "";
        TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tel.getNetworkOperator();
        if (networkOperator != null && networkOperator.length() > 0) {

            // The first three digits are the country code and the rest the network code, so
            // "50502" gives 505 and 2; a shorter or non-numeric value makes substring or parseInt
            // throw.
            int mcc = Integer.parseInt(networkOperator.substring(0, 3));
            int mnc = Integer.parseInt(networkOperator.substring(3));

            if (mcc == MCC_AUSTRALIA) {
		        for (int aGoodMnc : mGoodMncs) {
		            if (aGoodMnc == mnc) {
		                return rc;
		            }
		        }
                rc = "Your MMC is forbidden " + mnc;
            } else {
                rc = "Your MCC is not in Australia or you have no SIM. Your MCC is " + mcc;
            }
        }
        else {
            rc = "Your MCC is not in Australia or you have no SIM.";
        }

        return rc;
    }

}
