/*
 * Plain public holder of one row's text, image and floating action button views, filled and read
 * by the code that binds the row.
 */
package au.com.velnelor.networks.qtrac.ses;

import android.widget.ImageView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.valvovio.barone.ExpandingEllipsizingTextView;

/**
 * The views of an {@link au.com.velnelor.networks.qtrac.helpers.ExAdapterFab} row.
 */
public class FabItemViewHolder {
	public ExpandingEllipsizingTextView itemContent;
	public FloatingActionButton itemFabButton;
	public ImageView itemImage;
}
