/*
 * Presents DocumentState entries in an ArrayAdapter list with indentation and typeface that depend
 * on whether an entry has children and whether the list is a content menu or bookmarks, and
 * filters them by typed text. The constructor copies the given items into originalList and reads
 * the search option once; getFilter lazily creates one MyArrayFilter. Filtering runs over a copy
 * of originalList taken under mLock and matches titles, then descriptions, either as substrings or
 * as word prefixes. Publishing replaces the adapter's items with the matches.
 */
package garant.ru.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import garant.ru.manager.SettingsManager;
import garant.ru.object.DocumentState;
import garant.ru.utils.Params;

import java.util.ArrayList;
import java.util.List;

import lib.garant.ru.R;

public class ContentMenuAdapter extends ArrayAdapter<DocumentState>
{

    private MyArrayFilter mFilter;

    /**
     * Filled by its own addAll, so the adapter's clear and add in publishResults never change it
     * and an empty query restores every item.
     */
    private List<DocumentState> originalList = new ArrayList<DocumentState>();

    private List<DocumentState> value = new ArrayList<DocumentState>();

    //true - contentMenu; false - bookmarks
    private boolean isContentMenu = false;
    
    /**
     * Guards the copies of originalList that performFiltering takes on Filter's worker thread.
     */
    private final Object mLock = new Object();

    /**
     * Replaced in the constructor; ANY_PLACE selects substring matching, and every other value
     * selects word-prefix matching.
     */
    private SettingsManager.SEARCH_IN_CONTENTS searchOption = SettingsManager.SEARCH_IN_CONTENTS.ANY_PLACE;

    private android.content.Context context;
    
    /**
     * items must not be null, as addAll is called on it directly; searchOption is read once here,
     * so later setting changes are not seen.
     */
    public ContentMenuAdapter(android.content.Context ctx, int textViewResourceId, List<DocumentState> items, boolean isContentMenu)
    {
        super(ctx, textViewResourceId, items);
        context = ctx;

        originalList.clear();
        originalList.addAll(items);
        value.clear();
        value.addAll(items);

        searchOption = SettingsManager.getInstance().getSearchOptions();
        this.isContentMenu = isContentMenu;
    }

    // ---------------------------------------------------------
    // Implementation of the Filterable interface

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new MyArrayFilter();
        }
        return mFilter;
    }

    
    @Override   
    public View getView(int position, View convertView, ViewGroup parent)
    {
         View v = convertView;

         // A view is inflated only when none is recycled; no holder is kept, so both TextViews are
         // looked up on each call.
         if (v == null)
         {
             LayoutInflater inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             v = inf.inflate(R.layout.dialog_content_menu_line, null);
         }

         DocumentState doc = getItem(position);

         // Set on every bind, so any colour a recycled row carried is reset.
         v.setBackgroundColor(Color.WHITE);


         if (doc != null)
         {
             TextView title = (TextView)v.findViewById(R.id.line_title);
             TextView desc = (TextView)v.findViewById(R.id.line_desc);

             if(title != null)
             {
                 // Entries with children are indented 5 density units and leaves 15, truncated to
                 // pixels: with screenDPI 2 that is 10 px against 30 px.
                 if (doc.haveChildren) {
                     title.setPadding((int)(Params.screenDPI * 5), 0, 0, 0);
                 } else {
                     title.setPadding((int)(Params.screenDPI * 15), 0, 0, 0);
                 }

                 // Content menus show a bold title and a normal description, bookmark lists the
                 // reverse.
                 if (isContentMenu)
                 {
                     title.setTypeface(null, Typeface.BOLD);
                 }
                 else
                 {
                     title.setTypeface(null, Typeface.NORMAL);
                 }

                 title.setText(doc.title);
             }
             if(desc != null) {
                 if (doc.haveChildren) {
                     desc.setPadding((int)(Params.screenDPI * 5), 0, 0, 0);
                 } else {
                     desc.setPadding((int)(Params.screenDPI * 15), 0, 0, 0);
                 }

                 if (isContentMenu)
                 {
                     desc.setTypeface(null, Typeface.NORMAL);
                 }
                 else
                 {
                     desc.setTypeface(null, Typeface.BOLD);
                 }


                 desc.setText(doc.shortDescription);
             }
         }

         return v;
    }

    
    
    private class MyArrayFilter extends Filter
    {

        /**
         * An empty or null prefix returns a copy of every original entry. Otherwise titles and
         * descriptions are lowercased and trimmed before testing. Example with query "art":
         * "Article 5" matches in both modes because the word "article" starts with "art", while
         * "Start date" matches only under ANY_PLACE, as a substring.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // Initiate our results object

            FilterResults results = new FilterResults();

            // No prefix: use a copy of the whole original list

            if (prefix == null || prefix.length() == 0) {
                ArrayList<DocumentState> list;
                synchronized (mLock) {
                    list = new ArrayList<DocumentState>();
                    list.addAll(originalList);
                }
                results.values = list;
                results.count = list.size();


            } else { // Otherwise, find the item that match the search prefix
                // Lowercased but not trimmed, so in word mode a query holding a space never
                // matches: split(" ") yields words without spaces.
                String prefixString = prefix.toString().toLowerCase();

                final List<DocumentState> values;
                synchronized (mLock) {
                    values = new ArrayList<DocumentState>();
                    values.addAll(originalList);
                }

                final int count = values.size();

                final ArrayList<DocumentState> newItems = new ArrayList<DocumentState>();

                for (int i = 0; i < count; i++) {
                    final DocumentState item = values.get(i);
                    boolean notAdded = true;

                    final String st = item.title.toLowerCase().trim();
                    if (searchOption != SettingsManager.SEARCH_IN_CONTENTS.ANY_PLACE) {
	                    for (String str : st.split(" ")) {
	                        if (str.startsWith(prefixString)) {
	                            // a word of the title starts with the prefix
	                            newItems.add(item);
	                            notAdded = false;
	                            break;
	                        }
	                    }
	                } else {
	                	if (st.indexOf(prefixString) != -1) {
	                		// the title contains the prefix
                            newItems.add(item);
                            notAdded = false;
	                	}
	                }
                    if (notAdded) {
                        // The description is tested only when the title did not match, so each
                        // entry is added at most once; it must not be null.
                        final String desc = item.shortDescription.toLowerCase().trim();
                        if (searchOption != SettingsManager.SEARCH_IN_CONTENTS.ANY_PLACE) {
	                        for (String str : desc.split(" ")) {
	                            if (str.startsWith(prefixString)) {
	                                // a word of the description starts with the prefix
	                                newItems.add(item);
	                                notAdded = false;
	                                break;
	                            }
	                        }
                        } else {
                        	if (desc.indexOf(prefixString) != -1) {
                                // the description contains the prefix
                                newItems.add(item);
                        	}
                        }
                    }
                }
                results.values = newItems;
                results.count = newItems.size();
            }
            return results;

        }

        /**
         * The unchecked cast holds because both branches of performFiltering store an ArrayList.
         * An empty result calls notifyDataSetInvalidated instead of notifyDataSetChanged, telling
         * the list the data is no longer valid.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            clear();
            for (DocumentState documentState : (ArrayList<DocumentState>) results.values) {
                add(documentState);
            }
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
    
}
