/*
 * Shows saved searches as rows of the search_row layout. Each row shows the query as its title,
 * and a localized label followed by the counter as its description. It also shows a date text
 * picked by the search's age: older than a day gives a full date, older than an hour gives the
 * time only, older than five minutes gives Const.dateLater, and anything newer gives
 * Const.dateNow. Views are cached in a ViewHolder kept in each row's tag.
 */
package garant.ru.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.object.SearchResultObject;
import garant.ru.utils.Const;

import java.util.ArrayList;

import lib.garant.ru.R;

import utils.reznic.net.DateUtils;

public class SearchModuleAdapter extends ArrayAdapter<SearchResultObject> {

	private static class ViewHolder {
		public TextView title;
		public TextView desc;
		public TextView date;

	}

	private GarantActivity context = null;
	private ArrayList<SearchResultObject> list;

	public SearchModuleAdapter(GarantActivity context, int textViewResourceId, ArrayList<SearchResultObject> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.list = objects;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.search_row, parent, false);
			holder = new ViewHolder();

			holder.title = (TextView) convertView.findViewById(R.id.search_row_title);
			holder.desc = (TextView) convertView.findViewById(R.id.search_row_desc);
			holder.date = (TextView) convertView.findViewById(R.id.search_row_date);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		SearchResultObject s = getItem(position);
		if (s != null) {
			holder.title.setText(s.searchQuery);
			holder.desc.setText(context.getString(R.string.search_adapter) + " " + s.counter);
			// This is the age in milliseconds, checked from the longest threshold down. For
			// example, a search saved two hours ago passes the hour check but not the day check,
			// so only its time is shown. A timestamp in the future gives a negative diff and falls
			// through to dateNow.
			long diff = System.currentTimeMillis() - s.date;
			if (diff > DateUtils.MILIS_PER_DAY) {
				holder.date.setText(DateUtils.formatDate(s.date));
			} else if (diff > DateUtils.MILIS_PER_HOUR) {
				holder.date.setText(DateUtils.formatDateOnlyTime(s.date));
			} else if (diff > 5 * DateUtils.MILIS_PER_MIN) {
				holder.date.setText(Const.dateLater);
			} else {
				holder.date.setText(Const.dateNow);
			}
		}
		return convertView;
	}

	public SearchResultObject getItem(int index) {
		// Returns null past the end of the list; getView then leaves the recycled row's old texts
		// in place.
		return index < list.size() ? list.get(index) : null;
	}
}
