package com.peldelor.app.obd;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * WiFi ELM327 adapter: a raw TCP socket to host:port (default 192.168.0.10:35000).
 *
 * Command I/O comes from ElmIo; this just owns the socket.
 */
public class WifiElm extends ElmIo {
    public static final String DEFAULT_HOST = System.getProperty("fred.wifi.host", "192.168.0.10");
    public static final int DEFAULT_PORT = Integer.getInteger("fred.wifi.port", 35000);
    public static final String DEFAULT_TARGET = "wifi://" + DEFAULT_HOST + ":" + DEFAULT_PORT;

    private Socket socket;
    private final String host;
    private final int port;

    public WifiElm(String host, int port) {
        // A null or empty host, or a port of zero or below, falls back to the defaults.
        this.host = host != null && !host.isEmpty() ? host : DEFAULT_HOST;
        this.port = port > 0 ? port : DEFAULT_PORT;
    }

    /** Quick reachability check. */
    public static boolean ping(String host, int port) {
        try (Socket s = new Socket()) {
            // A 2-second connect timeout; any failure counts as unreachable.
            s.connect(new InetSocketAddress(host, port), 2000);
            return true;
        } catch (Exception e) { return false; }
    }

    public void open() throws Exception {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 5000);
        // Reads block at most 200 ms, then throw SocketTimeoutException.
        socket.setSoTimeout(200);           // short read slices
        Thread.sleep(300); drain();         // let a greeting settle, then clear it
    }

    @Override protected InputStream in() {
        // Wraps the checked IOException so the overrides match ElmIo's signatures.
        try { return socket.getInputStream(); } catch (Exception e) { throw new RuntimeException(e); }
    }
    @Override protected OutputStream out() {
        try { return socket.getOutputStream(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Override public void close() {
        try { if (socket != null) socket.close(); } catch (Exception ignore) {}
        socket = null;
    }
    /**
     * isConnected() stays true after close, so isClosed() is also checked.
     */
    @Override public boolean isOpen() { return socket != null && socket.isConnected() && !socket.isClosed(); }
    @Override public String label() { return "wifi://" + host + ":" + port; }
}
