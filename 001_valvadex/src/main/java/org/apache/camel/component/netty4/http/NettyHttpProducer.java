/*
 * Wraps the HTTP producer's process call. The async callback is replaced by the tracing wrapper,
 * and the thread's trace context is saved and detached while OriginMethod.call() runs. If wrapping
 * throws, the error is logged, nothing is detached, and the call still proceeds.
 */
package org.apache.camel.component.netty4.http;

import org.apache.camel.AsyncCallback;
import org.apache.camel.Exchange;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.camel.netty4_2.CamelNettyEntry;

@Weaving
public class NettyHttpProducer {
    public boolean process(Exchange exchange, AsyncCallback callback) {
        TraceContext previous = null;

        // Detach the current trace context for the original call and restore it afterwards
        try {
            callback = CamelNettyEntry.wrapProducer(exchange, callback, this);
            previous = TraceContextManager.getLocalContext();
            TraceContextManager.detach();
        } catch (Throwable t) {
            CamelNettyEntry.error("producer wrap from producer", t);
        }

        try {
            return (Boolean)OriginMethod.call();
        } finally {
            // previous stays null if wrapping threw before the context was read, or if there was
            // no local context, so only a context that was actually saved gets reattached.
            if (previous != null) {
                TraceContextManager.attach(previous);
            }
        }
    }

}
