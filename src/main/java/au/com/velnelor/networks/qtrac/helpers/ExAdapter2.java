/*
 * Shows name/value pairs as list rows. For each position, getView inflates the layout passed at
 * construction and puts the pair's name in itemTitle and its value in itemContent.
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

import org.apache.http.message.BasicNameValuePair;

public class ExAdapter2 extends ArrayAdapter<BasicNameValuePair>{
 
	private int resId = 0;
	private LayoutInflater inflater;
    private List<BasicNameValuePair> listitem = null;

    public ExAdapter2(Context context, int resId, List<BasicNameValuePair> dataList) {
    	// Resource 0 goes to super because getView inflates only from resId.
    	super(context, 0, dataList);
    	this.resId = resId;
    	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	listitem = dataList;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	// A fresh row is inflated on every call and convertView is ignored.
    	View view = inflater.inflate(this.resId, parent, false);

    	BasicNameValuePair item = listitem.get(position);
    	
    	TextView title = null;
    	TextView content = null;
    	
    	try {      
    	    title = (TextView) view.findViewById(R.id.itemTitle);
    	    content = (TextView) view.findViewById(R.id.itemContent);
    	} catch (ClassCastException e) {
    	    throw e;
    	}

    	// The layout must contain both ids, or a lookup returns null and setText fails here or on
    	// the next line.
    	title.setText(item.getName());
    	content.setText(item.getValue());
       	    	
    	return view;
    }
 
}
