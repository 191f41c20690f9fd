/*
 * Lists DocumentState search hits in the same search_row layout that SearchModuleAdapter uses.
 * Only the title and description views are filled, with the document's title and short
 * description. The layout's date view is never looked up or set here. Row views are reused through
 * a ViewHolder kept in the view tag, and getItem returns null for positions past the end of the
 * list.
 */
package garant.ru.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.object.DocumentState;

import java.util.ArrayList;

import lib.garant.ru.R;

public class SearchResultAdapter extends ArrayAdapter<DocumentState> {

	class ViewHolder {
		public TextView title;
		public TextView codeks;
		/**
		 * This field is never assigned or read here; the date view of the layout stays as
		 * inflated.
		 */
		public TextView paragraphTitle;
	}

	private GarantActivity context = null;
	private ArrayList<DocumentState> list = null;

	public SearchResultAdapter(GarantActivity context, int textViewResourceId, ArrayList<DocumentState> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.list = items;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.search_row, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.search_row_title);
			// The codeks field holds the layout's description view, which receives the short
			// description.
			holder.codeks = (TextView) convertView.findViewById(R.id.search_row_desc);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		DocumentState doc = getItem(position);
		if (doc != null) {
			holder.title.setText(doc.title);
			holder.codeks.setText(doc.shortDescription);
		}

		return convertView;
	}

	/**
	 * An index at or beyond the list size gives null, so no text is set for that row.
	 */
	public DocumentState getItem(int index) {
		return index < list.size() ? list.get(index) : null;
	}
}
