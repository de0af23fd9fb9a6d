/*
 * Exposes the status and headers of a Netty HttpResponse through the agent's Response interface.
 * status is 200 until setResponse receives an HttpResponse; any other object, null included,
 * leaves status and response unchanged.
 */
package valvadex.camel.netty_3;

import io.netty.handler.codec.http.HttpResponse;

import java.io.PrintWriter;

import valvadex.agent.api.trace.Response;

public class CamelNettyResponse implements Response {
    private int status = 200;
    private HttpResponse response;

    public void setResponse(Object response) {
        if (response instanceof HttpResponse) {
            this.response = (HttpResponse) response;
            status = this.response.getStatus().code();
        }
    }

    public String getHeader(String key) {
        // Null until an HttpResponse has been set.
        if (response == null) {
            return null;
        }
        return response.headers().get(key);
    }

    public int getStatus() {
        return status;
    }

    /**
     * The cookie, redirect and message methods report false and getWriter returns null, so callers
     * cannot alter the response through this object.
     */
    public boolean setNewClientCookie(long wclientid) {
        return false;
    }

    public boolean sendRedirect(String url) {
        return false;
    }

    public boolean sendMessage(String message) {
        return false;
    }

    public boolean sendHtml(String html) {
        return false;
    }

    public PrintWriter getWriter() {
        return null;
    }
}
