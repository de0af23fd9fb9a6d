/* Stands in for the valvadex agent: gives a trace the multi-trace id (mtid) it hands on to called services. */
package valvadex.agent.trace;

public class TraceHttpc {
    private TraceHttpc() {
    }

    public static void setRatedMtraceKey(TraceContext ctx) {
        if (ctx.mtid == 0) {
            ctx.mtid = TraceContext.newId();
        }
    }
}
