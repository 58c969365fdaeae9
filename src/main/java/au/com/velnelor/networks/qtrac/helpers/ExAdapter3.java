/*
 * Renders NameValueTriple entries as list rows. For each position, getView inflates the
 * constructor's layout and fills itemTitle with the name, itemContent with the value and
 * itemTitle2 with the text of the second value.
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

public class ExAdapter3 extends ArrayAdapter<NameValueTriple>{
 
	private int resId = 0;
	private LayoutInflater inflater;
    private List<NameValueTriple> listitem = null;

    public ExAdapter3(Context context, int resId, List<NameValueTriple> dataList) {
    	// super gets resource 0, and rows come only from resId in getView.
    	super(context, 0, dataList);
    	this.resId = resId;
    	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	listitem = dataList;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	// Each call inflates a new row instead of recycling convertView.
    	View view = inflater.inflate(this.resId, parent, false);

    	NameValueTriple item = listitem.get(position);
    	
    	TextView title = null;
    	TextView title2tv = null;
    	TextView content = null;
    	
    	try {      
    	    title = (TextView) view.findViewById(R.id.itemTitle);
    	    title2tv = (TextView) view.findViewById(R.id.itemTitle2);
    	    content = (TextView) view.findViewById(R.id.itemContent);
    	} catch (ClassCastException e) {
    	    throw e;
    	}

    	title.setText(item.getName());
    	content.setText(item.getValue());
    	// getValue2 must not return null, as its toString is called, and the layout must hold all
    	// three ids.
    	title2tv.setText(item.getValue2().toString());
       	    	
    	return view;
    }
 
}
