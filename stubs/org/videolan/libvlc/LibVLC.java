// Stands in for libVLC's native player (a renderer, not rebuilt): it keeps what it is handed
// and reports MediaPlayerPlaying; it opens no connection and draws nothing.
package org.videolan.libvlc;

import android.view.Surface;

public class LibVLC {
    private String mrl;
    private boolean playing;
    private int volume;
    private float position;
    private Surface surface;
    private IVideoPlayer videoPlayer;

    /**
     * Reports MediaPlayerPlaying at once on the caller's thread, though no stream is opened.
     */
    public void playMyMRL(String mrl) {
        this.mrl = mrl;
        playing = true;
        EventHandler.getInstance().callHandlers(EventHandler.MediaPlayerPlaying);
    }

    /** The MRL last handed to playMyMRL. */
    public String getMRL() {
        return mrl;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        playing = false;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public void attachSurface(Surface surface, IVideoPlayer player) {
        this.surface = surface;
        this.videoPlayer = player;
    }

    public void detachSurface() {
        surface = null;
        videoPlayer = null;
    }
}
