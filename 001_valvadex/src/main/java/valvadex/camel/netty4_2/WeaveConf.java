/*
 * Holds this plugin's switches, read from the agent Configure with tracing on and debug off by
 * default. The static block loads them when the class initializes and logs the result. It also
 * registers a callback with ConfObserver that re-reads both switches each time it runs.
 */
package valvadex.camel.netty4_2;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
	public static final String TAG = "CamelNetty4";
	public static String weaving_plugin_title = "weaving@camel-netty4-2";

	public static boolean trace_camel_netty4_enabled = true;
	public static boolean debug_camel_netty4_enabled = false;

	private static boolean booted = false;

	protected static void config() {
		Configure conf = Configure.getInstance();
		trace_camel_netty4_enabled = conf.getBoolean("trace_camel_netty4_enabled", true);
		debug_camel_netty4_enabled = conf.getBoolean("debug_camel_netty4_enabled", false);
	}

	static {
		config();
		// The booted flag keeps the load message to a single print.
		if (!booted) {
			booted = true;
			Logger.println(TAG, "loaded " + weaving_plugin_title + ": trace_camel_netty4_enabled=" + trace_camel_netty4_enabled
					+ " debug_camel_netty4_enabled=" + debug_camel_netty4_enabled);
		}
		// The callback is registered under the plugin title, and it only re-runs config().
		ConfObserver.add(weaving_plugin_title, new Runnable() {
			public void run() {
				config();
			}
		});
	}
}
