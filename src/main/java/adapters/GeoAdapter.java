/*
 * Flattens one level of the geo tree into ListView rows. setHistory and setGroupedItems store
 * their lists, and both rebuild rows through update, which then notifies the view. Every later
 * query (count, item, id, view type, enabled state, view) reads only rows. A row counts as a
 * header exactly when it is not a RegionNode, so getItem, getItemViewType, isEnabled and getView
 * always agree on which rows are headers.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import regions.Region;
import regions.RegionNode;

import ru.norlavia.android.app.R;

/**
 * Rows of one geo level: the recent cities (set at the root only), then either the plain children
 * or the "whole level" row, a header and the children. A header row has no item.
 */
public class GeoAdapter extends BaseAdapter {
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_HEADER = 1;

    public final LayoutInflater inflater;

    /**
     * Raw lists whose elements are copied into rows as they are; any element that is not a
     * RegionNode is shown as a header and cast to String in getView.
     */
    public List history = Collections.emptyList();
    public List children = Collections.emptyList();
    public RegionNode parent;
    public String parentLabel;
    public String childrenHeader;
    /**
     * The rows in display order: a RegionNode per clickable row, a String per header.
     */
    public final List<Object> rows = new ArrayList<>();

    public GeoAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setHistory(List history) {
        // A null list becomes empty, so update can add it without a check.
        this.history = history != null ? history : Collections.emptyList();
        update();
    }

    public void setItems(List children) {
        // Passing null for parent, label and header clears any earlier grouping, so the level
        // shows only the plain children.
        setGroupedItems(children, null, null, null);
    }

    public void setGroupedItems(List children, RegionNode parent, String parentLabel, String childrenHeader) {
        this.children = children != null ? children : Collections.emptyList();
        this.parent = parent;
        this.parentLabel = parentLabel;
        this.childrenHeader = childrenHeader;
        update();
    }

    /**
     * Rows come in this order: history, then the parent row and its header only when parent is
     * set, then children. Example: two recent cities, a parent and three children give 2 + 2 + 3 =
     * 7 rows, with the header at position 3.
     */
    public final void update() {
        rows.clear();
        rows.addAll(history);
        if (parent != null) {
            rows.add(parent);
            rows.add(childrenHeader);
        }
        rows.addAll(children);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public RegionNode getItem(int position) {
        Object row = rows.get(position);
        return row instanceof RegionNode ? (RegionNode) row : null;
    }

    @Override
    public long getItemId(int position) {
        RegionNode item = getItem(position);
        // Headers hold no Region, so they get -1; item rows use the id of the Region held in the
        // node's value.
        return item != null ? ((Region) item.value).id : -1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Types are split by the same test getView uses, so a recycled convertView always came
        // from the matching layout, geo_header or geo_item.
        return getItem(position) == null ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position) != null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        Object row = rows.get(position);
        boolean header = !(row instanceof RegionNode);
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(header ? R.layout.geo_header : R.layout.geo_item, parentView, false));
        if (header) {
            view.setText((String) row);
        } else if (row == parent) {
            view.setText(parentLabel);
        } else {
            view.setText(((Region) ((RegionNode) row).value).name);
        }
        return view;
    }
}
