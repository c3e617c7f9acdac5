package com.peldelor.app.obd;

/**
 * A link to an ELM327 adapter: Wi-Fi, Bluetooth or USB OTG.
 */
public interface ElmTransport {
    /** Sends one command and returns the adapter's reply without the prompt. */
    String send(String cmd, float timeoutSec) throws Exception;

    void close();

    boolean isOpen();

    /** Where the link goes, e.g. wifi://host:port. */
    String label();
}
