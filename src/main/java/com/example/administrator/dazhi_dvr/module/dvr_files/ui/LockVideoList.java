/*
 * Lists the video files that the recorder reports in its locked set, showing a thumbnail, name and
 * size for each, and offers online playback when a row is tapped. init empties the
 * application-wide VLCApplication.lockVideoList and binds an adapter directly to it. loadData
 * sends one GET request, converts the XML reply to JSON, then filters and sorts the entries into
 * that same list before refreshing the adapter. The static flag VLCApplication.noOneFile, set in
 * the response handler, tells both the adapter and the click handler which bean class the list
 * holds. The listeners dereference adapter and kProgressHUD, so init must have created them before
 * a reply arrives.
 */
package com.example.administrator.dazhi_dvr.module.dvr_files.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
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
import com.example.administrator.dazhi_dvr.module.load_files.ui.PlayerActivity;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.videolan.libvlc.VLCApplication;

public class LockVideoList extends BaseActivity {

    private ListView videoListView;
    private CommonAdapter adapter;
    private String thumbnail_url,name;
    /**
     * Scratch holders: fileBean_List and oneFileBean_List are overwritten on every row bind, while
     * fileBean and oneFileBean keep the most recently tapped row.
     */
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean_List,fileBean;
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean_List,oneFileBean;
    private KProgressHUD kProgressHUD;
    /**
     * videoName and size are likewise overwritten on each convert call and only stay valid while
     * that row is being drawn.
     */
    private String videoName;
    private int size;
    private NormalDialog dialog;
    private String[] mStringBts;

    @Override
    protected int setViewId() {
        return R.layout.lock_video_list;
    }

    @Override
    protected void findView() {
        videoListView = (ListView)findViewById(R.id.lock_video_list);
    }

    @Override
    protected void init() {
        // Clearing the shared list first keeps entries from an earlier visit off screen while the
        // new request is pending; the progress shown here is dismissed by either listener in
        // loadData.
        VLCApplication.addActivity(this);
        showProgress(getResources().getString(R.string.nowGetData));
        VLCApplication.lockVideoList.clear();
        mStringBts = new String[]{ getString(R.string.queding),getString(R.string.quxiao)};

        // The adapter holds the shared list itself rather than a copy, so the adds and swaps done
        // later in loadData appear once notifyDataSetChanged runs.
        adapter = new CommonAdapter(this,VLCApplication.lockVideoList,R.layout.lock_video_item) {
            @Override
            public void convert(ViewHolder viewHolder, int position, Object item) {
                // The cast must match what loadData stored: VideoListInfo beans when the reply
                // held a File array, OneVideoListInfo beans when it held a single File object.
                if(VLCApplication.noOneFile) {
                    fileBean_List = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(position);
                    videoName = fileBean_List.getNAME();
                    size = fileBean_List.getSIZE();
                }else {
                    oneFileBean_List = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(position);
                    videoName = oneFileBean_List.getNAME();
                    size = oneFileBean_List.getSIZE();
                }

                thumbnail_url = "http://192.168.1.254/CARDV/MOVIE/RO/"+videoName+"?custom=1&cmd=4001";
                viewHolder.setImageByUrl(R.id.lock_video_img,thumbnail_url,LockVideoList.this);
                viewHolder.setText(R.id.lock_video_name,videoName);
                // size/1024 is integer division and only the second step is floating point, so a
                // 5,000,000-byte file gives 4882, then 4.767578125, which rounds half-up to 4.77
                // and is shown as "4.77MB".
                BigDecimal bigDecimal = new BigDecimal(size/1024/1024.0)
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
                double vSize = bigDecimal.doubleValue();
                viewHolder.setText(R.id.lock_video_size,vSize+"MB");
            }
        };
        videoListView.setAdapter(adapter);
    }

