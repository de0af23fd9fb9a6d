/*
 * Hooks two inner classes of the Netty producer. When a channel connect completes, the exchange
 * and the new channel go to startTcpProducer; the channel is null if the future is null. When the
 * producer callback finishes, the channel from the stored future goes to endTcpProducer with
 * reason "done". Each tracing call sits in its own try, so a failure is logged and
 * OriginMethod.call() still runs.
 */
package org.apache.camel.component.netty4;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import org.apache.camel.Exchange;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;
import valvadex.camel.netty4_2.CamelNettyEntry;

@SkipLoad
public class NettyProducer {

	@Weaving
	private final class ChannelConnectedListener {
		private Exchange exchange;

		public void operationComplete(ChannelFuture future) {
			try {
				Channel newChannel = future == null ? null : future.channel();
				// NettyProducer.this hands the enclosing producer instance over as the producer
				// object.
				CamelNettyEntry.startTcpProducer(exchange, newChannel, NettyProducer.this);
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
			try {
				Channel channel = channelFuture == null ? null : channelFuture.channel();
				CamelNettyEntry.endTcpProducer(channel, "done");
			} catch (Throwable t) {
				CamelNettyEntry.error("tcp end from callback", t);
			}

			OriginMethod.call();
		}
	}
}
