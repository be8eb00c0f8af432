/*
 * A list adapter whose rows all come from one layout resource. getView reuses the recycled row
 * when it is given one and otherwise inflates the layout, then hands the row and its item to the
 * subclass's bindView. setSource swaps the backing list and tells observers to redraw. The list
 * starts empty, and positions serve as item ids.
 */
package com.valvirel.android.imported;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Adapter over a list: each row is inflated from one layout and filled in by bindView.
 */
public abstract class SimpleArrayAdapter<T> extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int layoutId;
    private List<T> source = Collections.emptyList();

    public SimpleArrayAdapter(Context context, int layoutId) {
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
    }

    /**
     * The list is kept by reference, so later changes to it show only after another setSource or
     * notifyDataSetChanged.
     */
    public void setSource(List<T> source) {
        this.source = source;
        notifyDataSetChanged();
    }

    public abstract void bindView(View view, T item, int position);

    @Override
    public int getCount() {
        return source.size();
    }

    @Override
    public T getItem(int position) {
        return source.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(layoutId, parent, false);
        }
        bindView(view, getItem(position), position);
        return view;
    }
}
