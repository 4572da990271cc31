package com.example.administrator.dazhi_dvr.module.recording.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows an MJPEG stream: a thread reads the frames of the source and draws each on the surface.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {

    public static final int SIZE_STANDARD = 1;
    public static final int SIZE_BEST_FIT = 4;

    public MjpegViewThread thread;
    /**
     * Written on the UI thread and read by the reader thread on every pass.
     */
    private volatile MjpegInputStream mIn;
    private volatile boolean mRun;
    private volatile boolean surfaceDone;
    private volatile Bitmap lastFrame;
    private boolean showFps;
    private int displayMode = SIZE_STANDARD;
    private int dispWidth, dispHeight, resWidth, resHeight;

    public MjpegView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public class MjpegViewThread extends Thread {
        private final MjpegInputStream in;

        MjpegViewThread(MjpegInputStream in) {
            this.in = in;
        }

        public void setSurfaceSize(int width, int height) {
            dispWidth = width;
            dispHeight = height;
        }

        @Override
        public void run() {
            // Ends on stopPlayback or when a newer source replaces this one.
            while (mRun && in == mIn) {
                try {
                    Bitmap bm = in.readMjpegFrame();
                    // An undecodable frame is skipped and the next is read.
                    if (bm == null) {
                        continue;
                    }
                    lastFrame = bm;
                    // Without a surface (none yet, or hidden) the frames are only read.
                    Canvas c = surfaceDone ? getHolder().lockCanvas() : null;
                    if (c != null) {
                        c.drawColor(Color.BLACK);
                        // Cleared to black first, so the margins around a smaller frame keep no
                        // old pixels.
                        c.drawBitmap(bm, null, destRect(bm.getWidth(), bm.getHeight()), null);
                        // Every locked canvas must be posted back, or the surface stays locked.
                        getHolder().unlockCanvasAndPost(c);
                    }
                } catch (IOException e) {
                    // End of stream, or closed by stopPlayback.
                    if (in == mIn) {
                        // An older source's thread leaves mRun alone, since the newer source has
                        // already set it true.
                        mRun = false;
                    }
                }
            }
        }
    }

    /** Where the frame goes: its own (or the set resolution's) size, best fit keeping its aspect, or filling the size set (any other mode). */
    private Rect destRect(int bmw, int bmh) {
        int w = dispWidth;
        int h = dispHeight;
        if (displayMode == SIZE_STANDARD) {
            w = resWidth > 0 ? resWidth : bmw;
            h = resHeight > 0 ? resHeight : bmh;
        } else if (displayMode == SIZE_BEST_FIT) {
            // A 640x480 frame on 1920x1080 first gives h = 1440, which is over 1080. So h = 1080,
            // w = 1440, and x = 240, y = 0.
            h = w * bmh / bmw;
            if (h > dispHeight) {
                h = dispHeight;
                w = h * bmw / bmh;
            }
        }
        // Centred. In SIZE_STANDARD a frame larger than the surface gets negative x and y and is
        // clipped.
        int x = (dispWidth - w) / 2;
        int y = (dispHeight - h) / 2;
        return new Rect(x, y, x + w, y + h);
    }

    public void setSource(MjpegInputStream source) {
        MjpegInputStream old = mIn;
        // Set before the old source closes, so its thread ends without clearing mRun.
        mIn = source;
        // Closing the old stream makes its thread's blocked read throw, which ends that thread.
        close(old);
        // The new thread reads only this source and stops as soon as mIn changes again.
        mRun = true;
        thread = new MjpegViewThread(source);
        thread.start();
    }

    public boolean isStreaming() {
        return mRun;
    }

    public void stopPlayback() {
        mRun = false;
        // Closing makes a blocked read throw, so the thread stops without waiting for another
        // frame.
        close(mIn);
    }

    private static void close(MjpegInputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public void showFps(boolean b) {
        showFps = b;
    }

    /** The stream's frame size, drawn as is in SIZE_STANDARD. */
    public void setResolution(int w, int h) {
        resWidth = w;
        resHeight = h;
    }

    /** The newest decoded frame. */
    public Bitmap getLastFrame() {
        // Set by the reader thread. Null before the first frame.
        return lastFrame;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Read by the reader thread before each draw.
        surfaceDone = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The area destRect centres in. Both are 0 until this first runs.
        dispWidth = width;
        dispHeight = height;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceDone = false;
    }
}
