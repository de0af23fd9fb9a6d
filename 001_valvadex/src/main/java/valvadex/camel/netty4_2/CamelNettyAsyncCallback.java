/*
 * Decorates a Camel AsyncCallback so that an outgoing HTTP call trace ends before the original
 * callback runs. done reads the response status and any exception on the exchange, passes them to
 * TxHttpC.endHttpc with the stored context, and logs a debug line. The original callback runs in
 * finally, so it is reached even when any tracing step throws.
 */
package valvadex.camel.netty4_2;

import org.apache.camel.AsyncCallback;
import org.apache.camel.Exchange;

import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.trace.HttpcContext;

public class CamelNettyAsyncCallback implements AsyncCallback {
    private final AsyncCallback origin;
    private final HttpcContext context;
    private final Exchange exchange;

    public CamelNettyAsyncCallback(AsyncCallback origin, HttpcContext context, Exchange exchange) {
        this.origin = origin;
        this.context = context;
        this.exchange = exchange;
    }

    @Override
    public void done(boolean doneSync) {
        try {
            int status = CamelNettyHttpcTrace.getResponseStatus(exchange);
            Throwable error = exchange == null ? null : exchange.getException();
            // txid is 0 when the HTTP context carries no trace context; it feeds only the debug
            // line.
            long txid = context.context == null ? 0L : context.context.txid;
            TxHttpC.endHttpc(context, status, null, error);
            CamelNettyTrace.debug(new StringBuilder("producer end status=").append(status).append(" txid=").append(txid).append(" exchangeId=").append(CamelNettyTrace.exchangeId(exchange)).append(error == null ? "" : new StringBuilder(" error=").append(error).toString()).toString());
        } catch (Throwable t) {
            CamelNettyTrace.error("producer callback end", t);
        } finally {
            this.origin.done(doneSync);
        }

    }
}
