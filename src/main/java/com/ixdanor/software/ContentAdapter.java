/*
 * Shows DocumentState entries in a RecyclerView as an indented, expandable tree and filters them
 * by typed text. The constructor copies the caller's list into originalList and reads the search
 * option once from SettingsManager. getFilter hands out a single DocsFilter. Its performFiltering
 * matches against a copy of originalList taken under mLock. Its publishResults clears the adapter
 * and re-adds either the matches or, for an empty query, a tree rebuilt by buildDataForContent.
 * Each row's DocsAttrViewHolder sends arrow taps to toggleGroup and row taps to the listener given
 * to the constructor.
 */
package com.ixdanor.software;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdanor.software.multilevelexpindlistview.MultiLevelExpIndListAdapter;
import com.yandex.metrica.YandexMetrica;

import garant.ru.manager.SettingsManager;
import garant.ru.object.DocumentState;
import garant.ru.utils.Params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.garant.ru.R;

public class ContentAdapter extends MultiLevelExpIndListAdapter implements Filterable {

    /**
     * The only type getItemViewType returns; onCreateViewHolder and onBindViewHolder throw
     * IllegalStateException for any other value.
     */
    public static final int VIEW_TYPE_ITEM = 0;

    private static final int VIEW_TYPE_CONTENT = 1;

    /**
     * Cast to Activity in onBindViewHolder to load the arrow drawables, so it must be an Activity
     * or binding throws ClassCastException.
     */
    private final Context mContext;

    /**
     * One listener shared by every row: each DocsAttrViewHolder sets it as its item view's click
     * listener.
     */
    private final View.OnClickListener mListener;

    /**
     * Replaced in the constructor. ANY_PLACE makes the filter test for a substring; any other
     * value makes it test whether some space-separated word starts with the query.
     */
    private SettingsManager.SEARCH_IN_CONTENTS searchOption = SettingsManager.SEARCH_IN_CONTENTS.ANY_PLACE;

    /**
     * Unfiltered entries that every filtering pass starts from; publishResults changes the
     * adapter's shown items, not this list.
     */
    private List<DocumentState> originalList = new ArrayList<DocumentState>();

    private List<DocumentState> value = new ArrayList<DocumentState>();

    //true - contentMenu; false - bookmarks
    private boolean isContentMenu = false;

    /**
     * Guards the copies of originalList taken in performFiltering, which Filter runs on a worker
     * thread.
     */
    private final Object mLock = new Object();

    private final int mPaddingDP = 5;

    private DocsFilter mFilter;

    private RecyclerView mRecyclerView;

    public ContentAdapter(Context context, View.OnClickListener listener, List<DocumentState> list, boolean isContentMenu) {
        mContext = context;
        mListener = listener;

        // A null list leaves both lists empty instead of failing; otherwise they hold the caller's
        // DocumentState objects themselves.
        originalList.clear();
        value.clear();
        if (list != null) {
            originalList.addAll(list);
            value.addAll(list);
        }

        searchOption = SettingsManager.getInstance().getSearchOptions();
        this.isContentMenu = isContentMenu;
    }

