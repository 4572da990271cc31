/*
 * Row cache for CommonAdapter. A new holder inflates the row and stores itself in the root view's
 * tag, so a recycled view leads back to the same holder and to the views it has already found. The
 * setters return the holder for chaining. setImageByUrl queues a Volley request on
 * VLCApplication.queue and uses the ImageView's tag to drop replies that arrive late.
 */
package com.example.administrator.dazhi_dvr.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import org.videolan.libvlc.VLCApplication;

/**
 * One row of a CommonAdapter, with its views found once.
 */
public class ViewHolder {

    /**
     * Maps a view id to its view and is filled lazily by getView. A lookup that finds nothing
     * stores null and is tried again on the next call.
     */
    private SparseArray<View> views = new SparseArray<>();
    private View convertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // get reads this tag back to reuse the holder for a recycled row.
        convertView.setTag(this);
    }

    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId);
        }
        return (ViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return convertView;
    }

    /**
     * The unchecked cast lets callers assign the result to any View subtype, and a wrong type
     * fails with ClassCastException at the caller.
     */
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    public ViewHolder setText(int viewId, String text) {
        TextView textView = getView(viewId);
        textView.setText(text);
        return this;
    }

    /**
     * Loads the picture through the app's queue. A recycled row keeps only the picture of its latest url.
     */
    public ViewHolder setImageByUrl(int viewId, final String url, Context context) {
        final ImageView imageView = getView(viewId);
        // For example, a row asked for a.jpg and then for b.jpg has the tag b.jpg, so the reply
        // for a.jpg fails the equals check whenever it arrives.
        imageView.setTag(url);
        // A max width and height of 0 keep the picture at full size, and RGB_565 takes 2 bytes per
        // pixel. The error listener does nothing, so on failure the view keeps what it showed
        // before.
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        VLCApplication.queue.add(request);
        return this;
    }
}
