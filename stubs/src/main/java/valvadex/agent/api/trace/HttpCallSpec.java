/* Stands in for the valvadex agent's API: what an outgoing call step is made against. */
package valvadex.agent.api.trace;

public class HttpCallSpec {
    public String driver;
    public String host;
    public int port;
    public String url;
    public long stepId;
}
