/*
 * Wraps each incoming Camel Netty HTTP request in an agent HTTP transaction and closes that
 * transaction once the reply is known. startServer builds request and response adapters and opens
 * the transaction. It then stores a ServerTrace holder on the exchange under
 * CamelNettyTrace.SERVER_TRACE, together with whatever trace was local to the thread beforehand.
 * endServer takes the holder off the exchange, fills in the response and error, ends the
 * transaction, and then reattaches or detaches the thread's trace context. startServer must run
 * first for an exchange, or endServer finds no holder and does nothing.
 */
package valvadex.camel.netty4_2;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

import org.apache.camel.Exchange;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class CamelNettyServerTrace {
	private CamelNettyServerTrace() {
	}

	/**
	 * The checks are ordered from cheapest to most specific. Only HttpRequest messages open a
	 * transaction, so any other message object passed in is ignored.
	 */
	public static void startServer(Exchange exchange, ChannelHandlerContext ctx, Object msg) {
		if (!WeaveConf.trace_camel_netty4_enabled) {
			CamelNettyTrace.debug("server skip trace disabled");
			return;
		}
		if (exchange == null) {
			CamelNettyTrace.debug("server skip exchange null");
			return;
		}
		if (!(msg instanceof HttpRequest)) {
			CamelNettyTrace.debug("server skip non-http msg=" + CamelNettyTrace.className(msg));
			return;
		}
		try {
			// A holder already on the exchange means a transaction is open for it. Starting again
			// would create a second transaction and overwrite the first holder.
			if (exchange.getProperty(CamelNettyTrace.SERVER_TRACE) != null) {
				CamelNettyTrace.debug("server skip duplicate exchangeId=" + CamelNettyTrace.exchangeId(exchange));
				return;
			}
			startTrace(exchange, ctx, (HttpRequest) msg);
		} catch (Throwable t) {
			CamelNettyTrace.error("server start", t);
		}
	}

	private static void startTrace(Exchange exchange, ChannelHandlerContext ctx, HttpRequest msg) {
		CamelNettyRequest req = new CamelNettyRequest(ctx, msg);
		CamelNettyResponse resp = new CamelNettyResponse();

		// The thread's context is read before the new transaction starts, so endServer can
		// reattach it afterwards.
		TraceContext previousTrace = TraceContextManager.getLocalContext();
		TraceContext tctx = TxTrace.startHttpTx(req, resp);
		// A null context means no transaction exists. Nothing is stored, so the matching endServer
		// call exits at its no-holder check.
		if (tctx == null) {
			CamelNettyTrace.debug("server start returned null method=" + req.getMethod() + " uri=" + req.getRequestURI()
					+ " exchangeId=" + CamelNettyTrace.exchangeId(exchange));
			return;
		}

		// The holder is the only link between start and end. The response adapter is kept so
		// endTrace can fill it from the outgoing message.
		exchange.setProperty(CamelNettyTrace.SERVER_TRACE, new CamelNettyTrace.ServerTrace(tctx, resp, previousTrace));
		CamelNettyTrace.debug("server start method=" + req.getMethod() + " uri=" + req.getRequestURI() + " query="
				+ req.getQueryString() + " remote=" + req.getRemoteAddr() + " txid=" + tctx.txid + " exchangeId="
				+ CamelNettyTrace.exchangeId(exchange));
	}

	public static void endServer(Exchange exchange, Object msg, Throwable error) {
		if (exchange == null) {
			CamelNettyTrace.debug("server end skip exchange null");
			return;
		}
		try {
			CamelNettyTrace.ServerTrace holder = (CamelNettyTrace.ServerTrace) exchange
					.getProperty(CamelNettyTrace.SERVER_TRACE);
			if (holder == null) {
				CamelNettyTrace.debug("server end skip no holder exchangeId=" + CamelNettyTrace.exchangeId(exchange));
				return;
			}
			// The holder is removed before the transaction ends, so a repeated endServer call for
			// the same exchange finds nothing and cannot end the transaction twice.
			exchange.removeProperty(CamelNettyTrace.SERVER_TRACE);
			endTrace(exchange, holder, msg, error);
		} catch (Throwable t) {
			CamelNettyTrace.error("server end", t);
		}
	}

	private static void endTrace(Exchange exchange, CamelNettyTrace.ServerTrace holder, Object msg, Throwable error) {
		// The adapter receives the outgoing message before endHttpTx, so the response is in place
		// when the transaction closes.
		holder.response.setResponse(msg);
		// An explicit error takes precedence. Otherwise the exception recorded on the exchange is
		// used, or the one caught when the response handled the failure; it may be null.
		Throwable actualError = error != null ? error : exchange.getException();
		if (actualError == null) {
			actualError = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Throwable.class);
		}
		try {
			TxTrace.endHttpTx(holder.trace, actualError);
		} finally {
			restorePreviousTrace(holder);
		}
		CamelNettyTrace.debug("server end status=" + holder.response.getStatus() + " txid=" + holder.trace.txid
				+ " exchangeId=" + CamelNettyTrace.exchangeId(exchange)
				+ (actualError == null ? "" : " error=" + actualError));
	}

	/**
	 * If a different, still-open context was local before the request, it is reattached. For
	 * example, previous A and ended B leads to attach(A). Otherwise the current context is
	 * detached only when it is the ended trace or is null or closed; any other live context is
	 * left in place.
	 */
	private static void restorePreviousTrace(CamelNettyTrace.ServerTrace holder) {
		try {
			TraceContext previous = holder.previousTrace;
			if (previous != null && previous != holder.trace && !TraceContext.isNullOrClosed(previous)) {
				TraceContextManager.attach(previous);
				CamelNettyTrace.debug("server restore previous txid=" + previous.txid + " endedTxid=" + holder.trace.txid);
				return;
			}
			TraceContext current = TraceContextManager.getLocalContext();
			if (current == holder.trace || TraceContext.isNullOrClosed(current)) {
				TraceContextManager.detach();
			} else {
				CamelNettyTrace.debug(
						"server restore keep local txid=" + current.txid + " endedTxid=" + holder.trace.txid);
			}
		} catch (Throwable t) {
			CamelNettyTrace.error("server restore previous trace", t);
		}
	}
}
