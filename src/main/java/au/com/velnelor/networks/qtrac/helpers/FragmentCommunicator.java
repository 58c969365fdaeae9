/*
 * Lets a caller push one, two or three values, including a show flag, to an implementer.
 */
package au.com.velnelor.networks.qtrac.helpers;

public interface FragmentCommunicator {

    void passDataToFragment(String someValue);
    void passDataToFragment(String name, String address);
    void passDataToFragment(String action, String data, boolean show);

}
