/*
 * Brackets HTTP server handling in a server trace. beforeProcess starts the trace before
 * OriginMethod.call(). getResponseBody ends it after the body is produced, passing either the body
 * or the thrown error.
 */
package org.apache.camel.component.netty.http.handlers;

import io.netty.channel.ChannelHandlerContext;

import org.apache.camel.Exchange;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.camel.netty_3.CamelNettyEntry;

@Weaving
public class HttpServerChannelHandler {
    protected void beforeProcess(Exchange exchange, ChannelHandlerContext ctx, Object message) {
        // A tracing failure is logged and does not stop request handling.
        try {
            CamelNettyEntry.startServer(exchange, ctx, message);
        } catch (Throwable t) {
            CamelNettyEntry.error("server start from handler", t);
        }

        OriginMethod.call();
    }

    protected Object getResponseBody(Exchange exchange) throws Exception {
        Object response = null;
        Throwable error = null;

        try {
            response = OriginMethod.call();
            return response;
        } catch (Exception e) {
            error = e;
            throw e;
        } catch (Error e) {
            error = e;
            throw e;
        } finally {
            CamelNettyEntry.endServer(exchange, response, error);
        }
    }
}
