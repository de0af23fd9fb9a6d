/*
 * Opens one server HTTP transaction per Camel exchange and closes it again, putting back the
 * context the thread held before. startServer checks the tracing flag, the exchange and that the
 * message is an HttpRequest, and skips an exchange that already has a holder under
 * CamelNettyTrace.SERVER_TRACE. Otherwise it wraps the request with an empty response, records the
 * thread's context, calls TxTrace.startHttpTx and stores a ServerTrace on the exchange. endServer
 * takes that holder off the exchange, picks the error, ends the transaction and restores the
 * thread context. Past their first checks, both public methods log any Throwable instead of
 * throwing it.
 */
package valvadex.camel.netty_3;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

import org.apache.camel.Exchange;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class CamelNettyServerTrace {
    private CamelNettyServerTrace() {
    }

    public static void startServer(Exchange exchange, ChannelHandlerContext ctx, Object message) {
        if (!WeaveConf.trace_camel_netty3_enabled) {
            CamelNettyTrace.debug("server skip trace disabled");
            return;
        }
        if (exchange == null) {
            CamelNettyTrace.debug("server skip exchange null");
            return;
        }
        // Any other message type gets no transaction; its class name goes to the debug log.
        if (!(message instanceof HttpRequest)) {
            CamelNettyTrace.debug("server skip non-http msg=" + CamelNettyTrace.className(message));
            return;
        }
        try {
            // A transaction already kept on the exchange is not started twice.
            if (exchange.getProperty(CamelNettyTrace.SERVER_TRACE) != null) {
                CamelNettyTrace.debug("server skip duplicate exchangeId=" + CamelNettyTrace.exchangeId(exchange));
                return;
            }
            startTrace(exchange, ctx, (HttpRequest) message);
        } catch (Throwable t) {
            CamelNettyTrace.error("server start", t);
        }
    }

    private static void startTrace(Exchange exchange, ChannelHandlerContext ctx, HttpRequest message) {
        CamelNettyRequest req = new CamelNettyRequest(ctx, message);
        // The response wrapper starts empty; endTrace fills it with the outgoing response.
        CamelNettyResponse resp = new CamelNettyResponse();

        // Read before startHttpTx, so that the end puts back what this thread held before the request.
        TraceContext previousTrace = TraceContextManager.getLocalContext();
        TraceContext tctx = TxTrace.startHttpTx(req, resp);
        // No transaction: nothing is stored on the exchange, so the matching endServer logs no
        // holder and returns.
        if (tctx == null) {
            CamelNettyTrace.debug("server start returned null method=" + req.getMethod()
                    + " uri=" + req.getRequestURI()
                    + " exchangeId=" + CamelNettyTrace.exchangeId(exchange));
            return;
        }

        exchange.setProperty(CamelNettyTrace.SERVER_TRACE, new CamelNettyTrace.ServerTrace(tctx, resp, previousTrace));
        CamelNettyTrace.debug("server start method=" + req.getMethod()
                + " uri=" + req.getRequestURI()
                + " query=" + req.getQueryString()
                + " remote=" + req.getRemoteAddr()
                + " txid=" + tctx.txid
                + " exchangeId=" + CamelNettyTrace.exchangeId(exchange));
    }

    /**
     * No flag check here, so a transaction opened before tracing was switched off still ends.
     */
    public static void endServer(Exchange exchange, Object response, Throwable error) {
        if (exchange == null) {
            CamelNettyTrace.debug("server end skip exchange null");
            return;
        }
        try {
            CamelNettyTrace.ServerTrace holder = CamelNettyTrace.getServerTrace(exchange);
            if (holder == null) {
                CamelNettyTrace.debug("server end skip no holder exchangeId=" + CamelNettyTrace.exchangeId(exchange));
                return;
            }
            // Removed before the end, so a second endServer for the exchange does not end it twice.
            exchange.removeProperty(CamelNettyTrace.SERVER_TRACE);
            endTrace(exchange, holder, response, error);
        } catch (Throwable t) {
            CamelNettyTrace.error("server end", t);
        }
    }

    private static void endTrace(Exchange exchange, CamelNettyTrace.ServerTrace holder, Object response, Throwable error) {
        // Set before endHttpTx, so the wrapper holds the outgoing response when the transaction
        // ends.
        holder.response.setResponse(response);
        // The thrown error comes first, else the exception the exchange holds, or the one caught when the
        // response handled the failure; it may be null.
        Throwable actualError = error != null ? error : exchange.getException();
        if (actualError == null) {
            // The typed getProperty gives null when no exception was caught, leaving actualError
            // null.
            actualError = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Throwable.class);
        }
        try {
            TxTrace.endHttpTx(holder.trace, actualError);
        } finally {
            restorePreviousTrace(holder);
        }
        CamelNettyTrace.debug("server end status=" + holder.response.getStatus()
                + " txid=" + holder.trace.txid
                + " exchangeId=" + CamelNettyTrace.exchangeId(exchange)
                + (actualError == null ? "" : " error=" + actualError));
    }

    /**
     * Example: an open earlier context A with ended trace B attaches A again; no earlier context
     * with B still on the thread detaches; another open context C attached in the meantime is
     * kept.
     */
    private static void restorePreviousTrace(CamelNettyTrace.ServerTrace holder) {
        try {
            TraceContext previous = holder.previousTrace;
            // The earlier context is attached again only when it is another one that is still open.
            if (previous != null && previous != holder.trace && !TraceContext.isNullOrClosed(previous)) {
                TraceContextManager.attach(previous);
                CamelNettyTrace.debug("server restore previous txid=" + previous.txid + " endedTxid=" + holder.trace.txid);
                return;
            }
            // Detached only when the thread holds the ended trace or nothing open; another open context stays.
            TraceContext current = TraceContextManager.getLocalContext();
            if (current == holder.trace || TraceContext.isNullOrClosed(current)) {
                TraceContextManager.detach();
            } else {
                CamelNettyTrace.debug("server restore keep local txid=" + current.txid + " endedTxid=" + holder.trace.txid);
            }
        } catch (Throwable t) {
            // Logged under its own message, so a restore failure is told apart from a failure to
            // end the transaction.
            CamelNettyTrace.error("server restore previous trace", t);
        }
    }
}
