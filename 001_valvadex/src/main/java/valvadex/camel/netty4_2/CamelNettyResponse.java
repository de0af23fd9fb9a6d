/*
 * Adapts a Netty HttpResponse to the agent's Response interface for reading status and headers.
 * The status stays 200 until setResponse receives an HttpResponse; any other object, null
 * included, leaves the prior state. The cookie, redirect and message methods do nothing and return
 * false, and getWriter returns null.
 */
package valvadex.camel.netty4_2;

import io.netty.handler.codec.http.HttpResponse;

import java.io.PrintWriter;

import valvadex.agent.api.trace.Response;

public class CamelNettyResponse implements Response {
    private int status = 200;
    private HttpResponse response;

    public void setResponse(Object response) {
        if (response instanceof HttpResponse) {
            this.response = (HttpResponse)response;
            this.status = this.response.getStatus().code();
        }

    }

    public String getHeader(String key) {
        return this.response == null ? null : this.response.headers().get(key);
    }

    public int getStatus() {
        return this.status;
    }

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
