/* Stands in for the valvadex agent: the runnables to run, one per name, when the configuration changes. */
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {
    private static final Map<String, Runnable> OBSERVERS = new ConcurrentHashMap<String, Runnable>();

    private ConfObserver() {
    }

    public static void add(String name, Runnable runnable) {
        OBSERVERS.put(name, runnable);
    }

    public static void run() {
        for (Runnable runnable : OBSERVERS.values()) {
            runnable.run();
        }
    }
}
