/*
 * Renders BookmarkObject entries as two-line rows of title and description. getView inflates
 * bookmark_row only when no recycled row is given, keeps the two TextViews in a ViewHolder stored
 * as the row tag, and fills them from getItem. getItem reads the constructor's list directly and
 * returns null for positions past its end, in which case getView leaves the row showing whatever
 * it held before.
 */
package garant.ru.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.object.BookmarkObject;

import java.util.ArrayList;

import lib.garant.ru.R;

public class BookmarkAdapter extends ArrayAdapter<BookmarkObject>
{
    private GarantActivity context;
    private ArrayList<BookmarkObject> list;

    public BookmarkAdapter(GarantActivity context, int textViewResourceId, ArrayList<BookmarkObject> items)
    {
        super(context, textViewResourceId, items);
        this.context = context;
        this.list = items;
    }

    class ViewHolder 
    {
        public TextView title;
        public TextView desc;
    }

    @Override   
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        ViewHolder holder;
        if (row == null) 
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.bookmark_row, parent, false);

            holder = new ViewHolder();
            holder.title = (TextView)row.findViewById(R.id.tv_bookmark_title);
            holder.desc = (TextView)row.findViewById(R.id.tv_bookmark_desc);
            row.setTag(holder);        
        } 
        else
        {
            // A recycled row carries the ViewHolder set when this method inflated it.
            holder = (ViewHolder)row.getTag();
        }
        
        BookmarkObject bo = getItem(position);
        if (bo != null)
        {
        	holder.title.setText(bo.title);
        	holder.desc.setText(bo.desc);
        }

        return row;
    }
    
    @Override
    public BookmarkObject getItem(int position)
    {
    	BookmarkObject bo = null;

    	if (position < list.size())
    		bo = list.get(position);
    	return bo;
    }
}
