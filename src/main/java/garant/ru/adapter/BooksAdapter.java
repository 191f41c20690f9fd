/*
 * Shows CoverObject entries as rows of up to three cover images, each paired with a progress bar
 * shown while that cover loads. getView reuses recycled rows through a ViewHolder, then sets each
 * slot from its loaded flag, document and bitmap. Tapping a cover stores its document as the
 * selected document on the shared activity instance, switches to the document view and records the
 * row position in SettingsManager.
 */
package garant.ru.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import garant.ru.GarantActivity;
import garant.ru.GarantActivity.CURRENT_VIEW;
import garant.ru.manager.SettingsManager;
import garant.ru.object.CoverObject;

import java.util.ArrayList;

import lib.garant.ru.R;

public class BooksAdapter extends ArrayAdapter<CoverObject>
{
    private GarantActivity context;
    private ArrayList<CoverObject> list;

    public BooksAdapter(GarantActivity context, int textViewResourceId, ArrayList<CoverObject> items)
    {
        super(context, textViewResourceId, items);
        this.context = context;
        this.list = items;
    }

    class ViewHolder 
    {
        public ProgressBar progress1;
        public ProgressBar progress2;
        public ProgressBar progress3;

        public ImageView image1;
        public ImageView image2;
        public ImageView image3;
    }

    
    
    @Override   
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        ViewHolder holder;
        // Rows are inflated only when none is recycled; the six views are then looked up once and
        // kept in the tag.
        if (row == null) 
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_row, parent, false);

            holder = new ViewHolder();
            holder.progress1 = (ProgressBar)row.findViewById(R.id.progress1);
            holder.progress2 = (ProgressBar)row.findViewById(R.id.progress2);
            holder.progress3 = (ProgressBar)row.findViewById(R.id.progress3);

            holder.image1 = (ImageView)row.findViewById(R.id.image1);
            holder.image2 = (ImageView)row.findViewById(R.id.image2);
            holder.image3 = (ImageView)row.findViewById(R.id.image3);

            row.setTag(holder);        
        } 
        else
        {
            holder = (ViewHolder)row.getTag();
        }
        
        // getItem returns null past the end of the list, and then the recycled row is returned
        // unchanged.
        final CoverObject bo = getItem(position);
        
        if (bo != null)
        {
            // doc1 is read without a null check, so it must be set whenever loaded1 is true. doc2
            // and doc3 may be null. A recycled row's image stays hidden until this item's cover is
            // set.
            holder.image1.setVisibility(View.INVISIBLE);
            // Each slot ends in one of three states: a spinner while its loaded flag is false, a
            // clickable image once loaded with a bitmap, or both hidden when loaded without a
            // bitmap.
            if (!bo.loaded1)
            {
                holder.progress1.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.progress1.setVisibility(View.INVISIBLE);
                if (bo.doc1.normalBitmap != null)
                {
                    holder.image1.setVisibility(View.VISIBLE);
                    holder.image1.setImageBitmap(bo.doc1.normalBitmap);
                    // A new listener is made on each bind and captures this bind's cover object
                    // and position, replacing any listener left by an earlier item shown in this
                    // row.
                    holder.image1.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v)
                        {
                        	// The document is stored on the shared activity instance before the
                        	// switch to DOC_VIEW, and the row position, not the slot, is saved, so
                        	// all three covers in one row save the same value.
                        	GarantActivity.instance.dataManager.selectedDoc = bo.doc1;
                        	GarantActivity.instance.changeView(CURRENT_VIEW.DOC_VIEW, false);
                            SettingsManager.getInstance().setItemPosition(position);
                        }
                    });

                }
            }
            
            
            // Without a second document both its spinner and image are hidden, so the slot stays
            // empty whatever the recycled row showed before.
            if (bo.doc2 != null)
            {
                holder.image2.setVisibility(View.INVISIBLE);
                if (!bo.loaded2)
                {
                    holder.progress2.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Once loaded the spinner hides even when the bitmap is null, leaving a blank
                    // slot.
                    holder.progress2.setVisibility(View.INVISIBLE);
                    if (bo.doc2.normalBitmap != null)
                    {
                        holder.image2.setVisibility(View.VISIBLE);
                        holder.image2.setImageBitmap(bo.doc2.normalBitmap);

                        holder.image2.setOnClickListener(new OnClickListener() {
                            
                            @Override
                            public void onClick(View v)
                            {
                            	GarantActivity.instance.dataManager.selectedDoc = bo.doc2;
                            	GarantActivity.instance.changeView(CURRENT_VIEW.DOC_VIEW, false);
                                SettingsManager.getInstance().setItemPosition(position);
                            }
                        });
                    }
                }
            }
            else
            {
                holder.progress2.setVisibility(View.INVISIBLE);
                holder.image2.setVisibility(View.INVISIBLE);
            }


            // The third slot follows the same rules as the second.
            if (bo.doc3 != null)
            {
                holder.image3.setVisibility(View.INVISIBLE);
                if (!bo.loaded3)
                {
                    holder.progress3.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.progress3.setVisibility(View.INVISIBLE);
                    if (bo.doc3.normalBitmap != null)
                    {
                        holder.image3.setVisibility(View.VISIBLE);
                        holder.image3.setImageBitmap(bo.doc3.normalBitmap);

                        holder.image3.setOnClickListener(new OnClickListener() {
                            
                            @Override
                            public void onClick(View v)
                            {
                            	GarantActivity.instance.dataManager.selectedDoc = bo.doc3;
                            	GarantActivity.instance.changeView(CURRENT_VIEW.DOC_VIEW, false);
                                SettingsManager.getInstance().setItemPosition(position);
                            }
                        });
                    }
                }
            }
            else
            {
                holder.progress3.setVisibility(View.INVISIBLE);
                holder.image3.setVisibility(View.INVISIBLE);
            }

        }

        return row;
    }
    
    /**
     * Positions at or past the list's end yield null instead of an exception.
     */
    @Override
    public CoverObject getItem(int position)
    {
    	CoverObject bo = null;

    	if (position < list.size())
    		bo = list.get(position);
    	return bo;
    }
}
