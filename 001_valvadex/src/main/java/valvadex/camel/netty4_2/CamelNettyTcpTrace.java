/*
 * Records an outgoing Camel Netty TCP call as an external-call step of the active transaction,
 * tracked per Netty channel. startTcpProducer finds the active trace, first on the thread and then
 * from the server holder on the exchange. It opens the step and keeps its HttpcContext in a
 * channel attribute. endTcpProducer clears that attribute and closes the step. A channel therefore
 * carries at most one open step at a time.
 */
package valvadex.camel.netty4_2;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.camel.Exchange;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;

public class CamelNettyTcpTrace {
	private static final String DRIVER_TCP = "NettyTcp";
	/**
	 * Its presence blocks a second start on the same channel until endTcpProducer clears it.
	 */
	private static final AttributeKey<HttpcContext> TCP_STEP = AttributeKey
			.valueOf("valvadex.camel.netty4_2.tcpstep");

	private CamelNettyTcpTrace() {
	}

	public static void startTcpProducer(Exchange exchange, Channel channel, Object producer) {
		try {
			if (checkSkipStart(exchange, channel, producer)) {
				return;
			}
			TraceContext tctx = CamelNettyTrace.getActiveTrace(exchange);
			if (tctx == null) {
				CamelNettyTrace
						.debug("tcp start skip no active trace exchangeId=" + CamelNettyTrace.exchangeId(exchange));
				return;
			}
			startStep(exchange, channel, tctx);
		} catch (Throwable t) {
			CamelNettyTrace.error("tcp producer start", t);
		}
	}

	/**
	 * Returns true to skip. The conditions are checked in order: tracing disabled, no channel,
	 * HTTP producer, step already open on the channel.
	 */
	private static boolean checkSkipStart(Exchange exchange, Channel channel, Object producer) {
		if (!WeaveConf.trace_camel_netty4_enabled) {
			CamelNettyTrace.debug("tcp start skip trace disabled");
			return true;
		}
		if (channel == null) {
			CamelNettyTrace.debug("tcp start skip channel null exchangeId=" + CamelNettyTrace.exchangeId(exchange));
			return true;
		}
		// A producer whose class name contains ".http." (for example a.b.http.Producer) gets no
		// TCP step.
		if (checkHttpProducer(producer)) {
			return true;
		}
		if (channel.attr(TCP_STEP).get() != null) {
			CamelNettyTrace.debug("tcp start skip already open channel=" + channelId(channel));
			return true;
		}
		return false;
	}

	private static void startStep(Exchange exchange, Channel channel, TraceContext tctx) {
		HttpCallSpec spec = createTcpSpec(channel);
		HttpcContext stepCtx = TxHttpC.startHttpCall(spec, tctx);
		if (stepCtx == null) {
			CamelNettyTrace
					.debug("tcp start returned null host=" + spec.host + " port=" + spec.port + " exchangeId="
							+ CamelNettyTrace.exchangeId(exchange));
			return;
		}
		// The attribute is set only once a step exists, so a failed start leaves the channel free
		// for a later attempt.
		channel.attr(TCP_STEP).set(stepCtx);
		CamelNettyTrace.debug("tcp start driver=" + DRIVER_TCP + " " + spec.host + ":" + spec.port + " url=" + spec.url
				+ " txid=" + tctx.txid + " channel=" + channelId(channel) + " exchangeId="
				+ CamelNettyTrace.exchangeId(exchange));
	}

	public static void endTcpProducer(Channel channel, String reason) {
		try {
			if (channel == null) {
				CamelNettyTrace.debug("tcp end skip channel null reason=" + reason);
				return;
			}
			// getAndSet(null) reads and clears in one step, so repeated end calls close the step
			// at most once. A null result means no step is open, and the method returns quietly.
			HttpcContext stepCtx = channel.attr(TCP_STEP).getAndSet(null);
			if (stepCtx == null) {
				return;
			}
			// The txid is read before the step ends, for the log line. A step without a context
			// logs 0.
			long txid = stepCtx.context == null ? 0L : stepCtx.context.txid;
			TxHttpC.endHttpc(stepCtx, 0, null, null);
			CamelNettyTrace.debug(
					"tcp end reason=" + reason + " txid=" + txid + " channel=" + channelId(channel));
		} catch (Throwable t) {
			CamelNettyTrace.error("tcp producer end", t);
		}
	}

	private static HttpCallSpec createTcpSpec(Channel channel) {
		HttpCallSpec spec = new HttpCallSpec();
		spec.driver = DRIVER_TCP;
		spec.host = "";
		spec.port = 0;
		try {
			SocketAddress addr = channel.remoteAddress();
			if (addr instanceof InetSocketAddress) {
				InetSocketAddress inet = (InetSocketAddress) addr;
				InetAddress host = inet.getAddress();
				// A resolved address is logged as its IP literal. An unresolved one has no
				// InetAddress, so the host string is used instead.
				spec.host = host == null ? inet.getHostString() : host.getHostAddress();
				spec.port = inet.getPort();
			}
		} catch (Throwable t) {
			CamelNettyTrace.error("tcp spec remote address", t);
		}
		spec.url = "tcp://" + spec.host + ":" + spec.port;
		spec.stepId = 0;
		return spec;
	}

	private static boolean checkHttpProducer(Object producer) {
		try {
			return producer != null && producer.getClass().getName().indexOf(".http.") >= 0;
		} catch (Throwable t) {
			CamelNettyTrace.error("producer type check", t);
			return false;
		}
	}

	/**
	 * Used only in log text. A null channel gives "null", and a failure reading the id gives
	 * "unknown".
	 */
	private static String channelId(Channel channel) {
		try {
			return channel == null ? "null" : channel.id().asShortText();
		} catch (Throwable t) {
			return "unknown";
		}
	}
}
