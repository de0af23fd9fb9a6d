/* Stands in for the valvadex agent: the trace context each thread holds. */
package valvadex.agent.trace;

public class TraceContextManager {
    private static final ThreadLocal<TraceContext> LOCAL = new ThreadLocal<TraceContext>();

    private TraceContextManager() {
    }

    public static TraceContext getLocalContext() {
        return LOCAL.get();
    }

    public static void attach(TraceContext ctx) {
        LOCAL.set(ctx);
    }

    public static void detach() {
        LOCAL.remove();
    }
}
