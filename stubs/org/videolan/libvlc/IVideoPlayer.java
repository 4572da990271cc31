// Stands in for libVLC's IVideoPlayer: the video size callback of the view that shows a stream.
package org.videolan.libvlc;

public interface IVideoPlayer {
    /**
     * This stub's LibVLC never calls this.
     */
    void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
