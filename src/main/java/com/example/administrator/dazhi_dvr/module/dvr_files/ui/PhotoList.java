/*
 * Fragment that lists the photos stored on the recorder and opens Phone_PhotoPlay at the tapped
 * one. loadData requests the file list only while the preference isClickPhoto reads "off", then
 * sets it to "on"; nothing in this fragment sets it back. The request depends on isConectMSTAR,
 * and the reply is parsed into the shared VLCApplication.dvrPhotoList and sorted newest first. A
 * parallel list of names is then built in the same order, so a row position indexes both lists.
 * The static flag VLCApplication.noOneFile tells the adapter which bean class the list holds.
 */
package com.example.administrator.dazhi_dvr.module.dvr_files.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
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
import com.example.administrator.dazhi_dvr.base.BaseFragment;
import com.example.administrator.dazhi_dvr.common.adapter.CommonAdapter;
import com.example.administrator.dazhi_dvr.common.adapter.ViewHolder;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.example.administrator.dazhi_dvr.module.dvr_files.bean.OneVideoListInfo;
import com.example.administrator.dazhi_dvr.module.dvr_files.bean.VideoListInfo;
import com.example.administrator.dazhi_dvr.module.load_files.ui.Phone_PhotoPlay;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.videolan.libvlc.VLCApplication;

public class PhotoList extends BaseFragment {

    private String imageUrl;
    /**
     * Holds the photo names in the same order as dvrPhotoList; it is handed whole to the viewer
     * together with the tapped position.
     */
    private List<String> photoList;
    private CommonAdapter adapter;
    private ListView photoListView;
    private String thumbnail_url, photoName;
    private VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean_List;
    private OneVideoListInfo.LISTBean.ALLFileBean.FileBean oneFileBean_List;
    private int size;
    private KProgressHUD kProgressHUD;

    @Override
    protected int setViewId() {
        return R.layout.photo_list_layout;
    }

    @Override
    protected void findView(View view) {
        photoListView = (ListView) view.findViewById(R.id.photo_list);
    }

    @Override
    protected void init() {
        // A new empty list is created here, and loadData appends to it after each successful
        // parse.
        photoList = new ArrayList<>();

        // Bound to the shared list reference, so the parse results show up once
        // notifyDataSetChanged runs.
        adapter = new CommonAdapter(getActivity(), VLCApplication.dvrPhotoList, R.layout.photo_item) {
            @Override
            public void convert(ViewHolder viewHolder, int position, Object item) {
                // The cast follows noOneFile, set in loadData: VideoListInfo beans for a File
                // array, OneVideoListInfo beans for a single object.
                if(VLCApplication.noOneFile) {
                    fileBean_List = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(position);
                    photoName = fileBean_List.getNAME();
                    size = fileBean_List.getSIZE();
                }else {
                    oneFileBean_List = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(position);
                    photoName = oneFileBean_List.getNAME();
                    size = oneFileBean_List.getSIZE();
                }

                thumbnail_url = "http://192.168.1.254/CARDV/PHOTO/"+photoName+"?custom=1&cmd=4001";
                viewHolder.setImageByUrl(R.id.photo_img,thumbnail_url,getActivity());
                viewHolder.setText(R.id.photo_name,photoName);
                // The integer division comes first: 2,500,000 bytes gives 2441, then 2.3837890625,
                // which is rounded half-up and shown as "2.38MB".
                BigDecimal bigDecimal = new BigDecimal(size/1024/1024.0)
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
                double vSize = bigDecimal.doubleValue();
                viewHolder.setText(R.id.photo_size,vSize+"MB");
            }
        };
        photoListView.setAdapter(adapter);
    }

