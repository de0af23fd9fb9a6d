/*
 * Static facade that the hooked Camel and Netty classes call. Each method forwards to the server,
 * HTTP client or TCP trace helper, or to the shared error logger. Most shown callers wrap these
 * calls in a catch of Throwable; endServer is called from a finally block without one.
 */
package valvadex.camel.netty_3;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import org.apache.camel.AsyncCallback;
import org.apache.camel.Exchange;

public class CamelNettyEntry {
    /**
     * Private constructor: the class holds only static methods.
     */
    private CamelNettyEntry() {
    }

    public static void startServer(Exchange exchange, ChannelHandlerContext context, Object message) {
        CamelNettyServerTrace.startServer(exchange, context, message);
    }

    public static void endServer(Exchange exchange, Object response, Throwable error) {
        CamelNettyServerTrace.endServer(exchange, response, error);
    }

    public static AsyncCallback wrapProducer(Exchange exchange, AsyncCallback callback, Object producer) {
        return CamelNettyHttpcTrace.wrapProducer(exchange, callback, producer);
    }

    public static void startTcpProducer(Exchange exchange, Channel channel, Object producer) {
        CamelNettyTcpTrace.startTcpProducer(exchange, channel, producer);
    }

    public static void endTcpProducer(Channel channel, String reason) {
        CamelNettyTcpTrace.endTcpProducer(channel, reason);
    }

    public static void error(String where, Throwable t) {
        CamelNettyTrace.error(where, t);
    }
}
