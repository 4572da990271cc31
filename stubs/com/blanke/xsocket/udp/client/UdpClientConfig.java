// Stands in for XSocket's UdpClientConfig: the local port the UDP server binds.
package com.blanke.xsocket.udp.client;

public class UdpClientConfig {
    private int localPort;

    public int getLocalPort() {
        return localPort;
    }

    public static class Builder {
        private final UdpClientConfig config = new UdpClientConfig();

        public Builder setLocalPort(int port) {
            config.localPort = port;
            return this;
        }

        public UdpClientConfig create() {
            return config;
        }
    }
}
