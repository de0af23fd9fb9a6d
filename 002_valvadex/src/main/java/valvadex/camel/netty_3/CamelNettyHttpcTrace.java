/*
 * Starts an HTTP client trace for a Camel Netty HTTP producer call and wraps the producer's
 * callback so the trace ends when the exchange completes. The target host, port and path are
 * parsed from the producer's endpoint URI. Before the call starts, trace propagation headers are
 * written into the exchange's in-message, and the step id they carry is stored on the call spec.
 * Every skip or failure returns the caller's callback unwrapped.
 */
package valvadex.camel.netty_3;

import java.net.URI;
import java.util.Map;

import org.apache.camel.AsyncCallback;
import org.apache.camel.Endpoint;
import org.apache.camel.EndpointAware;
import org.apache.camel.Exchange;
import org.apache.camel.Message;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceHttpc;

public class CamelNettyHttpcTrace {
    private static final String DRIVER = "Camel-Netty";

    private CamelNettyHttpcTrace() {
    }

    public static AsyncCallback wrapProducer(Exchange exchange, AsyncCallback callback, Object producer) {
        // Checks run in order: a null callback, then the trace_camel_netty3_enabled switch, then a
        // null context. Each one returns the callback unchanged.
        if (callback == null) {
            CamelNettyTrace.debug("producer skip callback null exchangeId=" + CamelNettyTrace.exchangeId(exchange));
            return callback;
        }
        if (!WeaveConf.trace_camel_netty3_enabled) {
            CamelNettyTrace.debug("producer skip trace disabled exchangeId=" + CamelNettyTrace.exchangeId(exchange));
            return callback;
        }

        AsyncCallback wrapped = callback;
        try {
            HttpcContext context = startProducer(exchange, producer);
            if (context == null) {
                CamelNettyTrace.debug("producer skip context null exchangeId=" + CamelNettyTrace.exchangeId(exchange));
                return callback;
            }
            wrapped = new CamelNettyAsyncCallback(callback, context, exchange);
        } catch (Throwable t) {
            CamelNettyTrace.error("producer wrap", t);
        }
        return wrapped;
    }

    private static HttpcContext startProducer(Exchange exchange, Object producer) {
        // Without an active trace for the exchange, no call is started and wrapProducer leaves the
        // callback alone.
        TraceContext trace = CamelNettyTrace.getActiveTrace(exchange);
        if (trace == null) {
            return null;
        }

        String endpoint = getEndpointUri(producer);
        HttpCallSpec spec = createSpec(endpoint);
        spec.driver = DRIVER;
        // Headers are written before startHttpCall, so the step id they carry is already in the
        // spec passed to it.
        spec.stepId = sendTraceHeaders(exchange, trace);
        HttpcContext context = TxHttpC.startHttpCall(spec, trace);
        if (context == null) {
            CamelNettyTrace.debug("producer start returned null endpoint=" + endpoint
                    + " host=" + spec.host
                    + " port=" + spec.port
                    + " url=" + spec.url
                    + " exchangeId=" + CamelNettyTrace.exchangeId(exchange));
        } else {
            CamelNettyTrace.debug("producer start endpoint=" + endpoint
                    + " host=" + spec.host
                    + " port=" + spec.port
                    + " url=" + spec.url
                    + " stepId=" + spec.stepId
                    + " txid=" + trace.txid
                    + " exchangeId=" + CamelNettyTrace.exchangeId(exchange));
        }
        return context;
    }

    public static int getResponseStatus(Exchange exchange) {
        if (exchange == null) {
            CamelNettyTrace.debug("producer status exchange null");
            return 0;
        }
        try {
            // Prefers the out message when one exists, otherwise reads the in message.
            Message message = exchange.hasOut() ? exchange.getOut() : exchange.getIn();
            Integer status = message.getHeader(Exchange.HTTP_RESPONSE_CODE, Integer.class);
            if (status != null) {
                return status.intValue();
            }
        } catch (Throwable t) {
            CamelNettyTrace.error("producer status", t);
        }
        // With no status header, or if reading it fails, an exchange without an exception counts
        // as 200 and one with an exception as 0.
        return exchange.getException() == null ? 200 : 0;
    }

