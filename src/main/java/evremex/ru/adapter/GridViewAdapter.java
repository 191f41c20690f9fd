/*
 * Grid adapter that renders one page of book covers, inflating each cell from a layout found by
 * name. Only cells whose cover is loaded and has a bitmap get the image, the title and a click
 * handler. A click adds the cover's document row id to the activity's static content history,
 * switches to the content list and stores the cell position in settings. A cell is tagged with its
 * cover only when bound, and that tag decides whether a recycled view is reused.
 */
package evremex.ru.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.manager.SettingsManager;

import evremex.ru.EvreMexActivity;
import evremex.ru.object.DpiCoverObject;

import java.util.ArrayList;

public class GridViewAdapter extends BaseAdapter {
	private GarantActivity context;
	private ArrayList<DpiCoverObject> covers;

	public GridViewAdapter(GarantActivity context, ArrayList<DpiCoverObject> covers) {
		this.context = context;
		this.covers = covers;
	}

	public int getCount() {
		return covers.size();
	}

	public Object getItem(int position) {
		// Out-of-range positions give null, which getView treats like an unloaded cover.
		return position < covers.size() ? covers.get(position) : null;
	}

	/**
	 * The position doubles as the id, so ids shift when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		// Binding happens only when a view is inflated; a recycled convertView is returned
		// unchanged only when it already shows this position's loaded cover (its tag).
		if (convertView == null || convertView.getTag() != getItem(position)) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			EvreMexActivity activity = (EvreMexActivity)context;
			try {
				int page_item_id = activity.getResources().getIdentifier("page_item", "layout", activity.getPackageName());
				if(page_item_id == 0){
					throw new Exception("page_item_id wasn't found in package:"+activity.getPackageName()); 
				}
				// With a null root, the layout root's own layout parameters are not applied.
				view = inflater.inflate(page_item_id, null);
				final DpiCoverObject bo = (DpiCoverObject)getItem(position);
				// An unloaded cover gives a blank cell with no tag. The tag then differs from the
				// non-null cover, so the cell is rebuilt on every getView until the cover loads.
				if(bo != null && bo.loaded && bo.doc.normalBitmap != null){
					int item_image_id = activity.getResources().getIdentifier("item_image", "id", activity.getPackageName());
					if(item_image_id == 0){
						throw new Exception("item_image_id wasn't found in package:"+activity.getPackageName()); 
					}
					ImageView itemImage = (ImageView) view.findViewById(item_image_id);
					
					itemImage.setImageBitmap(bo.doc.normalBitmap);
					// Tagging marks the cell as bound to this cover, which lets it be reused for
					// the same position.
					view.setTag(bo);
					
					int item_text_id = activity.getResources().getIdentifier("item_text", "id", activity.getPackageName());
					if(item_text_id == 0){
						throw new Exception("item_text_id wasn't found in package:"+activity.getPackageName()); 
					}
					TextView titleView = (TextView) view.findViewById(item_text_id);
					// If the title id exists but this layout lacks the view, the title is skipped
					// while the image and click area still work.
					if(titleView != null){
						titleView.setText(bo.doc.title);
					}
					int page_item_layout_id = activity.getResources().getIdentifier("page_item", "id", activity.getPackageName());
					if(page_item_layout_id == 0){
						throw new Exception("page_item_layout_id wasn't found in package:"+activity.getPackageName()); 
					}
					LinearLayout pageItem = (LinearLayout) view.findViewById(page_item_layout_id);
					pageItem.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							// position and bo are final, so the listener captures this cell's
							// cover and index.
							EvreMexActivity.contentViewHistory.addHistory(bo.doc.rowID);

							GarantActivity.instance.changeView(GarantActivity.CURRENT_VIEW.MENU_CONTENT,false);
							// Stores the clicked position in settings after the content view has
							// been requested.
							SettingsManager.getInstance().setItemPosition(position);
						}
						
					});
				}
			} catch (Exception e) {
				// A missing resource stops binding at that point. The partly built view, or null
				// if inflation failed, is returned.
				e.printStackTrace();
			}
		} else {
			view = convertView;
		}
		return view;
	}
}
