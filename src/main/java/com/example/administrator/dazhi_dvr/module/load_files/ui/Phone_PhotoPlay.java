/*
 * Shows one photo from a list passed by intent and steps through that list. init reads the list of
 * names and the start position, and every showPhoto puts a placeholder up and then fetches
 * CARDV/PHOTO/<name> from the recorder with Volley. previousPhoto and nextPhoto move position
 * within the list's bounds and fetch again. Each reply compares its name with the current
 * position, so only the photo selected now is drawn.
 */
package com.example.administrator.dazhi_dvr.module.load_files.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;

import java.util.List;

import org.videolan.libvlc.VLCApplication;

/**
 * One photo of the recorder, with steps to the previous and next photo of the list it was opened
 * from (extras photo_list, photo_position; tag 1 = on the recorder, the only source here).
 */
public class Phone_PhotoPlay extends BaseActivity {

    private ImageView photoView;
    private TextView photoNameShow;
    /**
     * Holds names only, and the full url is built on each fetch. It has to be non-null and
     * non-empty, because showPhoto reads photoList.get(position) straight away.
     */
    private List<String> photoList;
    private int position;

    @Override
    protected int setViewId() {
        return R.layout.photo_play;
    }

    @Override
    protected void findView() {
        photoView = (ImageView) findViewById(R.id.photo_view);
        photoNameShow = (TextView) findViewById(R.id.photo_name_show);
    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);
        photoList = (List<String>) getIntent().getSerializableExtra("photo_list");
        // Defaults to the first photo when the extra is absent.
        position = getIntent().getIntExtra("photo_position", 0);
    }

    @Override
    protected void initEvents() {
    }

    @Override
    protected void loadData() {
        showPhoto();
    }

    private void showPhoto() {
        final String name = photoList.get(position);
        photoNameShow.setText(name);
        // The placeholder goes up first, so the previous picture isn't shown under the new name
        // while the new one loads.
        photoView.setImageResource(R.drawable.thumb_placeholder);
        ImageRequest imageRequest = new ImageRequest("http://192.168.1.254/CARDV/PHOTO/" + name,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // A reply for a photo the user has already stepped away from is dropped.
                        if (name.equals(photoList.get(position))) {
                            photoView.setImageBitmap(bitmap);
                        }
                    }
                }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(Phone_PhotoPlay.this, R.string.getDataFail, Toast.LENGTH_SHORT).show();
            }
        });
        // A timeout of 500000 ms with 0 retries means one long try per photo, and a failure shows
        // the getDataFail toast.
        imageRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(imageRequest);
    }

    public void previousPhoto(View view) {
        // The bounds checks keep position within 0..size-1. For example, with 3 photos at position
        // 0, previous shows the firstPhoto toast and fetches nothing.
        if (position == 0) {
            Toast.makeText(Phone_PhotoPlay.this, R.string.firstPhoto, Toast.LENGTH_SHORT).show();
        } else {
            position--;
            showPhoto();
        }
    }

    public void nextPhoto(View view) {
        // For example, with 3 photos at position 2, next shows the lastPhoto toast instead of
        // fetching.
        if (position == photoList.size() - 1) {
            Toast.makeText(Phone_PhotoPlay.this, R.string.lastPhoto, Toast.LENGTH_SHORT).show();
        } else {
            position++;
            showPhoto();
        }
    }

    public void closePhoto(View view) {
        finish();
    }
}
