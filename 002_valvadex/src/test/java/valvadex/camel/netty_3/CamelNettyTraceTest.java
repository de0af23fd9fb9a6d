/*
 * Checks the Camel netty 3 tracing both end to end and through direct calls, by reading what the
 * agent prints. start() copies every byte written to System.out into the shared OUT buffer and
 * starts a Camel context with the Example routes plus a /fail route that throws. Each test records
 * OUT's length first and searches only the text printed after it. Live tests send HTTP requests
 * with get(); the others call CamelNettyEntry directly with DefaultExchange, EmbeddedChannel or
 * proxy producers. detach() runs after every test so a context one test attached is gone before
 * the next.
 */
package valvadex.camel.netty_3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.camel.AsyncCallback;
import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.EndpointAware;
import org.apache.camel.Exchange;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.support.DefaultExchange;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Runs under the stand-in agent with this plug-in woven in (the surefire argLine), and asserts on what the
 * stand-in prints.
 */
public class CamelNettyTraceTest {
    /**
     * The HTTP port carries /front, /back and /fail, the TCP port the textline route /front calls
     * last; both must be free when the class starts.
     */
    private static final int HTTP = 18301;
    private static final int TCP = 18302;
    /**
     * A StringBuffer, so appends are synchronized on whatever thread prints; it keeps the whole
     * run's output and tests read it only past a mark.
     */
    private static final StringBuffer OUT = new StringBuffer();
    private static CamelContext camel;

