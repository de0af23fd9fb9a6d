/*
 * Adapts a Netty HttpRequest and its channel context to the agent's Request interface. The
 * constructor splits the raw request URI once into a path, a query string and a full URL. It then
 * builds a QueryStringDecoder from path plus query, which the parameter getters read. Headers,
 * method and content type are read live from the request, the remote address comes from the
 * channel, and attributes live in a concurrent map.
 */
package valvadex.camel.netty4_2;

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
    /**
     * ConcurrentHashMap rejects null values, which is why setAttribute turns a null value into a
     * removal.
     */
    private final Map<String, Object> attrs = new ConcurrentHashMap<>();

    public CamelNettyRequest(ChannelHandlerContext context, HttpRequest request) {
        this.context = context;
        this.request = request;
        String rawUri = request.getUri();
        this.requestUri = normalizeRequestUri(rawUri);
        this.queryString = normalizeQueryString(rawUri);
        // Computed after requestUri because it appends that normalized path.
        this.requestUrl = this.normalizeRequestUrl(rawUri, this.requestUri);
        String decoderUri = this.queryString == null ? this.requestUri : new StringBuilder(String.valueOf(this.requestUri)).append("?").append(this.queryString).toString();
        this.decoder = new QueryStringDecoder(decoderUri);
    }

    public Enumeration getHeaderNames() {
        HttpHeaders headers = this.request.headers();
        // A null header set yields an empty enumeration instead of failing.
        Set<String> names = headers == null ? Collections.emptySet() : headers.names();
        return Collections.enumeration(names);
    }

    public Enumeration getParameterNames() {
        return Collections.enumeration(this.decoder.parameters().keySet());
    }

    public String getHeader(String key) {
        return this.request.headers().get(key);
    }

    public String getParameter(String key) {
        // Only the first value of a repeated parameter is returned; a missing key or an empty list
        // gives null.
        List<String> values = this.decoder.parameters().get(key);
        return values != null && !values.isEmpty() ? values.get(0) : null;
    }

    public String getRequestURI() {
        return this.requestUri;
    }

    public StringBuffer getRequestURL() {
        return new StringBuffer(this.requestUrl);
    }

    private String normalizeRequestUrl(String rawUri, String path) {
        String url = null;
        if (rawUri != null && rawUri.indexOf("://") > 0) {
            try {
                URI uri = new URI(rawUri);
                if (uri.getScheme() != null && uri.getRawAuthority() != null) {
                    url = new StringBuilder(String.valueOf(uri.getScheme())).append("://").append(uri.getRawAuthority()).append(path).toString();
                }
            } catch (Throwable t) {
                CamelNettyTrace.error("request url parse", t);
            }
        }

        if (url == null) {
            url = new StringBuilder("http://").append(this.getHostHeader()).append(path).toString();
        }

        return url;
    }

    /**
     * The fallback "unknown" keeps a null or empty host out of the built URL.
     */
    private String getHostHeader() {
        String host = this.getHeader("Host");
        if (host == null || host.length() == 0) {
            host = this.getHeader("host");
        }

        if (host == null || host.length() == 0) {
            host = "unknown";
        }

        return host;
    }

    public String getMethod() {
        return this.request.getMethod().name();
    }

    public String getQueryString() {
        return this.queryString;
    }

    private static String normalizeRequestUri(String rawUri) {
        String path = rawUri;
        if (rawUri != null && rawUri.length() != 0) {
            if (stripQuery(rawUri).indexOf("://") > 0) {
                String parsed = null;

                try {
                    parsed = (new URI(rawUri)).getRawPath();
                } catch (Throwable t) {
                    CamelNettyTrace.error("request uri parse", t);
                }

                path = parsed != null && parsed.length() != 0 ? parsed : stripAuthority(rawUri);
            } else {
                path = stripQuery(rawUri);
            }
        } else {
            path = "/";
        }

        if (path == null || path.length() == 0) {
            path = "/";
        }

        return path;
    }

    /**
     * An absolute form takes the parsed raw query. Otherwise, or if that is null, the query is the
     * text after the first '?'. The result is null when there is no '?' or it is the
     * last character, so "/a?" gives null and "/a?x=1" gives "x=1".
     */
    private static String normalizeQueryString(String rawUri) {
        String query = null;
        if (rawUri != null && rawUri.indexOf("://") > 0) {
            try {
                query = (new URI(rawUri)).getRawQuery();
            } catch (Throwable t) {
                CamelNettyTrace.error("request query parse", t);
            }
        }

        if (query == null && rawUri != null) {
            int pos = rawUri.indexOf('?');
            if (pos >= 0 && pos + 1 < rawUri.length()) {
                query = rawUri.substring(pos + 1);
            }
        }

        return query;
    }

    /**
     * The path starts at the first '/' after "://", or is "/" when there is none; the
     * query is then stripped.
     */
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
        return this.getHeader("Content-Type");
    }

    public String getRemoteAddr() {
        try {
            Channel channel = this.context == null ? null : this.context.channel();
            SocketAddress address = channel == null ? null : channel.remoteAddress();
            if (!(address instanceof InetSocketAddress)) {
                return "0.0.0.0";
            } else {
                InetSocketAddress inet = (InetSocketAddress)address;
                return inet.getAddress() == null ? inet.getHostString() : inet.getAddress().getHostAddress();
            }
        } catch (Throwable t) {
            CamelNettyTrace.error("request remote addr", t);
            return "0.0.0.0";
        }
    }

    /**
     * Encoding is ignored; parameters come from the decoder built in the constructor.
     */
    public void setCharacterEncoding(String enc) {
    }

    public boolean isSupportAttr() {
        return true;
    }

    public Object getAttribute(String key) {
        return this.attrs.get(key);
    }

    public void setAttribute(String key, Object value) {
        if (value == null) {
            this.attrs.remove(key);
        } else {
            this.attrs.put(key, value);
        }

    }
}
