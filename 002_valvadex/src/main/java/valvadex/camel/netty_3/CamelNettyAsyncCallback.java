/*
 * Decorates a Camel AsyncCallback so that, when the exchange completes, the HTTP client call
 * started for it is closed. The call is closed with the response status and the exchange's
 * exception, and then the wrapped callback is invoked.
 */
package valvadex.camel.netty_3;

import org.apache.camel.AsyncCallback;
import org.apache.camel.Exchange;

import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.trace.HttpcContext;

public class CamelNettyAsyncCallback implements AsyncCallback {
    private final AsyncCallback origin;
    /**
     * wrapProducer, the shown creator, only builds this callback with a non-null context.
     */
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
            // txid is used only in the debug line. It is 0 when the context carries no trace.
            long txid = context.context == null ? 0 : context.context.txid;

            TxHttpC.endHttpc(context, status, null, error);
            CamelNettyTrace.debug("producer end status=" + status
                    + " txid=" + txid
                    + " exchangeId=" + CamelNettyTrace.exchangeId(exchange)
                    + (error == null ? "" : " error=" + error));
        } catch (Throwable t) {
            CamelNettyTrace.error("producer callback end", t);
        } finally {
            // origin.done runs in finally, so Camel's routing continues even when ending the trace
            // throws.
            origin.done(doneSync);
        }
    }
}
