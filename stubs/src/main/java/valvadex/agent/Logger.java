/* Stands in for the valvadex agent's log: prints to standard out. */
package valvadex.agent;

public class Logger {
    private Logger() {
    }

    public static void println(String id, String msg) {
        System.out.println("[" + id + "] " + msg);
    }

    public static void println(String id, int level, String msg, Throwable t) {
        println(id, msg + " " + t);
        if (t != null) {
            t.printStackTrace(System.out);
        }
    }
}
