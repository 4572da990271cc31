/*
 * Generic BaseAdapter over a caller's list: count, items and ids come straight from that list.
 * getView reuses rows through ViewHolder.get and then hands the holder, position and item to the
 * subclass's convert. The list is kept by reference, so a caller changes it and calls
 * notifyDataSetChanged, as LockVideoEdit does.
 */
package com.example.administrator.dazhi_dvr.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over any list: each row is the layout given, filled by convert.
 */
public abstract class CommonAdapter extends BaseAdapter {

    private Context context;
    private List list;
    private int layoutId;

    public CommonAdapter(Context context, List list, int layoutId) {
        this.context = context;
        this.list = list;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when earlier items are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView inflates layoutId, while a recycled one returns the holder stored in
        // its tag. convert therefore has to set every view it uses, or the previous row's contents
        // stay.
        ViewHolder viewHolder = ViewHolder.get(context, convertView, parent, layoutId);
        convert(viewHolder, position, getItem(position));
        return viewHolder.getConvertView();
    }

    public abstract void convert(ViewHolder viewHolder, int position, Object item);
}
