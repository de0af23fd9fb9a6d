package valvadex.camel.netty_3;

import org.apache.camel.CamelContext;
import org.apache.camel.Message;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

import valvadex.agent.conf.ConfMTrace;

/**
 * The plug-in's example, run under the agent with the plug-in woven in (README): /front calls /back through the
 * netty-http producer, then a TCP route through the plain netty producer. /back answers with the trace headers
 * it received.
 */
public class Example extends RouteBuilder {
    private final int httpPort;
    private final int tcpPort;

    public Example(int httpPort, int tcpPort) {
        this.httpPort = httpPort;
        this.tcpPort = tcpPort;
    }

    @Override
    public void configure() {
        from("netty-http:http://0.0.0.0:" + httpPort + "/front").removeHeaders("CamelHttp*")
                .to("netty-http:http://localhost:" + httpPort + "/back").convertBodyTo(String.class)
                .to("netty:tcp://127.0.0.1:" + tcpPort + "?textline=true&sync=true");
        from("netty-http:http://0.0.0.0:" + httpPort + "/back").process(exchange -> {
            Message in = exchange.getIn();
            in.setBody("back poid=" + in.getHeader(ConfMTrace._trace_mtrace_poid_key) + " caller="
                    + in.getHeader(ConfMTrace._trace_mtrace_caller_key) + " traceparent="
                    + in.getHeader(ConfMTrace._trace_mtrace_traceparent_key));
        });
        from("netty:tcp://127.0.0.1:" + tcpPort + "?textline=true&sync=true").transform(simple("tcp ${body}"));
    }

    public static void main(String[] args) throws Exception {
        CamelContext context = new DefaultCamelContext();
        context.addRoutes(new Example(8301, 8302));
        context.start();
        System.out.println("Example running: curl 'http://localhost:8301/front?x=1'");
        Thread.currentThread().join();
    }
}
