package com.peldelor.app.obd;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Command I/O over a pair of streams, shared by the stream-based links (Wi-Fi, Bluetooth).
 * Reads poll what is available, so a link whose reads would block still meets the deadline.
 */
public abstract class ElmIo implements ElmTransport {

    protected abstract InputStream in();

    protected abstract OutputStream out();

    /** Discards whatever the adapter has sent unasked, such as a greeting. */
    protected void drain() throws Exception {
        InputStream in = in();
        byte[] buf = new byte[256];
        while (in.available() > 0 && in.read(buf) > 0) { }
    }

    @Override public String send(String cmd, float timeoutSec) throws Exception {
        drain();
        OutputStream out = out();
        out.write((cmd + "\r").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        long deadline = System.currentTimeMillis() + (long) (timeoutSec * 1000);
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[64];
        InputStream in = in();
        while (System.currentTimeMillis() < deadline && sb.length() < 4096) {
            int n = in.available() > 0 ? in.read(buf) : 0;
            if (n <= 0) { Thread.sleep(15); continue; }
            sb.append(new String(buf, 0, n, StandardCharsets.US_ASCII));
            // ">" is the ELM prompt and marks the end of a reply.
            if (sb.indexOf(">") >= 0) break;
        }
        return sb.toString().replace(">", "").trim();
    }
}
