/* Stands in for the valvadex agent: an open outgoing call step of a trace. */
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {
    public TraceContext context;
    public HttpCallSpec spec;
    public long startTime;
}
