/*
 * Adapts a Netty HttpRequest and its ChannelHandlerContext to the agent's Request interface. The
 * constructor normalizes the raw request URI once into a path, a raw query string and a full URL.
 * It builds a QueryStringDecoder from path plus query, so parameter lookups see the same query.
 * Headers and method are read live from the request, the remote address comes from the channel,
 * and attributes live in a concurrent map owned by this object.
 */
package valvadex.camel.netty_3;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.api.trace.Request;

public class CamelNettyRequest implements Request {
    private final ChannelHandlerContext context;
    private final HttpRequest request;
    private final QueryStringDecoder decoder;
    private final String requestUri;
    private final String requestUrl;
    private final String queryString;
    private final Map<String, Object> attrs = new ConcurrentHashMap<String, Object>();

    public CamelNettyRequest(ChannelHandlerContext context, HttpRequest request) {
        this.context = context;
        this.request = request;
        String rawUri = request.getUri();
        this.requestUri = normalizeRequestUri(rawUri);
        this.queryString = normalizeQueryString(rawUri);
        this.requestUrl = normalizeRequestUrl(rawUri, requestUri);
        String decoderUri = queryString == null ? requestUri : requestUri + "?" + queryString;
        decoder = new QueryStringDecoder(decoderUri);
    }

    public Enumeration getHeaderNames() {
        HttpHeaders headers = request.headers();
        // A null header set yields an empty enumeration.
        Set<String> names = headers == null ? Collections.<String>emptySet() : headers.names();
        return Collections.enumeration(names);
    }

    public Enumeration getParameterNames() {
        return Collections.enumeration(decoder.parameters().keySet());
    }

    public String getHeader(String key) {
        return request.headers().get(key);
    }

    public String getParameter(String key) {
        List<String> values = decoder.parameters().get(key);
        // Only the first value of a repeated parameter is returned; an absent or empty list gives
        // null.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public String getRequestURI() {
        return requestUri;
    }

    public StringBuffer getRequestURL() {
        // A new buffer is made per call, so a caller appending to it cannot alter requestUrl.
        return new StringBuffer(requestUrl);
    }

    private String normalizeRequestUrl(String rawUri, String path) {
        String url = null;
        if (rawUri != null && rawUri.indexOf("://") > 0) {
            try {
                URI uri = new URI(rawUri);
                if (uri.getScheme() != null && uri.getRawAuthority() != null) {
                    url = uri.getScheme() + "://" + uri.getRawAuthority() + path;
                }
            } catch (Throwable t) {
                CamelNettyTrace.error("request url parse", t);
            }
        }
        if (url == null) {
            url = "http://" + getHostHeader() + path;
        }
        return url;
    }

    private String getHostHeader() {
        // Tries "Host", then "host", and falls back to "unknown" when both are missing or empty.
        String host = getHeader("Host");
        if (host == null || host.length() == 0) {
            host = getHeader("host");
        }
        if (host == null || host.length() == 0) {
            host = "unknown";
        }
        return host;
    }

    public String getMethod() {
        return request.getMethod().name();
    }

    public String getQueryString() {
        return queryString;
    }

    private static String normalizeRequestUri(String rawUri) {
        String path = rawUri;
        if (path == null || path.length() == 0) {
            path = "/";
        } else if (stripQuery(path).indexOf("://") > 0) {
            String parsed = null;
            try {
                parsed = new URI(path).getRawPath();
            } catch (Throwable t) {
                CamelNettyTrace.error("request uri parse", t);
            }
            path = parsed == null || parsed.length() == 0 ? stripAuthority(path) : parsed;
        } else {
            path = stripQuery(path);
        }
        return path == null || path.length() == 0 ? "/" : path;
    }

    private static String normalizeQueryString(String rawUri) {
        String query = null;
        if (rawUri != null && rawUri.indexOf("://") > 0) {
            try {
                query = new URI(rawUri).getRawQuery();
            } catch (Throwable t) {
                CamelNettyTrace.error("request query parse", t);
            }
        }
        if (query == null && rawUri != null) {
            // pos + 1 < length skips a trailing '?', so "/a?" yields null rather than an empty
            // query. A URI without '?' also yields null.
            int pos = rawUri.indexOf('?');
            if (pos >= 0 && pos + 1 < rawUri.length()) {
                query = rawUri.substring(pos + 1);
            }
        }
        return query;
    }

    private static String stripAuthority(String uri) {
        int scheme = uri.indexOf("://");
        int pathStart = scheme < 0 ? -1 : uri.indexOf('/', scheme + 3);
        String path = pathStart < 0 ? "/" : uri.substring(pathStart);
        return stripQuery(path);
    }

    private static String stripQuery(String uri) {
        int pos = uri == null ? -1 : uri.indexOf('?');
        return pos < 0 ? uri : uri.substring(0, pos);
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public String getRemoteAddr() {
        try {
            Channel channel = context == null ? null : context.channel();
            SocketAddress address = channel == null ? null : channel.remoteAddress();
            if (!(address instanceof InetSocketAddress)) {
                return "0.0.0.0";
            }
            InetSocketAddress inet = (InetSocketAddress) address;
            return inet.getAddress() == null ? inet.getHostString() : inet.getAddress().getHostAddress();
        } catch (Throwable t) {
            CamelNettyTrace.error("request remote addr", t);
            return "0.0.0.0";
        }
    }

    public void setCharacterEncoding(String enc) {
    }

    public boolean isSupportAttr() {
        return true;
    }

    public Object getAttribute(String key) {
        return attrs.get(key);
    }

    public void setAttribute(String key, Object value) {
        // ConcurrentHashMap rejects null values, so a null value removes the key instead.
        if (value == null) {
            attrs.remove(key);
        } else {
            attrs.put(key, value);
        }
    }
}
