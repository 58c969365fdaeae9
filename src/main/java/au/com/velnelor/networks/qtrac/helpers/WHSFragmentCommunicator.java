/*
 * Single-method callback that an implementer answers by reloading its data.
 */
package au.com.velnelor.networks.qtrac.helpers;

public interface WHSFragmentCommunicator {

    void refreshData();

}
