/*
 * Plays one recorder video with LibVLC. init builds the MRL from the video_play name, obtains the
 * LibVLC instance and registers for surface callbacks and player events, then loadData starts
 * playback with the spinner shown. The surface callbacks attach and detach LibVLC's video output,
 * setSurfaceSize resizes the buffer to the decoded video, and the event handler hides the spinner
 * once playback starts or fails. closePlayer, which back also reaches, stops playback and
 * unregisters the handler before finishing.
 */
package com.example.administrator.dazhi_dvr.module.load_files.ui;

import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;

import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.Util;
import org.videolan.libvlc.VLCApplication;

/**
 * Plays one video of the recorder through LibVLC (extras video_play = file name, isLock 1 = a
 * locked file in RO/). "phone" 0 means on the recorder; no other source is played here.
 */
public class PlayerActivity extends BaseActivity implements SurfaceHolder.Callback, IVideoPlayer {

    private SurfaceView surfaceView;
    private SurfaceHolder mSurfaceHolder;
    private ProgressBar mLoadingView;
    /**
     * Stays null when Util.getLibVlcInstance throws. Every use checks for null, so in that case
     * nothing plays and the spinner is never shown.
     */
    private LibVLC mLibVLC;
    private String mrl;

    @Override
    protected int setViewId() {
        return R.layout.player_activity;
    }

    @Override
    protected void findView() {
        surfaceView = (SurfaceView) findViewById(R.id.player_surface);
        mLoadingView = (ProgressBar) findViewById(R.id.player_loading);
    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);
        String name = getIntent().getStringExtra("video_play");
        // For example, the name a.MP4 with isLock 1 gives .../CARDV/MOVIE/RO/a.MP4, and any other
        // isLock gives .../CARDV/MOVIE/a.MP4.
        if (getIntent().getIntExtra("isLock", 0) == 1) {
            mrl = "http://192.168.1.254/CARDV/MOVIE/RO/" + name;
        } else {
            mrl = "http://192.168.1.254/CARDV/MOVIE/" + name;
        }
        try {
            mLibVLC = Util.getLibVlcInstance();
        } catch (LibVlcException e) {
            e.printStackTrace();
        }
        mSurfaceHolder = surfaceView.getHolder();
        mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
        // The surface is created only after onCreate returns, so playback starts first and the
        // video output is attached later, when surfaceCreated runs.
        mSurfaceHolder.addCallback(this);
        // Paired with removeHandler in closePlayer.
        EventHandler.getInstance().addHandler(mVlcHandler);
    }

    @Override
    protected void initEvents() {
    }

    @Override
    protected void loadData() {
        if (mLibVLC != null) {
            mLoadingView.setVisibility(View.VISIBLE);
            // The spinner stays visible until the handler sees MediaPlayerPlaying or
            // MediaPlayerEncounteredError.
            mLibVLC.playMyMRL(mrl);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (mLibVLC != null) {
            // Passing this as the IVideoPlayer lets LibVLC call setSurfaceSize back.
            mLibVLC.attachSurface(surfaceHolder.getSurface(), this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (mLibVLC != null) {
            // Attached again on every format or size change, so LibVLC draws to the current
            // surface.
            mLibVLC.attachSurface(surfaceHolder.getSurface(), this);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (mLibVLC != null) {
            // Detached so LibVLC stops drawing to a surface that is being destroyed.
            mLibVLC.detachSurface();
        }
    }

    @Override
    public void setSurfaceSize(final int width, final int height, int visible_width, int visible_height, int sar_num, int sar_den) {
        // LibVLC tells the video's size from its own thread; the buffer takes it on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A size of 0 in either dimension is skipped, which keeps the buffer's current
                // size.
                if (width * height != 0) {
                    mSurfaceHolder.setFixedSize(width, height);
                }
            }
        });
    }

    /**
     * Created in a field initializer while the activity is built on the main thread, so
     * handleMessage runs there and can change mLoadingView.
     */
    private Handler mVlcHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null || msg.getData() == null)
                return;
            // The LibVLC event code is carried in the message bundle under "event", and every
            // other event is ignored.
            switch (msg.getData().getInt("event")) {
                // Playing: buffering is over, the spinner goes. An error hides it too.
                case EventHandler.MediaPlayerPlaying:
                case EventHandler.MediaPlayerEncounteredError:
                    mLoadingView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back goes through closePlayer, so playback stops and the handler is removed just as with
        // the close button.
        closePlayer(null);
    }

    public void closePlayer(View view) {
        if (mLibVLC != null) {
            // stop is called only while playing, and a player that is paused or has ended is left
            // as it is.
            if (mLibVLC.isPlaying()) {
                mLibVLC.stop();
            }
        }
        EventHandler.getInstance().removeHandler(mVlcHandler);
        finish();
    }
}
