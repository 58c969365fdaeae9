package au.com.velnelor.networks.ticket.atom.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

public class ATOMTicketSectionsPagerAdapter extends FragmentStatePagerAdapter {

    private Fragment mPrimaryItem;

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
            return null;
        }      
    }

    @Override
    public int getCount() {
        return 2;
    }     

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object != mPrimaryItem) {
            if (mPrimaryItem != null) {
                mPrimaryItem.setUserVisibleHint(false);
            }
            mPrimaryItem = (Fragment) object;
            mPrimaryItem.setUserVisibleHint(true);
        }
    }
}