    private static String getEndpointUri(Object producer) {
        String uri = "";
        try {
            // Producers that are not EndpointAware, a null endpoint, a null URI or any failure all
            // give an empty string.
            if (producer instanceof EndpointAware) {
                Endpoint endpoint = ((EndpointAware) producer).getEndpoint();
                if (endpoint != null) {
                    uri = endpoint.getEndpointUri();
                    if (uri == null) {
                        uri = "";
                    }
                }
            }
        } catch (Throwable t) {
            CamelNettyTrace.error("endpoint uri", t);
        }
        return uri;
    }

    private static HttpCallSpec createSpec(String endpointUri) {
        HttpCallSpec spec = new HttpCallSpec();
        String httpUri = extractHttpUri(endpointUri);
        try {
            URI uri = new URI(httpUri);
            spec.host = uri.getHost();
            spec.port = uri.getPort();
            spec.url = uri.getRawPath();
            // An empty path becomes "/" before any raw query is appended.
            if (spec.url == null || spec.url.length() == 0) {
                spec.url = "/";
            }
            if (uri.getRawQuery() != null) {
                spec.url = spec.url + "?" + uri.getRawQuery();
            }
        } catch (Throwable t) {
            // On a parse failure the whole endpoint URI is kept as url, with an empty host and
            // port 0.
            spec.host = "";
            spec.port = 0;
            spec.url = endpointUri == null ? "" : endpointUri;
            CamelNettyTrace.debug("producer spec fallback endpoint=" + endpointUri
                    + " error=" + CamelNettyTrace.throwableName(t));
        }
        // A URI without an authority yields a null host, which is normalized to empty.
        if (spec.host == null) {
            spec.host = "";
        }
        return spec;
    }

    private static String extractHttpUri(String uri) {
        if (uri == null) {
            return "";
        }
        int http = uri.indexOf("http://");
        int https = uri.indexOf("https://");
        int pos = http >= 0 ? http : https;
        if (pos >= 0) {
            return uri.substring(pos);
        }
        return uri;
    }

    private static long sendTraceHeaders(Exchange exchange, TraceContext trace) {
        long stepId = 0;
        // Every skip and any failure yields step id 0, which is what the spec then carries.
        try {
            if (exchange == null) {
                CamelNettyTrace.debug("producer mtrace skip exchange null");
                return 0;
            }
            if (!ConfMTrace.mtrace_enabled) {
                CamelNettyTrace.debug("producer mtrace skip disabled exchangeId=" + CamelNettyTrace.exchangeId(exchange));
                return 0;
            }
            if (trace == null) {
                CamelNettyTrace.debug("producer mtrace skip trace null exchangeId=" + CamelNettyTrace.exchangeId(exchange));
                return 0;
            }
            stepId = putTraceHeaders(exchange, trace);
        } catch (Throwable t) {
            CamelNettyTrace.error("send trace headers", t);
        }
        return stepId;
    }

    private static long putTraceHeaders(Exchange exchange, TraceContext trace) {
        // Runs first, before any header is written.
        TraceHttpc.setRatedMtraceKey(trace);
        Map<String, Object> headers = exchange.getIn().getHeaders();
        // The poid header is written whenever propagation gets this far. The other headers depend
        // on their own switches.
        headers.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());

        long stepId = 0;

        if (ConfMTrace.stat_mtrace_enabled) {
            headers.put(ConfMTrace._trace_mtrace_spec_key1, trace.transferSPEC_URL1());
        }
        // One step id is drawn when caller or traceparent propagation is on and the trace has a
        // non-zero mtid, so both headers carry the same id. Otherwise it stays 0 and is returned
        // as such.
        if (ConfMTrace.mtid_mtrace_enabled || ConfMTrace.mtrace_traceparent_enabled) {
            if (trace.mtid != 0) {
                stepId = TraceContext.getNextCallerStepId();
            }
        }
        if (ConfMTrace.mtid_mtrace_enabled) {
            if (trace.mtid != 0) {
                headers.put(ConfMTrace._trace_mtrace_caller_key, trace.transferMTID_CALLERTX(stepId));
            }
        }
        if (ConfMTrace.mtrace_traceparent_enabled) {
            String tp = trace.trasferMTID_TRACEPARENT(stepId);
            // A null traceparent adds no header.
            if (tp != null) {
                headers.put(ConfMTrace._trace_mtrace_traceparent_key, tp);
            }
        }
        return stepId;
    }
}
