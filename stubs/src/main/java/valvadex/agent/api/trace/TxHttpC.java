/* Stands in for the valvadex agent's API: starts and ends outgoing call steps of a trace and prints them. */
package valvadex.agent.api.trace;

import valvadex.agent.Logger;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;

public class TxHttpC {
    private TxHttpC() {
    }

    public static HttpcContext startHttpCall(HttpCallSpec spec, TraceContext ctx) {
        if (TraceContext.isNullOrClosed(ctx)) {
            return null;
        }
        HttpcContext call = new HttpcContext();
        call.context = ctx;
        call.spec = spec;
        call.startTime = System.currentTimeMillis();
        Logger.println("HTTPC", "start txid=" + ctx.txid + " driver=" + spec.driver + " " + spec.host + ":" + spec.port
                + " url=" + spec.url + " stepId=" + spec.stepId);
        return call;
    }

    public static void endHttpc(HttpcContext call, int status, String message, Throwable error) {
        HttpCallSpec spec = call.spec;
        Logger.println("HTTPC", "end txid=" + call.context.txid + " driver=" + spec.driver + " " + spec.host + ":" + spec.port
                + " url=" + spec.url + " status=" + status + " elapsed=" + (System.currentTimeMillis() - call.startTime)
                + "ms error=" + error);
    }
}
