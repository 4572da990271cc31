// Stands in for libVLC's EventHandler: sends player events to the added Handlers, the event
// type in the Message's Bundle under "event".
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventHandler {
    public static final int MediaPlayerPlaying = 0x104;
    public static final int MediaPlayerEncounteredError = 0x10a;

    private static final EventHandler INSTANCE = new EventHandler();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public static EventHandler getInstance() {
        return INSTANCE;
    }

    public void addHandler(Handler h) {
        if (!handlers.contains(h)) handlers.add(h);
    }

    public void removeHandler(Handler h) {
        handlers.remove(h);
    }

    /**
     * Only playMyMRL calls this here, and only with MediaPlayerPlaying; no error event is ever
     * sent.
     */
    public void callHandlers(int event) {
        for (Handler h : handlers) {
            Bundle b = new Bundle();
            b.putInt("event", event);
            Message msg = Message.obtain();
            msg.setData(b);
            h.sendMessage(msg);
        }
    }
}
