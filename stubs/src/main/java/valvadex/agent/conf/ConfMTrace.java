/* Stands in for the valvadex agent: the multi-trace settings and the names of the headers that carry a trace on. */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfMTrace {
    public static boolean mtrace_enabled = Configure.getInstance().getBoolean("mtrace_enabled", true);
    public static boolean stat_mtrace_enabled = Configure.getInstance().getBoolean("stat_mtrace_enabled", false);
    public static boolean mtid_mtrace_enabled = Configure.getInstance().getBoolean("mtid_mtrace_enabled", true);
    public static boolean mtrace_traceparent_enabled = Configure.getInstance().getBoolean("mtrace_traceparent_enabled", true);

    public static String _trace_mtrace_poid_key = "x-valvadex-poid";
    public static String _trace_mtrace_spec_key1 = "x-valvadex-spec";
    public static String _trace_mtrace_caller_key = "x-valvadex-caller";
    public static String _trace_mtrace_traceparent_key = "traceparent";

    private ConfMTrace() {
    }
}
