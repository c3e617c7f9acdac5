package com.peldelor.app.obd;

import java.util.ArrayList;
import java.util.List;

/**
 * Resets and sets up the adapter, then finds a protocol on which the car answers.
 */
public final class BusSearch {

    public interface StatusCb {
        void onStatus(String message);
    }

    public static final class Result {
        public final List<String> log = new ArrayList<>();
        public String protocolName = "";
        public boolean ok;
    }

    private static final String[] SETUP = {"ATZ", "ATE0", "ATL0", "ATH0", "ATSP0"};

    private BusSearch() {}

    /**
     * Tries automatic search first, then protocols 1-9 in turn. When none answers, the adapter is
     * put back on automatic search so later requests find the bus once the key is on.
     */
    public static Result initialize(ElmTransport elm, StatusCb onStatus) throws Exception {
        Result r = new Result();
        for (String cmd : SETUP) step(elm, cmd, r, onStatus);
        r.ok = answers(step(elm, "0100", r, onStatus));
        for (int p = 1; p <= 9 && !r.ok; p++) {
            step(elm, "ATSP" + p, r, onStatus);
            r.ok = answers(step(elm, "0100", r, onStatus));
        }
        if (!r.ok) step(elm, "ATSP0", r, onStatus);
        r.protocolName = step(elm, "ATDP", r, onStatus);
        return r;
    }

    /** The car talks when the PID support request gets its 41 00 answer. */
    private static boolean answers(String reply) {
        return reply.replace(" ", "").contains("4100");
    }

    private static String step(ElmTransport elm, String cmd, Result r, StatusCb onStatus) throws Exception {
        // ATZ resets the adapter and 0100 may start a protocol search, so both get longer.
        float timeout = cmd.equals("ATZ") || cmd.equals("0100") ? 8f : 2f;
        String reply = elm.send(cmd, timeout).replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
        String line = cmd + " → " + (reply.isEmpty() ? "(no reply)" : reply);
        r.log.add(line);
        if (onStatus != null) onStatus.onStatus(line);
        return reply;
    }
}
