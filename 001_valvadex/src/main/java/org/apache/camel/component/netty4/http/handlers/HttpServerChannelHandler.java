/*
 * Brackets server-side HTTP handling. beforeProcess starts a server trace from the exchange,
 * channel context and message before OriginMethod.call(). getResponseBody ends that trace once the
 * body has been obtained. endServer runs in finally with either the returned response or the
 * thrown Exception or Error, so the trace is closed on both the normal and the failing path.
 */
package org.apache.camel.component.netty4.http.handlers;

import io.netty.channel.ChannelHandlerContext;

import org.apache.camel.Exchange;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.camel.netty4_2.CamelNettyEntry;

@Weaving
public class HttpServerChannelHandler {
    protected void beforeProcess(Exchange exchange, ChannelHandlerContext ctx, Object msg) {
        try {
            CamelNettyEntry.startServer(exchange, ctx, msg);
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