    // ---------------------------------------------------------
    // Implementation of the Filterable interface

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new DocsFilter();
        }
        return mFilter;
    }

    // ---------------------------------------------------------
    // RecyclerView's adapter
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_ITEM: {
                int resource = R.layout.dialog_content_menu_line;

                View v = LayoutInflater.from(parent.getContext())
                        .inflate(resource, parent, false);
                RecyclerView.ViewHolder viewHolder = new DocsAttrViewHolder(v, ContentAdapter.this);
                return viewHolder;
            }
        }
        throw new IllegalStateException("unknown viewType");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_ITEM: {
                final DocsAttrViewHolder cvh = (DocsAttrViewHolder) viewHolder;
                // getItemAt comes from the base class; a null result leaves the recycled row's
                // views as they were.
                final DocumentState doc = (DocumentState) getItemAt(position);
                if (doc != null) {


                    // The arrow shows only when haveChildren is set and the child list is
                    // non-empty; haveChildren with a null or empty child list hides it, as does a
                    // leaf.
                    if (doc.haveChildren) {
                        if (doc.getChildren() != null && doc.getChildren().size() > 0) {
                            cvh.collapseButton.setVisibility(View.VISIBLE);
                            if (doc.isGroup()) {
                                cvh.collapseButton.setImageDrawable(((Activity) mContext).getResources().getDrawable(R.drawable.expandarrow));
                            } else {
                                cvh.collapseButton.setImageDrawable(((Activity) mContext).getResources().getDrawable(R.drawable.collapsearrow));
                            }
                        } else {
                            cvh.collapseButton.setVisibility(View.GONE);
                        }
                    } else {
                        cvh.collapseButton.setVisibility(View.GONE);
                    }

                    if (cvh.title != null) {

                        cvh.title.setText(doc.title);

                        // Entries with children are indented by 5 density units and leaves by 15,
                        // truncated to whole pixels: with screenDPI 1.5 that is 7 px against 22
                        // px.
                        if (doc.haveChildren) {
                            cvh.title.setPadding((int) (Params.screenDPI * 5), 0, 0, 0);
                        } else {
                            cvh.title.setPadding((int) (Params.screenDPI * 15), 0, 0, 0);
                        }


                        // Content menus show a bold title and a normal description; bookmark lists
                        // invert both, as the matching block for descr below does.
                        if (isContentMenu) {
                            cvh.title.setTypeface(null, Typeface.BOLD);
                        } else {
                            cvh.title.setTypeface(null, Typeface.NORMAL);
                        }

                        cvh.title.setText(doc.title);

                    }
                    if (cvh.descr != null) {

                        cvh.descr.setText(doc.shortDescription);

                        if (doc.haveChildren) {
                            cvh.descr.setPadding((int) (Params.screenDPI * 5), 0, 0, 0);
                        } else {
                            cvh.descr.setPadding((int) (Params.screenDPI * 15), 0, 0, 0);
                        }

                        if (isContentMenu) {
                            cvh.descr.setTypeface(null, Typeface.NORMAL);
                        } else {
                            cvh.descr.setTypeface(null, Typeface.BOLD);
                        }


                        cvh.descr.setText(doc.shortDescription);
                    }
                }
            }
            break;
            default: {
                throw new IllegalStateException("unknown viewType");
            }
        }
    }



    /**
     * Holds the title, description and arrow views found by id in one inflated row, plus the
     * adapter that created it, which its click handlers use.
     */
    public static class DocsAttrViewHolder extends RecyclerView.ViewHolder {
        private View view;

        public TextView title;
        public TextView descr;
        public ImageView collapseButton;

        private ContentAdapter mAdapter;

        public DocsAttrViewHolder(View itemView, ContentAdapter adapter) {
            super(itemView);
            view = itemView;
            title = (TextView) itemView.findViewById(R.id.line_title);
            descr = (TextView) itemView.findViewById(R.id.line_desc);

            collapseButton = (ImageView) itemView.findViewById(R.id.collapse_button);
            mAdapter = adapter;


            collapseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The position is compared with the current item count, so a tap on a row
                        // whose position is at or past the end does nothing; any Throwable is
                        // reported to the analytics library instead of escaping the click.
                        int pos = getAdapterPosition();
                        if (pos < mAdapter.getItemCount()) {
                            mAdapter.toggleGroup(pos);
                        }
                    } catch (Throwable e) {
                        YandexMetrica.reportError("Error in ContentMenu onclick", e);
                    }
                }
            });

            // Row taps go to the adapter's listener, which receives only the clicked view.
            itemView.setOnClickListener(mAdapter.mListener);


        }

        public void setPaddingLeft(int left) {
            view.setPadding(left, 0, 0, 0);
        }
    }


    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_ITEM;
    }



    /**
     * Rebuilds a tree from a flat list in two passes. First each entry is cloned with its rowID,
     * title, shortDescription, haveChildren and parentRowID, but not its children, and appended to
     * temp, which is not cleared. Then each clone is attached to the clone whose rowID equals its
     * parentRowID. Example: A(1, parent 0), B(2, parent 1), C(3, parent 1) gives A with children B
     * and C; no entry has rowID 0, so A stays a root. temp still holds all three flat, in input
     * order.
     */
    public void buildDataForContent(List<DocumentState> list, List<DocumentState> temp) {
        Log.d(getClass().getName(), "Start clone content tree");
        for (DocumentState doc: list) {
            DocumentState docToContent = new DocumentState(doc.rowID);
            docToContent.title = doc.title;
            docToContent.shortDescription = doc.shortDescription;
            docToContent.haveChildren = doc.haveChildren;
            docToContent.parentRowID = doc.parentRowID;

            temp.add(docToContent);
        }
        Log.d(getClass().getName(), "End clone content tree");

        Map<Long, DocumentState>  map = new HashMap<Long, DocumentState>();
        Log.d(getClass().getName(), "Start build content tree");

        for (DocumentState doc: temp) {
            // On duplicate rowIDs only the first clone is mapped, so all children of that rowID
            // attach to it; later duplicates still join their own parent.
            if (!map.containsKey(doc.rowID)) {
                map.put(doc.rowID, doc);
            }
        }

        // A parentRowID with no matching entry leaves the clone unattached, so it stays a root in
        // temp.
        for (DocumentState doc: temp) {
            if (map.containsKey(doc.parentRowID)) {
                DocumentState parent = map.get(doc.parentRowID);
                parent.addChild(doc);
            }
        }
        Log.d(getClass().getName(), "End build content tree");
    }

    // ---------------------------------------------------------
    // Internal filter class

    private class DocsFilter extends Filter {

        /**
         * Each entry is added at most once: its title is tested first and its description only if
         * the title failed, both lowercased and trimmed, so neither may be null. Example with
         * query "tax": title "Syntax rules" matches under ANY_PLACE as a substring but not in word
         * mode, while "Income taxes" matches in both because the word "taxes" starts with "tax".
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
                // The query is lowercased but not trimmed, so in word mode a query holding a space
                // never matches: split(" ") yields words without spaces.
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
         * An empty constraint swaps the copied originalList for clones from buildDataForContent,
         * so the full list is shown with child lists rebuilt from parentRowID. A non-empty one
         * adds the matched original objects flat. No change is signalled here when the count is
         * zero.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            clear();
            ArrayList<DocumentState> filtered = (ArrayList<DocumentState>) results.values;
            if (constraint.length() == 0) {
                // Without a filter the full tree is rebuilt from fresh copies
                ArrayList<DocumentState> temp = new ArrayList<DocumentState>(((ArrayList<DocumentState>) results.values).size());
                buildDataForContent((ArrayList<DocumentState>) results.values, temp);
                filtered = temp;
            }
            for (DocumentState documentState : filtered) {
                add(documentState);
            }
            if (results.count > 0) {
                notifyDataSetChanged();
            }
        }
    }
}
