package valvadex.camel.netty_3;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
    public static final String TAG = "CamelNetty3";
    public static String weaving_plugin_title = "weaving@camel-netty-3";

    public static boolean trace_camel_netty3_enabled = true;
    public static boolean debug_camel_netty3_enabled = false;

    private static boolean booted = false;

    /**
     * Runs again on every configuration change. Tracing defaults to on and debug to off.
     */
    protected static void config() {
        Configure conf = Configure.getInstance();
        trace_camel_netty3_enabled = conf.getBoolean("trace_camel_netty3_enabled", true);
        debug_camel_netty3_enabled = conf.getBoolean("debug_camel_netty3_enabled", false);
    }

    static {
        config();
        // The load line prints once.
        if (!booted) {
            booted = true;
            Logger.println(TAG, "loaded " + weaving_plugin_title
                    + ": trace_camel_netty3_enabled=" + trace_camel_netty3_enabled
                    + " debug_camel_netty3_enabled=" + debug_camel_netty3_enabled);
        }
        // The flags are read on each call, so re-reading them on a change applies it without a restart.
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            public void run() {
                config();
            }
        });
    }
}
