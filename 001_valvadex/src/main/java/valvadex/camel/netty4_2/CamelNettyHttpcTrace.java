/*
 * Starts traces of outgoing HTTP calls made by the Camel Netty producer and supplies the status
 * used to end them. wrapProducer checks the callback and the enable flag, then startProducer finds
 * the exchange's active trace. It builds an HttpCallSpec from the producer's endpoint URI, writes
 * trace headers into the in message, and opens the call with TxHttpC.startHttpCall. The resulting
 * context travels inside a CamelNettyAsyncCallback, which ends the call using getResponseStatus.
 */
package valvadex.camel.netty4_2;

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
    /**
     * Driver name set on every call spec this class builds.
     */
    private static final String DRIVER = "Camel-Netty";

    private CamelNettyHttpcTrace() {
    }

    /**
     * Returns the original callback unchanged when it is null, when tracing is disabled, when no
     * context was started, or when starting throws. Only a started context yields a
     * CamelNettyAsyncCallback, so an untraced call never ends a trace.
     */
    public static AsyncCallback wrapProducer(Exchange exchange, AsyncCallback callback, Object producer) {
        if (callback == null) {
            CamelNettyTrace.debug(new StringBuilder("producer skip callback null exchangeId=").append(CamelNettyTrace.exchangeId(exchange)).toString());
            return callback;
        } else if (!WeaveConf.trace_camel_netty4_enabled) {
            CamelNettyTrace.debug(new StringBuilder("producer skip trace disabled exchangeId=").append(CamelNettyTrace.exchangeId(exchange)).toString());
            return callback;
        } else {
            // Starting from the original means a Throwable from startProducer or the wrapper
            // constructor leaves the caller's callback in place.
            AsyncCallback wrapped = callback;

            try {
                HttpcContext context = startProducer(exchange, producer);
                if (context == null) {
                    CamelNettyTrace.debug(new StringBuilder("producer skip context null exchangeId=").append(CamelNettyTrace.exchangeId(exchange)).toString());
                    return callback;
                }

                wrapped = new CamelNettyAsyncCallback(callback, context, exchange);
            } catch (Throwable t) {
                CamelNettyTrace.error("producer wrap", t);
            }

            return wrapped;
        }
    }

    /**
     * Returns null without building a spec or touching headers when the exchange has no active
     * trace. The step id returned by sendTraceHeaders is stored on the spec before startHttpCall,
     * so the recorded call and the caller header carry the same id.
     */
    private static HttpcContext startProducer(Exchange exchange, Object producer) {
        TraceContext trace = CamelNettyTrace.getActiveTrace(exchange);
        if (trace == null) {
            return null;
        } else {
            String endpointUri = getEndpointUri(producer);
            HttpCallSpec spec = createSpec(endpointUri);
            spec.driver = DRIVER;
            spec.stepId = sendTraceHeaders(exchange, trace);
            HttpcContext context = TxHttpC.startHttpCall(spec, trace);
            if (context == null) {
                CamelNettyTrace.debug(new StringBuilder("producer start returned null endpoint=").append(endpointUri).append(" host=").append(spec.host).append(" port=").append(spec.port).append(" url=").append(spec.url).append(" exchangeId=").append(CamelNettyTrace.exchangeId(exchange)).toString());
            } else {
                CamelNettyTrace.debug(new StringBuilder("producer start endpoint=").append(endpointUri).append(" host=").append(spec.host).append(" port=").append(spec.port).append(" url=").append(spec.url).append(" stepId=").append(spec.stepId).append(" txid=").append(trace.txid).append(" exchangeId=").append(CamelNettyTrace.exchangeId(exchange)).toString());
            }

            return context;
        }
    }

    /**
     * Prefers the out message when the exchange has one, else the in message, and reads its HTTP
     * response code header as an Integer. Without that header, or if reading throws, the status is
     * 200 when the exchange has no exception and 0 when it has one. A null exchange also gives 0.
     */
    public static int getResponseStatus(Exchange exchange) {
        if (exchange == null) {
            CamelNettyTrace.debug("producer status exchange null");
            return 0;
        } else {
            try {
                Message message = exchange.hasOut() ? exchange.getOut() : exchange.getIn();
                Integer status = message.getHeader(Exchange.HTTP_RESPONSE_CODE, Integer.class);
                if (status != null) {
                    return status.intValue();
                }
            } catch (Throwable t) {
                CamelNettyTrace.error("producer status", t);
            }

            return exchange.getException() == null ? 200 : 0;
        }
    }

    /**
     * Yields the endpoint URI only for an EndpointAware producer with a non-null endpoint; every
     * other case, including a thrown error, yields an empty string.
     */
    private static String getEndpointUri(Object producer) {
        String endpointUri = "";

        try {
            if (producer instanceof EndpointAware) {
                Endpoint endpoint = ((EndpointAware)producer).getEndpoint();
                if (endpoint != null) {
                    String uri = endpoint.getEndpointUri();
                    endpointUri = uri == null ? "" : uri;
                }
            }
        } catch (Throwable t) {
            CamelNettyTrace.error("endpoint uri", t);
        }

        return endpointUri;
    }

    private static HttpCallSpec createSpec(String endpointUri) {
        HttpCallSpec spec = new HttpCallSpec();
        String httpUri = extractHttpUri(endpointUri);

        try {
            URI uri = new URI(httpUri);
            spec.host = uri.getHost();
            spec.port = uri.getPort();
            spec.url = uri.getRawPath();
            if (spec.url == null || spec.url.length() == 0) {
                spec.url = "/";
            }

            if (uri.getRawQuery() != null) {
                spec.url = new StringBuilder(String.valueOf(spec.url)).append("?").append(uri.getRawQuery()).toString();
            }
        } catch (Throwable t) {
            spec.host = "";
            spec.port = 0;
            spec.url = endpointUri == null ? "" : endpointUri;
            CamelNettyTrace.debug(new StringBuilder("producer spec fallback endpoint=").append(endpointUri).append(" error=").append(CamelNettyTrace.throwableName(t)).toString());
        }

        // URI.getHost returns null for inputs such as "" or a relative path, so this keeps the
        // host non-null.
        if (spec.host == null) {
            spec.host = "";
        }

        return spec;
    }

    private static String extractHttpUri(String endpointUri) {
        if (endpointUri == null) {
            return "";
        } else {
            int http = endpointUri.indexOf("http://");
            int https = endpointUri.indexOf("https://");
            int pos = http >= 0 ? http : https;
            return pos >= 0 ? endpointUri.substring(pos) : endpointUri;
        }
    }

    /**
     * Returns 0 and writes no headers when the exchange is null, when ConfMTrace.mtrace_enabled is
     * false, or when the trace is null. A Throwable from putTraceHeaders is logged and also gives
     * 0, because stepId is assigned only on return.
     */
    private static long sendTraceHeaders(Exchange exchange, TraceContext trace) {
        long stepId = 0L;

        try {
            if (exchange == null) {
                CamelNettyTrace.debug("producer mtrace skip exchange null");
                return 0L;
            }

            if (!ConfMTrace.mtrace_enabled) {
                CamelNettyTrace.debug(new StringBuilder("producer mtrace skip disabled exchangeId=").append(CamelNettyTrace.exchangeId(exchange)).toString());
                return 0L;
            }

            if (trace == null) {
                CamelNettyTrace.debug(new StringBuilder("producer mtrace skip trace null exchangeId=").append(CamelNettyTrace.exchangeId(exchange)).toString());
                return 0L;
            }

            stepId = putTraceHeaders(exchange, trace);
        } catch (Throwable t) {
            CamelNettyTrace.error("send trace headers", t);
        }

        return stepId;
    }

    /**
     * Headers go into the in message's header map. A step id is drawn only when mtid or
     * traceparent headers are enabled and the trace's mtid is nonzero. That same id is used for
     * both the caller header and the traceparent. A traceparent is still requested with step id 0
     * when mtid is 0, and is added only if it is non-null.
     */
    private static long putTraceHeaders(Exchange exchange, TraceContext trace) {
        long stepId = 0L;
        TraceHttpc.setRatedMtraceKey(trace);
        Map<String, Object> headers = exchange.getIn().getHeaders();
        headers.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
        if (ConfMTrace.stat_mtrace_enabled) {
            headers.put(ConfMTrace._trace_mtrace_spec_key1, trace.transferSPEC_URL1());
        }

        if ((ConfMTrace.mtid_mtrace_enabled || ConfMTrace.mtrace_traceparent_enabled) && trace.mtid != 0L) {
            stepId = TraceContext.getNextCallerStepId();
        }

        if (ConfMTrace.mtid_mtrace_enabled && trace.mtid != 0L) {
            headers.put(ConfMTrace._trace_mtrace_caller_key, trace.transferMTID_CALLERTX(stepId));
        }

        if (ConfMTrace.mtrace_traceparent_enabled) {
            String traceparent = trace.trasferMTID_TRACEPARENT(stepId);
            if (traceparent != null) {
                headers.put(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
            }
        }

        return stepId;
    }
}
