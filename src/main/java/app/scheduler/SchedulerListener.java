/*
 * Ties background scheduling to the web application's lifecycle. On startup it initializes
 * AppHelper and, when AppHelper.isWeb is false, loads configuration through a LicenseChecker into
 * context attributes and AppHelper.config. It then creates a single-thread daemon executor and may
 * schedule a ScheduleDaemon every 20 minutes. On shutdown it removes the same attributes, stops
 * the executor and closes the database pool.
 */
package app.scheduler;

import app.db.DbConnector;
import app.error.ExtendedProperties;
import app.error.KeyProvider;
import app.error.LicenseChecker;
import app.web2.AppHelper;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@WebListener
public final class SchedulerListener implements ServletContextListener {
    private void startScheduler(ServletContext context) {
        // The executor is created even when no daemon is scheduled, so AppHelper.executor is set
        // after every startup.
        AppHelper.executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
        ExtendedProperties props = AppHelper.config;
        // Outside web mode the daemon always starts; in web mode it starts only when the
        // runschedulerdaemon flag is set.
        boolean shouldStart = !AppHelper.isWeb || props.getFlag("runschedulerdaemon");
        if (shouldStart) {
            int intervalMinutes = 20;
            ScheduleDaemon task = new ScheduleDaemon(props, intervalMinutes, AppHelper.isWeb,
                    AppHelper.resolvePath(context, "System.out"));
            // Fixed rate: the first run comes 20 minutes after startup and later runs follow every
            // 20 minutes.
            AppHelper.executor.scheduleAtFixedRate(task, intervalMinutes, intervalMinutes, TimeUnit.MINUTES);
            System.out.println("ScheduleSMSDaemon Running");
        }
        System.out.println("Baground Task Executor Daemon Running");
    }

    private void stopScheduler(ServletContext context) {
        if (AppHelper.executor != null) {
            // Interrupts running work and then waits at most one second. An interrupt during the
            // wait is ignored, and clearing the field makes a second call a no-op.
            AppHelper.executor.shutdownNow();
            try {
                AppHelper.executor.awaitTermination(1L, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
            }
            AppHelper.executor = null;
            System.out.println("Baground Task Executor Daemon Shutdown");
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        // Attributes are removed only in the mode in which loadLicense set them.
        if (!AppHelper.isWeb) {
            context.removeAttribute("demo");
            context.removeAttribute("licensed");
            context.removeAttribute("expired");
            context.removeAttribute("activated");
            context.removeAttribute("ErrorMsg");
            context.removeAttribute("config");
        }
        stopScheduler(context);
        DbConnector.closePool();
    }

    public static boolean isExpectedKey(String key) {
        // Calling equals on key means a null key throws NullPointerException.
        return key.equals(new String(AppHelper.decodeKey(KeyProvider.getKey())));
    }

    @Override
    public final void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        // AppHelper.isWeb is read only after initContext has run.
        AppHelper.initContext(context);
        if (!AppHelper.isWeb) {
            LicenseChecker checker = loadLicense(context, context.getRealPath("/config.prop"));
            if (checker.isActivated()) {
            }
            // The checker's properties replace AppHelper.config whether or not activation
            // succeeded.
            AppHelper.config = checker.getProperties();
        }
        startScheduler(context);
    }

    public static LicenseChecker loadLicense(ServletContext context, String configPath) {
        // Defaults are set first, so every attribute exists even when the checker fails.
        context.setAttribute("demo", false);
        context.setAttribute("licensed", false);
        context.setAttribute("expired", false);
        context.setAttribute("activated", false);
        context.setAttribute("ErrorMsg", "");
        context.setAttribute("config", new ExtendedProperties());
        LicenseChecker checker = new LicenseChecker();
        checker.configPath = configPath;
        // The checker loads on its own thread, and the loop below keeps this call blocked until
        // isLoading turns false.
        Thread thread = new Thread(checker);
        thread.start();
        // Wait until the checker thread has finished loading
        while (checker.isLoading()) {
        }
        if (checker.isActivated()) {
            context.setAttribute("demo", checker.isDemo());
            context.setAttribute("licensed", checker.isLicensed());
            context.setAttribute("activated", checker.isActivated());
            context.setAttribute("config", checker.getProperties());
            context.setAttribute("expired", checker.isExpired());
        } else {
            // An empty error text from the checker is replaced by a fixed startup message.
            if (checker.getLicenseError().equals("")) {
                context.setAttribute("ErrorMsg",
                        "Software Manager Not Running. Application Cannot start. <br/> If the software manager is actually running, try closing and re-opening it.");
            } else {
                context.setAttribute("ErrorMsg", checker.getLicenseError());
            }
        }
        return checker;
    }
}
