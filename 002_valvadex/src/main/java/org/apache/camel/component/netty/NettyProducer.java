/*
 * Hooks two inner callbacks of the Netty producer so that a TCP producer trace starts when a
 * channel connect completes and ends when the producer callback reports done. Each hook reads the
 * Channel from a ChannelFuture, which may be null, and passes it to CamelNettyEntry. The end call
 * receives only that channel and a reason string.
 */
package org.apache.camel.component.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import org.apache.camel.Exchange;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;
import valvadex.camel.netty_3.CamelNettyEntry;

@SkipLoad
public class NettyProducer {
    @Weaving
    private final class ChannelConnectedListener {
        private Exchange exchange;

        public void operationComplete(ChannelFuture future) {
            Channel channel = null;
            // A null future gives a null channel. Any Throwable from tracing is logged and
            // swallowed, so OriginMethod.call() below still runs.
            try {
                channel = future == null ? null : future.channel();
                CamelNettyEntry.startTcpProducer(exchange, channel, NettyProducer.this);
            } catch (Throwable t) {
                CamelNettyEntry.error("tcp start from listener", t);
            }

            OriginMethod.call();
        }
    }

    @Weaving
    private final class NettyProducerCallback {
        private ChannelFuture channelFuture;

        public void done(boolean doneSync) {
            Channel channel = null;
            // Same pattern as the connect hook. A tracing failure is logged and never prevents
            // OriginMethod.call().
            try {
                channel = channelFuture == null ? null : channelFuture.channel();
                CamelNettyEntry.endTcpProducer(channel, "done");
            } catch (Throwable t) {
                CamelNettyEntry.error("tcp end from callback", t);
            }

            OriginMethod.call();
        }
    }
}
