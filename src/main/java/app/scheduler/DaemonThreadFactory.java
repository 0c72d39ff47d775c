/*
 * Wraps another ThreadFactory, by default Executors.defaultThreadFactory(), and marks every thread
 * it creates as a daemon so that those threads do not keep the JVM running.
 */
package app.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DaemonThreadFactory implements ThreadFactory {
    private final ThreadFactory delegate;

    public DaemonThreadFactory() {
        this(Executors.defaultThreadFactory());
    }

    public DaemonThreadFactory(ThreadFactory delegate) {
        if (delegate == null) {
            throw new NullPointerException("factory cannot be null");
        }
        this.delegate = delegate;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = delegate.newThread(runnable);
        thread.setDaemon(true);
        return thread;
    }
}
