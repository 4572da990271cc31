package com.example.administrator.dazhi_dvr;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.blanke.xsocket.udp.client.UdpClientConfig;
import com.blanke.xsocket.udp.client.XUdp;
import com.blanke.xsocket.udp.client.bean.UdpMsg;
import com.blanke.xsocket.udp.client.listener.UdpClientListener;
import com.blanke.xsocket.utils.StringValidationUtils;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.utils.DeviceUtil;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.example.administrator.dazhi_dvr.module.files_manager.FilesManager;
import com.example.administrator.dazhi_dvr.module.recording.ui.RecVideoPlayer;
import com.example.administrator.dazhi_dvr.module.setting.RecSetting;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.VLCApplication;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * 主界面
 */
public class HomeActivity extends BaseActivity implements UdpClientListener {

    /**
     * Back-press state: isFirst is true until the first back press. lastTime holds the millisecond
     * time of the last press that only showed the exit hint.
     */
    private boolean isFirst = true;
    private long lastTime;
    /**
     * Replaced by each showProgress call. Network callbacks dismiss whatever instance is current
     * when they run, so they close the most recently shown progress.
     */
    private KProgressHUD kProgressHUD;
    /**
     * Set by conectWifi and consumed once by the next onResume, which then re-runs isMSTAR if the
     * new network is the device's.
     */
    private boolean isWifiButton = false;
    /**
     * Exactly one of these two buttons is visible at a time, and a visible audio_open means "on".
     * Every path that writes the audio preference flips both buttons together.
     */
    private Button audio_open;
    private Button audio_close;
    /**
     * True for the first onResume after creation and again after each conectWifi call. While true,
     * onResume runs the state-and-clock sync; otherwise it checks whether recording should be
     * offered again.
     */
    private boolean isOneCome = true;
    /**
     * Holds the most recent dialog from showTipDialog. The button listeners refer to this field,
     * so they dismiss whichever dialog is current.
     */
    private NormalDialog dialog;
    private String[] mStringBts;
    /**
     * Created only by connectSocket, so it stays null when no "DR-W1" network was ever seen;
     * onDestroy checks for that.
     */
    private XUdp mXUdp;
    /**
     * Used by onReceive to forward UDP messages as local broadcasts to other screens of this app.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected int setViewId() {
        return R.layout.home_activity;
    }

    @Override
    protected void findView() {
        audio_open = (Button) findViewById(R.id.daza_voice_open);
        audio_close = (Button) findViewById(R.id.daza_voice_close);
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);

        // Obtained before isMSTAR, because isMSTAR may start the socket whose messages onReceive
        // forwards through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        //判断是否是mstar系列
        isMSTAR();

        //默认为是
        PreferenceUtil.commitInt("automatic_rec",1);

        // Each creation resets automatic_rec to 1 just above, so onResume's restart prompt appears
        // only after a later stopRec stores 0. These labels must exist before showTipDialog reads
        // them as the first and second button texts.
        mStringBts = new String[]{getString(R.string.queding),getString(R.string.quxiao)};

        //如果不处于dvr链接的wifi，则弹出对话框提示
        if(VLCApplication.getWifiSsid()==0){
            // The first button closes the dialog and calls conectWifi to open the system picker.
            // The second button only closes it, which leaves local features such as inFileManager
            // usable.
            showTipDialog(getString(R.string.noDvrWifi));
            dialog.setOnBtnClickL(new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    dialog.dismiss();
                    conectWifi();
                }
            }, new OnBtnClickL() {
                @Override
                public void onBtnClick() {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The socket exists only when MSTAR was detected, even if another Wi-Fi has cleared the
        // flag since. The listener is removed before closing so no callback reaches this
        // destroyed activity.
        if(mXUdp!=null){
            mXUdp.removeUdpClientListener(this);
            mXUdp.closeSocket();
        }
    }

    /**
     * 点击wifi按钮
     * @param view
     */
    public void homeWifi(View view) {
        conectWifi();
    }

