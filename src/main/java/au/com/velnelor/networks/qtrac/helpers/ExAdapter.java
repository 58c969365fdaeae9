/*
 * Binds a list of string-keyed maps to list rows, one inflated row per entry. getView copies the
 * entry's "title", "content" and, if present, "title2" values into the TextViews itemTitle,
 * itemContent and itemTitle2 of the layout given at construction.
 */
package au.com.velnelor.networks.qtrac.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.velnelor.networks.qtrac.R;

import java.util.List;
import java.util.Map;

public class ExAdapter extends ArrayAdapter<Map<String,?>>{
 
	private int resId = 0;
	private LayoutInflater inflater;
    private List<Map<String, ?>> listitem = null;

    /**
     * The layout id is kept in resId and super gets 0, because getView does all of the inflating
     * itself.
     */
    public ExAdapter(Context context, int resId, List<Map<String, ?>> dataList) {
    	super(context, 0, dataList);
    	this.resId = resId;
    	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	listitem = dataList;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	// convertView is not reused, so every call builds a new row from resId.
    	View view = inflater.inflate(this.resId, parent, false);

    	Map<String, ?> item = listitem.get(position);
    	
    	TextView title = null;
    	TextView content = null;
    	
    	try {      
    	    title = (TextView) view.findViewById(R.id.itemTitle);
    	    content = (TextView) view.findViewById(R.id.itemContent);
    	} catch (ClassCastException e) {
    	    throw e;
    	}

    	// Each entry needs a non-null "title" value, since toString is called on it directly; a
    	// null "content" leaves that view as inflated.
    	title.setText(item.get("title").toString());
    	
    	if (item.get("content") != null) {
        	content.setText(item.get("content").toString());
    	}
    	
    	// Once the key exists, its value must be non-null and the layout must hold itemTitle2.
    	if (item.containsKey("title2")) {
    		TextView title2tv = (TextView) view.findViewById(R.id.itemTitle2);
    		title2tv.setText(item.get("title2").toString());
    	}
    	
    	return view;
    }
 
}
