/*
 * Shows a list of RecentObject items as rows of the books_row layout, each row displaying the
 * item's title in its tv_recent view. getView builds a row on first use and keeps its TextView in
 * a ViewHolder in the view tag, so recycled rows skip the lookup. getItem returns null for any
 * position at or past the end of the list, and such rows keep whatever text they held before.
 */
package garant.ru.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.object.RecentObject;

import java.util.ArrayList;

import lib.garant.ru.R;

public class RecentAdapter extends ArrayAdapter<RecentObject> {

	private GarantActivity context = null;
	/**
	 * The same list reference is handed to the superclass, so getItem reads the list the adapter
	 * counts from.
	 */
	private ArrayList<RecentObject> list;

	class ViewHolder {
		public TextView title;
	}

	public RecentAdapter(GarantActivity context, int textViewResourceId, ArrayList<RecentObject> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.list = objects;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.books_row, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tv_recent);
			// Recycled rows get the ViewHolder back from this tag in the else branch below.
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		RecentObject s = getItem(position);
		if (s != null) {
			holder.title.setText(s.title);
		}
		return convertView;
	}

	@Override
	public RecentObject getItem(int index) {
		// An index at or beyond size yields null instead of throwing; a negative index still
		// throws from ArrayList.get.
		return index < list.size() ? list.get(index) : null;
	}
}
