package au.com.velnelor.networks.qtrac.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import au.com.velnelor.networks.qtrac.R;
import au.com.velnelor.networks.qtrac.ses.FabItem;
import au.com.velnelor.networks.qtrac.ses.FabItemTagHolder;
import au.com.velnelor.networks.qtrac.ses.FabItemViewHolder;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.valvovio.barone.ExpandingEllipsizingTextView;

import java.io.File;
import java.util.List;

/**
 * Expects a list of fab items which each have a fabButton, an image and content.
 * Clicking the fabButton passes its tag holder to the caller.
 *
 * A second click handler is optional; if installed it replaces the fabButton's handler.
 *
 */
public class ExAdapterFab extends ArrayAdapter<FabItem> {
 
	private int resId = 0;
	private LayoutInflater inflater;
    private List<FabItem> listitem = null;
    private View.OnClickListener mOnButtonClickCB;
    private View.OnClickListener mOnImageClickCB;


    /** Install only the click handler for the fabButton.
     */
    public ExAdapterFab(Context context, int resId, List<FabItem> dataList, View.OnClickListener onButtonClickCB) {
    	// Resource 0 is passed because getView inflates resId itself.
    	super(context, 0, dataList);
    	this.resId = resId;
    	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	listitem = dataList;
        mOnButtonClickCB = onButtonClickCB;
        mOnImageClickCB = null;
    }

    public ExAdapterFab(Context context, int resId, List<FabItem> dataList, View.OnClickListener onButtonClickCB,
                        View.OnClickListener onImageClickCB){
        super(context, 0, dataList);
        this.resId = resId;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listitem = dataList;
        mOnButtonClickCB = onButtonClickCB;
        mOnImageClickCB = onImageClickCB;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        FabItem item = listitem.get(position);

        FabItemViewHolder fabItemViewHolder;
        if (rowView == null) {

            // Given we haven't a re-cycled view, create the viewholder to include
            // each field in the view
            rowView = inflater.inflate(this.resId, parent, false);
            fabItemViewHolder = new FabItemViewHolder();
            fabItemViewHolder.itemContent = (ExpandingEllipsizingTextView) rowView.findViewById(R.id.itemContent);
            // Fab rows allow five lines before ellipsizing, compared with two in the button tiles.
            fabItemViewHolder.itemContent.setMaxLines2(5);
            fabItemViewHolder.itemFabButton = (FloatingActionButton) rowView.findViewById(R.id.itemButton);
            fabItemViewHolder.itemImage = (ImageView) rowView.findViewById(R.id.itemImage);

            // The holder is stored only on inflate; recycled rows already carry it in their tag.
            rowView.setTag(fabItemViewHolder);
        } else {
            // Given we're in re-cycling mode, the viewholder is there in
            // the view tag
            fabItemViewHolder = (FabItemViewHolder) rowView.getTag();
        }


        /*
 * There's a viewholder and a tagholder. The viewholder holds the fields in the view
 * and the tagholder is needed to associate an individual rows items to the callback.
 */

        FabItemTagHolder fabItemTagHolder = new FabItemTagHolder();
        fabItemTagHolder.fabItem = item;
        fabItemTagHolder.viewHolder = fabItemViewHolder;
        // The tag is replaced on every bind, so a click always reports the item currently shown in
        // this row.
        fabItemViewHolder.itemFabButton.setTag(fabItemTagHolder);

        if (mOnButtonClickCB != null) {
            // The fabItem hasn't been attached to the fabButton and this row so do that now.
            fabItemViewHolder.itemFabButton.setOnClickListener(mOnButtonClickCB);
        }

    	fabItemViewHolder.itemContent.setText(item.getComment());

        // Attempt to lay down the image. This expects the filename to be complete already
        // (a recycled row shows no image until then)
        fabItemViewHolder.itemImage.setImageDrawable(null);
        File imgFile = null;
        if (item.getFilename() != null) {
            imgFile = new File(item.getFilename());
        }

        if (imgFile != null) {
            if(imgFile.exists()){
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The sample size applies to each dimension. A 4000x3000 photo decodes to
                // 1000x750, which is one sixteenth of the pixels.
                options.inSampleSize = 4; // 4 is the sample size. This will result in a bitmap image that is 4times smaller than the source image.
                Bitmap imageBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);


                // decodeFile returns null when the file cannot be decoded, and then the image
                // stays cleared.
                if (imageBitmap != null) {
                    fabItemViewHolder.itemImage.setImageBitmap(imageBitmap);
                }
            }
        }

        // If an image click callback is supplied, it replaces the fabButton's click handler.

        if (mOnImageClickCB != null) {
            // Set the handler for selecting the image.
            fabItemViewHolder.itemFabButton.setOnClickListener(mOnImageClickCB);
        }
    	
    	return rowView;
    }
 
}
