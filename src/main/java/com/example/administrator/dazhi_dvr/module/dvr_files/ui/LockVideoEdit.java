/*
 * Lists the locked files held in the shared VLCApplication.lockVideoList by name, with a delete
 * button on each row. A tap shows a confirm dialog, and confirming sends cmd 4003 with the file's
 * FPATH to the recorder over HTTP. The XML reply is converted with XmlToJson, and on Status 0 the
 * same object is removed from the shared list and the adapter refreshes. Every show creates a new
 * dialog and a new progress HUD, so the fields hold only the latest of each.
 */
package com.example.administrator.dazhi_dvr.module.dvr_files.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.adapter.CommonAdapter;
import com.example.administrator.dazhi_dvr.common.adapter.ViewHolder;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.example.administrator.dazhi_dvr.module.dvr_files.bean.OneVideoListInfo;
import com.example.administrator.dazhi_dvr.module.dvr_files.bean.VideoListInfo;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

/**
 * The locked videos LockVideoList fetched (VLCApplication.lockVideoList), each with a delete button.
 */
public class LockVideoEdit extends BaseActivity {

    private ListView editListView;
    /**
     * Wraps the shared list itself, so removing from VLCApplication.lockVideoList and then calling
     * notifyDataSetChanged is enough to drop the row.
     */
    private CommonAdapter adapter;
    private KProgressHUD kProgressHUD;
    /**
     * Reassigned by every showTipDialog; deleteVideo attaches its button listeners to the instance
     * that was just shown.
     */
    private NormalDialog dialog;
    /**
     * Button labels in dialog order: the first, queding, gets the delete listener in deleteVideo,
     * and the second, quxiao, only dismisses.
     */
    private String[] mStringBts;

    @Override
    protected int setViewId() {
        return R.layout.lock_video_edit;
    }

    @Override
    protected void findView() {
        editListView = (ListView) findViewById(R.id.lock_video_edit_list);
    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);
        mStringBts = new String[]{getString(R.string.queding), getString(R.string.quxiao)};

        // Rows come from the live shared list, and convert runs again for each visible row after
        // every notifyDataSetChanged.
        adapter = new CommonAdapter(this, VLCApplication.lockVideoList, R.layout.lock_video_edit_item) {
            @Override
            public void convert(ViewHolder viewHolder, int position, Object item) {
                // Same cast rule as LockVideoList: noOneFile tells which bean the list holds.
                final String name, fpath;
                if (VLCApplication.noOneFile) {
                    VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) item;
                    name = fileBean.getNAME();
                    fpath = fileBean.getFPATH();
                } else {
                    OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) item;
                    name = oneFileBean.getNAME();
                    fpath = oneFileBean.getFPATH();
                }
                viewHolder.setText(R.id.lock_edit_name, name);
                // A recycled row's delete button gets a new listener on every convert, so a tap
                // always targets the item the row shows now.
                viewHolder.getView(R.id.lock_edit_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row's own item object is passed, so the later remove takes out that
                        // exact instance even if positions have shifted in the meantime.
                        deleteVideo(item, fpath);
                    }
                });
            }
        };
        editListView.setAdapter(adapter);
    }

    /**
     * A new HUD is created on each call and kept in kProgressHUD so the request callbacks can
     * dismiss it. setCancellable(true) lets the user close it while the request keeps running.
     */
    private void showProgress(String msg) {
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(msg)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    /**
     * Builds the two-button dialog with tip as its content, and callers attach the button
     * listeners afterwards through the dialog field.
     */
    private void showTipDialog(String tip) {
        dialog = new NormalDialog(this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(tip)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts);

        dialog.show();
        //防止对话框以外区域点击消失
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Confirm, then cmd 4003 with the file's FPATH; only on Status 0 does the file leave the list.
     */
    private void deleteVideo(final Object file, final String fpath) {
        showTipDialog(getString(R.string.deleteVideoTip));
        // Listeners follow the button order: the first runs the delete and the second only closes
        // the dialog.
        dialog.setOnBtnClickL(new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                dialog.dismiss();
                // The confirm dialog is already closed, and the HUD stays up until one of the two
                // callbacks below dismisses it.
                showProgress(getString(R.string.deleteNow));
                StringRequest stringRequest = new StringRequest(Request.Method.GET,
                        "http://192.168.1.254/?custom=1&cmd=4003&str=" + fpath, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        kProgressHUD.dismiss();
                        // A reply that is not well-formed XML becomes an empty JSONObject, so
                        // getJSONObject throws and the catch reports the failure.
                        JSONObject json = XmlToJson.convertXml2Json(s.toString());
                        try {
                            // Expects a root Function element with a Status child. XmlToJson keeps
                            // text as strings, and getInt parses "0" to 0. Any other status leaves
                            // the item in the list.
                            if (json.getJSONObject("Function").getInt("Status") == 0) {
                                // The beans don't override equals, so remove(Object) matches by
                                // identity and removes only the instance taken from the row.
                                VLCApplication.lockVideoList.remove(file);
                                adapter.notifyDataSetChanged();
                                Toast.makeText(LockVideoEdit.this, R.string.deleteSuccess, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(LockVideoEdit.this, R.string.deleteFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(LockVideoEdit.this, R.string.deleteFail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network errors and timeouts land here and leave the list untouched.
                        kProgressHUD.dismiss();
                        Toast.makeText(LockVideoEdit.this, R.string.deleteFail, Toast.LENGTH_SHORT).show();
                    }
                });
                // A timeout of 500000 ms (500 s) with 0 retries gives a slow recorder one long
                // try, and the request is never sent twice.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VLCApplication.queue.add(stringRequest);
            }
        }, new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void initEvents() {
    }

    @Override
    protected void loadData() {
    }

    /**
     * Closing changes nothing else, and any delete already done stays reflected in the shared
     * list.
     */
    public void closeLockVideoEdit(View view) {
        finish();
    }
}