    @BeforeClass
    public static void start() throws Exception {
        final PrintStream console = System.out;
        // Bytes go on to the real console and are cast to chars for the buffer, which keeps ASCII
        // lines matchable; autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                OUT.append((char) b);
            }
        }, true));
        camel = new DefaultCamelContext();
        camel.addRoutes(new Example(HTTP, TCP));
        camel.addRoutes(new RouteBuilder() {
            public void configure() {
                // Always throws, giving the server trace a 500 status and an exception to report.
                from("netty-http:http://0.0.0.0:" + HTTP + "/fail").throwException(new IllegalStateException("boom"));
            }
        });
        camel.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        camel.stop();
    }

    @After
    public void detach() {
        TraceContextManager.detach();
    }

    @Test
    public void serverTransactionPerRequest() throws Exception {
        // Only what is printed after this offset is this test's output.
        int mark = OUT.length();
        get("/front?x=1");
        get("/fail");
        String out = OUT.substring(mark);
        // The query is reported apart from the path, and the remote address is the loopback one.
        find(out, "\\[TX\\] start txid=(\\d+) method=GET uri=/front query=x=1 remote=127.0.0.1");
        find(out, "\\[TX\\] end txid=\\d+ method=GET uri=/front status=200 elapsed=\\d+ms error=null");
        // get() reads the error stream for the 500, so the /fail request returns instead of
        // throwing.
        find(out, "\\[TX\\] end txid=\\d+ method=GET uri=/fail status=500 elapsed=\\d+ms error=java.lang.IllegalStateException: boom");
    }

    @Test
    public void httpCallStepWithTraceHeaders() throws Exception {
        int mark = OUT.length();
        String body = get("/front?x=1");
        String out = OUT.substring(mark);
        // Group 1 is the txid and group 2 the id of the step made when /front calls /back through
        // the netty-http producer.
        Matcher start = find(out, "\\[HTTPC\\] start txid=(\\d+) driver=Camel-Netty localhost:" + HTTP + " url=/back stepId=(\\d+)");
        find(out, "\\[HTTPC\\] end txid=" + start.group(1) + " driver=Camel-Netty localhost:" + HTTP + " url=/back status=200 ");
        long stepId = Long.parseLong(start.group(2));
        // /back puts the headers it received into its body: caller is three comma-separated
        // numbers ending in this txid and step id, and the traceparent's third field is the step
        // id in 16 hex digits, so step 26 gives 000000000000001a.
        find(body, "back poid=" + TraceContext.transferPOID() + " caller=\\d+," + start.group(1) + "," + stepId
                + " traceparent=00-[0-9a-f]{32}-" + String.format("%016x", stepId) + "-01");
    }

    @Test
    public void tcpStepPerProducerChannel() throws Exception {
        int mark = OUT.length();
        // The TCP route prefixes "tcp " to the body /back returned, so this reply shows the call
        // went through the plain netty producer.
        assertTrue(get("/front?x=1").startsWith("tcp back"));
        String out = OUT.substring(mark);
        Matcher start = find(out, "\\[HTTPC\\] start txid=(\\d+) driver=NettyTcp 127.0.0.1:" + TCP + " url=tcp://127.0.0.1:" + TCP);
        // The TCP step ends with status 0 and the same txid as its start, as endTcpProducer passes
        // 0.
        find(out, "\\[HTTPC\\] end txid=" + start.group(1) + " driver=NettyTcp 127.0.0.1:" + TCP + " url=tcp://127.0.0.1:" + TCP
                + " status=0 ");
    }

    @Test
    public void settingsFollowTheConfigurationWithoutRestart() throws Exception {
        try {
            // Turns tracing off through the configuration file; the finally turns it back on even
            // if an assertion fails, so later tests keep tracing.
            configure(false);
            int mark = OUT.length();
            get("/front?x=1");
            // Flag off: startServer and startTcpProducer return before tracing, so neither line
            // appears.
            assertFalse(OUT.substring(mark).contains("[TX]"));
            assertFalse(OUT.substring(mark).contains("[HTTPC]"));
        } finally {
            configure(true);
        }
        int mark = OUT.length();
        get("/front?x=1");
        // Once re-enabled, the next request is traced again with the same running context.
        find(OUT.substring(mark), "\\[TX\\] start txid=\\d+ method=GET uri=/front");
    }

    @Test
    public void requestUriQueryAndUrlForms() {
        // An absolute-form request target: path, query, URL and parameters all come from it.
        CamelNettyRequest absolute = request("http://example.com:8080/a/b?x=1&y=2");
        assertEquals("/a/b", absolute.getRequestURI());
        assertEquals("x=1&y=2", absolute.getQueryString());
        assertEquals("http://example.com:8080/a/b", absolute.getRequestURL().toString());
        assertEquals("2", absolute.getParameter("y"));

        // A bare "?" yields no query string rather than an empty one.
        CamelNettyRequest trailing = request("/a?");
        assertEquals("/a", trailing.getRequestURI());
        assertNull(trailing.getQueryString());
        // No Host header: the URL names an unknown host.
        assertEquals("http://unknown/a", trailing.getRequestURL().toString());

        // A link in the query of a path that the URI parser rejects: the path is still the request's own.
        assertEquals("/a", request("/a?next=http://x.com/b|c").getRequestURI());
    }

    @Test
    public void responseStatusWithoutTheResponseCodeHeader() {
        Exchange exchange = new DefaultExchange(camel);
        // Without a response-code header the status is 200; an exception on the exchange makes it
        // 0.
        assertEquals(200, CamelNettyHttpcTrace.getResponseStatus(exchange));
        exchange.setException(new IllegalStateException("failed"));
        assertEquals(0, CamelNettyHttpcTrace.getResponseStatus(exchange));
    }

    @Test
    public void httpSpecForHttpsAndForAnEndpointUriThatDoesNotParse() {
        // getActiveTrace finds no exchange holder here, so the attached thread context is what the
        // steps join.
        TraceContextManager.attach(trace());
        int mark = OUT.length();
        wrap(new DefaultExchange(camel), "netty-http:https://secure.example:8443/p?q=1");
        wrap(new DefaultExchange(camel), "netty-http:http://bad host/x");
        String out = OUT.substring(mark);
        // For https the host and port come from the endpoint URI, and url holds the path with its
        // query.
        find(out, "\\[HTTPC\\] start txid=\\d+ driver=Camel-Netty secure.example:8443 url=/p\\?q=1 ");
        // The space keeps the URI from parsing: host is empty, port 0 and url is the whole
        // endpoint URI.
        find(out, "\\[HTTPC\\] start txid=\\d+ driver=Camel-Netty :0 url=netty-http:http://bad host/x ");
    }

    @Test
    public void traceHeaderBranches() {
        TraceContext trace = trace();
        TraceContextManager.attach(trace);
        try {
            // mtrace off: wrapping writes no headers and the trace's mtid stays 0.
            ConfMTrace.mtrace_enabled = false;
            Exchange off = new DefaultExchange(camel);
            wrap(off, "netty-http:http://localhost:1/x");
            assertTrue(off.getIn().getHeaders().isEmpty());
            assertEquals(0, trace.mtid);

            ConfMTrace.mtrace_enabled = true;
            // stat on and mtid off: poid, the trace's uri as spec and a traceparent are written,
            // but no caller header.
            ConfMTrace.stat_mtrace_enabled = true;
            ConfMTrace.mtid_mtrace_enabled = false;
            Exchange stat = new DefaultExchange(camel);
            wrap(stat, "netty-http:http://localhost:1/x");
            Map<String, Object> headers = stat.getIn().getHeaders();
            // mtid 0 until the headers are written: the trace then gets one.
            assertTrue(trace.mtid != 0);
            assertEquals(TraceContext.transferPOID(), headers.get(ConfMTrace._trace_mtrace_poid_key));
            assertEquals("/origin", headers.get(ConfMTrace._trace_mtrace_spec_key1));
            assertFalse(headers.containsKey(ConfMTrace._trace_mtrace_caller_key));
            assertTrue(((String) headers.get(ConfMTrace._trace_mtrace_traceparent_key)).matches("00-[0-9a-f]{32}-[0-9a-f]{16}-01"));
        } finally {
            // Puts the three shared static flags back, so later tests run with mtrace on, stat off
            // and mtid on.
            ConfMTrace.mtrace_enabled = true;
            ConfMTrace.stat_mtrace_enabled = false;
            ConfMTrace.mtid_mtrace_enabled = true;
        }
    }

    @Test
    public void serverStartsOnceAnExchangeAndRestoresThePreviousTrace() {
        TraceContext previous = trace();
        TraceContextManager.attach(previous);
        Exchange exchange = new DefaultExchange(camel);
        int mark = OUT.length();
        startServer(exchange);
        // Skipped because the first start left a holder on the exchange.
        startServer(exchange);
        CamelNettyEntry.endServer(exchange, null, null);
        // Finds no holder, since the first endServer removed it before ending.
        CamelNettyEntry.endServer(exchange, null, null);
        String out = OUT.substring(mark);
        // split counts matches: one "[TX] start" with text after it splits the output into two
        // pieces, giving 1.
        assertEquals(1, out.split("\\[TX\\] start").length - 1);
        assertEquals(1, out.split("\\[TX\\] end").length - 1);
        // restorePreviousTrace attached the still-open context that was on the thread before the
        // start.
        assertSame(previous, TraceContextManager.getLocalContext());

        // No earlier context: the ended trace is detached.
        TraceContextManager.detach();
        exchange = new DefaultExchange(camel);
        startServer(exchange);
        CamelNettyEntry.endServer(exchange, null, null);
        assertNull(TraceContextManager.getLocalContext());

        // Another open context attached in the meantime stays.
        exchange = new DefaultExchange(camel);
        startServer(exchange);
        TraceContext other = trace();
        TraceContextManager.attach(other);
        CamelNettyEntry.endServer(exchange, null, null);
        assertSame(other, TraceContextManager.getLocalContext());
    }

    @Test
    public void tcpSkipsHttpProducersAndASecondStartOnAnOpenChannel() {
        // getActiveTrace takes this open thread context, since the exchange holds no server trace.
        TraceContextManager.attach(trace());
        Exchange exchange = new DefaultExchange(camel);
        // EmbeddedChannel supplies channel attributes without any network connection.
        EmbeddedChannel channel = new EmbeddedChannel();
        int mark = OUT.length();
        // A producer class in an ".http." package, as the netty-http producer is.
        CamelNettyEntry.startTcpProducer(exchange, channel, new DefaultHttpHeaders());
        // isHttpProducer returns true for it, so skipStart returns before any step and nothing is
        // printed.
        assertFalse(OUT.substring(mark).contains("[HTTPC]"));
        CamelNettyEntry.startTcpProducer(exchange, channel, this);
        // The first call opens the step in TCP_STEP; the second finds it and skips.
        CamelNettyEntry.startTcpProducer(exchange, channel, this);
        // getAndSet(null) takes the single open step, so exactly one end line follows.
        CamelNettyEntry.endTcpProducer(channel, "done");
        String out = OUT.substring(mark);
        assertEquals(1, out.split("\\[HTTPC\\] start").length - 1);
        assertEquals(1, out.split("\\[HTTPC\\] end").length - 1);
    }

    /**
     * txid 7 and uri /origin; the uri is what traceHeaderBranches expects in the spec header.
     */
    private static TraceContext trace() {
        TraceContext trace = new TraceContext();
        trace.txid = 7;
        trace.uri = "/origin";
        return trace;
    }

    private static CamelNettyRequest request(String uri) {
        // Wraps a bare GET for the given request target, with a null ChannelHandlerContext.
        return new CamelNettyRequest(null, new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri));
    }

    private static void startServer(Exchange exchange) {
        // A fixed GET /s, which startServer accepts as an HttpRequest.
        CamelNettyEntry.startServer(exchange, null, new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/s"));
    }

    /** Wraps a callback as the netty-http producer does, for a producer whose endpoint has the given URI. */
    private static AsyncCallback wrap(Exchange exchange, final String uri) {
        // The Endpoint proxy answers getEndpointUri with the given URI and returns null for every
        // other method.
        final Endpoint endpoint = (Endpoint) Proxy.newProxyInstance(Endpoint.class.getClassLoader(), new Class[] { Endpoint.class },
                (proxy, method, args) -> method.getName().equals("getEndpointUri") ? uri : null);
        // The producer proxy returns the endpoint for any call, which covers
        // EndpointAware.getEndpoint.
        Object producer = Proxy.newProxyInstance(EndpointAware.class.getClassLoader(), new Class[] { EndpointAware.class },
                (proxy, method, args) -> endpoint);
        // The inner callback does nothing; tests look only at the headers and the printed lines
        // the wrapping leaves.
        return CamelNettyEntry.wrapProducer(exchange, doneSync -> {
        }, producer);
    }

    private static void configure(boolean trace) throws Exception {
        // Overwrites the file named by the valvadex.config system property with this one setting.
        try (FileWriter writer = new FileWriter(System.getProperty("valvadex.config"))) {
            writer.write("trace_camel_netty3_enabled=" + trace + "\n");
        }
        // Polls every 100 ms, at most 100 times (about 10 seconds), until WeaveConf's observer has
        // re-read the flag; the assert then fails if it never changed.
        for (int i = 0; i < 100 && WeaveConf.trace_camel_netty3_enabled != trace; i++) {
            Thread.sleep(100);
        }
        assertEquals(trace, WeaveConf.trace_camel_netty3_enabled);
    }

    private static Matcher find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // On failure the message shows the regex and the full text searched.
        assertTrue("no " + regex + " in:\n" + text, matcher.find());
        // Returned so callers can read the captured groups.
        return matcher;
    }

    private static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + HTTP + path).openConnection();
        // HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so those bodies are
        // read from the error stream.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Reads one byte at a time until -1, then decodes the collected bytes as UTF-8.
            for (int b; (b = in.read()) >= 0;) {
                body.write(b);
            }
            return body.toString("UTF-8");
        }
    }
}
