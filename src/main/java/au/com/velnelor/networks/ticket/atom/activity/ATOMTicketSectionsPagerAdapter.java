/*
 * Supplies a two-page fragment pager: position 0 builds the ticket list, position 1 the
 * nearby-tickets view.
 */
package au.com.velnelor.networks.ticket.atom.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class ATOMTicketSectionsPagerAdapter extends FragmentPagerAdapter {

    public ATOMTicketSectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    
    @Override
    public Fragment getItem(int i) {
        switch (i) {
        case 0:
            return new TicketListActivity();
        case 1:
            return new ATOMTicketsNearby();
        default:
            // Positions outside 0 and 1 yield null.
            return null;
        }      
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem, so the pager asks only for positions 0 and 1.
        return 2;
    }     
}