    private void conectWifi(){
        // Resetting isOneCome and setting isWifiButton makes the onResume after the picker returns
        // both re-detect the device type and repeat the clock sync.
        isOneCome = true;

        isWifiButton = true;

        //打开wifi
        VLCApplication.wifiManager.setWifiEnabled(true);

        // 调出系统wifi选择界面
        Intent intent = new Intent();
        intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
        // These two extras are passed to the Wi-Fi picker; the picker is what decides whether to
        // show its button bar and whether to move on after connecting.
        intent.putExtra("extra_prefs_show_button_bar", true);
        intent.putExtra("wifi_enable_next_on_connect", true);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        PreferenceUtil.commitBoolean("isRecVideoPlayer",true);

        // The buttons follow the stored preference first, with "off" as the default, so they show
        // a state even before any device reply. Later callbacks overwrite both buttons.
        if(PreferenceUtil.getString("audio","off").equals("on")){
            audio_open.setVisibility(VISIBLE);
            audio_close.setVisibility(GONE);
        }else{
            audio_open.setVisibility(GONE);
            audio_close.setVisibility(VISIBLE);
        }

        // Only after returning from conectWifi: a nonzero getWifiSsid result re-runs isMSTAR, so
        // isConectMSTAR matches the new network before the sync below chooses its branch.
        if(isWifiButton){
            //判断是否DR-W的wifi
            if(VLCApplication.getWifiSsid()!=0){

                //判断是否是mstar系列
                isMSTAR();

                Toast.makeText(HomeActivity.this,R.string.wifiSuccess,Toast.LENGTH_SHORT).show();
            }

            isWifiButton = false;
        }

        // isOneCome is cleared before any request is sent, so a later resume takes the else branch
        // instead of starting a second sync. Off the device network nothing is sent, and the flag
        // stays false until conectWifi sets it again.
        if(isOneCome){
            isOneCome = false;

            //判断是否DR-W的wifi
            if(VLCApplication.getWifiSsid()!=0){
                // The progress is shown before either request so that their callbacks have a HUD
                // to dismiss.
                showProgress(getString(R.string.synchronizationTimeNow));

                // Example: an SSID containing "DR-W1" set isConectMSTAR, so only the audio flag is
                // read, via getAudioState. Other devices get the full status read. Both paths
                // continue into setDVRData.
                if(VLCApplication.isConectMSTAR){
                    getAudioState();
                }else{
                    getDvrState();
                }
            }
        }else{
            // Later resumes, such as returning from settings or files after stopRec stored 0,
            // offer to restart recording. The 0 default applies only if the key was never written.
            if(PreferenceUtil.getInt("automatic_rec",0)==0){
                showTipDialog(getString(R.string.isRecTip));
                dialog.setOnBtnClickL(new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();

                        showProgress(getString(R.string.openRecNow));

                        // Confirming keeps the progress up through two requests: the mode switch
                        // with par=1, then startRec.
                        automaticSwitchVideoModeAndStartRec();
                    }
                }, new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Reads Function.Value from the device: 1 shows audio_open and stores "on", and any other
     * value stores "off". The date step follows. A network error ends the chain with the fail
     * toast.
     */
    private void getAudioState() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254/?custom=1&cmd=3031", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                JSONObject json = XmlToJson.convertXml2Json(response.toString());

                try {
                    if(json.getJSONObject("Function").getInt("Value")==1){
                        audio_open.setVisibility(VISIBLE);
                        audio_close.setVisibility(GONE);

                        PreferenceUtil.commitString("audio","on");
                    }else{
                        audio_open.setVisibility(GONE);
                        audio_close.setVisibility(VISIBLE);

                        PreferenceUtil.commitString("audio","off");
                    }

                    setDVRData();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this,R.string.synchronizationTimeFail,Toast.LENGTH_SHORT).show();
            }
        });

        //重连机制
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The policy above gives one attempt with a 500,000 ms timeout and zero retries. A device
        // that never answers therefore keeps the progress up that long before the error listener
        // runs; every request in this class uses the same policy.
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Reads the Function.Status and Function.Cmd arrays and copies fixed positions into
     * preferences for the settings screen. A Status array of 10 or fewer entries throws
     * JSONException at index 10. The catch turns that into the fail toast and ends the chain.
     */
    private void getDvrState() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80?custom=1&cmd=3014", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                JSONObject json = XmlToJson.convertXml2Json(response.toString());

                try {
                    JSONObject function = json.getJSONObject("Function");
                    JSONArray status = function.getJSONArray("Status");
                    JSONArray cmd = function.getJSONArray("Cmd");

                    // Index 3 maps 0, 1, 2 and 3 to "0", "3", "5" and "10"; for example, a 2
                    // stores "5". Any other value leaves the old preference untouched, and index
                    // 10 below follows the same rule.
                    switch (status.getInt(3)){
                        case 0:
                            PreferenceUtil.commitString("subsection","0");
                            break;

                        case 1:
                            PreferenceUtil.commitString("subsection","3");
                            break;

                        case 2:
                            PreferenceUtil.commitString("subsection","5");
                            break;

                        case 3:
                            PreferenceUtil.commitString("subsection","10");
                            break;
                    }

                    switch (status.getInt(10)){
                        case 0:
                            PreferenceUtil.commitString("gravity","close");
                            break;

                        case 1:
                            PreferenceUtil.commitString("gravity","low");
                            break;

                        case 2:
                            PreferenceUtil.commitString("gravity","mid");
                            break;

                        case 3:
                            PreferenceUtil.commitString("gravity","gao");
                            break;
                    }

                    // Only 1 stores "720". Every other value, unexpected ones included, stores
                    // "1080".
                    if(status.getInt(2)==1){
                        PreferenceUtil.commitString("picture","720");
                    }else{
                        PreferenceUtil.commitString("picture","1080");
                    }

                    if(status.getInt(7)==1){
                        audio_open.setVisibility(VISIBLE);
                        audio_close.setVisibility(GONE);

                        PreferenceUtil.commitString("audio","on");
                    }else{
                        audio_open.setVisibility(GONE);
                        audio_close.setVisibility(VISIBLE);

                        PreferenceUtil.commitString("audio","off");
                    }

                    // The Cmd list decides which optional entries are read. Index 16 is read only
                    // when 8004 appears, and index 17 only when 8005 appears, so a device without
                    // those codes never has those positions read. A duplicated code just writes
                    // the same value again.
                    for(int i=0;i<cmd.length();i++){
                        if(cmd.getInt(i)==8004){
                            //缩短时间录影开关状态
                            if(status.getInt(16)==1){
                                PreferenceUtil.commitString( "shrinkTime","on");
                            }else{
                                PreferenceUtil.commitString( "shrinkTime","off");
                            }
                        }

                        if(cmd.getInt(i)==8005){
                            //语音提示状态
                            if(status.getInt(17)==1){
                                PreferenceUtil.commitString( "voiceTip","on");
                            }else{
                                PreferenceUtil.commitString( "voiceTip","off");
                            }
                        }
                    }

                    // Reached only when every read above succeeded; a JSONException skips the
                    // clock sync.
                    setDVRData();

                } catch (JSONException e) {
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(HomeActivity.this,R.string.synchronizationTimeFail,Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this,R.string.synchronizationTimeFail,Toast.LENGTH_SHORT).show();
            }
        });

        //重连机制
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Sends the phone's date as the str parameter. On Status 0 the time step follows; otherwise
     * the chain ends with the fail toast.
     */
    private void setDVRData() {
        String phoneDate = getPhoneDate();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=3005&str="+phoneDate, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                JSONObject json = XmlToJson.convertXml2Json(response.toString());

                try {
                    if(json.getJSONObject("Function").getInt("Status")==0){

                        if(VLCApplication.isConectMSTAR){
                            // On "DR-W1" devices the time request is queued from a one-shot Timer
                            // after 1000 ms; other devices get it at once. Cancelling inside run()
                            // ends the Timer's thread after that single run.
                            final Timer dataTimer = new Timer();
                            dataTimer.schedule(new TimerTask() {
                                public void run() {
                                    setDVRTime();

                                    dataTimer.cancel();
                                }
                            }, 1000);
                        }else{
                            setDVRTime();
                        }

                    }else{
                        kProgressHUD.dismiss();
                        Toast.makeText(HomeActivity.this,R.string.synchronizationTimeFail,Toast.LENGTH_SHORT).show();;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this,R.string.synchronizationTimeFail,Toast.LENGTH_SHORT).show();;
            }
        });

        //重连机制
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }
    private String getPhoneDate(){
        // The pattern gives a zero-padded, ten-character date with hyphens in the phone's default
        // time zone. It is appended to the URL by plain string concatenation.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        return formatter.format(curDate);
    }

    /**
     * Final step of the sync: Status 0 shows the success toast, and a non-zero Status or a network
     * error shows the fail toast. Each of these three outcomes dismisses the progress.
     */
    private void setDVRTime() {
        String phoneDate = getPhoneTime();

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=3006&str="+phoneDate, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                JSONObject json = XmlToJson.convertXml2Json(response.toString());

                try {
                    if(json.getJSONObject("Function").getInt("Status")==0){
                        kProgressHUD.dismiss();
                        Toast.makeText(HomeActivity.this,R.string.synchronizationTimeSuccess,Toast.LENGTH_SHORT).show();;
                    }else{
                        kProgressHUD.dismiss();
                        Toast.makeText(HomeActivity.this,R.string.synchronizationTimeFail,Toast.LENGTH_SHORT).show();;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this,R.string.synchronizationTimeFail,Toast.LENGTH_SHORT).show();;
            }
        });

        //重连机制
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }
    private String getPhoneTime(){
        // Uses 24-hour time, so a quarter past two in the afternoon is sent as 14:15:00. The
        // colons go into the URL as they are.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        return formatter.format(curDate);
    }

    /**
     * Builds and shows a new dialog and stores it in the dialog field. Callers attach button
     * listeners through that field after the dialog is shown. Touches outside the dialog do not
     * close it.
     */
    private void showTipDialog(String message) {
        //DioloagShow
        dialog = new NormalDialog(this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(message)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
                .show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Detects the device family from the SSID substring "DR-W1" and stores the result in the
     * shared isConectMSTAR flag that many branches here read. On a match it also starts the UDP
     * listener.
     */
    public void isMSTAR(){
        String SSID = DeviceUtil.INSTANCE.getWIFISSID(HomeActivity.this);
        if(SSID.contains("DR-W1")){
            VLCApplication.isConectMSTAR = true;

            connectSocket();
        }else{
            VLCApplication.isConectMSTAR = false;
        }
    }

    private void connectSocket() {
        mXUdp = XUdp.getUdpClient();
        String socketPort = "49152";
        // The pattern's alternatives cover 1 to 65535, and the literal 49152 fits the five-digit
        // branch starting with 1 to 5. So the client is configured with local port 49152 before it
        // starts.
        if (StringValidationUtils.validateRegex(socketPort, "^6553[0-5]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[1-9][0-9]{0,3}$")) {
            mXUdp.config(new UdpClientConfig.Builder()
                    .setLocalPort(Integer.parseInt(socketPort))
                    .create());
        }
        // This activity is registered as the listener before the server starts, so onReceive
        // handles the first message that arrives.
        mXUdp.addUdpClientListener(this);
        mXUdp.startUdpServer();
    }

    @Override
    public void onSended(XUdp xUdp, UdpMsg udpMsg) {
    }

    /**
     * Matches the whole payload text exactly and ignores unknown strings. Each known message is
     * rebroadcast as a local intent whose action equals that text, so receivers register for
     * "LockOn", "LockOff", "MuteOn" or "MuteOff".
     */
    @Override
    public void onReceive(XUdp xUdp, UdpMsg udpMsg) {
        switch (udpMsg.getSourceDataString()){
            case "LockOn": {
                Intent in = new Intent("LockOn");
                localBroadcastManager.sendBroadcast(in);
                break;
            }
            case "LockOff": {
                Intent in = new Intent("LockOff");
                localBroadcastManager.sendBroadcast(in);
                break;
            }
            case "MuteOn": {
                Intent in = new Intent("MuteOn");
                localBroadcastManager.sendBroadcast(in);

                // Mute messages also update this screen through timerHandler instead of touching
                // views here. "MuteOn" sends 6, which hides audio_open and stores "off"; "MuteOff"
                // sends 7 for the reverse.
                timerHandler.sendEmptyMessage(6);
                break;
            }
            case "MuteOff": {
                Intent in = new Intent("MuteOff");
                localBroadcastManager.sendBroadcast(in);

                timerHandler.sendEmptyMessage(7);
                break;
            }
        }
    }

    @Override
    public void onError(XUdp xUdp, String s, Exception e) {
    }

    @Override
    public void onStarted(XUdp xUdp) {
    }

    @Override
    public void onStoped(XUdp xUdp) {
    }

    /**
     * Built with the no-argument Handler constructor while the activity is constructed, so it runs
     * on that thread's looper and changes the audio buttons there. Codes 6 and 7 are sent only
     * from onReceive.
     */
    Handler timerHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                //关闭
                case 6:
                    audio_open.setVisibility(GONE);
                    audio_close.setVisibility(VISIBLE);

                    PreferenceUtil.commitString("audio","off");
                    break;

                //打开
                case 7:
                    audio_open.setVisibility(VISIBLE);
                    audio_close.setVisibility(GONE);

                    PreferenceUtil.commitString("audio","on");
                    break;
            }
        }
    };

    /**
     * First half of the recording restart: sends cmd 3001 with par=1 and, on Status 0, calls
     * startRec. A non-zero Status or a network error shows startRecFail and dismisses the
     * progress.
     */
    private void automaticSwitchVideoModeAndStartRec() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=3001&par=1", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                JSONObject json = XmlToJson.convertXml2Json(response.toString());

                try {
                    if(json.getJSONObject("Function").getInt("Status")==0){
                        //开启录影
                        startRec();
                    }else{
                        kProgressHUD.dismiss();
                        Toast.makeText(HomeActivity.this,R.string.startRecFail,Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this,R.string.startRecFail,Toast.LENGTH_SHORT).show();;
            }
        });

        //重连机制
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    private void startRec() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=2001&par=1", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                JSONObject json = XmlToJson.convertXml2Json(response.toString());

                try {
                    // Status 0 stores automatic_rec=1, so the next onResume does not offer the
                    // restart again.
                    if(json.getJSONObject("Function").getInt("Status")==0){
                        //设置返回变量为：1，自动录制模式
                        PreferenceUtil.commitInt("automatic_rec",1);

                        kProgressHUD.dismiss();
                        Toast.makeText(HomeActivity.this,R.string.startRecSuccess,Toast.LENGTH_SHORT).show();;
                    }else{
                        kProgressHUD.dismiss();
                        Toast.makeText(HomeActivity.this,R.string.startRecFail,Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                //设置返回变量为：1，自动录制模式
                PreferenceUtil.commitInt("automatic_rec",1);

                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this,R.string.startRecSuccess,Toast.LENGTH_SHORT).show();;
            }
        });

        //重连机制
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * 步骤：判断是否处于wifi --> 开启或关闭声音
     * @param view
     */
    public void homeVoice(View view) {
        //判断是否DR-W的wifi
        if (VLCApplication.getWifiSsid() == 0) {
            Toast.makeText(HomeActivity.this,R.string.isDvrWifi,Toast.LENGTH_SHORT).show();
        }else{
            // The direction comes from the stored preference, not from the visible button: "off"
            // sends par=1, and any other value sends par=0. The preference and buttons change only
            // on Status 0, so a failed request leaves both as they were.
            if(PreferenceUtil.getString("audio","off").equals("off")){
                showProgress(getString(R.string.vioceNowOpen));

                StringRequest stringRequest = new StringRequest(Request.Method.GET,
                        "http://192.168.1.254:80/?custom=1&cmd=2007&par=1", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        JSONObject json = XmlToJson.convertXml2Json(response.toString());

                        try {
                            if(json.getJSONObject("Function").getInt("Status")==0){
                                audio_open.setVisibility(VISIBLE);
                                audio_close.setVisibility(GONE);

                                kProgressHUD.dismiss();
                                PreferenceUtil.commitString("audio","on");
                                Toast.makeText(HomeActivity.this,R.string.vioceOpenSuccess,Toast.LENGTH_SHORT).show();
                            }else{
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this,R.string.vioceOpenFail,Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        kProgressHUD.dismiss();
                        Toast.makeText(HomeActivity.this,R.string.vioceOpenFail,Toast.LENGTH_SHORT).show();;
                    }
                });

                //重连机制
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VLCApplication.queue.add(stringRequest);

            }else{
                showProgress(getString(R.string.vioceNowClose));

                StringRequest stringRequest = new StringRequest(Request.Method.GET,
                        "http://192.168.1.254:80/?custom=1&cmd=2007&par=0", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        JSONObject json = XmlToJson.convertXml2Json(response.toString());

                        try {
                            if(json.getJSONObject("Function").getInt("Status")==0){
                                audio_open.setVisibility(GONE);
                                audio_close.setVisibility(VISIBLE);

                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this,R.string.vioceCloseSuccess,Toast.LENGTH_SHORT).show();;
                                PreferenceUtil.commitString("audio","off");
                            }else{
                                kProgressHUD.dismiss();
                                Toast.makeText(HomeActivity.this,R.string.vioceCloseFail,Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        kProgressHUD.dismiss();
                        Toast.makeText(HomeActivity.this,R.string.vioceCloseFail,Toast.LENGTH_SHORT).show();;
                    }
                });

                //重连机制
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VLCApplication.queue.add(stringRequest);

            }
        }
    }
    private void showProgress(String message){
        //显示进度条
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(message);
        // A user can cancel the HUD; that only hides it, and the request still completes and calls
        // dismiss on it later.
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    /**
     * 点击进入设置
     * @param view
     */
    public void inSetting(View view) {
        //如果不处于dvr链接的wifi，则提示
        if (VLCApplication.getWifiSsid() == 0) {
            Toast.makeText(HomeActivity.this,R.string.isDvrWifi,Toast.LENGTH_SHORT).show();
        } else {
            // Action 1: on "DR-W1" devices recording is stopped directly. Other devices first pass
            // the SD card check, which then calls stopRec(1).
            showProgress(getString(R.string.openSettingNow));

            if(VLCApplication.isConectMSTAR){
                stopRec(1);
            }else{
                //判断是否有SD卡
                isInsertSD(1);
            }
        }
    }

    /**
     * Continues with the action code only if Function.Value is 1. Codes 4 and 5 open
     * RecVideoPlayer at once in video or photo mode without stopping recording; 1, 2, 3 or any
     * other code goes on to stopRec. A Value other than 1, a parse error or a network error ends
     * with the noSDCard toast.
     */
    private void isInsertSD(final int action) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=3024", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                JSONObject json = XmlToJson.convertXml2Json(response.toString());

                try {
                    if(json.getJSONObject("Function").getInt("Value")==1){
                        switch (action){
                            case 4:
                                kProgressHUD.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(getApplicationContext(), RecVideoPlayer.class);
                                intent.putExtra("recOrPhoto","video");
                                startActivity(intent);
                                break;

                            case 5:
                                kProgressHUD.dismiss();
                                Intent intent1 = new Intent();
                                intent1.setClass(getApplicationContext(), RecVideoPlayer.class);
                                intent1.putExtra("recOrPhoto","photo");
                                startActivity(intent1);
                                break;

                            default:
                                stopRec(action);
                                break;
                        }
                    }else{
                        kProgressHUD.dismiss();
                        Toast.makeText(HomeActivity.this,R.string.noSDCard,Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    kProgressHUD.dismiss();
                    Toast.makeText(HomeActivity.this,R.string.noSDCard,Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this,R.string.noSDCard,Toast.LENGTH_SHORT).show();
            }
        });

        //重连机制
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Recording must be stopped, with Status 0, before the target page opens. Success stores
     * automatic_rec=0, which onResume later uses to offer a restart. An action outside 1–3
     * dismisses nothing.
     */
    private void stopRec(final int action) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=2001&par=0", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                JSONObject json = XmlToJson.convertXml2Json(response.toString());
                try {
                    if(json.getJSONObject("Function").getInt("Status")==0){
                        //设置返回变量为：0，手动模式
                        PreferenceUtil.commitInt("automatic_rec",0);
                        // Example: inFileManager on a non-"DR-W1" device gives action 2, so after
                        // the SD check and a successful stop, FilesManager opens.
                        switch (action){
                            case 1:
                                kProgressHUD.dismiss();
                                Intent insettingIntent = new Intent(HomeActivity.this,RecSetting.class);
                                startActivity(insettingIntent);
                                break;

                            case 2:
                                kProgressHUD.dismiss();
                                Intent infileIntent = new Intent(HomeActivity.this,FilesManager.class);
                                startActivity(infileIntent);
                                break;

                            case 3:
                                // Case 3 leaves the progress shown; switchPhotoModeAndInActivity
                                // dismisses it once the mode change returns.
                                switchPhotoModeAndInActivity();
                                break;
                        }
                    }else{
                        kProgressHUD.dismiss();
                        Toast.makeText(HomeActivity.this,R.string.inPageFail,Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this,R.string.inPageFail,Toast.LENGTH_SHORT).show();
            }
        });

        //重连机制
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Called only for action 3 after recording has stopped. It sends cmd 3001 with par=0 and, on
     * Status 0, opens RecVideoPlayer with recOrPhoto set to "photo".
     */
    private void switchPhotoModeAndInActivity() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "http://192.168.1.254:80/?custom=1&cmd=3001&par=0", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                JSONObject json = XmlToJson.convertXml2Json(response.toString());

                try {
                    if(json.getJSONObject("Function").getInt("Status")==0){
                        kProgressHUD.dismiss();
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), RecVideoPlayer.class);
                        intent.putExtra("recOrPhoto","photo");
                        startActivity(intent);
                    }else{
                        kProgressHUD.dismiss();
                        Toast.makeText(HomeActivity.this,R.string.inPageFail,Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                kProgressHUD.dismiss();
                Toast.makeText(HomeActivity.this,R.string.inPageFail,Toast.LENGTH_SHORT).show();
            }
        });

        //重连机制
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500 * 1000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms end the process with System.exit(1); a slower second press
        // shows the hint again and restarts the window. Example: presses at 0 and 1500 ms exit.
        // Presses at 0 and 2500 ms only reset lastTime to the second press.
        if(isFirst){
            Toast.makeText(this,R.string.zaiantuichu,Toast.LENGTH_SHORT).show();
            lastTime = System.currentTimeMillis();
            isFirst = false;
        }else {
            if(System.currentTimeMillis()-lastTime<=2000){
                System.exit(1);
            }else{
                Toast.makeText(this,R.string.zaiantuichu,Toast.LENGTH_SHORT).show();
                lastTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * 点击进入文件管理
     * @param view
     */
    public void inFileManager(View view) {
        //如果不处于dvr链接的wifi，则直接进入本地文件管理
        if(VLCApplication.getWifiSsid()==0){
            // Off the device network the local file manager opens immediately, with no progress.
            // On it, action 2 follows the same stop-recording path as settings.
            startActivity(new Intent(HomeActivity.this,FilesManager.class));
        }else{
            showProgress(getString(R.string.filesManagerNow));
            if(VLCApplication.isConectMSTAR){
                stopRec(2);
            }else{
                isInsertSD(2);
            }
        }
    }

    /**
     * 点击进入照片浏览
     * @param view
     */
    public void inPhoto(View view) {
        //如果不处于dvr链接的wifi，则提示
        if(VLCApplication.getWifiSsid()==0){
            Toast.makeText(HomeActivity.this,R.string.isDvrWifi,Toast.LENGTH_SHORT).show();
        }else{
            showProgress(getString(R.string.openPhotoNow));

            // "DR-W1" devices use action 5, which only checks the SD card before opening photo
            // mode. Other devices use 3, which also stops recording and switches the mode first.
            if(VLCApplication.isConectMSTAR){
                isInsertSD(5);
            }else{
                //判断是否有SD卡
                isInsertSD(3);
            }
        }
    }

    /**
     * 点击进入实时预览
     * @param view
     */
    public void inVideo(View view) {
        //如果不处于dvr链接的wifi，则提示
        if(VLCApplication.getWifiSsid()==0){
            Toast.makeText(HomeActivity.this,R.string.isDvrWifi,Toast.LENGTH_SHORT).show();
        }else{
            // Action 4 is used for every device type: after the SD check, RecVideoPlayer opens in
            // video mode with recording left running.
            showProgress(getString(R.string.inRecorderNow));

            //判断是否有SD卡
            isInsertSD(4);
        }
    }
}
