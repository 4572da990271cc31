/*
 * Runs the live view and remote control for a Wi-Fi camera device. It previews the device stream
 * either through LibVLC over RTSP on a SurfaceView or through an MJPEG view fed by an HTTP stream,
 * and it sends HTTP GET commands through a shared Volley queue to start and stop recording, take
 * photos, switch between record and photo modes, toggle audio and switch cameras. Each reply is
 * XML converted to JSON and read at Function.Status, where 0 means accepted, or at Function.Value.
 * The fields recState (1 record mode, 0 photo mode), recBtnState (recording shown as running) and
 * oneCome, plus four timers, link these flows. Timers, a TCP status socket and local broadcasts
 * post integer codes to timerHandler, which makes the UI changes on the main thread. When
 * VLCApplication.isConectMSTAR is set, most commands skip the SD check and the preview restarts.
 */
package com.example.administrator.dazhi_dvr.module.recording.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;
import com.example.administrator.dazhi_dvr.common.utils.XmlToJson;
import com.example.administrator.dazhi_dvr.module.files_manager.FilesManager;
import com.example.administrator.dazhi_dvr.module.setting.RecSetting;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.Util;
import org.videolan.libvlc.VLCApplication;

/**
 * Implements SurfaceHolder.Callback for the RTSP SurfaceView, and IVideoPlayer so LibVLC can
 * report the decoded video size through the six-argument setSurfaceSize.
 */
@SuppressWarnings("ALL")
public class RecVideoPlayer extends BaseActivity implements SurfaceHolder.Callback, IVideoPlayer {

    /**
     * Message codes for mHandler; they are separate from the codes handled by timerHandler even
     * though the numbers overlap.
     */
    private static final int HANDLER_BUFFER_START = 1;
    private static final int HANDLER_BUFFER_END = 2;
    private static final int HANDLER_SURFACE_SIZE = 3;
    /**
     * Used in DataLoadingTask as both the connect timeout and the read timeout, in milliseconds,
     * so 10 seconds each.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    /**
     * Has the same value as HANDLER_SURFACE_SIZE, so the message posted by the four-argument
     * setSurfaceSize reaches the HANDLER_SURFACE_SIZE case in mHandler.
     */
    private static final int SURFACE_SIZE = 3;
    /**
     * Scaling modes chosen in changeSurfaceSize by mCurrentSize.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    private static final int SURFACE_FILL = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;
    /**
     * Replaced by the holder passed to surfaceChanged, and read by changeSurfaceSize to set the
     * buffer size.
     */
    private SurfaceHolder mSurfaceHolder;
    private MjpegView httpPlayer;
    private SurfaceView showRtsp;
    private LibVLC rtspPlayer;
    /**
     * Starts at -1 so the first reported system UI visibility never matches it and always triggers
     * a resize.
     */
    private int mUiVisibility = -1;
    /**
     * Video geometry written by setSurfaceSize and by surfaceChanged, and read by
     * changeSurfaceSize. mSarNum and mSarDen form the sample aspect ratio that widens or narrows
     * the width.
     */
    private int mVideoHeight;
    private int mVideoWidth;
    private int mVideoVisibleHeight;
    private int mVideoVisibleWidth;
    private int mSarNum;
    private int mSarDen;
    /**
     * Stays 0, which is SURFACE_BEST_FIT, since no method in this class assigns it.
     */
    private int mCurrentSize = 0;
    private ProgressBar mLoadingView;
    /**
     * loadTimer posts code 1 each second for the clock, recTimer posts 2 or 3 for the recording
     * counter, timer_refresh posts 5 every 10 seconds as a stream watchdog, and modeTimer posts 4
     * for the return to record mode.
     */
    private Timer loadTimer, recTimer, timer_refresh, modeTimer;
    /**
     * Recording counter that timerHandler advances one second per tick, seeded by countRecTime.
     */
    private int minute;
    private int second;
    private Button exit_fullScreen;
    private ImageView lockRec;
    private RelativeLayout head, foot;
    private Button open_voice, close_voice, fullScreen, switch_camera;
    private Resources resources;
    private DisplayMetrics dm;
    private Configuration config;
    private View view;
    /**
     * True while the UI shows recording as running. The show and stop helpers check it, so
     * repeated start or stop events change the UI only once.
     */
    private boolean recBtnState = false;
    /**
     * Read as 1 for record mode and 0 for photo mode. switchVideoMode and toVideoModeAndStartRec
     * set it to 1; switchPhotoMode and a photo entry set it to 0.
     */
    private int recState = 1;
    private TextView load_data, load_time, rec_minute, rec_second;
    private LinearLayout video_start, video_stop, rec_time, start_take_photo, take_photo, fileStack, settingStack;
    /**
     * Labels for the confirm and cancel buttons of showTipDialog, in that order.
     */
    private String[] mStringBts;
    private NormalDialog dialog;
    /**
     * Set to 1 when settings or the file manager is opened, and cleared by onResume when it
     * restarts recording.
     */
    int oneCome = 0;
    /**
     * The intent extra "video" selects a recording entry; any other value is handled as a photo
     * entry.
     */
    private String recOrPhoto;
    private SoundPool sp;
    /**
     * Keys 1, 2 and 3 map to the loaded sound ids for the shutter, record-start and record-end
     * sounds that playSound looks up.
     */
    private HashMap spMap;
    private IntentFilter intentFilterLockOn, intentFilterLockOff, intentFilterMuteOn, intentFilterMuteOff;
    private LocalReceiverLockOn localReceiverLockOn;
    private LocalReceiverLockOff localReceiverLockOff;
    private LocalReceiverMuteOn localReceiverMuteOn;
    private LocalReceiverMuteOff localReceiverMuteOff;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Next camera setting to send; switchCamera cycles it 0, 1, 2, 3 and back to 0 after each
     * accepted switch.
     */
    int switchCameraOrder = 0;
    /**
     * Counts one-second ticks of modeTimer; code 4 acts when it reaches 10.
     */
    private int time_10s;
    /**
     * Segment length in minutes read by countRecTime; 0 selects the continuous counter.
     */
    private int subsection;
    /**
     * Always the HUD most recently created by showProgress; every dismiss call in this class goes
     * through this reference.
     */
    private KProgressHUD kProgressHUD;
    /**
     * Holds the latest status connection so onPause can close it from the main thread.
     */
    private Socket statusSocket;

    /**
     * Attaches the surface only when LibVLC was created in init. If creation failed, rtspPlayer
     * stays null and the surface goes unused.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (rtspPlayer != null) {
            mSurfaceHolder = surfaceHolder;
            rtspPlayer.attachSurface(surfaceHolder.getSurface(), this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width,
                               int height) {
        mSurfaceHolder = surfaceholder;
        if (rtspPlayer != null) {
            rtspPlayer.attachSurface(surfaceholder.getSurface(), this);
        }
        // Zero-width callbacks are ignored so they cannot overwrite a valid size with zero and
        // make changeSurfaceSize return early.
        if (width > 0) {
            mVideoHeight = height;
            mVideoWidth = width;
        }
    }

    /**
     * Detaching lets LibVLC stop drawing into a surface that is about to be released;
     * surfaceCreated or surfaceChanged attaches it again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        if (rtspPlayer != null) {
            rtspPlayer.detachSurface();
        }
    }

    @Override
    protected int setViewId() {
        return R.layout.video_player;
    }

    /**
     * Each cast must match the view type in the video_player layout, or a ClassCastException is
     * thrown here.
     */
    @Override
    protected void findView() {
        fullScreen = (Button) findViewById(R.id.fullScreen);
        switch_camera = (Button) findViewById(R.id.switch_camera);
        load_data = (TextView) findViewById(R.id.load_data);
        load_time = (TextView) findViewById(R.id.load_time);
        rec_minute = (TextView) findViewById(R.id.rec_minute);
        rec_second = (TextView) findViewById(R.id.rec_second);
        close_voice = (Button) findViewById(R.id.close_voice);
        open_voice = (Button) findViewById(R.id.open_voice);
        exit_fullScreen = (Button) findViewById(R.id.exit_fullScreen);
        foot = (RelativeLayout) findViewById(R.id.foot);
        head = (RelativeLayout) findViewById(R.id.head);
        view = findViewById(R.id.tag_view);
        mLoadingView = (ProgressBar) findViewById(R.id.video_loading_progress);
        showRtsp = (SurfaceView) findViewById(R.id.show_rtsp);
        httpPlayer = (MjpegView) findViewById(R.id.http_player);
        video_start = (LinearLayout) findViewById(R.id.video_start);
        video_stop = (LinearLayout) findViewById(R.id.video_stop);
        rec_time = (LinearLayout) findViewById(R.id.rec_time);
        start_take_photo = (LinearLayout) findViewById(R.id.start_take_photo);
        take_photo = (LinearLayout) findViewById(R.id.take_photo);
        lockRec = (ImageView) findViewById(R.id.lockRec);
        fileStack = (LinearLayout) findViewById(R.id.fileStack);
        settingStack = (LinearLayout) findViewById(R.id.settingStack);
    }

