/*
 * Traces a plain Netty TCP producer as an HTTP-call step with driver NettyTcp, at most one open
 * step per channel. startTcpProducer skips when tracing is off, the channel is null, the
 * producer's class name contains ".http." or the channel already holds a step. Otherwise it joins
 * the trace from CamelNettyTrace.getActiveTrace, builds a spec from the channel's remote address
 * and keeps the step from TxHttpC.startHttpCall in the TCP_STEP attribute. endTcpProducer clears
 * that attribute and ends the step with status 0, so an end with no open step does nothing. Errors
 * are logged, never thrown.
 */
package valvadex.camel.netty_3;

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
    /**
     * Printed as the driver of every TCP step; steps of the HTTP producer use another driver name.
     */
    private static final String DRIVER_TCP = "NettyTcp";
    /**
     * The open step of a channel: at most one at a time.
     */
    private static final AttributeKey<HttpcContext> TCP_STEP = AttributeKey.valueOf("valvadex.camel.netty_3.tcpstep");

    private CamelNettyTcpTrace() {
    }

    public static void startTcpProducer(Exchange exchange, Channel channel, Object producer) {
        try {
            if (skipStart(exchange, channel, producer)) {
                return;
            }
            // The thread's context, else the server trace kept on the exchange.
            TraceContext tctx = CamelNettyTrace.getActiveTrace(exchange);
            if (tctx == null) {
                CamelNettyTrace.debug("tcp start skip no active trace exchangeId=" + CamelNettyTrace.exchangeId(exchange));
                return;
            }
            startStep(exchange, channel, tctx);
        } catch (Throwable t) {
            CamelNettyTrace.error("tcp producer start", t);
        }
    }

    /**
     * Checks run in this order and the first that holds skips the start; only the HTTP-producer
     * case returns without a debug line.
     */
    private static boolean skipStart(Exchange exchange, Channel channel, Object producer) {
        if (!WeaveConf.trace_camel_netty3_enabled) {
            CamelNettyTrace.debug("tcp start skip trace disabled");
            return true;
        }
        if (channel == null) {
            CamelNettyTrace.debug("tcp start skip channel null exchangeId=" + CamelNettyTrace.exchangeId(exchange));
            return true;
        }
        // An http producer (".http." in its class name) gets its HTTP-call step instead.
        if (isHttpProducer(producer)) {
            return true;
        }
        // A second start on a channel keeps the open step.
        if (channel.attr(TCP_STEP).get() != null) {
            CamelNettyTrace.debug("tcp start skip already open channel=" + channelId(channel));
            return true;
        }
        return false;
    }

    private static void startStep(Exchange exchange, Channel channel, TraceContext tctx) {
        HttpCallSpec spec = createTcpSpec(channel);
        HttpcContext step = TxHttpC.startHttpCall(spec, tctx);
        // A null step leaves the attribute empty, so a later start on the channel can still open
        // one.
        if (step == null) {
            CamelNettyTrace.debug("tcp start returned null host=" + spec.host
                    + " port=" + spec.port
                    + " exchangeId=" + CamelNettyTrace.exchangeId(exchange));
            return;
        }
        // Set only once a step exists, so skipStart treats a channel as busy only while a real
        // step is open.
        channel.attr(TCP_STEP).set(step);
        CamelNettyTrace.debug("tcp start driver=" + DRIVER_TCP + " " + spec.host + ":" + spec.port
                + " url=" + spec.url
                + " txid=" + tctx.txid
                + " channel=" + channelId(channel)
                + " exchangeId=" + CamelNettyTrace.exchangeId(exchange));
    }

    /**
     * No flag check here, so a step opened before tracing was switched off still ends.
     */
    public static void endTcpProducer(Channel channel, String reason) {
        try {
            if (channel == null) {
                CamelNettyTrace.debug("tcp end skip channel null reason=" + reason);
                return;
            }
            // getAndSet(null) reads and clears at once, so the step ends at most once.
            HttpcContext step = channel.attr(TCP_STEP).getAndSet(null);
            if (step == null) {
                return;
            }
            // Read before ending, for the log line; a step without a context logs txid 0.
            long txid = step.context == null ? 0 : step.context.txid;
            // Ends with status 0 and null for the two remaining arguments.
            TxHttpC.endHttpc(step, 0, null, null);
            CamelNettyTrace.debug("tcp end reason=" + reason + " txid=" + txid + " channel=" + channelId(channel));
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
            SocketAddress address = channel.remoteAddress();
            if (address instanceof InetSocketAddress) {
                InetSocketAddress inet = (InetSocketAddress) address;
                InetAddress host = inet.getAddress();
                spec.host = host == null ? inet.getHostString() : host.getHostAddress();
                spec.port = inet.getPort();
            }
        } catch (Throwable t) {
            CamelNettyTrace.error("tcp spec remote address", t);
        }
        spec.url = "tcp://" + spec.host + ":" + spec.port;
        return spec;
    }

    private static boolean isHttpProducer(Object producer) {
        try {
            // A name check, not a type check: io.netty.handler.codec.http.DefaultHttpHeaders
            // matches, a class in valvadex.camel.netty_3 does not.
            return producer != null && producer.getClass().getName().indexOf(".http.") >= 0;
        } catch (Throwable t) {
            CamelNettyTrace.error("producer type check", t);
            return false;
        }
    }

    private static String channelId(Channel channel) {
        try {
            // Netty's short channel id, used only in log lines.
            return channel == null ? "null" : channel.id().asShortText();
        } catch (Throwable t) {
            return "unknown";
        }
    }
}