    private void showProgress(String msg){
        // A new HUD is created on each call and its reference is kept so the request callbacks can
        // dismiss it.
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(msg)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    private void showTipDialog(String tip) {
        // A fresh dialog replaces the field on every call, so callers attach their button
        // listeners after this returns; the two button labels come from mStringBts, in that order.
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

    @Override
    protected void initEvents() {
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped row's name is copied into the name field before the dialog opens,
                // because the confirm listener reads it later, when the dialog is answered.
                if(VLCApplication.noOneFile) {
                    fileBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(i);
                    name = fileBean.getNAME();
                }else {
                    oneFileBean = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(i);
                    name = oneFileBean.getNAME();
                }
                showTipDialog(getString(R.string.lookVideoOnLine));
                // The first listener dismisses the dialog and starts PlayerActivity with the file
                // name and the fixed extras phone=0 and isLock=1; the second listener only
                // dismisses.
                dialog.setOnBtnClickL(new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        Intent intent = new Intent(LockVideoList.this,PlayerActivity.class);
                        intent.putExtra("video_play",name);
                        intent.putExtra("phone",0);
                        intent.putExtra("isLock",1);
                        startActivity(intent);
                    }
                },new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    @Override
    protected void loadData() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=3015",
                new Response.Listener<String>() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onResponse(String s) {
                        // The device replies in XML; every later test works on the JSON text
                        // produced from it.
                        String json = XmlToJson.convertXml2Json(s.toString()).toString();
                        // When the reply mentions none of MOV, mov or mp4, nothing is added, and
                        // the code falls through to dismissing the HUD and redrawing an empty
                        // list.
                        if (json.contains("MOV") || json.contains("mov") || json.contains("mp4")) {
                            //多个文件
                            if (json.contains("[{\"File\"")) {
                                // The flag is set before any bean is added so the adapter casts
                                // rows to VideoListInfo beans.
                                VLCApplication.noOneFile = true;
                                Gson gson = new Gson();
                                VideoListInfo videoListInfo = gson.fromJson(json, VideoListInfo.class);
                                List<VideoListInfo.LISTBean.ALLFileBean> fileBeen = videoListInfo.getLIST().getALLFile();

                                for (int i = 0;i<fileBeen.size();i++) {
                                    VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean = fileBeen.get(i).getFile();
                                    String videoName = fileBean.getNAME();
                                    String filePath = fileBean.getFPATH();

                                    // On an MSTAR connection an entry counts when its ATTR is 1;
                                    // otherwise its FPATH must contain "RO". In both cases names
                                    // containing JPG or jpg are skipped.
                                    if (VLCApplication.isConectMSTAR) {
                                        if (fileBean.getATTR() == 1) {
                                            boolean isSmallVideo = videoName.contains("JPG") || videoName.contains("jpg");
                                            if (!isSmallVideo) {
                                                VLCApplication.lockVideoList.add(fileBean);
                                            }
                                        }
                                    } else {
                                        if(filePath.contains("RO")) {
                                            boolean isSmallVideo = videoName.contains("JPG") || videoName.contains("jpg");
                                            if (!isSmallVideo) {
                                                VLCApplication.lockVideoList.add(fileBean);
                                            }
                                        }
                                    }
                                }

                                // This is an exchange sort that swaps whenever entry i is dated
                                // before entry j, so the list ends up newest first; pairs where
                                // either date fails to parse are never swapped.
                                if(VLCApplication.isConectMSTAR) {
                                    //根据视频时间对视频进行排序
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
                                    int videoSize = VLCApplication.lockVideoList.size() - 1;
                                    for (int i = 0; i < videoSize; i++) {
                                        for (int j = i + 1; j < VLCApplication.lockVideoList.size(); j++) {
                                            // Each parse advances its ParsePosition, so fresh
                                            // positions starting at 0 are needed for every pair.
                                            ParsePosition pos = new ParsePosition(0);
                                            ParsePosition pos1 = new ParsePosition(0);
                                            VideoListInfo.LISTBean.ALLFileBean.FileBean bean1 = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(i);
                                            // The name loses its first 4 and last 5 characters,
                                            // and "20" is prefixed so the rest fits
                                            // yyyyMMdd-HHmmss; a 24-character name keeps indexes 4
                                            // to 18. With a ParsePosition, parse returns null on a
                                            // mismatch instead of throwing, which is why both
                                            // dates are null-checked.
                                            Date dt1 = formatter.parse("20"+bean1.getNAME().substring(4, bean1.getNAME().length() - 5), pos);
                                            VideoListInfo.LISTBean.ALLFileBean.FileBean bean2 = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(j);
                                            Date dt2 = formatter.parse("20"+bean2.getNAME().substring(4, bean2.getNAME().length() - 5), pos1);
                                            if (dt1 != null && dt2 != null) {
                                                if (dt1.before(dt2)) {
                                                    VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(i);
                                                    VLCApplication.lockVideoList.set(i, VLCApplication.lockVideoList.get(j));
                                                    VLCApplication.lockVideoList.set(j, fileBean);
                                                }
                                            }
                                        }
                                    }
                                }else {
                                    //根据视频时间对视频进行排序
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MMdd_HHmmss");
                                    int videoSize = VLCApplication.lockVideoList.size() - 1;
                                    for (int i = 0; i < videoSize; i++) {
                                        for (int j = i + 1; j < VLCApplication.lockVideoList.size(); j++) {
                                            ParsePosition pos = new ParsePosition(0);
                                            ParsePosition pos1 = new ParsePosition(0);
                                            VideoListInfo.LISTBean.ALLFileBean.FileBean bean1 = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(i);
                                            // Without MSTAR only the last 8 characters are
                                            // dropped, and the remaining prefix must match
                                            // yyyy_MMdd_HHmmss.
                                            Date dt1 = formatter.parse(bean1.getNAME().substring(0, bean1.getNAME().length() - 8), pos);
                                            VideoListInfo.LISTBean.ALLFileBean.FileBean bean2 = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(j);
                                            Date dt2 = formatter.parse(bean2.getNAME().substring(0, bean2.getNAME().length() - 8), pos1);
                                            if (dt1 != null && dt2 != null) {
                                                if (dt1.before(dt2)) {
                                                    VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.lockVideoList.get(i);
                                                    VLCApplication.lockVideoList.set(i, VLCApplication.lockVideoList.get(j));
                                                    VLCApplication.lockVideoList.set(j, fileBean);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A reply without a File array holds a single object, so it is
                                // parsed with OneVideoListInfo, only the "RO" path test applies,
                                // and there is nothing to sort.
                                VLCApplication.noOneFile = false;

                                OneVideoListInfo onevideoListInfo = new Gson().fromJson(json, OneVideoListInfo.class);
                                OneVideoListInfo.LISTBean.ALLFileBean fileBean = onevideoListInfo.getLIST().getALLFile();

                                OneVideoListInfo.LISTBean.ALLFileBean.FileBean bean = fileBean.getFile();
                                String videoName = bean.getNAME();
                                String filePath = bean.getFPATH();
                                if(filePath.contains("RO")) {
                                    boolean isSmallVideo = videoName.contains("JPG") || videoName.contains("jpg");
                                    if (!isSmallVideo) {
                                        VLCApplication.lockVideoList.add(bean);
                                    }
                                }
                            }
                        }
                        // Reached whether or not anything matched, so the HUD always closes after
                        // a reply.
                        kProgressHUD.dismiss();
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the list stays empty from init, and it is redrawn before the toast
                // reports the error.
                kProgressHUD.dismiss();
                adapter.notifyDataSetChanged();
                Toast.makeText(LockVideoList.this,R.string.getDataFail,Toast.LENGTH_SHORT).show();
            }
        }) ;
        // The timeout is 500000 ms and the retry count is 0, so a slow reply is awaited once and
        // never resent.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000,0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes onto the application-wide queue, whose callbacks run the listeners
        // above.
        VLCApplication.queue.add(stringRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on return from LockVideoEdit, which removes rows from the shared list.
        adapter.notifyDataSetChanged();
    }

    public void closeLockVideoList(View view){
        finish();
    }

    public void lockVideoEdit(View view){
        Intent intent = new Intent(LockVideoList.this,LockVideoEdit.class);
        startActivity(intent);
    }
}