    private void showProgress(String msg){
        kProgressHUD = KProgressHUD.create(getContext());
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(msg)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    @Override
    protected void initEvents() {
        photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The viewer receives all names plus the row index, so photoList must be in the
                // same order as the rows; tag is fixed at 1.
                Intent intent = new Intent(getActivity(), Phone_PhotoPlay.class);
                intent.putExtra("photo_list", (Serializable) photoList);
                intent.putExtra("photo_position", i);
                intent.putExtra("tag",1);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the shared list each time the fragment resumes, even when loadData skipped
        // the request.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void loadData() {
        // The preference defaults to "off" when it has never been saved, so the first load
        // fetches.
        String mark = PreferenceUtil.getString("isClickPhoto", "off");
        if (mark.equals("off")) {
            // A return value of 0 only produces a toast and no request, yet the flag below is
            // still set to "on", so later loads skip the fetch as well.
            if(VLCApplication.getWifiSsid() == 0){
                Toast.makeText(getContext(),R.string.isDvrWifi,Toast.LENGTH_SHORT).show();
            }else {
                showProgress(getResources().getString(R.string.nowGetData));
                // Emptied before the request so only this reply's photos remain.
                VLCApplication.dvrPhotoList.clear();
                // MSTAR devices are asked with a different command; both replies go through the
                // same parsing.
                if(VLCApplication.isConectMSTAR){
                    imageUrl = "http://192.168.1.254/?custom=1&cmd=3030";
                }else {
                    imageUrl = "http://192.168.1.254/?custom=1&cmd=3015";
                }
                StringRequest stringRequest = new StringRequest(Request.Method.GET, imageUrl,
                        new Response.Listener<String>() {
                            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                            @Override
                            public void onResponse(String s) {
                                String json = XmlToJson.convertXml2Json(s.toString()).toString();
                                // A reply that never mentions JPG or jpg adds nothing, and only
                                // the HUD dismissal and redraw run.
                                if (json.contains("JPG") || json.contains("jpg")) {
                                    //多个文件
                                    if (json.contains("[{\"File\"")) {
                                        VLCApplication.noOneFile = true;

                                        Gson gson = new Gson();
                                        VideoListInfo videoListInfo = gson.fromJson(json, VideoListInfo.class);
                                        List<VideoListInfo.LISTBean.ALLFileBean> fileBeen = videoListInfo.getLIST().getALLFile();

                                        for (int i = 0;i<fileBeen.size();i++) {
                                            VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean = fileBeen.get(i).getFile();
                                            String photoName = fileBean.getNAME();
                                            // Photos are selected by name alone, with no ATTR or
                                            // path test.
                                            boolean isPhoto = photoName.contains("JPG") || photoName.contains("jpg");
                                            if(isPhoto) {
                                                VLCApplication.dvrPhotoList.add(fileBean);
                                            }
                                        }

                                        // Newest first: entries are swapped when i is dated before
                                        // j, and pairs whose dates do not parse are left
                                        // unswapped.
                                        if(VLCApplication.isConectMSTAR){
                                            //根据照片时间对照片进行排序
                                            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
                                            int videoSize = VLCApplication.dvrPhotoList.size() - 1;
                                            for (int i = 0; i < videoSize; i++) {
                                                for (int j = i + 1; j < VLCApplication.dvrPhotoList.size(); j++) {
                                                    ParsePosition pos = new ParsePosition(0);
                                                    ParsePosition pos1 = new ParsePosition(0);
                                                    VideoListInfo.LISTBean.ALLFileBean.FileBean bean1 = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(i);
                                                    // The first 4 and last 5 characters are dropped and
                                                    // "20" is prefixed to fit yyyyMMdd-HHmmss; parse
                                                    // returns null on a mismatch instead of throwing.
                                                    Date dt1 = formatter.parse("20"+bean1.getNAME().substring(4, bean1.getNAME().length() - 5), pos);
                                                    VideoListInfo.LISTBean.ALLFileBean.FileBean bean2 = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(j);
                                                    Date dt2 = formatter.parse("20"+bean2.getNAME().substring(4, bean2.getNAME().length() - 5), pos1);
                                                    if (dt1 != null && dt2 != null) {
                                                        if (dt1.before(dt2)) {
                                                            VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(i);
                                                            VLCApplication.dvrPhotoList.set(i, VLCApplication.dvrPhotoList.get(j));
                                                            VLCApplication.dvrPhotoList.set(j, fileBean);
                                                        }
                                                    }
                                                }
                                            }
                                        }else {
                                            //根据照片时间对照片进行排序
                                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MMdd_HHmmss");
                                            int videoSize = VLCApplication.dvrPhotoList.size() - 1;
                                            for (int i = 0; i < videoSize; i++) {
                                                for (int j = i + 1; j < VLCApplication.dvrPhotoList.size(); j++) {
                                                    ParsePosition pos = new ParsePosition(0);
                                                    ParsePosition pos1 = new ParsePosition(0);
                                                    VideoListInfo.LISTBean.ALLFileBean.FileBean bean1 = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(i);
                                                    // For non-MSTAR names only the last 8 characters are
                                                    // dropped before matching yyyy_MMdd_HHmmss.
                                                    Date dt1 = formatter.parse(bean1.getNAME().substring(0, bean1.getNAME().length() - 8), pos);
                                                    VideoListInfo.LISTBean.ALLFileBean.FileBean bean2 = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(j);
                                                    Date dt2 = formatter.parse(bean2.getNAME().substring(0, bean2.getNAME().length() - 8), pos1);
                                                    if (dt1 != null && dt2 != null) {
                                                        if (dt1.before(dt2)) {
                                                            VideoListInfo.LISTBean.ALLFileBean.FileBean fileBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(i);
                                                            VLCApplication.dvrPhotoList.set(i, VLCApplication.dvrPhotoList.get(j));
                                                            VLCApplication.dvrPhotoList.set(j, fileBean);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        //获取照片文件名,以便查看时获取到当前点击的照片
                                        for (int t = 0; t < VLCApplication.dvrPhotoList.size(); t++) {
                                            VideoListInfo.LISTBean.ALLFileBean.FileBean newfileBean = (VideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(t);
                                            String name = newfileBean.getNAME();
                                            photoList.add(name);
                                        }
                                    } else {
                                        // A single File object is parsed with OneVideoListInfo,
                                        // and noOneFile is cleared so the adapter casts
                                        // accordingly.
                                        VLCApplication.noOneFile = false;

                                        OneVideoListInfo onevideoListInfo = new Gson().fromJson(json, OneVideoListInfo.class);
                                        OneVideoListInfo.LISTBean.ALLFileBean fileBean = onevideoListInfo.getLIST().getALLFile();
                                        OneVideoListInfo.LISTBean.ALLFileBean.FileBean bean = fileBean.getFile();
                                        String photoName = bean.getNAME();
                                        boolean isPhoto = photoName.contains("JPG") || photoName.contains("jpg");
                                        if(isPhoto) {
                                            VLCApplication.dvrPhotoList.add(bean);
                                        }

                                        // Because the list was cleared before the request, this
                                        // adds at most the one name stored just above.
                                        for (int t = 0; t < VLCApplication.dvrPhotoList.size(); t++) {
                                            OneVideoListInfo.LISTBean.ALLFileBean.FileBean newfileBean = (OneVideoListInfo.LISTBean.ALLFileBean.FileBean) VLCApplication.dvrPhotoList.get(t);
                                            String name = newfileBean.getNAME();
                                            photoList.add(name);
                                        }
                                    }
                                }
                                // Runs for every reply, matched or not, so the HUD always closes.
                                kProgressHUD.dismiss();
                                adapter.notifyDataSetChanged();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On failure dvrPhotoList stays empty from the clear above and photoList
                        // gains nothing.
                        kProgressHUD.dismiss();
                        adapter.notifyDataSetChanged();
                        Toast.makeText(getActivity(),R.string.getDataFail,Toast.LENGTH_SHORT).show();
                    }
                }) ;
                // The timeout is 500000 ms with 0 retries, so each fetch is attempted only once.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000,0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VLCApplication.queue.add(stringRequest);
            }
            // This is set after both the request branch and the failed Wi-Fi check, and it is what
            // makes loadData a one-time fetch.
            PreferenceUtil.commitString("isClickPhoto", "on");
        }
    }
}
