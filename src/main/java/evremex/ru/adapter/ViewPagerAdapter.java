/*
 * Pager adapter that builds one page per inner list of covers, each page a grid backed by a
 * GridViewAdapter with vertical padding around it. Pages are added to and removed from the
 * ViewPager directly. Reporting POSITION_NONE makes every page rebuild when the data set changes.
 * Each page uses the same indicator drawable, looked up by name, as its icon.
 */
package evremex.ru.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import garant.ru.GarantActivity;

import evremex.ru.EvreMexActivity;
import evremex.ru.interfaces.IconPagerAdapter;
import evremex.ru.object.DpiCoverObject;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter implements IconPagerAdapter {
	private GarantActivity context;
	private ArrayList<ArrayList<DpiCoverObject>> pages;
	/**
	 * Top and bottom padding in pixels, applied to each page's grid container.
	 */
	private int padding;
	public ViewPagerAdapter(GarantActivity context, 
			ArrayList<ArrayList<DpiCoverObject>> pages, int padding) {
		this.context = context;
		this.pages = pages;
		this.padding = padding;
	}

	public Object instantiateItem(ViewGroup collection, int position) {
		LayoutInflater inflater = (LayoutInflater) collection.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = null;
		EvreMexActivity activity = (EvreMexActivity)context;
		try {
			// The layout and ids are resolved by name. A zero id throws, the exception is printed,
			// and the page may come back null or not added to the pager.
			int page_id = activity.getResources().getIdentifier("page", "layout", activity.getPackageName());
			if(page_id == 0){
				throw new Exception("page_id layout wasn't found in package:"+activity.getPackageName()); 
			}
			view = inflater.inflate(page_id, null);
			int gridview_id = activity.getResources().getIdentifier("gridview", "id", activity.getPackageName());
			if(gridview_id == 0){
				throw new Exception("gridview_id wasn't found in package:"+activity.getPackageName()); 
			}
			GridView gridView = (GridView) view.findViewById(gridview_id);
			// Each page gets its own grid adapter over pages.get(position); for example, position
			// 1 shows the second list of covers.
			gridView.setAdapter(new GridViewAdapter(context, pages.get(position)));
			
			gridView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true for ACTION_MOVE consumes moves so the grid does not scroll,
					// while other events pass through and taps still reach the cells.
					return (event.getAction() == MotionEvent.ACTION_MOVE);
				}
			});
			
			int gridviewlayout_id = activity.getResources().getIdentifier("gridviewlayout", "id", activity.getPackageName());
			if(gridviewlayout_id == 0){
				throw new Exception("gridviewlayout_id wasn't found in package:"+activity.getPackageName()); 
			}
			RelativeLayout gridViewLayout = (RelativeLayout) view.findViewById(gridviewlayout_id);
			// Only top and bottom are padded; left and right are zero.
			gridViewLayout.setPadding(0, padding, 0, padding);

			((ViewPager) collection).addView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The returned page view is the key that isViewFromObject compares against.
		return view;
	}

	@Override
	public void destroyItem(View collection, int position, Object object) {
		((ViewPager) collection).removeView((View) object);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This matches because instantiateItem returns the page view itself as the key.
		return view.equals(object);
	}
	
	@Override
	public int getItemPosition(Object object)
	{
	        // forces pages to be recreated on notifyDataSetChanged
	        return PagerAdapter.POSITION_NONE;
	}

	@Override
	public int getIconResId(int index) {
		EvreMexActivity activity = (EvreMexActivity)context;
		// Every index gets the same drawable id, or 0 if the resource is missing.
		int icon_indicator_element_id = activity.getResources().getIdentifier("icon_indicator_element", "drawable", activity.getPackageName());
		return icon_indicator_element_id;
	}
}
