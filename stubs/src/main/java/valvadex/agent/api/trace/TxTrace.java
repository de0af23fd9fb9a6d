/* Stands in for the valvadex agent's API: starts and ends server transactions and prints them. */
package valvadex.agent.api.trace;

import java.util.concurrent.atomic.AtomicLong;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {
    private static final AtomicLong TXID = new AtomicLong();

    private TxTrace() {
    }

    public static TraceContext startHttpTx(Request request, Response response) {
        TraceContext ctx = new TraceContext();
        ctx.txid = TXID.incrementAndGet();
        ctx.method = request.getMethod();
        ctx.uri = request.getRequestURI();
        ctx.query = request.getQueryString();
        ctx.remoteAddr = request.getRemoteAddr();
        ctx.response = response;
        ctx.startTime = System.currentTimeMillis();
        TraceContextManager.attach(ctx);
        Logger.println("TX", "start txid=" + ctx.txid + " method=" + ctx.method + " uri=" + ctx.uri + " query=" + ctx.query
                + " remote=" + ctx.remoteAddr);
        return ctx;
    }

    public static void endHttpTx(TraceContext ctx, Throwable error) {
        ctx.closed = true;
        Logger.println("TX", "end txid=" + ctx.txid + " method=" + ctx.method + " uri=" + ctx.uri + " status="
                + ctx.response.getStatus() + " elapsed=" + (System.currentTimeMillis() - ctx.startTime) + "ms error=" + error);
    }
}
