/*
 * Stands in for the valvadex agent's configuration: Java properties from the file that system property
 * valvadex.config names. A daemon thread reads the file again when it changes and then runs ConfObserver.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;

public class Configure implements Runnable {
    private static Configure instance;

    private final File file;
    private volatile Properties properties = new Properties();
    private long stamp;

    private Configure(String path) {
        file = path == null ? null : new File(path);
        reload();
    }

    public static synchronized Configure getInstance() {
        if (instance == null) {
            instance = new Configure(System.getProperty("valvadex.config"));
            Thread watcher = new Thread(instance, "valvadex-configure");
            watcher.setDaemon(true);
            watcher.start();
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean def) {
        String value = properties.getProperty(key);
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }

    private boolean reload() {
        long now = file == null ? 0 : file.lastModified() ^ file.length();
        if (now == stamp) {
            return false;
        }
        stamp = now;
        Properties loaded = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                loaded.load(in);
            } catch (IOException e) {
                Logger.println("Configure", 10, "cannot read " + file, e);
            }
        }
        properties = loaded;
        return true;
    }

    @Override
    public void run() {
        while (file != null) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            if (reload()) {
                ConfObserver.run();
            }
        }
    }
}
