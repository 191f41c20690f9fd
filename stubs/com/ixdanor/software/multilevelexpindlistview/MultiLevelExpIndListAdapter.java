// Stand-in for the multi-level expandable list adapter library (not served by a registry): a
// RecyclerView adapter over a flat list of tree rows whose groups collapse and expand.
package com.ixdanor.software.multilevelexpindlistview;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiLevelExpIndListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ExpIndData {
        List<? extends ExpIndData> getChildren();

        boolean isGroup();

        void setIsGroup(boolean value);

        void setGroupSize(int groupSize);
    }

    private final List<ExpIndData> data = new ArrayList<ExpIndData>();

    public void add(ExpIndData item) {
        data.add(item);
    }

    public void clear() {
        data.clear();
    }

    public ExpIndData getItemAt(int position) {
        return data.get(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Collapsing hides the row's shown descendants and marks it a group of that size; expanding a
     * group puts them back.
     */
    public void toggleGroup(int position) {
        ExpIndData item = data.get(position);
        List<ExpIndData> shown = new ArrayList<ExpIndData>();
        if (item.isGroup()) {
            item.setIsGroup(false);
            collectShown(item, shown);
            data.addAll(position + 1, shown);
            item.setGroupSize(0);
        } else {
            collectShown(item, shown);
            data.subList(position + 1, position + 1 + shown.size()).clear();
            item.setIsGroup(true);
            item.setGroupSize(shown.size());
        }
        notifyDataSetChanged();
    }

    private void collectShown(ExpIndData item, List<ExpIndData> out) {
        if (item.getChildren() == null) {
            return;
        }
        for (ExpIndData child : item.getChildren()) {
            out.add(child);
            if (!child.isGroup()) {
                collectShown(child, out);
            }
        }
    }
}
