/* Stands in for the valvadex agent: one trace (server transaction) and the values it hands on to called services. */
package valvadex.agent.trace;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ThreadLocalRandom;

import valvadex.agent.api.trace.Response;

public class TraceContext {
    public long txid;
    public long mtid;
    public String method;
    public String uri;
    public String query;
    public String remoteAddr;
    public Response response;
    public long startTime;
    public boolean closed;

    public static boolean isNullOrClosed(TraceContext ctx) {
        return ctx == null || ctx.closed;
    }

    public static String transferPOID() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int at = name.indexOf('@');
        return at < 0 ? name : name.substring(0, at);
    }

    public String transferSPEC_URL1() {
        return uri;
    }

    public String transferMTID_CALLERTX(long stepId) {
        return mtid + "," + txid + "," + stepId;
    }

    public String trasferMTID_TRACEPARENT(long stepId) {
        return mtid == 0 ? null : String.format("00-%032x-%016x-01", mtid, stepId);
    }

    public static long getNextCallerStepId() {
        return newId();
    }

    static long newId() {
        return ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    }
}
