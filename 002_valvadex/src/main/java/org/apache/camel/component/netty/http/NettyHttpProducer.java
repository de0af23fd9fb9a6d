/*
 * Wraps the HTTP producer's async callback in a tracing callback. It then detaches the thread's
 * trace context while OriginMethod.call() runs, and puts that context back afterwards.
 */
package org.apache.camel.component.netty.http;

import org.apache.camel.AsyncCallback;
import org.apache.camel.Exchange;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.camel.netty_3.CamelNettyEntry;

@Weaving
public class NettyHttpProducer {
    public boolean process(Exchange exchange, AsyncCallback callback) {
        TraceContext previous = null;
        // If wrapProducer throws, callback keeps its unwrapped value and previous stays null.
        // Nothing was detached, so nothing is reattached.
        try {
            callback = CamelNettyEntry.wrapProducer(exchange, callback, this);
            previous = TraceContextManager.getLocalContext();
            TraceContextManager.detach();
        } catch (Throwable t) {
            CamelNettyEntry.error("producer wrap from producer", t);
        }

        try {
            return (Boolean) OriginMethod.call();
        } finally {
            // This runs in finally, so the context is restored even when OriginMethod.call()
            // throws.
            if (previous != null) {
                TraceContextManager.attach(previous);
            }
        }
    }
}