    @Override
    protected void initEvents() {
    }

    @Override
    protected void loadData() {
    }

    /**
     * Wires the receivers, sounds, clock and players, then starts either the recording flow or the
     * photo view based on the intent extra.
     */
    @Override
    protected void init() {
        VLCApplication.addActivity(this);
        // Four local receivers forward LockOn, LockOff, MuteOn and MuteOff to timerHandler codes 9
        // to 12. onDestroy unregisters all four.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        intentFilterLockOn = new IntentFilter();
        intentFilterLockOn.addAction("LockOn");
        localReceiverLockOn = new LocalReceiverLockOn();
        localBroadcastManager.registerReceiver(localReceiverLockOn, intentFilterLockOn);
        intentFilterLockOff = new IntentFilter();
        intentFilterLockOff.addAction("LockOff");
        localReceiverLockOff = new LocalReceiverLockOff();
        localBroadcastManager.registerReceiver(localReceiverLockOff, intentFilterLockOff);
        intentFilterMuteOn = new IntentFilter();
        intentFilterMuteOn.addAction("MuteOn");
        localReceiverMuteOn = new LocalReceiverMuteOn();
        localBroadcastManager.registerReceiver(localReceiverMuteOn, intentFilterMuteOn);
        intentFilterMuteOff = new IntentFilter();
        intentFilterMuteOff.addAction("MuteOff");
        localReceiverMuteOff = new LocalReceiverMuteOff();
        localBroadcastManager.registerReceiver(localReceiverMuteOff, intentFilterMuteOff);
        // Cleared at start so the first onResume does not treat this launch as a return from
        // background recording.
        PreferenceUtil.commitInt("backstage_rec", 0);
        mStringBts = new String[2];
        mStringBts[0] = getString(R.string.queding);
        mStringBts[1] = getString(R.string.quxiao);
        // With this device type the settings and file entries are hidden, so enterSetting and
        // enterFilesManager cannot be reached from the UI.
        if (VLCApplication.isConectMSTAR) {
            settingStack.setVisibility(View.GONE);
            fileStack.setVisibility(View.GONE);
        }
        if (VLCApplication.getWifiSsid() == 1) {
            switch_camera.setVisibility(View.GONE);
        }
        if (VLCApplication.getWifiName()) {
            switch_camera.setVisibility(View.GONE);
        }
        // A maximum of one stream means a new sound cuts off one still playing.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        spMap = new HashMap();
        spMap.put(1, sp.load(this, R.raw.xiangjishengyin, 1));
        spMap.put(2, sp.load(this, R.raw.begin_record, 1));
        spMap.put(3, sp.load(this, R.raw.end_record, 1));
        // First tick after 1 second, then one tick per second, each posting code 1 to refresh the
        // date and time labels. It runs until onDestroy or an exit path cancels it.
        loadTimer = new Timer();
        loadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerHandler.sendEmptyMessage(1);
            }
        }, 1000, 1000);
        resources = getResources();
        config = resources.getConfiguration();
        dm = resources.getDisplayMetrics();
        // If LibVLC cannot be created, the exception is only printed and rtspPlayer stays null.
        // Setting the volume to 0 mutes the RTSP preview's audio.
        try {
            rtspPlayer = Util.getLibVlcInstance();
            rtspPlayer.setVolume(0);
        } catch (LibVlcException e) {
            e.printStackTrace();
        }
        mSurfaceHolder = showRtsp.getHolder();
        mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
        if (Util.isICSOrLater()) {
            View root = getWindow().getDecorView().findViewById(android.R.id.content);
            // Resizes only when the visibility value actually changes, then stores it so repeats
            // of the same value are ignored.
            root.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (visibility == mUiVisibility)
                        return;
                    setSurfaceSize(mVideoWidth, mVideoHeight, mSarNum, mSarDen);
                    mUiVisibility = visibility;
                }
            });
        }
        // The callback is added after rtspPlayer is created, so surfaceCreated finds the player
        // and attaches.
        mSurfaceHolder.addCallback(this);
        // LibVLC playback events reach mVlcHandler from here until an exit path removes the
        // handler.
        EventHandler em = EventHandler.getInstance();
        em.addHandler(mVlcHandler);
        httpPlayer.setDisplayMode(MjpegView.SIZE_BEST_FIT);
        httpPlayer.showFps(false);
        recOrPhoto = getIntent().getStringExtra("recOrPhoto");
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A video entry shows the HUD and starts recording with order 1, so a successful start
        // syncs the counter from the device's elapsed time. This device type skips the SD check. A
        // photo entry hides the audio and record buttons and marks photo mode.
        if (recOrPhoto.equals("video")) {
            showProgress(getString(R.string.recNowOpen));
            if (VLCApplication.isConectMSTAR) {
                startRec(1);
            } else {
                checkSDAndStartRec(1);
            }
        } else {
            open_voice.setVisibility(View.GONE);
            close_voice.setVisibility(View.GONE);
            video_stop.setVisibility(View.GONE);
            video_start.setVisibility(View.GONE);
            recState = 0;
        }
        // Picks one preview. A video entry uses RTSP when getWifiSsid() returns 1 and MJPEG
        // otherwise. A photo entry uses RTSP only for the isConectMSTAR device.
        if (recOrPhoto.equals("video")) {
            if (VLCApplication.getWifiSsid() == 1) {
                showRtsp.setVisibility(View.VISIBLE);
                showLoading();
                playRtsp();
            } else {
                httpPlayer.setVisibility(View.VISIBLE);
                playHttp();
            }
        } else if (VLCApplication.isConectMSTAR) {
            showRtsp.setVisibility(View.VISIBLE);
            showLoading();
            playRtsp();
        } else {
            httpPlayer.setVisibility(View.VISIBLE);
            playHttp();
        }
    }

    /**
     * The IOException in the signature is never thrown here; failures inside the thread are only
     * printed. onResume calls this on every resume in video mode, and each call starts a new
     * thread with its own connection, which onPause closes.
     */
    private void connectSocket() throws IOException {
        new Thread() {
            @Override
            public void run() {
                try {
                    connectUdpSocket();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * This opens a plain TCP connection despite the method name. It blocks reading device status
     * lines until the stream ends, then closes the socket, or until onPause closes it. It must run
     * on a background thread, which connectSocket provides.
     */
    protected void connectUdpSocket() throws IOException {
        // Port 3333 is fixed. Storing the socket before the read loop lets onPause close it; a
        // blocked readLine then throws, and connectSocket prints the exception and the thread
        // ends.
        String ip = VLCApplication.DVR_HOST;
        int port = 3333;
        Socket socket = new Socket(ip, port);
        statusSocket = socket;
        InputStream inputStream = socket.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String str;
        while (true) {
            // Each status message is read as exactly four lines joined together. When the stream
            // ends, readLine returns null: the loop ends and the socket is closed.
            str = bufferedReader.readLine() + bufferedReader.readLine() + bufferedReader.readLine() + bufferedReader.readLine();
            if (str.endsWith("null")) {
                socket.close();
                return;
            }
            // Status 14 posts code 6, which shows the lock icon. Status 10, 6 and 2 post code 7,
            // which shows recording stopped. Status 9 and 1 post code 8, which shows recording
            // from zero. The closing tag in each pattern keeps status 1 from matching 14, and one
            // message triggers at most one branch.
            if (str.contains("<Status>14</Status>")) {
                // sendEmptyMessage can be called from any thread. The handler was created on the
                // main thread, so the UI work runs there.
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(6);
                    }
                }.start();
            } else if (str.contains("<Status>10</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(7);
                    }
                }.start();
            } else if (str.contains("<Status>9</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(8);
                    }
                }.start();
            } else if (str.contains("<Status>6</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(7);
                    }
                }.start();
            } else if (str.contains("<Status>1</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(8);
                    }
                }.start();
            } else if (str.contains("<Status>2</Status>")) {
                new Thread() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(7);
                    }
                }.start();
            }
        }
    }

    private void playRtsp() {
        // Does nothing when LibVLC failed to load. The stream path depends on the device type, and
        // both paths are on the same device host.
        if (rtspPlayer != null) {
            if (VLCApplication.isConectMSTAR) {
                rtspPlayer.playMyMRL("rtsp://192.168.1.254/liveRTSP/av4/");
            } else {
                rtspPlayer.playMyMRL("rtsp://192.168.1.254/XXXX.mov");
            }
            rtspPlayer.setPosition(50);
        }
    }

    private void checkSDAndStartRec(final int order) {
        // The recording start is gated on the SD-card query. Only Value 1 continues to startRec;
        // any other value, a parse failure or a network error ends the attempt: the buttons come
        // back and the preview plays again.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3024", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The reply is XML. After conversion the code expects a Function object, and a
                // missing key throws JSONException, which the catch below treats like a failed
                // check.
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    int value = jsonObject.getJSONObject("Function").getInt("Value");
                    if (value == 1) {
                        startRec(order);
                    } else {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        if (!VLCApplication.isConectMSTAR) {
                            playRtsp();
                            playHttp();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    video_start.setEnabled(true);
                    video_stop.setEnabled(true);
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                    if (!VLCApplication.isConectMSTAR) {
                        playRtsp();
                        playHttp();
                    }
                    Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                if (!VLCApplication.isConectMSTAR) {
                    playRtsp();
                    playHttp();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            }
        });
        // 500,000 ms timeout with 0 retries: one attempt that can wait about 8.3 minutes before
        // the error listener runs. Every command in this class uses this same policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The status socket of this resume is closed; the next onResume opens a new one.
        if (statusSocket != null) {
            try {
                statusSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * timer_refresh is cancelled and set to null because onResume recreates it only when the field
     * is null. Both previews stop here and are restarted by onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (timer_refresh != null) {
            timer_refresh.cancel();
            timer_refresh = null;
        }
        if (rtspPlayer.isPlaying()) {
            rtspPlayer.stop();
        }
        if (httpPlayer.isStreaming()) {
            httpPlayer.stopPlayback();
        }
    }

    /**
     * Cancels every timer and stops both previews, then unregisters the four receivers registered
     * in init and frees the sound pool.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        rtspPlayer.stop();
        if (rtspPlayer != null) {
            EventHandler em = EventHandler.getInstance();
            em.removeHandler(mVlcHandler);
        }
        if (loadTimer != null) {
            loadTimer.cancel();
        }
        if (recTimer != null) {
            recTimer.cancel();
        }
        if (timer_refresh != null) {
            timer_refresh.cancel();
        }
        if (modeTimer != null) {
            modeTimer.cancel();
        }
        if (httpPlayer != null) {
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
        }
        showRtsp.setKeepScreenOn(false);
        httpPlayer.setKeepScreenOn(false);
        localBroadcastManager.unregisterReceiver(localReceiverLockOff);
        localBroadcastManager.unregisterReceiver(localReceiverLockOn);
        localBroadcastManager.unregisterReceiver(localReceiverMuteOff);
        localBroadcastManager.unregisterReceiver(localReceiverMuteOn);
        sp.release();
    }

    /**
     * Only the first back press counts; auto-repeat events fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // This device type leaves at once, with no mode command to the device.
            if (VLCApplication.isConectMSTAR) {
                if (rtspPlayer.isPlaying()) {
                    rtspPlayer.stop();
                }
                if (rtspPlayer != null) {
                    EventHandler em = EventHandler.getInstance();
                    em.removeHandler(mVlcHandler);
                }
                if (loadTimer != null) {
                    loadTimer.cancel();
                }
                if (recTimer != null) {
                    recTimer.cancel();
                }
                showRtsp.setKeepScreenOn(false);
                finish();
            } else {
                if (rtspPlayer.isPlaying()) {
                    rtspPlayer.stop();
                }
                if (httpPlayer.isStreaming()) {
                    httpPlayer.stopPlayback();
                }
                // In photo mode the device is switched back to record mode before leaving, with
                // the same mode command that switchVideoMode sends. Only Status 0 tears down and
                // finishes; otherwise the preview restarts and the screen stays.
                if (recState == 0) {
                    //正在切换到录像模式并返回主界面
                    showProgress(getString(R.string.backToHomeNow));
                    StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3001&par=1", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                            try {
                                int status = jsonObject.getJSONObject("Function").getInt("Status");
                                if (status == 0) {
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    // Same teardown as onDestroy: stop players, drop the VLC event
                                    // handler, cancel timers and release the keep-screen-on flags
                                    // before finishing.
                                    rtspPlayer.stop();
                                    if (rtspPlayer != null) {
                                        EventHandler em = EventHandler.getInstance();
                                        em.removeHandler(mVlcHandler);
                                    }
                                    if (loadTimer != null) {
                                        loadTimer.cancel();
                                    }
                                    if (recTimer != null) {
                                        recTimer.cancel();
                                    }
                                    if (timer_refresh != null) {
                                        timer_refresh.cancel();
                                    }
                                    if (modeTimer != null) {
                                        modeTimer.cancel();
                                    }
                                    if (httpPlayer != null) {
                                        if (httpPlayer.isStreaming()) {
                                            httpPlayer.stopPlayback();
                                        }
                                    }
                                    showRtsp.setKeepScreenOn(false);
                                    httpPlayer.setKeepScreenOn(false);
                                    finish();
                                } else {
                                    if (kProgressHUD != null) {
                                        kProgressHUD.dismiss();
                                    }
                                    if (!VLCApplication.isConectMSTAR) {
                                        playRtsp();
                                        playHttp();
                                    }
                                    Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (kProgressHUD != null) {
                                kProgressHUD.dismiss();
                            }
                            if (!VLCApplication.isConectMSTAR) {
                                playRtsp();
                                playHttp();
                            }
                            Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    VLCApplication.queue.add(stringRequest);
                } else {
                    //不用切换模式就可以退出
                    rtspPlayer.stop();
                    if (rtspPlayer != null) {
                        EventHandler em = EventHandler.getInstance();
                        em.removeHandler(mVlcHandler);
                    }
                    if (loadTimer != null) {
                        loadTimer.cancel();
                    }
                    if (recTimer != null) {
                        recTimer.cancel();
                    }
                    if (timer_refresh != null) {
                        timer_refresh.cancel();
                    }
                    if (modeTimer != null) {
                        modeTimer.cancel();
                    }
                    if (httpPlayer != null) {
                        if (httpPlayer.isStreaming()) {
                            httpPlayer.stopPlayback();
                        }
                    }
                    showRtsp.setKeepScreenOn(false);
                    httpPlayer.setKeepScreenOn(false);
                    finish();
                }
            }
            // The event is consumed on every path, so the default back handling never finishes the
            // activity on its own, and the failure branches above can keep the screen open.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * order selects the follow-up after the device accepts the start. 1 is the initial start from
     * init, which also syncs the elapsed time. 2 is a user or resume start, which restarts the
     * preview and re-enables the buttons.
     */
    private void startRec(final int order) {
        // Start command, paired with the par=0 stop command in stopRec. Callers pass only order 1
        // or 2.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2001&par=1", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    int status = jsonObject.getJSONObject("Function").getInt("Status");
                    if (status == 0) {
                        // automatic_rec is stored as 1 on every accepted start and set back to 0
                        // by stopRec.
                        PreferenceUtil.commitInt("automatic_rec", 1);
                        switch (order) {
                            case 1:
                                showRecFromDeviceTime();
                                break;
                            case 2:
                                // recBtnTap stopped both previews before sending, so order 2
                                // restarts the one this device uses. getWifiSsid() of 1 moves to
                                // the RTSP view, otherwise MJPEG restarts.
                                if (!VLCApplication.isConectMSTAR) {
                                    if (VLCApplication.getWifiSsid() == 1) {
                                        httpPlayer.setVisibility(View.GONE);
                                        showRtsp.setVisibility(View.VISIBLE);
                                        playRtsp();
                                    } else {
                                        playHttp();
                                    }
                                }
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                showRecFromZero();
                                break;
                        }
                    } else {
                        // A refused start restores the buttons, clears the HUD and restarts the
                        // preview, so the screen returns to the state before the tap.
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        if (!VLCApplication.isConectMSTAR) {
                            playRtsp();
                            playHttp();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                if (!VLCApplication.isConectMSTAR) {
                    playRtsp();
                    playHttp();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    private void showRecFromZero() {
        // Starts the counter at 00:00 and swaps the start and stop controls. The guard keeps
        // status-socket code 8 from starting a second counter while one already runs.
        if (!recBtnState) {
            countRecTime(0, 0);
            video_stop.setVisibility(View.GONE);
            video_start.setVisibility(View.VISIBLE);
            recBtnState = true;
            if (kProgressHUD != null) {
                kProgressHUD.dismiss();
            }
        }
    }

    /**
     * The guard on recBtnState makes repeated start events harmless. showRecFromDeviceTime
     * continues from the device's elapsed time, while showRecFromZero counts from 00:00.
     */
    private void showRecFromDeviceTime() {
        if (!recBtnState) {
            getFinishRecTime();
            video_start.setVisibility(View.VISIBLE);
            video_stop.setVisibility(View.GONE);
            recBtnState = true;
            if (kProgressHUD != null) {
                kProgressHUD.dismiss();
            }
        }
    }

    private void getFinishRecTime() {
        // Value is the elapsed recording time in seconds. For example 754 gives 754 / 60 = 12
        // minutes and 754 % 60 = 34 seconds, and the counter continues from 12:34. On error only a
        // log line is written and no counter starts.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=2016", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    int recTime = jsonObject.getJSONObject("Function").getInt("Value");
                    int recMinute = recTime / 60;
                    int recSecond = recTime % 60;
                    countRecTime(recMinute, recSecond);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("state", "获取录像状态失败");
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    private void countRecTime(final int startMinute, final int startSecond) {
        // The "subsection" preference picks the counter; an unknown string keeps the default of 3.
        // For example, with 3 and a start at 02:59, the next tick shows 03:00 and the one after
        // wraps to 00:01.
        subsection = 3;
        switch (PreferenceUtil.getString("subsection", "3")) {
            case "3":
                subsection = 3;
                break;
            case "5":
                subsection = 5;
                break;
            case "10":
                subsection = 10;
                break;
            case "0":
                subsection = 0;
                break;
        }
        // Both branches tick once a second after a 1-second delay. Each call assigns a new Timer
        // to recTimer, so onResume cancels the old one before calling getFinishRecTime.
        if (subsection == 0) {
            this.minute = startMinute;
            this.second = startSecond;
            recTimer = new Timer();
            recTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(2);
                }
            }, 1000, 1000);
        } else {
            this.minute = startMinute;
            this.second = startSecond;
            recTimer = new Timer();
            recTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerHandler.sendEmptyMessage(3);
                }
            }, 1000, 1000);
        }
    }

    /**
     * A new formatter is built on each call in the default locale, giving text such as 2024-01-31
     * for the clock label.
     */
    private String getPhoneDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(new Date(System.currentTimeMillis()));
    }

    private String getPhoneTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        return dateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Each call starts a new DataLoadingTask; its onPreExecute stops any current stream first, so
     * repeated calls replace the stream. The host is DVR_HOST on port 8192.
     */
    private void playHttp() {
        if (httpPlayer != null) {
            httpPlayer.setResolution(1080, 720);
            new DataLoadingTask().execute("http://" + VLCApplication.DVR_HOST + ":8192");
        }
    }

    /**
     * Opens the MJPEG HTTP stream off the main thread and hands it to httpPlayer on the main
     * thread.
     */
    public class DataLoadingTask extends AsyncTask<String, Void, MjpegInputStream> {
        @Override
        protected void onPreExecute() {
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
        }

        @Override
        protected MjpegInputStream doInBackground(String... url) {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpParams httpParams = httpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParams, CONNECT_TIMEOUT);
                HttpResponse res = httpClient
                        .execute(new HttpGet(URI.create(url[0])));
                if (res.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    return null;
                }
                return new MjpegInputStream(res.getEntity().getContent());
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(MjpegInputStream result) {
            // A null result leaves the view without a source and does not report an error.
            if (result != null) {
                result.setSkip(1);
                httpPlayer.setSource(result);
            }
        }
    }

    /**
     * Button handler with the same branches as the back key in onKeyDown. On this device type it
     * finishes at once; otherwise photo mode first asks the device to switch back to record mode
     * and stays if that fails.
     */
    public void backToHome(View view) {
        if (VLCApplication.isConectMSTAR) {
            if (rtspPlayer.isPlaying()) {
                rtspPlayer.stop();
            }
            if (rtspPlayer != null) {
                EventHandler em = EventHandler.getInstance();
                em.removeHandler(mVlcHandler);
            }
            if (loadTimer != null) {
                loadTimer.cancel();
            }
            if (recTimer != null) {
                recTimer.cancel();
            }
            showRtsp.setKeepScreenOn(false);
            finish();
        } else {
            if (rtspPlayer.isPlaying()) {
                rtspPlayer.stop();
            }
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
            if (recState == 0) {
                //正在切换到录像模式并返回主界面
                showProgress(getString(R.string.backToHomeNow));
                StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3001&par=1", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                        try {
                            int status = jsonObject.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                rtspPlayer.stop();
                                if (rtspPlayer != null) {
                                    EventHandler em = EventHandler.getInstance();
                                    em.removeHandler(mVlcHandler);
                                }
                                if (loadTimer != null) {
                                    loadTimer.cancel();
                                }
                                if (recTimer != null) {
                                    recTimer.cancel();
                                }
                                if (timer_refresh != null) {
                                    timer_refresh.cancel();
                                }
                                if (modeTimer != null) {
                                    modeTimer.cancel();
                                }
                                if (httpPlayer != null) {
                                    if (httpPlayer.isStreaming()) {
                                        httpPlayer.stopPlayback();
                                    }
                                }
                                showRtsp.setKeepScreenOn(false);
                                httpPlayer.setKeepScreenOn(false);
                                finish();
                            } else {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                if (!VLCApplication.isConectMSTAR) {
                                    playRtsp();
                                    playHttp();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        if (!VLCApplication.isConectMSTAR) {
                            playRtsp();
                            playHttp();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.backToHomeFail, Toast.LENGTH_SHORT).show();
                    }
                });
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VLCApplication.queue.add(stringRequest);
            } else {
                //不用切换模式就可以退出
                rtspPlayer.stop();
                if (rtspPlayer != null) {
                    EventHandler em = EventHandler.getInstance();
                    em.removeHandler(mVlcHandler);
                }
                if (loadTimer != null) {
                    loadTimer.cancel();
                }
                if (recTimer != null) {
                    recTimer.cancel();
                }
                if (timer_refresh != null) {
                    timer_refresh.cancel();
                }
                if (modeTimer != null) {
                    modeTimer.cancel();
                }
                if (httpPlayer != null) {
                    if (httpPlayer.isStreaming()) {
                        httpPlayer.stopPlayback();
                    }
                }
                showRtsp.setKeepScreenOn(false);
                httpPlayer.setKeepScreenOn(false);
                finish();
            }
        }
    }

    /**
     * Creates and shows a new HUD on each call and stores it in kProgressHUD, so later dismiss
     * calls close this newest one. The user can cancel it.
     */
    private void showProgress(String msg) {
        kProgressHUD = KProgressHUD.create(this);
        kProgressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        kProgressHUD.setLabel(msg);
        kProgressHUD.setCancellable(true);
        kProgressHUD.setAnimationSpeed(2);
        kProgressHUD.setDimAmount(0.5f);
        kProgressHUD.show();
    }

    public void setVoice(View view) {
        // Audio cannot be changed while recording. Otherwise the stored "audio" preference,
        // default "off", picks the command. The buttons and preference change only after Status 0,
        // so a failure leaves both as they were.
        if (recBtnState) {
            Toast.makeText(RecVideoPlayer.this, R.string.stopRecTip, Toast.LENGTH_SHORT).show();
        } else {
            if (PreferenceUtil.getString("audio", "off").equals("off")) {
                //正在打开声音
                showProgress(getString(R.string.vioceNowOpen));
                StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2007&par=1", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                        try {
                            int status = jsonObject.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                open_voice.setVisibility(View.VISIBLE);
                                close_voice.setVisibility(View.GONE);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                PreferenceUtil.commitString("audio", "on");
                                Toast.makeText(RecVideoPlayer.this, R.string.vioceOpenSuccess, Toast.LENGTH_SHORT).show();
                            } else {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.vioceOpenFail, Toast.LENGTH_SHORT).show();
                    }
                });
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VLCApplication.queue.add(stringRequest);
            } else {
                //正在关闭声音
                showProgress(getString(R.string.vioceNowClose));
                StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2007&par=0", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                        try {
                            int status = jsonObject.getJSONObject("Function").getInt("Status");
                            if (status == 0) {
                                open_voice.setVisibility(View.GONE);
                                close_voice.setVisibility(View.VISIBLE);
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.vioceCloseSuccess, Toast.LENGTH_SHORT).show();
                                PreferenceUtil.commitString("audio", "off");
                            } else {
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                Toast.makeText(RecVideoPlayer.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.vioceCloseFail, Toast.LENGTH_SHORT).show();
                    }
                });
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                VLCApplication.queue.add(stringRequest);
            }
        }
    }

    /**
     * Restores what onStop and onPause released: the watchdog timer, the status socket and the
     * previews. It also resyncs or restarts recording after a return from background or from
     * another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PreferenceUtil.commitBoolean("isRecVideoPlayer", false);
        if (!VLCApplication.isConectMSTAR) {
            // Non-MSTAR only, first tick after 10 seconds and then every 10 seconds. The null
            // check keeps one timer across resumes, because onStop sets the field back to null.
            if (timer_refresh == null) {
                timer_refresh = new Timer();
                timer_refresh.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timerHandler.sendEmptyMessage(5);
                    }
                }, 10000, 10000);
            }
        }
        // The lock icon is hidden on every resume; status code 14 on the new socket or a LockOn
        // broadcast shows it again.
        lockRec.setVisibility(View.GONE);
        showRtsp.setKeepScreenOn(true);
        httpPlayer.setKeepScreenOn(true);
        // When backstage_rec is 1 and the screen is a video entry in record mode, the old counter
        // is cancelled and resynced from the device's elapsed time. The flag is then cleared so
        // the resync runs once.
        if (PreferenceUtil.getInt("backstage_rec", 0) == 1) {
            if (recOrPhoto.equals("video")) {
                if (recState != 0) {
                    if (recTimer != null) {
                        recTimer.cancel();
                    }
                    getFinishRecTime();
                    video_start.setVisibility(View.VISIBLE);
                    video_stop.setVisibility(View.GONE);
                    recBtnState = true;
                    if (VLCApplication.getWifiSsid() == 1) {
                        httpPlayer.setVisibility(View.GONE);
                        showRtsp.setVisibility(View.VISIBLE);
                        playRtsp();
                    } else {
                        playHttp();
                    }
                }
            }
            PreferenceUtil.commitInt("backstage_rec", 0);
        }
        // A new status connection is opened on each resume in video mode; onPause closes it. The
        // audio buttons are then set from the stored preference.
        if (recOrPhoto.equals("video")) {
            if (!VLCApplication.isConectMSTAR) {
                try {
                    connectSocket();
                } catch (IOException e) {
                }
            }
            if (PreferenceUtil.getString("audio", "off").equals("on")) {
                open_voice.setVisibility(View.VISIBLE);
                close_voice.setVisibility(View.GONE);
            } else {
                open_voice.setVisibility(View.GONE);
                close_voice.setVisibility(View.VISIBLE);
            }
            // oneCome is set to 1 only after leaving for settings or the file manager. On coming
            // back, recording is restarted through a video-mode switch unless it is already
            // running, and the flag is cleared so this runs once per return.
            if (oneCome == 1) {
                oneCome = 0;
                if (!recBtnState) {
                    //切换到录像模式并开启录像
                    showProgress(getString(R.string.recNowOpen));
                    toVideoModeAndStartRec();
                }
            }
        }
        // Restarts whichever preview is not running, for example after onStop stopped both.
        if (!VLCApplication.isConectMSTAR) {
            if (!rtspPlayer.isPlaying()) {
                playRtsp();
            }
            if (!httpPlayer.isStreaming()) {
                playHttp();
            }
        }
    }

    private void toVideoModeAndStartRec() {
        // Sends the record-mode command first; only after Status 0 does it mark record mode and
        // run the SD check with order 2, which restarts the preview and counts from zero.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3001&par=1", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    int status = jsonObject.getJSONObject("Function").getInt("Status");
                    if (status == 0) {
                        recState = 1;
                        checkSDAndStartRec(2);
                    } else {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.startRecFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    public void switchCamera(View view) {
        // Sends the current switchCameraOrder. After Status 0 a toast names the camera (1 and 3
        // show the same text) and the order advances, wrapping from 3 to 0. A refusal keeps the
        // same value for the next tap.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=3028&par=" + switchCameraOrder, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    int status = jsonObject.getJSONObject("Function").getInt("Status");
                    if (status == 0) {
                        switch (switchCameraOrder) {
                            case 0:
                                Toast.makeText(RecVideoPlayer.this, R.string.frontCamera, Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                Toast.makeText(RecVideoPlayer.this, R.string.pipCamera, Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                Toast.makeText(RecVideoPlayer.this, R.string.afterCamera, Toast.LENGTH_SHORT).show();
                                break;
                            case 3:
                                Toast.makeText(RecVideoPlayer.this, R.string.pipCamera, Toast.LENGTH_SHORT).show();
                                break;
                        }
                        switchCameraOrder += 1;
                        if (switchCameraOrder > 3) {
                            switchCameraOrder = 0;
                        }
                    } else {
                        Toast.makeText(RecVideoPlayer.this, R.string.switchVideoModeFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(RecVideoPlayer.this, R.string.switchVideoModeFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Only requests the other orientation; the layout change is made in onConfigurationChanged.
     */
    public void setFullScreen(View view) {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Applies the stored language again, because the new configuration would otherwise keep
        // the system locale. With "cn", the default, or any other value, the locale is left
        // unchanged.
        String str = PreferenceUtil.getString("language", "cn");
        if (str.equals("english")) {
            config.locale = Locale.ENGLISH;
            resources.updateConfiguration(config, dm);
        } else if (str.equals("german")) {
            config.locale = Locale.GERMAN;
            resources.updateConfiguration(config, dm);
        }
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (httpPlayer.thread != null) {
                Display currentDisplay = ((WindowManager) (getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
                // In landscape the view is sized to the full display.
                int dh = currentDisplay.getHeight();
                int dw = currentDisplay.getWidth();
                httpPlayer.thread.setSurfaceSize(dw, dh);
                httpPlayer.setDisplayMode(16);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dw, dh);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                httpPlayer.setLayoutParams(params);
                playHttp();
            }
            fullScreen.setVisibility(View.GONE);
            exit_fullScreen.setVisibility(View.VISIBLE);
            view.setVisibility(View.GONE);
            head.setVisibility(View.GONE);
            foot.setVisibility(View.GONE);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the MJPEG view gets the full width and 1/2.5 of the display height; a
            // 1920-pixel-tall display gives 1920 / 2.5 = 768 pixels.
            if (httpPlayer.thread != null) {
                Display currentDisplay = ((WindowManager) (getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
                int dh = currentDisplay.getHeight();
                int dw = currentDisplay.getWidth();
                httpPlayer.thread.setSurfaceSize(dw, (int) (dh / 2.5));
                httpPlayer.setDisplayMode(16);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dw, (int) (dh / 2.5));
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                httpPlayer.setLayoutParams(params);
                playHttp();
            }
            fullScreen.setVisibility(View.VISIBLE);
            exit_fullScreen.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            head.setVisibility(View.VISIBLE);
            foot.setVisibility(View.VISIBLE);
        }
        // Recomputes the RTSP surface for the new orientation; changeSurfaceSize runs later on
        // mHandler.
        setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth, mVideoVisibleHeight, mSarNum, mSarDen);
        super.onConfigurationChanged(newConfig);
    }

    public void playSound(int sound) {
        // Plays at the media volume relative to its maximum; current 9 of max 15 gives 0.6 on both
        // channels, with no loop and normal rate.
        AudioManager am = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volumnCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        float volumnRatio = volumnCurrent / audioMaxVolumn;
        sp.play(Integer.parseInt(spMap.get(sound).toString()), volumnRatio, volumnRatio, 1, 0, 1.0f);
    }

    public void recBtnTap(View view) {
        // Both record controls stay disabled until a reply handler enables them again, so taps
        // cannot stack commands.
        video_start.setEnabled(false);
        video_stop.setEnabled(false);
        // This device type starts or stops directly, with no SD check and without stopping the
        // preview.
        if (VLCApplication.isConectMSTAR) {
            if (recBtnState) {
                //正在关闭录像
                playSound(3);
                showProgress(getString(R.string.recNowClose));
                stopRec(2);
            } else {
                //录像
                playSound(2);
                showProgress(getString(R.string.recNowOpen));
                startRec(2);
            }
        } else {
            // In record mode the previews are stopped before the SD check, and each reply handler
            // restarts them. In photo mode a tap switches to record mode, and switchVideoMode goes
            // on to start recording.
            if (recState == 1) {
                //处于录像模式
                if (recBtnState) {
                    //正在关闭录像
                    playSound(3);
                    if (rtspPlayer.isPlaying()) {
                        rtspPlayer.stop();
                    }
                    if (httpPlayer.isStreaming()) {
                        httpPlayer.stopPlayback();
                    }
                    showProgress(getString(R.string.recNowClose));
                    checkSDAndStopRec(2);
                } else {
                    //录像
                    playSound(2);
                    if (rtspPlayer.isPlaying()) {
                        rtspPlayer.stop();
                    }
                    if (httpPlayer.isStreaming()) {
                        httpPlayer.stopPlayback();
                    }
                    showProgress(getString(R.string.recNowOpen));
                    checkSDAndStartRec(2);
                }
            } else {
                //处于抓拍模式
                switchVideoMode();
            }
        }
    }

    /**
     * Used by recBtnTap and by the code 4 countdown. After Status 0 it cancels the countdown,
     * marks record mode, moves to RTSP when getWifiSsid() returns 1, and then starts recording
     * through the SD check with order 2.
     */
    private void switchVideoMode() {
        showProgress(getString(R.string.switchVideoMode));
        if (rtspPlayer.isPlaying()) {
            rtspPlayer.stop();
        }
        if (httpPlayer.isStreaming()) {
            httpPlayer.stopPlayback();
        }
        //切换到录像模式
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3001&par=1", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    int status = jsonObject.getJSONObject("Function").getInt("Status");
                    if (status == 0) {
                        recState = 1;
                        if (modeTimer != null) {
                            modeTimer.cancel();
                        }
                        if (VLCApplication.getWifiSsid() == 1) {
                            httpPlayer.setVisibility(View.GONE);
                            showRtsp.setVisibility(View.VISIBLE);
                            playRtsp();
                        }
                        checkSDAndStartRec(2);
                    } else {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        if (!VLCApplication.isConectMSTAR) {
                            playRtsp();
                            playHttp();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                if (!VLCApplication.isConectMSTAR) {
                    playRtsp();
                    playHttp();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * order selects what follows a successful SD check. 10 means recording is not running, so only
     * the switch to photo mode is done. Other values go to stopRec with the same order code.
     */
    private void checkSDAndStopRec(final int order) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3024", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    int value = jsonObject.getJSONObject("Function").getInt("Value");
                    if (value == 1) {
                        if (order == 10) {
                            switchPhotoMode();
                        } else {
                            stopRec(order);
                        }
                    } else {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        if (!VLCApplication.isConectMSTAR) {
                            playRtsp();
                            playHttp();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    video_start.setEnabled(true);
                    video_stop.setEnabled(true);
                    if (kProgressHUD != null) {
                        kProgressHUD.dismiss();
                    }
                    if (!VLCApplication.isConectMSTAR) {
                        playRtsp();
                        playHttp();
                    }
                    Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                if (!VLCApplication.isConectMSTAR) {
                    playRtsp();
                    playHttp();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    private void stopRec(final int order) {
        // The counter is cancelled before the request, so it freezes even if the device refuses
        // the stop.
        if (recTimer != null) {
            recTimer.cancel();
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=2001&par=0", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    int status = jsonObject.getJSONObject("Function").getInt("Status");
                    if (status == 0) {
                        PreferenceUtil.commitInt("automatic_rec", 0);
                        lockRec.setVisibility(View.GONE);
                        // Order 1 leaves the HUD open for switchPhotoMode's reply to dismiss.
                        // Order 2 is a plain stop that restores buttons and preview. Orders 3 and
                        // 4 close the HUD and open settings or the file manager.
                        switch (order) {
                            case 1:
                                switchPhotoMode();
                                break;
                            case 2:
                                if (kProgressHUD != null) {
                                    kProgressHUD.dismiss();
                                }
                                video_start.setEnabled(true);
                                video_stop.setEnabled(true);
                                if (!VLCApplication.isConectMSTAR) {
                                    playRtsp();
                                    playHttp();
                                }
                                showRecStopped();
                                break;
                            case 3:
                                kProgressHUD.dismiss();
                                openSettingAfterStop();
                                break;
                            case 4:
                                kProgressHUD.dismiss();
                                openFilesManagerAfterStop();
                                break;
                        }
                    } else {
                        video_start.setEnabled(true);
                        video_stop.setEnabled(true);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        if (!VLCApplication.isConectMSTAR) {
                            playRtsp();
                            playHttp();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.stopRecFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                video_start.setEnabled(true);
                video_stop.setEnabled(true);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                if (!VLCApplication.isConectMSTAR) {
                    playRtsp();
                    playHttp();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.stopRecFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    /**
     * Both openSettingAfterStop and openFilesManagerAfterStop set oneCome to 1 so that onResume
     * restarts recording when the user comes back from the opened screen.
     */
    private void openFilesManagerAfterStop() {
        // Resets the record UI to stopped without the recBtnState check in showRecStopped, because
        // the device has just confirmed the stop.
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {
            recTimer.cancel();
        }
        video_stop.setVisibility(View.VISIBLE);
        video_start.setVisibility(View.GONE);
        recBtnState = false;
        startActivity(new Intent(RecVideoPlayer.this, FilesManager.class));
        oneCome = 1;
    }

    private void openSettingAfterStop() {
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {
            recTimer.cancel();
        }
        video_stop.setVisibility(View.VISIBLE);
        video_start.setVisibility(View.GONE);
        recBtnState = false;
        startActivity(new Intent(RecVideoPlayer.this, RecSetting.class));
        oneCome = 1;
    }

    private void switchPhotoMode() {
        // The UI is reset to stopped before the mode request, since the recording has already
        // ended on every path that reaches here.
        rec_time.setVisibility(View.GONE);
        if (recTimer != null) {
            recTimer.cancel();
        }
        video_start.setVisibility(View.GONE);
        video_stop.setVisibility(View.VISIBLE);
        recBtnState = false;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254:80/?custom=1&cmd=3001&par=0", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    int status = jsonObject.getJSONObject("Function").getInt("Status");
                    if (status == 0) {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        // Photo mode always previews through the MJPEG view. A video entry with
                        // the "automatic" preference on, the default, starts the countdown back to
                        // record mode.
                        httpPlayer.setVisibility(View.VISIBLE);
                        showRtsp.setVisibility(View.GONE);
                        playHttp();
                        recState = 0;
                        if (recOrPhoto.equals("video")) {
                            if (PreferenceUtil.getString("automatic", "on").equals("on")) {
                                automaticReturnVideoMode();
                            }
                        }
                    } else {
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        if (!VLCApplication.isConectMSTAR) {
                            playRtsp();
                            playHttp();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                if (!VLCApplication.isConectMSTAR) {
                    playRtsp();
                    playHttp();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.switchModeFail, Toast.LENGTH_SHORT).show();
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    private void automaticReturnVideoMode() {
        // modeTimer ticks once a second after a 1-second delay. On the 10th tick, about 10 seconds
        // after the call, code 4 calls switchVideoMode. takePhoto, the screen-leaving paths and a
        // successful mode switch cancel it.
        time_10s = 0;
        modeTimer = new Timer();
        modeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerHandler.sendEmptyMessage(4);
            }
        }, 1000, 1000);
    }

    private void showRecStopped() {
        // The guard makes status-socket code 7 harmless when the UI already shows stopped.
        if (recBtnState) {
            rec_time.setVisibility(View.GONE);
            if (recTimer != null) {
                recTimer.cancel();
            }
            video_stop.setVisibility(View.VISIBLE);
            video_start.setVisibility(View.GONE);
            recBtnState = false;
        }
    }

    public void photoBtnTap(View view) {
        // This device type shoots at once. In record mode, other devices first switch to photo
        // mode: order 1 stops the running recording first, order 10 switches directly. No photo is
        // taken on that tap; a later tap in photo mode takes it.
        if (VLCApplication.isConectMSTAR) {
            playSound(1);
            take_photo.setVisibility(View.GONE);
            start_take_photo.setVisibility(View.VISIBLE);
            takePhoto();
        } else {
            if (recState == 1) {
                //如果当前是录像模式
                showProgress(getString(R.string.switchPhotoMode));
                if (rtspPlayer.isPlaying()) {
                    rtspPlayer.stop();
                }
                if (httpPlayer.isStreaming()) {
                    httpPlayer.stopPlayback();
                }
                //切换到拍照模式
                if (recBtnState) {
                    checkSDAndStopRec(1);
                } else {
                    checkSDAndStopRec(10);
                }
            } else {
                playSound(1);
                take_photo.setVisibility(View.GONE);
                start_take_photo.setVisibility(View.VISIBLE);
                takePhoto();
            }
        }
    }

    private void takePhoto() {
        // A pending return to record mode is cancelled so it cannot switch modes during the shot.
        // The countdown starts again from zero after any outcome for a video entry.
        if (modeTimer != null) {
            modeTimer.cancel();
        }
        showProgress(getString(R.string.takePhotoNow));
        if (!VLCApplication.isConectMSTAR) {
            if (rtspPlayer.isPlaying()) {
                rtspPlayer.stop();
            }
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://192.168.1.254/?custom=1&cmd=1001", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JSONObject jsonObject = XmlToJson.convertXml2Json(s.toString());
                try {
                    int status = jsonObject.getJSONObject("Function").getInt("Status");
                    if (status == 0) {
                        // Success and failure both restore the shutter button and restart the
                        // preview; only the toast differs.
                        take_photo.setVisibility(View.VISIBLE);
                        start_take_photo.setVisibility(View.GONE);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        if (!VLCApplication.isConectMSTAR) {
                            playRtsp();
                            playHttp();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.takePhotoSuccess, Toast.LENGTH_SHORT).show();
                        if (!VLCApplication.isConectMSTAR) {
                            if (recOrPhoto.equals("video")) {
                                if (PreferenceUtil.getString("automatic", "on").equals("on")) {
                                    automaticReturnVideoMode();
                                }
                            }
                        }
                    } else {
                        take_photo.setVisibility(View.VISIBLE);
                        start_take_photo.setVisibility(View.GONE);
                        if (kProgressHUD != null) {
                            kProgressHUD.dismiss();
                        }
                        if (!VLCApplication.isConectMSTAR) {
                            playRtsp();
                            playHttp();
                        }
                        Toast.makeText(RecVideoPlayer.this, R.string.takePhotoFail, Toast.LENGTH_SHORT).show();
                        if (!VLCApplication.isConectMSTAR) {
                            if (recOrPhoto.equals("video")) {
                                if (PreferenceUtil.getString("automatic", "on").equals("on")) {
                                    automaticReturnVideoMode();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                take_photo.setVisibility(View.VISIBLE);
                start_take_photo.setVisibility(View.GONE);
                if (kProgressHUD != null) {
                    kProgressHUD.dismiss();
                }
                if (!VLCApplication.isConectMSTAR) {
                    playRtsp();
                    playHttp();
                }
                Toast.makeText(RecVideoPlayer.this, R.string.takePhotoFail, Toast.LENGTH_SHORT).show();
                if (!VLCApplication.isConectMSTAR) {
                    if (recOrPhoto.equals("video")) {
                        if (PreferenceUtil.getString("automatic", "on").equals("on")) {
                            automaticReturnVideoMode();
                        }
                    }
                }
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VLCApplication.queue.add(stringRequest);
    }

    private void showTipDialog(final String t) {
        // The dialog is kept in a field so callers can attach the confirm and cancel listeners
        // after it is shown. Touches outside do not close it, so the user must choose a button.
        dialog = new NormalDialog(RecVideoPlayer.this);
        dialog.title(getString(R.string.tip));
        dialog.isTitleShow(true)
                .cornerRadius(5)
                .content(t)
                .contentGravity(Gravity.CENTER)
                .btnTextSize(15.5f, 15.5f)
                .widthScale(0.85f)
                .btnText(mStringBts)
                .show();
        dialog.setCanceledOnTouchOutside(false);
    }

    public void enterSetting(View view) {
        // While recording, the user must confirm; the confirm stops recording through
        // checkSDAndStopRec(3), and stopRec then opens settings. When not recording, the countdown
        // and previews are stopped and settings open at once. Both paths set oneCome so onResume
        // restarts recording on return.
        if (recBtnState) {
            showTipDialog(getString(R.string.settingTip));
            dialog.setOnBtnClickL(new OnBtnClickL() {
                                      @Override
                                      public void onBtnClick() {
                                          // The dialog work and HUD are moved onto the UI thread
                                          // before the stop request is queued.
                                          RecVideoPlayer.this.runOnUiThread(new Runnable() {
                                              @Override
                                              public void run() {
                                                  dialog.dismiss();
                                                  showProgress(getString(R.string.openSettingNow));
                                                  if (rtspPlayer.isPlaying()) {
                                                      rtspPlayer.stop();
                                                  }
                                                  if (httpPlayer.isStreaming()) {
                                                      httpPlayer.stopPlayback();
                                                  }
                                                  checkSDAndStopRec(3);
                                              }
                                          });
                                      }
                                  }, new OnBtnClickL() {
                                      @Override
                                      public void onBtnClick() {
                                          dialog.dismiss();
                                      }
                                  }
            );
        } else {
            if (modeTimer != null) {
                modeTimer.cancel();
            }
            if (rtspPlayer.isPlaying()) {
                rtspPlayer.stop();
            }
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
            startActivity(new Intent(RecVideoPlayer.this, RecSetting.class));
            oneCome = 1;
        }
    }

    public void enterFilesManager(View view) {
        // Same flow as enterSetting, with order 4 so stopRec opens the file manager instead.
        if (recBtnState) {
            showTipDialog(getString(R.string.filesManager));
            dialog.setOnBtnClickL(new OnBtnClickL() {
                                      @Override
                                      public void onBtnClick() {
                                          RecVideoPlayer.this.runOnUiThread(new Runnable() {
                                              @Override
                                              public void run() {
                                                  dialog.dismiss();
                                                  showProgress(getString(R.string.filesManagerNow));
                                                  if (rtspPlayer.isPlaying()) {
                                                      rtspPlayer.stop();
                                                  }
                                                  if (httpPlayer.isStreaming()) {
                                                      httpPlayer.stopPlayback();
                                                  }
                                                  checkSDAndStopRec(4);
                                              }
                                          });
                                      }
                                  }, new OnBtnClickL() {
                                      @Override
                                      public void onBtnClick() {
                                          dialog.dismiss();
                                      }
                                  }
            );
        } else {
            if (modeTimer != null) {
                modeTimer.cancel();
            }
            if (rtspPlayer.isPlaying()) {
                rtspPlayer.stop();
            }
            if (httpPlayer.isStreaming()) {
                httpPlayer.stopPlayback();
            }
            startActivity(new Intent(RecVideoPlayer.this, FilesManager.class));
            oneCome = 1;
        }
    }

    /**
     * Created without a Looper during activity construction, so it runs on the main thread. Timer
     * threads, the status thread and receivers post codes here, and every view change happens on
     * that thread.
     */
    Handler timerHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Code 1 from loadTimer refreshes the phone date and time labels once a second.
                case 1:
                    load_data.setText(getPhoneDate());
                    load_time.setText(getPhoneTime());
                    break;
                // Code 2 is the continuous clock used when segment length is 0. The second rolls
                // over when it reaches 60, so the display shows 00 to 59 and then resets with the
                // minute advanced. The minute display moves to two plain digits from 10 on.
                case 2:
                    rec_time.setVisibility(View.VISIBLE);
                    second += 1;
                    if (second < 10) {
                        rec_second.setText("0" + second);
                    } else {
                        rec_second.setText("" + second);
                    }
                    if (second >= 60) {
                        second = 0;
                        rec_second.setText("0" + second);
                        minute += 1;
                        if (minute < 10) {
                            rec_minute.setText("0" + minute);
                        } else {
                            rec_minute.setText("" + minute);
                        }
                        lockRec.setVisibility(View.GONE);
                    }
                    break;
                // Code 3 is the segmented clock. Once minute reaches subsection (3, 5 or 10), it
                // wraps to 0 to follow each new file segment, and the lock icon is hidden at the
                // wrap. The minute is printed with two digits, as in code 2.
                case 3:
                    rec_time.setVisibility(View.VISIBLE);
                    if (minute >= subsection) {
                        lockRec.setVisibility(View.GONE);
                        minute = 0;
                    }
                    rec_minute.setText((minute < 10 ? "0" : "") + minute);
                    second += 1;
                    if (second < 10) {
                        rec_second.setText("0" + second);
                    } else {
                        rec_second.setText("" + second);
                    }
                    if (second >= 60) {
                        second = 0;
                        rec_second.setText("0" + second);
                        minute += 1;
                        rec_minute.setText((minute < 10 ? "0" : "") + minute);
                    }
                    break;
                // Code 4 from modeTimer counts up to 10 and then switches back to record mode once
                // and stops the timer.
                case 4:
                    time_10s += 1;
                    if (time_10s == 10) {
                        switchVideoMode();
                        if (modeTimer != null) {
                            modeTimer.cancel();
                        }
                    }
                    break;
                // Code 5 comes from timer_refresh every 10 seconds. It restarts whichever player is
                // not running, so a stream that dropped is reopened without user action.
                case 5:
                    if (!httpPlayer.isStreaming()) {
                        playHttp();
                    }
                    if (!rtspPlayer.isPlaying()) {
                        playRtsp();
                    }
                    break;
                // Codes 6, 7 and 8 come from the device status socket. 7 and 8 reuse showRecStopped
                // and showRecFromZero, whose recBtnState guards make repeated status lines harmless.
                case 6:
                    lockRec.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    showRecStopped();
                    break;
                case 8:
                    showRecFromZero();
                    break;
                // Codes 9 to 12 come from the local broadcast receivers. LockOn and LockOff show
                // or hide the lock icon. MuteOn stores audio as "off" and MuteOff stores it as
                // "on", with the matching button shown.
                case 9:
                    lockRec.setVisibility(View.VISIBLE);
                    break;
                case 10:
                    lockRec.setVisibility(View.GONE);
                    break;
                case 11:
                    open_voice.setVisibility(View.GONE);
                    close_voice.setVisibility(View.VISIBLE);
                    PreferenceUtil.commitString("audio", "off");
                    break;
                case 12:
                    open_voice.setVisibility(View.VISIBLE);
                    close_voice.setVisibility(View.GONE);
                    PreferenceUtil.commitString("audio", "on");
                    break;
            }
        }
    };
    /**
     * LibVLC event types arrive in the message Bundle under "event". Playing and error both end in
     * hiding the loading spinner; other events are ignored.
     */
    private Handler mVlcHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null || msg.getData() == null)
                return;
            switch (msg.getData().getInt("event")) {
                case EventHandler.MediaPlayerPlaying:
                    // Any queued buffer-end message is removed first, so a burst of playing events
                    // hides the spinner once.
                    mHandler.removeMessages(HANDLER_BUFFER_END);
                    mHandler.sendEmptyMessage(HANDLER_BUFFER_END);
                    break;
                case EventHandler.MediaPlayerEncounteredError:
                    hideLoading();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Runs the buffering and surface-size work on the main thread, where the view changes must
     * happen.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_BUFFER_START:
                    showLoading();
                    break;
                case HANDLER_BUFFER_END:
                    hideLoading();
                    break;
                case HANDLER_SURFACE_SIZE:
                    changeSurfaceSize();
                    break;
            }
        }
    };

    /**
     * Sizes the RTSP view to the chosen mode while the surface buffer keeps the video size. For
     * example, 1280x720 video with a sample ratio of 1 on a 1080x1920 portrait screen gives ar
     * 1.778 and dar 0.5625, so best fit sets the height to 1080 / 1.778 = 607.
     */
    private void changeSurfaceSize() {
        // get screen size
        int dw = getWindow().getDecorView().getWidth();
        int dh = getWindow().getDecorView().getHeight();
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The decor view may still report the old orientation's size, so width and height are
        // swapped to match the current orientation.
        if (dw > dh && isPortrait || dw < dh && !isPortrait) {
            int d = dw;
            dw = dh;
            dh = d;
        }
        // Before layout the decor reports zero, and the work stops here rather than divide by
        // zero.
        if (dw * dh == 0) {
            return;
        }
        // A sample ratio other than 1 scales only the width, giving the display width of
        // non-square pixels.
        double sar = (double) mSarNum / mSarDen;
        double vw;
        double vh;
        if (sar == 1.0d) {
            vw = mVideoWidth;
            vh = mVideoHeight;
        } else {
            vw = mVideoWidth * sar;
            vh = mVideoHeight;
        }
        // video aspect ratio
        double ar = vw / vh;
        // screen aspect ratio
        double dar = (double) dw / dh;
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                if (dar < ar)
                    dh = (int) (dw / ar);
                else
                    dw = (int) (dh * ar);
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = (int) (dw / ar);
                break;
            case SURFACE_FIT_VERTICAL:
                dw = (int) (dh * ar);
                break;
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = (int) (dw / ar);
                else
                    dw = (int) (dh * ar);
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = (int) (dw / ar);
                else
                    dw = (int) (dh * ar);
                break;
            case SURFACE_ORIGINAL:
                dh = mVideoHeight;
                dw = mVideoWidth;
                break;
        }
        // The buffer keeps the decoded size while the layout params scale the view, so the video
        // is stretched into dw by dh.
        mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.LayoutParams lp = showRtsp.getLayoutParams();
        lp.width = dw;
        lp.height = dh;
        showRtsp.setLayoutParams(lp);
        showRtsp.invalidate();
    }

    private void showLoading() {
        mLoadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Called by LibVLC with new video geometry. Removing pending size messages folds a burst of
     * calls into one resize on the main thread.
     */
    @Override
    public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
        mVideoHeight = height;
        mVideoWidth = width;
        mVideoVisibleHeight = visible_height;
        mVideoVisibleWidth = visible_width;
        mSarNum = sar_num;
        mSarDen = sar_den;
        mHandler.removeMessages(HANDLER_SURFACE_SIZE);
        mHandler.sendEmptyMessage(HANDLER_SURFACE_SIZE);
    }

    /**
     * Used by the system UI listener and onConfigurationChanged. A zero width or height returns
     * without changing the stored values, so a valid earlier size is kept.
     */
    public void setSurfaceSize(int width, int height, int sar_num, int sar_den) {
        if (width * height == 0) {
            return;
        }
        mVideoHeight = height;
        mVideoWidth = width;
        mSarNum = sar_num;
        mSarDen = sar_den;
        Message msg = mHandler.obtainMessage(SURFACE_SIZE);
        mHandler.sendMessage(msg);
    }

    /**
     * Each receiver forwards one broadcast action to timerHandler so the UI change runs on the
     * main thread: LockOn posts 9, LockOff 10, MuteOn 11 and MuteOff 12.
     */
    class LocalReceiverLockOn extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            timerHandler.sendEmptyMessage(9);
        }
    }

    class LocalReceiverLockOff extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            timerHandler.sendEmptyMessage(10);
        }
    }

    class LocalReceiverMuteOn extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            timerHandler.sendEmptyMessage(11);
        }
    }

    class LocalReceiverMuteOff extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            timerHandler.sendEmptyMessage(12);
        }
    }
}
