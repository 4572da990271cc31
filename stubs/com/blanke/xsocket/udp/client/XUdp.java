// Stands in for XSocket's XUdp: one shared UDP server on a local port that hands each
// datagram, as a UdpMsg, to its listeners on a receive thread.
package com.blanke.xsocket.udp.client;

import com.blanke.xsocket.udp.client.bean.UdpMsg;
import com.blanke.xsocket.udp.client.listener.UdpClientListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XUdp {
    private static final XUdp INSTANCE = new XUdp();
    private final List<UdpClientListener> listeners = new CopyOnWriteArrayList<>();
    private UdpClientConfig config = new UdpClientConfig();
    private DatagramSocket socket;

    public static XUdp getUdpClient() {
        return INSTANCE;
    }

    public void config(UdpClientConfig config) {
        this.config = config;
    }

    public void addUdpClientListener(UdpClientListener l) {
        if (!listeners.contains(l)) listeners.add(l);
    }

    public void removeUdpClientListener(UdpClientListener l) {
        listeners.remove(l);
    }

    /** Binds the configured port once; a server already running is left as it is. */
    public synchronized void startUdpServer() {
        if (socket != null && !socket.isClosed()) return;
        final DatagramSocket s;
        try {
            s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(config.getLocalPort()));
        } catch (IOException e) {
            for (UdpClientListener l : listeners) l.onError(this, e.getMessage(), e);
            return;
        }
        socket = s;
        Thread t = new Thread("XUdp-receive") {
            @Override
            public void run() {
                byte[] buf = new byte[2048];
                while (!s.isClosed()) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        s.receive(p);
                    } catch (IOException e) {
                        break; // closed by closeSocket
                    }
                    UdpMsg msg = new UdpMsg(new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8));
                    for (UdpClientListener l : listeners) l.onReceive(XUdp.this, msg);
                }
            }
        };
        t.setDaemon(true);
        t.start();
        for (UdpClientListener l : listeners) l.onStarted(this);
    }

    public synchronized void closeSocket() {
        if (socket == null) return;
        socket.close();
        socket = null;
        for (UdpClientListener l : listeners) l.onStoped(this);
    }
}
