/*
 * Lets a Play services map fragment use ActionBarSherlock menus. Attaching caches the host, which
 * must be a SherlockFragmentActivity; each final platform menu callback wraps its Menu or MenuItem
 * and forwards to the ActionBarSherlock overload that subclasses override. The cached host
 * supplies the menu inflater, so menus are only built while the fragment is attached.
 */
package au.com.velnelor.networks.qtrac.util;

import android.app.Activity;
import android.support.v4.app.Watson;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment with ActionBarSherlock options menus (as SherlockFragment does; ABS has no map fragment).
 */
public class VelnelorSherlockMapFragment extends SupportMapFragment implements Watson.OnCreateOptionsMenuListener,
		Watson.OnPrepareOptionsMenuListener, Watson.OnOptionsItemSelectedListener {
	/**
	 * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
	 */
	private SherlockFragmentActivity mActivity;

	public SherlockFragmentActivity getSherlockActivity() {
		return mActivity;
	}

	@Override
	public void onAttach(Activity activity) {
		// Checked before super, so a wrong host fails at attach time rather than at the first menu
		// callback.
		if (!(activity instanceof SherlockFragmentActivity)) {
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a SherlockFragmentActivity.");
		}
		mActivity = (SherlockFragmentActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		mActivity = null;
		super.onDetach();
	}

	@Override
	public final void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
		// The host's support inflater yields ActionBarSherlock items.
		onCreateOptionsMenu(new MenuWrapper(menu), mActivity.getSupportMenuInflater());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public final void onPrepareOptionsMenu(android.view.Menu menu) {
		onPrepareOptionsMenu(new MenuWrapper(menu));
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(new MenuItemWrapper(item));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// False by default, so the item goes on to other handlers.
		return false;
	}
}
