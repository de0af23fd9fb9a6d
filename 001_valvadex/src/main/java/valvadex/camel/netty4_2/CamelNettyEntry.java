/*
 * Static facade that the woven hooks call. Each method forwards its arguments unchanged to
 * CamelNettyServerTrace, CamelNettyHttpcTrace, CamelNettyTcpTrace or CamelNettyTrace. The class
 * holds no state, and its private constructor prevents instances.
 */
package valvadex.camel.netty4_2;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import org.apache.camel.AsyncCallback;
import org.apache.camel.Exchange;

public class CamelNettyEntry {
    private CamelNettyEntry() {
    }

    public static void startServer(Exchange exchange, ChannelHandlerContext context, Object msg) {
        CamelNettyServerTrace.startServer(exchange, context, msg);
    }

    public static void endServer(Exchange exchange, Object response, Throwable error) {
        CamelNettyServerTrace.endServer(exchange, response, error);
    }

    /**
     * The returned callback may be the very instance passed in, when no trace was started.
     */
    public static AsyncCallback wrapProducer(Exchange exchange, AsyncCallback callback, Object producer) {
        return CamelNettyHttpcTrace.wrapProducer(exchange, callback, producer);
    }

    public static void startTcpProducer(Exchange exchange, Channel channel, Object producer) {
        CamelNettyTcpTrace.startTcpProducer(exchange, channel, producer);
    }

    public static void endTcpProducer(Channel channel, String reason) {
        CamelNettyTcpTrace.endTcpProducer(channel, reason);
    }

    public static void error(String message, Throwable t) {
        CamelNettyTrace.error(message, t);
    }
}
