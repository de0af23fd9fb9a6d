/*
 * Shared helpers for server and TCP tracing: the exchange property key for the server holder,
 * lookup of the trace a producer should join, log wrappers, and the ServerTrace holder itself.
 * Debug lines print only when the debug flag is on; error lines print regardless of it.
 */
package valvadex.camel.netty4_2;

import org.apache.camel.Exchange;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class CamelNettyTrace {
	static final String SERVER_TRACE = "valvadex.camel.netty4_2.server.trace";

	private CamelNettyTrace() {
	}

	/**
	 * The thread-local context wins when it is open. The exchange's holder covers threads with no
	 * open context, as long as the server transaction is still open.
	 */
	static TraceContext getActiveTrace(Exchange exchange) {
		TraceContext tctx = TraceContextManager.getLocalContext();
		if (!TraceContext.isNullOrClosed(tctx)) {
			return tctx;
		}
		ServerTrace holder = getServerTrace(exchange);
		if (holder != null && !TraceContext.isNullOrClosed(holder.trace)) {
			debug("producer use exchange trace txid=" + holder.trace.txid + " exchangeId=" + exchangeId(exchange));
			return holder.trace;
		}
		debug("producer skip no active trace exchangeId=" + exchangeId(exchange));
		return null;
	}

	static ServerTrace getServerTrace(Exchange exchange) {
		try {
			Object value = exchange == null ? null : exchange.getProperty(SERVER_TRACE);
			// The instanceof test also turns a missing or foreign value under the key into null,
			// rather than a ClassCastException.
			if (value instanceof ServerTrace) {
				return (ServerTrace) value;
			}
		} catch (Throwable t) {
			error("producer get server trace", t);
		}
		return null;
	}

	public static void debug(String msg) {
		if (WeaveConf.debug_camel_netty4_enabled) {
			Logger.println(WeaveConf.TAG, msg);
		}
	}

	public static void error(String msg, Throwable t) {
		// Errors are written whatever the debug flag says.
		Logger.println(WeaveConf.TAG, 10, msg, t);
	}

	static String exchangeId(Exchange exchange) {
		try {
			return exchange == null ? "null" : exchange.getExchangeId();
		} catch (Throwable t) {
			return "unknown";
		}
	}

	static String className(Object value) {
		return value == null ? "null" : value.getClass().getName();
	}

	static String throwableName(Throwable t) {
		return t == null ? "null" : t.getClass().getName() + ":" + t.getMessage();
	}

	/**
	 * The holder carries the server transaction, the response adapter that is filled at end, and
	 * the thread's context from before the start, which may be null.
	 */
	static class ServerTrace {
		final TraceContext trace;
		final CamelNettyResponse response;
		final TraceContext previousTrace;

		ServerTrace(TraceContext trace, CamelNettyResponse response, TraceContext previousTrace) {
			this.trace = trace;
			this.response = response;
			this.previousTrace = previousTrace;
		}
	}
}
