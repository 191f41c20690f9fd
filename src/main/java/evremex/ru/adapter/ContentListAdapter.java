/*
 * Array adapter that shows each content object's title in a row inflated from a layout looked up
 * by name at run time. Built rows keep a view holder in their tag, so recycled rows skip the
 * lookups.
 */
package evremex.ru.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import garant.ru.GarantActivity;

import evremex.ru.EvreMexActivity;
import evremex.ru.object.ContentObject;

import java.util.ArrayList;

public class ContentListAdapter extends ArrayAdapter<ContentObject> {
    private ArrayList<ContentObject> list;
    private GarantActivity context;
    
    /**
     * The item list is kept so getItem can check positions against its size.
     */
    public ContentListAdapter(GarantActivity context, int textViewResourceId, ArrayList<ContentObject> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.list = items;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;
		// New rows resolve the layout and title ids by name. A zero id means the resource is
		// missing, which throws, and the exception is printed and caught here.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
			EvreMexActivity activity = (EvreMexActivity)context;
			holder = new ViewHolder();
				try {
					int content_row_id = activity.getResources().getIdentifier("content_row", "layout", activity.getPackageName());
					if(content_row_id == 0){
						throw new Exception("content_row_id layout wasn't found in package:"+activity.getPackageName()); 
					}
					convertView = inflater.inflate(content_row_id, parent, false);
					
					int content_row_title_id = activity.getResources().getIdentifier("content_row_title", "id", activity.getPackageName());
					if(content_row_title_id == 0){
						throw new Exception("content_row_title_id wasn't found in package:"+activity.getPackageName()); 
					}
					holder.title = (TextView) convertView.findViewById(content_row_title_id);
					convertView.setTag(holder);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}  else {
				holder = (ViewHolder)convertView.getTag();
			}
				
			// Past the end of the list getItem gives null, which leaves the title unchanged.
			ContentObject bo = getItem(position);
			
			if (bo != null) {
			    holder.title.setText(bo.title);
			}
			return convertView;
	}
    
    
    @Override
    public ContentObject getItem(int position) {
    	// Positions at or beyond the size give null instead of an index exception. For example,
    	// with 3 items, position 3 gives null.
    	return position < list.size() ? list.get(position) : null;
    }
    
    /**
     * Holds the row's views so a recycled row needs no id lookup.
     */
    class ViewHolder {
            public TextView title;
            public TextView desc;
        }
}
