// Stands in for XSocket's UdpMsg: one received datagram's text.
package com.blanke.xsocket.udp.client.bean;

public class UdpMsg {
    private final String sourceDataString;

    public UdpMsg(String sourceDataString) {
        this.sourceDataString = sourceDataString;
    }

    public String getSourceDataString() {
        return sourceDataString;
    }
}
